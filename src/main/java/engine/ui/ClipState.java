package engine.ui;

import game.org.GameAssets;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The runtime: one full-screen canvas whose frame loop runs the current screen's update() into
 * a frame buffer (Assets.graphics), draws the overlay on top and shows the frame. Keys reach the
 * screen as game codes: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, left and right soft keys 3 and 4,
 * digits and '#' as their characters.
 */
public final class ClipState extends Canvas implements Runnable {
    public static Display display;
    public static MIDlet midlet;
    /** The screens by state: 1 loading, 2 lobby, 3 race. */
    public static Object[] listeners = new Object[4];
    public static int mode;
    /** A message box drawn centred over the frame while overlayShown. */
    public static Image overlay;
    public static boolean overlayShown;
    public static GameCanvas current;
    private static ClipState canvas;
    private static Image frame;
    private static int delay = 50;

    private ClipState() {
        setFullScreenMode(true);
    }

    /** Sets up the screen size and frame buffer and starts the frame loop. */
    public static void start(MIDlet owner) {
        midlet = owner;
        display = Display.getDisplay(owner);
        canvas = new ClipState();
        Assets.width = canvas.getWidth();
        Assets.height = canvas.getHeight();
        frame = Image.createImage(Assets.width, Assets.height);
        Assets.graphics = frame.getGraphics();
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }

    /** The wait between frames in ms; -1 stops the frame loop. */
    public static void setDelay(int ms) {
        delay = ms;
    }

    /** Makes screen the current one once its onEnter has run, between two frames. */
    public static synchronized void show(GameCanvas screen) {
        screen.onEnter();
        current = screen;
    }

    public static void setState(int state) {
        show((GameCanvas) listeners[state]);
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    /** The race screen's layout is mode 1, in which the lobby backdrop draws only its frame. */
    public static void setLayout(int layout) {
        mode = layout;
    }

    public static String getProperty(String key, String fallback) {
        String value = midlet == null ? null : midlet.getAppProperty(key);
        return value == null ? fallback : value;
    }

    /** Plays one of GameAssets.soundPaths while the sound option is on. */
    public static void playSound(int index) {
        if (GameAssets.settings.isEnabled()) {
            GameAssets.settings.play(index, 1);
        }
    }

    public static int[] saveClip() {
        Graphics g = Assets.graphics;
        return new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
    }

    public static void restoreClip(int[] clip) {
        Assets.graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static int[] saveTranslation() {
        return new int[] {Assets.graphics.getTranslateX(), Assets.graphics.getTranslateY()};
    }

    public static void restoreTranslation(int[] at) {
        Graphics g = Assets.graphics;
        g.translate(at[0] - g.getTranslateX(), at[1] - g.getTranslateY());
    }

    /** Screen coordinates and the whole screen as clip, for drawing over a finished backdrop. */
    public static void apply() {
        restoreTranslation(new int[2]);
        Assets.graphics.setClip(0, 0, Assets.width, Assets.height);
    }

    public static int[] captureFrame() {
        int[] pixels = new int[Assets.width * Assets.height];
        frame.getRGB(pixels, 0, Assets.width, 0, 0, Assets.width, Assets.height);
        return pixels;
    }

    public static void drawFrame(int[] pixels) {
        Assets.graphics.drawRGB(pixels, 0, Assets.width, 0, 0, Assets.width, Assets.height, false);
    }

    /** Shows what the frame buffer holds now. */
    public static void flush() {
        canvas.repaint();
    }

    public void run() {
        while (delay >= 0) {
            GameCanvas screen = current;
            if (screen != null) {
                synchronized (ClipState.class) {
                    try {
                        screen.update();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    apply();
                    if (overlayShown && overlay != null) {
                        Assets.graphics.drawImage(overlay, Assets.width >> 1, Assets.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                flush();
            }
            try {
                Thread.sleep(Math.max(delay, 0));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private int code(int keyCode) {
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '#') {
            return keyCode;
        }
        if (keyCode == -6 || keyCode == -7) {
            return keyCode == -6 ? 3 : 4;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (ClipState.class) {
            if (current != null) {
                current.onKey(code(keyCode));
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (ClipState.class) {
            closeOverlay();
            if (current != null) {
                current.onKeyUp(code(keyCode));
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (ClipState.class) {
            if (current != null) {
                current.onPointerPressed(x, y);
            }
        }
    }

    /** A tap on an open message box closes it like a key release. */
    protected void pointerReleased(int x, int y) {
        synchronized (ClipState.class) {
            if (overlayShown) {
                closeOverlay();
                current.onKeyUp(0);
            } else if (current != null) {
                current.onPointerReleased(x, y);
            }
        }
    }

    /** Hides the message box and drops the screen it kept on the Stack. */
    private static void closeOverlay() {
        if (overlayShown && !ButtonGroup.Stack.empty()) {
            ButtonGroup.Stack.pop();
        }
        overlayShown = false;
    }
}
