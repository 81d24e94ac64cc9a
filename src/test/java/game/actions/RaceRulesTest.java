/*
 * Exercises the race screen's rules directly rather than through the UI. It covers stake
 * validation, the offline race reply from buildLocalResponse, and how onResponse handles refresh,
 * newgame, race, error, unknown and parted-request replies. Setup boots the game, opens and leaves
 * a race so the race screen sits in listener slot 3, and returns to the lobby. Replies are
 * '~'-separated strings built from fixed runner data with odds from ODDS. A rule holds the
 * ClipState class lock around each test so no frame draws mid-test, and an @After closes any box
 * and resets screenState to 0.
 */
package game.actions;

import engine.net.HttpConnector;
import engine.ui.ClipState;
import game.org.MenuItem;
import game.org.RaceConfig;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

import java.lang.reflect.Method;

import static org.junit.Assert.*;

/** The rules the race screen rests on, run on the game's own race screen (not shown). */
public class RaceRulesTest {
    static RaceScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.lobby();
        Game.play();
        Game.key(Game.RIGHT_SOFT);
        Game.lobby();
        // Play then Back leaves the race screen registered as listener 3, which the static calls
        // below use.
        screen = (RaceScreen) ClipState.listeners[3];
    }

    @After
    public void closeBox() {
        RaceConfig.closeDialog();
        RaceScreen.screenState = 0;
    }

    /** Runner i of a reply: jockey, draw, name, odds, three ratings, five form rows. */
    static String runner(int i, int num, int den) {
        // Each runner has eight fields then five form rows of three. Runner 2 with 11/4 starts
        // "Jockey 2~2~Horse 2~11~4~2~52~82~", and form row k is "Rider k~(k % 2 + 1)~(k + 1)~", so
        // row 1 carries going code 2, which refreshAndNewgameReplies expects as Firm.
        String s = "Jockey " + i + "~" + i % 6 + "~Horse " + i + "~" + num + "~" + den + "~" + i + "~" + (50 + i) + "~" + (80 + i) + "~";
        for (int k = 0; k < 5; k++) {
            s += "Rider " + k + "~" + (k % 2 + 1) + "~" + (k + 1) + "~";
        }
        return s;
    }

    static final int[][] ODDS = {{7, 3}, {5, 2}, {11, 4}, {9, 1}, {13, 8}, {3, 1}};

    static String runners() {
        String s = "";
        for (int i = 0; i < 6; i++) {
            s += runner(i, ODDS[i][0], ODDS[i][1]);
        }
        return s;
    }

    /** The message box that validateStake shows for a total stake and balance, null when it passes. */
    static int[] check(String stake, int credits) {
        RaceScreen.totalStakeText = stake;
        RaceScreen.credits = credits;
        boolean ok = RaceScreen.validateStake(screen);
        // validateStake must return true exactly when no dialog was opened, so its result and the
        // box always agree.
        assertEquals(ok, RaceConfig.dialogOpen == 0);
        // The box is captured as ints before closing so two boxes can be compared by content.
        int[] box = ok ? null : Game.box();
        RaceConfig.closeDialog();
        return box;
    }

    /** Each rule runs between two frames: message boxes draw with the frame's graphics. */
    @Rule
    public TestRule betweenFrames = (base, d) -> new Statement() {
        public void evaluate() throws Throwable {
            synchronized (ClipState.class) {
                base.evaluate();
            }
        }
    };

    @Test
    public void validateStakeBranches() {
        // After the status, the refresh fields are read as credits, 0, maximum, minimum, payout
        // count, the payouts, weather and going. Here credits and maximum are 10000, the minimum
        // is 50, and the payouts are 50 and 10000.
        screen.onResponse("refresh-ok~10000~0~10000~50~2~50~10000~Sunny~Soft~" + runners());
        // £0.49 is 49 cents, under the 50 minimum; £100.01 is 10001, over the 10000 maximum even
        // with a 20000 balance; each gets its own box.
        int[] belowMin = check("\u00A30.49", 10000);
        int[] overMax = check("\u00A3100.01", 20000);
        assertNotNull(belowMin);
        assertNotNull(overMax);
        assertFalse("own messages for minimum and maximum", java.util.Arrays.equals(belowMin, overMax));
        // A balance of 49 cannot cover the 50-cent minimum, so the showMinBet box appears even
        // though the stake itself is legal.
        assertArrayEquals("balance below the minimum", Game.boxOf(GameState::showMinBet), check("\u00A30.50", 49));
        // £30.01 is 3001 cents against a balance of 3000, so the showMaxBet box appears.
        assertArrayEquals("stake over the balance", Game.boxOf(GameState::showMaxBet), check("\u00A330.01", 3000));
        // Stakes exactly at the minimum and maximum, with enough balance, pass.
        assertNull(check("\u00A30.50", 50));
        assertNull(check("\u00A3100.00", 10000));
    }

    /** Bets every runner at the stake, each way or not, and checks the offline race reply. */
    static void race(int stake, int eachWay) throws Exception {
        int level = 0;
        // Finds the level whose payout equals the stake. With payouts {0, 300, 1500, 10000}, 300
        // is level 1 and 1500 is level 2.
        while (RaceScreen.payouts[level] != stake) {
            level++;
        }
        String request = "race~";
        for (int i = 0; i < 6; i++) {
            RaceScreen.betLevels[i][0] = level;
            RaceScreen.betLevels[i][1] = eachWay;
        }
        // lastRequest is set reflectively so buildLocalResponse answers as for a race.
        Game.field(RaceScreen.class, "lastRequest").set(null, "race~");
        RaceScreen.credits = 8000;
        // Twenty draws because the placings vary; every draw must keep the same rules.
        for (int n = 0; n < 20; n++) {
            String[] f = screen.buildLocalResponse().split("~");
            assertEquals("race-ok", f[0]);
            int first = -1, second = -1;
            String places = "";
            for (int i = 0; i < 6; i++) {
                int p = Integer.parseInt(f[3 + i]);
                first = p == 1 ? i : first;
                second = p == 2 ? i : second;
                places += p;
            }
            // Exactly one 1 and one 2 among the six places, with all others 3 to 6, in either
            // order.
            assertTrue(places, places.matches("[3-6]*1[3-6]*2[3-6]*|[3-6]*2[3-6]*1[3-6]*"));
            // Example: winner 7/3 at 300 gives 7 × 100 / 3 = 233 × 300 = 69900; each way pays
            // 69900 × 125 / 100 / 100 = 873 + 600, and a 5/2 second pays 250 × 300 × 25 / 100 /
            // 100 = 187 + 300, 1960 in all. Win only at 1500 pays 349500 / 100 = 3495 + 1500 =
            // 4995.
            long win = (long) ODDS[first][0] * 100 / ODDS[first][1] * stake;
            long place = (long) ODDS[second][0] * 100 / ODDS[second][1] * stake;
            int payout = eachWay == 1
                    ? (int) (win * 125 / 100 / 100) + 2 * stake + (int) (place * 25 / 100 / 100) + stake
                    : (int) (win / 100) + stake;
            assertEquals("winnings", payout, Integer.parseInt(f[2]));
            assertEquals("credits plus winnings", 8000 + payout, Integer.parseInt(f[1]));
            // Field 9 is the winner's row plus one; field 10 is the second's row plus seven for
            // each way, else 0.
            assertEquals(first + 1, Integer.parseInt(f[9]));
            assertEquals(eachWay == 1 ? second + 7 : 0, Integer.parseInt(f[10]));
        }
    }

    @Test
    public void offlineRacePaysOddsWinnerAndEachWayPlace() throws Exception {
        screen.onResponse("refresh-ok~10000~0~10000~50~3~300~1500~10000~Sunny~Soft~" + runners());
        race(300, 1);
        race(1500, 0);
    }

    @Test
    public void refreshAndNewgameReplies() {
        // Set beforehand so the assertion below proves the refresh clears stake levels.
        RaceScreen.betLevels[1][0] = 1;
        screen.onResponse("refresh-ok~7777~0~2000~100~3~100~200~2000~Raining~Firm~" + runners());
        // The payout count of 3 reads 100, 200 and 2000, and a 0 level is put in front.
        assertArrayEquals(new int[] {0, 100, 200, 2000}, RaceScreen.payouts);
        assertEquals(7777, RaceScreen.credits);
        assertEquals(0, RaceScreen.betLevels[1][0]);
        assertEquals("\u00A30.00", RaceScreen.totalStakeText);
        assertTrue("Back", RaceScreen.topMenu.items[1].enabled);
        for (int i = 0; i < 6; i++) {
            assertEquals("Horse " + i + " " + ODDS[i][0] + "/" + ODDS[i][1], ((MenuItem) RaceScreen.horseList.items[i]).title);
            assertEquals("Jockey " + i, RaceScreen.horseJockeys[i]);
            assertEquals(i % 6, RaceScreen.horseDraws[i]);
            assertArrayEquals(new int[] {i, 50 + i, 80 + i}, RaceScreen.horseStats[i]);
            // Form row 1 of each runner reads Rider 1, going code 2 shown as Firm, and position 2.
            assertArrayEquals(new String[] {"Rider 1", "Firm", "2"}, RaceScreen.horseForms[i][1]);
        }
        // This reply sets the minimum to 100 and the maximum to 2000, so £0.99 and £20.01 fail and
        // £1.00 and £20.00 pass.
        assertNotNull("minimum 100 read", check("\u00A30.99", 7777));
        assertNull(check("\u00A31.00", 7777));
        assertNull(check("\u00A320.00", 7777));
        assertNotNull("maximum 2000 read", check("\u00A320.01", 7777));

        // A newgame reply has credits, weather, going and runners but no payouts, so the four
        // levels from the refresh stay.
        screen.onResponse("newgame-ok~6666~Sunny~Soft~" + runners().replace("Horse", "Colt"));
        assertEquals(6666, RaceScreen.credits);
        assertEquals(4, RaceScreen.payouts.length);
        assertTrue(((MenuItem) RaceScreen.horseList.items[5]).title.startsWith("Colt 5"));
    }

    @Test
    public void raceReply() throws Exception {
        // Fields: credits 9000, winnings 300, places 3 1 2 6 4 5, then 2 and 8. Each offset is
        // (place − 1) × 15, so place 3 gives 30 and the winner gives 0, and 300 cents shows as
        // "3.00".
        screen.onResponse("race-ok~9000~300~3~1~2~6~4~5~2~8~");
        assertEquals(9000, RaceScreen.credits);
        assertEquals(9000, Game.field(RaceConfig.class, "credits").getInt(null));
        assertEquals("3.00", Game.field(RaceScreen.class, "winAmountText").get(null));
        assertArrayEquals(new int[] {30, 0, 15, 75, 45, 60}, RaceScreen.horseOffsets);
        assertEquals("the walk-up starts", 2, RaceScreen.screenState);
    }

    @Test
    public void errorUnknownAndPastLastPartReplies() throws Exception {
        // State 1 stands for a pending request; an error reply returns to state 0 over the lobby
        // (listener 2) with a box built from its title and text.
        RaceScreen.screenState = 1;
        screen.onResponse("raceerror~Bet refused~Too much.~");
        assertSame(ClipState.listeners[2], ClipState.current);
        assertEquals(0, RaceScreen.screenState);
        int[] shown = Game.box();
        assertArrayEquals(Game.boxOf(() -> GameState.showError("Bet refused", "Too much.")), shown);
        int[] unknown = Game.boxOf(() -> GameState.showError(RaceConfig.errorMessage, ""));
        RaceConfig.closeDialog();
        RaceScreen.screenState = 1;
        // A status the screen does not recognise shows the generic errorMessage with empty detail.
        screen.onResponse("ok~");
        assertEquals(0, RaceScreen.screenState);
        assertArrayEquals(unknown, Game.box());
        RaceConfig.closeDialog();
        RaceScreen.screenState = 1;
        HttpConnector client = HttpConnector.client;
        // With the shared client nulled, the reflective call to the private sendRequest throws;
        // the finally block puts the client back for later tests.
        HttpConnector.client = null;
        try {
            Method send = RaceScreen.class.getDeclaredMethod("sendRequest", String.class);
            send.setAccessible(true);
            send.invoke(screen, "newgame");
        } finally {
            HttpConnector.client = client;
        }
        assertEquals(0, RaceScreen.screenState);
        assertArrayEquals("a send that throws shows the error", unknown, Game.box());
        RaceConfig.closeDialog();
        // Layout 1 is set first so the assertion shows that a part numbered past the last one
        // reopens the lobby and switches the mode away from 1.
        ClipState.setLayout(1);
        screen.onResponse("partedrequest-ok~9~");
        assertSame("a part past the last opens the lobby", ClipState.listeners[2], ClipState.current);
        assertNotEquals("the lobby draws its menu", 1, ClipState.mode);
    }
}
