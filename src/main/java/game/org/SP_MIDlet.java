package game.org;

import engine.ui.ClipState;
import game.actions.LoadingScreen;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the runtime, the assets and the loading screen. */
public final class SP_MIDlet extends MIDlet {

    protected void startApp() {
        if (ClipState.midlet == null) {
            ClipState.start(this);
            GameAssets.initGame();
            ClipState.listeners[1] = new LoadingScreen();
            ClipState.setState(1);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        ClipState.setDelay(-1);
    }

    /** The image at a resource path, or null when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
