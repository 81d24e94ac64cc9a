package game;

import engine.ui.Assets;
import engine.ui.Constants;
import game.org.MenuItem;
import game.org.SP_MIDlet;

/** Layout values of the game, set once the font slot is in place (init) and after the images (start). */
public final class Boot {
    public static String aboutTitle = "Royal Derby";
    /** Colours of the bottom bar, one a pixel row. */
    public static int[] bottomBar = new int[0];
    /** Centre line of the header text. */
    public static int footerY = 12;
    /** Gait frames of the walk to the stalls. */
    public static int[] frameIndices = {0, 1, 2, 3};
    /** Height of an opened runner row. */
    public static int itemHeight = 70;
    public static int selectedIcon = 1;

    public static void init() {
        bottomBar = MenuItem.gradient(0x5780BA, 0x32568E, Assets.height - 214);
        footerY = 12;
    }

    public static void start() {
        Constants.pointerImage = SP_MIDlet.loadImage("/pointer.r");
    }
}
