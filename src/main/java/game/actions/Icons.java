package game.actions;

import engine.ui.ClipState;
import game.org.GameAssets;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Ends the MIDlet: the Exit command of the loading error alert and the lobby's Exit entry. */
public final class Icons implements CommandListener, engine.action.Action {

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.EXIT) {
            run();
        }
    }

    public void run() {
        ClipState.setDelay(-1);
        GameAssets.settings.stop();
        ClipState.midlet.notifyDestroyed();
    }
}
