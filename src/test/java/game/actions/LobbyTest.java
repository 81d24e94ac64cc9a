/*
 * Boots the game once for the class, records the first screen shown and waits for the lobby. It
 * then drives the lobby with simulated keys, taps and menu picks. Tests run in name order, so the
 * a_ to z_ prefixes set the sequence, and z_exitEndsMidlet, which destroys the MIDlet, comes last.
 * Before each test the right soft key is pressed until the lobby menu is back, and the helpers
 * read the shared GameState for the visible page, its scroll offset and the sound bank's player.
 */
package game.actions;

import engine.core.Settings;
import engine.ui.ButtonGroup;
import engine.ui.ClipState;
import game.org.GameAssets;
import game.org.GameSettings;
import game.org.RaceConfig;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.Arrays;

import static org.junit.Assert.*;

/** The start, the lobby entries and sound, driven as a user from the lobby; Exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
    private static Object first;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        // Read straight after start and before lobby() waits, so it holds the loading screen
        // rather than the menu.
        first = ClipState.current;
        Game.lobby();
    }

    /** Each entry starts from the lobby menu, whatever the test before left open. */
    @Before
    public void toMenu() {
        // The cap of four presses bounds the loop if Back never reaches the menu, so a stuck
        // screen fails the test's own asserts instead of hanging here.
        for (int n = 0; n < 4 && GameState.screen != GameState.menu; n++) {
            back();
        }
    }

    private static String page() {
        return String.join("\n", GameState.dialog.lines());
    }

    /** The page's scroll positions seen over a few frames. */
    private static String scrolls() {
        java.util.TreeSet<Integer> seen = new java.util.TreeSet<>();
        for (int i = 0; i < 8; i++) {
            // limits[1] is read as the page's vertical scroll offset; eight samples 30 ms apart in
            // a sorted set show either one steady value such as "[0]" or several while it still
            // moves.
            seen.add(GameState.backScreen.limits[1]);
            Game.sleep(30);
        }
        return seen.toString();
    }

    private static void back() {
        // The right soft key acts as Back on every lobby screen used here.
        Game.key(Game.RIGHT_SOFT);
    }

    @Test
    public void a_startShowsLoadingScreenThenLobbyMenu() {
        assertTrue(first instanceof LoadingScreen);
        assertSame(GameState.menu, GameState.screen);
        String[] titles = new String[GameState.menu.count];
        for (int i = 0; i < titles.length; i++) {
            // Each item's type indexes RaceConfig.titles, so the array holds the labels in menu
            // order.
            titles[i] = RaceConfig.titles[GameState.menu.items[i].type];
        }
        assertEquals("[Play, Sound, Music, Help, About, Exit]", Arrays.toString(titles));
    }

    /** The player the sound bank holds for the gallop, null while none plays. */
    private static Object gallop() {
        try {
            // players is read reflectively from the settings object; slot 1 is the one
            // playEffect(1) fills, and it is null again once that sound ends.
            Object[] players = (Object[]) Game.field(Settings.class, "players").get(GameAssets.settings);
            return players == null ? null : players[1];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void c_soundTapGatesEffects() {
        // a tap on the Sound row of the list (rows from y 28, 27 high, 2 apart)
        Game.tap(60, 28 + 29 + 10);
        // Tap y is 28 + 29 + 10 = 67: the second row starts at 28 + 27 + 2 = 57, so the tap lands
        // 10 pixels into Sound. The first tap switches Sound off and the second switches it back
        // on.
        assertEquals("0FF", GameState.soundOption.value);
        RaceScreen.playEffect(1);
        assertNull("no effect while Sound is 0FF", gallop());
        Game.tap(60, 28 + 29 + 10);
        assertEquals("0N", GameState.soundOption.value);
        RaceScreen.playEffect(1);
        Object first = gallop();
        assertNotNull("the effect starts while Sound is 0N", first);
        RaceScreen.playEffect(1);
        // A second playEffect while the player is still set keeps the same player object, so a
        // running sound is not restarted.
        assertSame("a sound still playing is left alone", first, gallop());
        // Waits up to 5000 ms for the bank to drop the player when the effect finishes.
        Game.waitFor("the effect's end", () -> gallop() == null, 5000);
        RaceScreen.playEffect(1);
        assertNotNull("an ended sound plays again", gallop());
    }

    @Test
    public void d_musicTogglesOnThenOff() {
        // Item 2 is Music; each FIRE flips it, so two presses leave it off again for later tests.
        Game.pick(2);
        Game.action(Game.FIRE);
        assertEquals("0N", GameState.musicOption.value);
        Game.action(Game.FIRE);
        assertEquals("0FF", GameState.musicOption.value);
    }

    @Test
    public void e_helpPagesAndBack() {
        // Help is item 3, and the left soft key opens a button list with one button per help text
        // plus one extra, which f_ uses for the version page.
        Game.pick(3);
        Game.key(Game.LEFT_SOFT);
        assertSame(GameState.buttonGroup, GameState.screen);
        assertEquals(GameAssets.helpTexts.length + 1, GameState.buttonGroup.count);
        Game.pick(2);
        Game.key(Game.LEFT_SOFT);
        assertSame(GameState.backScreen, GameState.screen);
        assertTrue(page(), page().startsWith(GameSettings.texts[25] + "\n\nNorthwind Play Lounge"));
        back();
        Game.pick(0);
        Game.action(Game.FIRE);
        // Button 0 is the FAQ page. It must open at offset 0, and after one DOWN it must settle on
        // a single positive offset, which proves it scrolled and stopped.
        assertTrue(page(), page().startsWith("FAQ's\n\n* How is a race chosen ?"));
        assertEquals("the page opens at its top", "[0]", scrolls());
        Game.action(Game.DOWN);
        String down = scrolls();
        assertTrue("the long page scrolls down and stays: " + down, down.matches("\\[[1-9]\\d*\\]"));
        back();
        assertSame(GameState.buttonGroup, GameState.screen);
        back();
        assertSame(GameState.menu, GameState.screen);
    }

    @Test
    public void f_aboutShowsFixedTextAndHelpAboutAddsVersion() {
        Game.pick(4);
        Game.action(Game.FIRE);
        assertSame(GameState.backScreen, GameState.screen);
        assertTrue(page(), page().contains("for more mobile gaming excitement."));
        assertFalse(page(), page().contains("Version"));
        // A tap near the bottom-right corner works as Back from the About page.
        Game.tap(300, 230);
        assertSame(GameState.menu, GameState.screen);
        Game.pick(3);
        Game.action(Game.FIRE);
        // UP from the first button wraps to the last one, the extra button past the help texts,
        // whose page ends with the version line.
        Game.action(Game.UP);
        assertEquals(GameState.buttonGroup.count - 1, GameState.buttonGroup.selected);
        Game.action(Game.FIRE);
        assertTrue(page(), page().endsWith("Version: 1.0.0"));
        back();
        back();
        assertSame(GameState.menu, GameState.screen);
        // Two Backs must leave the button-group stack empty so no pushed screen carries into the
        // next test.
        assertTrue("lobby stack emptied", ButtonGroup.Stack.isEmpty());
    }

    @Test
    public void z_exitEndsMidlet() {
        // Item 5 is Exit; FIRE on it ends the MIDlet, which is why this test runs last.
        Game.pick(5);
        Game.action(Game.FIRE);
        Game.waitFor("the MIDlet to end", Game::destroyed);
    }
}
