/*
 * Plays one offline race the way a user does, starting from 5000 credits set by the app property.
 * In name order it covers the runners and header, browsing, opening row 2 by tap, the stake keys,
 * placing and cancelling bets, racing to the result card, a replay, a new game and the return to
 * the lobby. The race screen's statics carry over, so each test starts where the last one stopped;
 * for example, e_ places the bet that g_ races. Private fields for the header credits, ticker and
 * win text are read reflectively.
 */
package game.actions;

import engine.ui.Assets;
import engine.ui.Component;
import engine.ui.Table;
import engine.ui.TextLabel;
import engine.ui.TextScroller;
import game.Boot;
import game.org.GameAssets;
import game.org.MenuItem;
import game.org.RaceConfig;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

/** The offline race screen, each job as a user does it, in order (one race, one replay). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static final int CREDITS = 5000;

    @BeforeClass
    public static void start() throws Exception {
        Game.start("Credits: " + CREDITS);
        Game.lobby();
        Game.play();
    }

    static MenuItem row(int i) {
        return (MenuItem) RaceScreen.horseList.items[i];
    }

    static int headerCredits() throws Exception {
        // The header's figure lives in RaceConfig apart from RaceScreen.credits, so both are
        // checked.
        return Game.field(RaceConfig.class, "credits").getInt(null);
    }

    /** What a win bet of stake cents returns on the runner of row i, its odds read off the row. */
    static int toWin(int i, int stake) {
        // Odds are the last word "num/den" of the title. For 11/4 at 100 cents: 11 × 100 / 4 = 275
        // × 100 = 27500 / 100 = 275 cents. The long keeps the product from overflowing int.
        String[] odds = row(i).title.substring(row(i).title.lastIndexOf(' ') + 1).split("/");
        return (int) ((long) Integer.parseInt(odds[0]) * 100 / Integer.parseInt(odds[1]) * stake / 100);
    }

    /** Opens the bet screen of row i with its digit key. */
    static void open(int i) {
        Game.key('1' + i);
        // State 10 is the bet screen; Game.race waits up to 5000 ms for it.
        Game.race(10, 5000);
        assertEquals(i, RaceScreen.horseList.selected);
    }

    @Test
    public void a_runnersCreditsAndStake() throws Exception {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            assertTrue(row(i).title, row(i).title.matches(".+ \\d+/\\d+"));
            // The name is the title without its odds, and six distinct names mean no runner is
            // repeated.
            names.add(row(i).title.substring(0, row(i).title.lastIndexOf(' ')));
        }
        assertEquals(6, names.size());
        assertEquals(CREDITS, RaceScreen.credits);
        assertEquals(CREDITS, headerCredits());
        assertEquals("\u00A30.00", RaceScreen.totalStakeText);
        assertFalse("Race needs a bet", RaceScreen.topMenu.items[0].enabled);
        String ticker = ((TextScroller) Game.field(RaceScreen.class, "ticker").get(null)).label.lines()[0];
        assertTrue(ticker, ticker.matches(".*Weather: (Sunny|Raining), Going: (Soft|Firm)\\."));
    }

    @Test
    public void b_browseExpandsSelectedRow() {
        assertTrue(row(0).placed);
        Game.action(Game.DOWN);
        assertEquals(1, RaceScreen.horseList.selected);
        assertTrue(row(1).placed);
        // The selected row grows to Boot.itemHeight while the row it left shrinks to 25.
        assertEquals(Boot.itemHeight, row(1).height);
        assertEquals(25, row(0).height);
        Game.action(Game.UP);
        assertEquals(0, RaceScreen.horseList.selected);
        assertTrue(row(0).placed);
    }

    @Test
    public void c_betScreenByTapWithInfo() {
        int[] cell = RaceScreen.horseList.cells[2];
        // Subtracting the scroll offset limits[1] turns the row's list y into screen y, and +20/+5
        // lands inside row 2.
        Game.tap(cell[0] + 20, cell[1] - RaceScreen.horseList.limits[1] + 5);
        Game.race(10, 5000);
        assertEquals(2, RaceScreen.horseList.selected);
        String traits = RaceScreen.descriptionTicker.label.lines()[0];
        for (int k = 0; k < 3; k++) {
            // Each of the runner's three stat values indexes horseDescriptions, and all three
            // texts must be in the ticker.
            assertTrue(traits, traits.contains(GameAssets.horseDescriptions[RaceScreen.horseStats[2][k]]));
        }
        Component[] info = RaceScreen.moreInfoList.items;
        assertEquals(RaceScreen.horseJockeys[2], ((TextLabel) info[1]).lines()[0]);
        int stars = 0;
        for (int k = 2; k < 7; k++) {
            // The labels reading "0" among info items 2 to 6 are counted, and the count must equal
            // the runner's draw.
            stars += ((TextLabel) info[k]).lines()[0].equals("0") ? 1 : 0;
        }
        assertEquals(RaceScreen.horseDraws[2], stars);
        String[][] form = ((Table) info[7]).cells;
        for (int k = 0; k < 5; k++) {
            // Table row k + 1, columns 2 and 3, must show form row k's fields 1 and 2.
            assertEquals(RaceScreen.horseForms[2][k][1] + RaceScreen.horseForms[2][k][2], form[k + 1][2] + form[k + 1][3]);
        }
        Game.key('#');
        Game.sleep(100);
        assertTrue("# scrolls the more-info list", RaceScreen.moreInfoList.limits[1] > 0);
    }

    @Test
    public void d_stakePlusMinusEachWay() {
        // 1 raises to £0.50, 1 again to £1.00, 2 drops to £0.50, 3 turns each way on and doubles
        // it to £1.00, and 3 again turns it off.
        String[] totals = {"0.50", "1.00", "0.50", "1.00", "0.50"};
        int[] keys = {'1', '1', '2', '3', '3'};
        for (int i = 0; i < keys.length; i++) {
            Game.key(keys[i]);
            assertEquals("after key " + (char) keys[i], "\u00A3" + totals[i], RaceScreen.totalStakeText);
        }
        // Two presses more than there are levels prove + stops at the top level and disables
        // itself; the same holds for - at level 0, which also disables Place.
        for (int i = 0; i < RaceScreen.payouts.length + 2; i++) {
            Game.key('1');
        }
        assertEquals(RaceScreen.payouts.length - 1, RaceScreen.betLevels[2][0]);
        assertFalse("+ stops at the top payout", RaceScreen.betMenu.items[1].enabled);
        for (int i = 0; i < RaceScreen.payouts.length + 2; i++) {
            Game.key('2');
        }
        assertEquals(0, RaceScreen.betLevels[2][0]);
        assertFalse("- stops at no stake", RaceScreen.betMenu.items[2].enabled);
        assertFalse("no bet to place", RaceScreen.betMenu.items[0].enabled);
    }

    @Test
    public void e_placeBet() {
        // Level 2 is £1.00 on row 2, each way already off from d_.
        while (RaceScreen.betLevels[2][0] < 2) {
            Game.key('1');
        }
        Game.key(Game.LEFT_SOFT);
        Game.race(0, 5000);
        // Flag 1 marks a row holding a bet, and its two lines show the stake and what it returns.
        assertEquals(1, row(2).flag);
        assertTrue(RaceScreen.topMenu.items[0].enabled);
        assertEquals("STAKE: \u00A31.00", row(2).line1);
        assertEquals("TO WIN: " + Assets.formatMoney(toWin(2, 100)), row(2).line2);
    }

    @Test
    public void f_cancelBetRemovesIt() {
        open(3);
        // One press gives row 3 £0.50, so the total is £1.50 with row 2; cancelling with the right
        // soft key brings it back to £1.00.
        Game.key('1');
        Game.key(Game.LEFT_SOFT);
        Game.race(0, 5000);
        assertEquals(1, row(3).flag);
        assertEquals("\u00A31.50", RaceScreen.totalStakeText);
        open(3);
        Game.key(Game.RIGHT_SOFT);
        Game.race(0, 5000);
        assertEquals(0, row(3).flag);
        assertEquals(0, RaceScreen.betLevels[3][0]);
        assertEquals("\u00A31.00", RaceScreen.totalStakeText);
        assertTrue("the bet on row 3 still races", RaceScreen.topMenu.items[0].enabled);
    }

    @Test
    public void g_raceToResultCard() throws Exception {
        int win = toWin(2, 100);
        // A tap at the first softkey position on the y-227 bar presses Race.
        Game.tap(RaceConfig.positions[0], 227);
        Set<Integer> states = new HashSet<>();
        long end = System.currentTimeMillis() + 120000;
        // Polls every 20 ms for up to two minutes, recording every state passed until 12, the
        // result card.
        while (RaceScreen.screenState != 12 && System.currentTimeMillis() < end) {
            states.add(RaceScreen.screenState);
            Game.sleep(20);
        }
        assertEquals(12, RaceScreen.screenState);
        assertTrue("walk-up, countdown, race, pan, replay: " + states, states.containsAll(java.util.Arrays.asList(2, 3, 4, 5, 6, 7)));
        int winnings = Assets.parseAmount((String) Game.field(RaceScreen.class, "winAmountText").get(null));
        // Offset 0 marks the winner, so the row 2 bet pays toWin plus its 100-cent stake only when
        // row 2 won, else 0.
        assertEquals(RaceScreen.horseOffsets[2] == 0 ? win + 100 : 0, winnings);
        int winner = 0;
        while (RaceScreen.horseOffsets[winner] != 0) {
            winner++;
        }
        MenuItem card = row(winner);
        // The card may update after state 12, so the winner's label is waited for.
        Game.waitFor("the winner on the card", () -> "WINNER".equals(card.line2), 2000);
        assertEquals(CREDITS - 100 + winnings, RaceScreen.credits);
        assertEquals(RaceScreen.credits, headerCredits());
    }

    @Test
    public void h_replayPlaysAgain() {
        int credits = RaceScreen.credits;
        // The right soft key on the result card replays from state 7, and a replay does not change
        // credits.
        Game.key(Game.RIGHT_SOFT);
        assertEquals(7, RaceScreen.screenState);
        Game.race(12, 60000);
        assertEquals(credits, RaceScreen.credits);
    }

    @Test
    public void i_newGameClearsBets() {
        int credits = RaceScreen.credits;
        // The left soft key starts a new game, back at state 0 with every flag and the stake
        // cleared and the balance kept.
        Game.key(Game.LEFT_SOFT);
        Game.race(0, 10000);
        for (int i = 0; i < 6; i++) {
            assertEquals(0, row(i).flag);
        }
        assertEquals("\u00A30.00", RaceScreen.totalStakeText);
        assertFalse(RaceScreen.topMenu.items[0].enabled);
        assertEquals(credits, RaceScreen.credits);
    }

    @Test
    public void j_backToLobbyRestoresCredits() throws Exception {
        Game.key(Game.RIGHT_SOFT);
        Game.lobby();
        assertSame(GameState.menu, GameState.screen);
        // Once the lobby is back, both the race balance and the header read CREDITS again.
        assertEquals(CREDITS, RaceScreen.credits);
        assertEquals(CREDITS, headerCredits());
    }
}
