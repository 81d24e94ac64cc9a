/*
 * Starts a GameServer on a system-chosen port (port 0) and boots the game with offline mode off,
 * settings fetched, chunking on and BaseUrl pointed at that port. It then plays over HTTP: the
 * settings fetch before the lobby, a refresh, a race and a new game, and finally six each-way bets
 * whose race request is sent in parts. Tests run in name order and share one race screen, so each
 * relies on the bets and credits left by the one before. The server is stopped after the class.
 */
package game.actions;

import engine.net.HttpConnector;
import engine.ui.Assets;
import game.org.MenuItem;
import game.org.RaceConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.GameServer;

import static org.junit.Assert.*;

/** Online play against the stand-in server on a free localhost port, chunking on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static GameServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new GameServer(0);
        Game.start("Offline: 0", "Settings: 1", "Chunking: 1", "BaseUrl: http://localhost:" + server.getPort() + "/");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static int winnings() throws Exception {
        // winAmountText is read reflectively, and parseAmount turns its money text into cents for
        // arithmetic with credits.
        return Assets.parseAmount((String) Game.field(RaceScreen.class, "winAmountText").get(null));
    }

    static String titles() {
        String s = "";
        for (int i = 0; i < 6; i++) {
            s += ((MenuItem) RaceScreen.horseList.items[i]).title + ",";
        }
        return s;
    }

    /** Waits for the online slides: rows in, then the softkey bar up. */
    static void slidIn() {
        // Rows count as slid in when row 5's x cell reaches 5, and the softkey bar when its y
        // reaches 227; the 5000 ms cap fails the wait instead of hanging.
        Game.waitFor("rows and softkeys slid in", () -> RaceScreen.horseList.cells[5][0] == 5 && RaceScreen.topMenu.cells[0][1] == 227, 5000);
    }

    /** Bets stake level 2 on row i, each way or not, from the horse list. */
    static void bet(int i, boolean eachWay) {
        // Digit 1 + i opens row i's bet screen (state 10). Two presses of 1 raise the stake to
        // level 2, 3 turns each way on, and the left soft key places the bet and returns to the
        // list (state 0).
        Game.key('1' + i);
        Game.race(10, 5000);
        Game.key('1');
        Game.key('1');
        if (eachWay) {
            Game.key('3');
        }
        Game.key(Game.LEFT_SOFT);
        Game.race(0, 5000);
        slidIn();
    }

    @Test
    public void a_settingsFetchedBeforeLobby() {
        Game.lobby();
        assertTrue("the settings request was answered before the lobby opened", HttpConnector.connected);
        assertFalse(GameState.requestPending);
    }

    @Test
    public void b_refreshRaceNewgameOverHttp() throws Exception {
        Game.play();
        slidIn();
        assertEquals(10000, RaceScreen.credits);
        assertTrue(((MenuItem) RaceScreen.horseList.items[0]).title.matches(".+ \\d+/\\d+"));
        bet(0, false);
        Game.key(Game.LEFT_SOFT);
        Game.race(12, 120000);
        // The bet is the 100-cent stake at level 2, so the balance must equal the start minus 100
        // plus whatever the race paid.
        assertEquals(10000 - 100 + winnings(), RaceScreen.credits);
        int credits = RaceScreen.credits;
        String runners = titles();
        Game.key(Game.LEFT_SOFT);
        Game.race(0, 10000);
        slidIn();
        assertEquals(credits, RaceScreen.credits);
        // A new game keeps the balance, clears row 0's stake level and draws fresh runners, so the
        // title string changes.
        assertEquals(0, RaceScreen.betLevels[0][0]);
        assertNotEquals("new runners", runners, titles());
    }

    @Test
    public void c_longRaceRequestGoesInParts() throws Exception {
        for (int i = 0; i < 6; i++) {
            bet(i, true);
        }
        // Six each-way bets at £1.00 count twice each: 6 × 2 × £1.00 = £12.00.
        assertEquals("\u00A312.00", RaceScreen.totalStakeText);
        Game.key(Game.LEFT_SOFT);
        Game.waitFor("the race reply", () -> RaceScreen.screenState >= 2 && RaceScreen.screenState <= 8, 10000);
        // The reply only arrives after every part is sent, so more than one part shows the request
        // was split.
        assertTrue("parts: " + RaceConfig.chunkCount, RaceConfig.chunkCount > 1);
        // The joined parts, with '^' read as '~', must give the table id, the last request and a
        // trailing separator, so splitting drops and reorders nothing.
        String sent = String.join("", RaceConfig.chunks).replace('^', '~');
        assertEquals(RaceConfig.tableId + "~" + Game.field(RaceScreen.class, "lastRequest").get(null) + "~", sent);
    }
}
