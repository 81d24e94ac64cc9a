package game.org;

import engine.ui.Assets;
import engine.ui.ButtonGroup;
import engine.ui.ClipState;
import engine.ui.TextLabel;
import game.Boot;
import game.actions.GameState;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's settings, read from the app properties (the connection ones when the class loads,
 * the rest in init()), its strings, the header and the message box.
 */
public final class RaceConfig {
    public static String baseUrl = ClipState.getProperty("BaseUrl", "http://localhost:8080/");
    public static boolean settingsEnabled = "1".equals(ClipState.getProperty("Settings", "0"));
    public static String clientId = ClipState.getProperty("ClientId", "guest");
    public static String sessionKey = ClipState.getProperty("SessionKey", "S" + System.currentTimeMillis());
    public static String tableId = "1";
    public static boolean offline = true;
    public static String useChunking = "0";
    public static int initialCredits;
    public static boolean skipBusyCheck = true;
    public static String supportContact = "support@example.com";
    public static String settingsState = "NA";
    public static String connectionState = "NA";
    public static String errorMessage = "An error has occurred. Please try again later.";
    public static String loadingHint = "Loading the race course";
    public static String waitingHint = "Waiting for the server";
    public static String connectingHint = "Connecting to the server";
    public static int bgColor = 0x1E3C14;
    public static int menuSound = 5;
    /** x of the left softkey, two spare places, and x of the right softkey. */
    public static int[] positions = {40, 120, 200, 280};
    public static int dotSize;
    public static int textStyle;
    public static Image loaderImage;
    public static Image overlayImage;

    /** Lobby entries and message titles by type. */
    public static String[] titles = new String[20];
    /** Softkey labels by type. */
    public static String[] labels = new String[46];

    /** The chunked request in flight. */
    public static String requestKey;
    public static String chunkPrefix;
    public static String[] chunks;
    public static int chunkCount;

    /** Non-zero while a message box is open. */
    public static int dialogOpen;
    private static int credits;
    private static int shownCredits;

    static {
        String[] entries = {"Play", "Sound", "Music", "Help", "About", "Exit"};
        for (int i = 0; i < entries.length; i++) {
            titles[i] = entries[i];
        }
        titles[19] = "Error";
        labels[0] = "Back";
        labels[2] = "OK";
        labels[8] = "Exit";
        labels[17] = "Select";
        labels[23] = "Cancel";
        labels[44] = "Race";
        labels[45] = "Replay";
    }

    /** Reads the rest of the app properties and loads the images; a bad number throws. */
    public static void init() {
        offline = !"0".equals(ClipState.getProperty("Offline", "1"));
        useChunking = ClipState.getProperty("Chunking", "0");
        tableId = ClipState.getProperty("TableId", tableId);
        initialCredits = Integer.parseInt(ClipState.getProperty("Credits", "10000"));
        credits = shownCredits = initialCredits;
        GameAssets.loadImages();
    }

    public static void setCredits(int amount) {
        credits = amount;
    }

    /** The balance in the header; it counts towards a new amount a step each tick. */
    public static void drawHeader(boolean blink, long elapsed, boolean tick) {
        if (tick && shownCredits != credits) {
            int step = (credits - shownCredits) / 8;
            shownCredits += step != 0 ? step : credits > shownCredits ? 1 : -1;
        }
        Assets.drawText(27, "Balance: " + Assets.formatMoney(shownCredits), 5, Boot.footerY, Graphics.LEFT | Graphics.VCENTER);
    }

    public static void showDialog(String title, String text, boolean error) {
        showMessage(title, text, error, "");
    }

    /**
     * Opens a message box over the current screen, keeping the lobby screen under it on the
     * Stack; the next key release or tap closes it.
     */
    public static void showMessage(String title, String text, boolean error, String heading) {
        TextLabel body = new TextLabel((heading.length() > 0 ? heading + "\n" : "") + text, 240, 23);
        TextLabel head = new TextLabel(title, 240, 0);
        Image box = Image.createImage(260, head.height + body.height + 20);
        synchronized (ClipState.class) {
            drawBox(box, head, body, error);
        }
        ClipState.overlay = box;
        ClipState.overlayShown = true;
        dialogOpen = 1;
        ButtonGroup.Stack.push(GameState.screen);
    }

    /** Draws the message box into its image, between two frames. */
    private static void drawBox(Image box, TextLabel head, TextLabel body, boolean error) {
        Graphics screen = Assets.graphics;
        Assets.graphics = box.getGraphics();
        Assets.graphics.setColor(0xFFFFFF);
        Assets.graphics.fillRect(0, 0, 260, box.getHeight());
        Assets.graphics.setColor(error ? 0xCC0000 : ButtonGroup.colors[3]);
        Assets.graphics.drawRect(0, 0, 259, box.getHeight() - 1);
        Assets.graphics.translate(10, 8);
        head.draw();
        Assets.graphics.translate(0, head.height + 4);
        body.draw();
        Assets.graphics = screen;
    }

    public static void closeDialog() {
        dialogOpen = 0;
        ClipState.overlayShown = false;
    }
}
