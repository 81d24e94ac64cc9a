/*
 * Starts the game with a non-numeric Credits property and waits for the error alert. It checks
 * that the alert text carries the support contact and that no lobby listener was set. It then
 * presses the alert's first command the way the display would and waits for the MIDlet to be
 * destroyed. A default uncaught-exception handler, installed before the start, collects throwables
 * from the game's threads so the last assertion fails on any of them.
 */
package game.actions;

import engine.ui.ClipState;
import game.org.RaceConfig;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import static org.junit.Assert.*;

/** A bad numeric app property ends the loading in the error alert, whose Exit ends the MIDlet. */
public class LoadFailTest {
    @Test
    public void badCreditsShowsAlertAndExitEndsGame() throws Exception {
        final Vector<Throwable> uncaught = new Vector<>();
        // Vector's synchronized add lets the game's threads record failures while the test thread
        // reads the vector later.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        Game.start("Credits: abc");
        Game.waitFor("the error alert", () -> ClipState.display.getCurrent() instanceof Alert);
        Alert alert = (Alert) ClipState.display.getCurrent();
        assertTrue(alert.getString(), alert.getString().contains(RaceConfig.supportContact));
        assertNull("no lobby", ClipState.listeners[2]);

        // The alert's command list and listener are read reflectively so Exit can be delivered by
        // calling commandAction with the command and the alert itself.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Command exit = (Command) ((Vector<?>) commands.invoke(alert)).elementAt(0);
        assertEquals(Command.EXIT, exit.getCommandType());
        ((CommandListener) listener.invoke(alert)).commandAction(exit, alert);
        Game.waitFor("the MIDlet to end", Game::destroyed);
        assertTrue("uncaught in the game's threads: " + uncaught, uncaught.isEmpty());
    }
}
