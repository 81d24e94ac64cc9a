package game.actions;

import engine.ui.ClipState;
import game.org.MenuItem;
import game.org.RaceConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertTrue;

/** Test harness: runs the MIDlet in MicroEmulator in this JVM and feeds its canvas keys and taps. */
public final class Game {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;

    /** Starts the game with royalderby.jad, its properties replaced or added by "Key: value" lines. */
    public static void start(String... props) throws Exception {
        String jad = new String(Files.readAllBytes(new File("royalderby.jad").toPath()), "UTF-8");
        for (String p : props) {
            jad = jad.replaceAll("(?m)^" + p.substring(0, p.indexOf(':') + 1) + ".*\n", "") + p + "\n";
        }
        File f = File.createTempFile("test", ".jad");
        f.deleteOnExit();
        Files.write(f.toPath(), jad.getBytes("UTF-8"));
        org.microemu.app.Headless.main(new String[] {"--device", "device/device.xml", "--propertiesjad", f.getPath(),
                "--appclassloader", "system", "--rms", "memory", "game.org.SP_MIDlet"});
        waitFor("the first screen", () -> ClipState.current != null);
    }

    /** Polls the condition until it holds, failing after ms. */
    public static void waitFor(String what, BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    public static void waitFor(String what, BooleanSupplier c) {
        waitFor(what, c, 20000);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void lobby() {
        waitFor("the lobby", () -> ClipState.current != null && ClipState.current == ClipState.listeners[2]);
    }

    /** Waits for the race screen in the given state. */
    public static void race(int state, long ms) {
        waitFor("race screen state " + state, () -> ClipState.current == ClipState.listeners[3] && RaceScreen.screenState == state, ms);
    }

    /** From the lobby menu: Play, then the horse list with its runners. */
    public static void play() {
        pick(0);
        action(FIRE);
        race(0, 20000);
        waitFor("runners", () -> ((MenuItem) RaceScreen.horseList.items[5]).title.length() > 0);
    }

    /** Moves the selection of the lobby screen to entry i with the down key. */
    public static void pick(int i) {
        for (int n = 0; n < 10 && GameState.screen.selected != i; n++) {
            action(DOWN);
        }
    }

    private static Canvas canvas() throws Exception {
        return (Canvas) field(ClipState.class, "canvas").get(null);
    }

    public static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls an input method of the game's canvas, as the device's events do, between two frames. */
    private static void call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = ClipState.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            synchronized (ClipState.class) {
                m.invoke(canvas(), args);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a device key code, then lets a few frames run. */
    public static void key(int code) {
        call("keyPressed", new Class<?>[] {int.class}, code);
        call("keyReleased", new Class<?>[] {int.class}, code);
        sleep(60);
    }

    /** A game action key: UP, DOWN or FIRE. */
    public static void action(int gameAction) {
        try {
            key(canvas().getKeyCode(gameAction));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void tap(int x, int y) {
        call("pointerPressed", new Class<?>[] {int.class, int.class}, x, y);
        call("pointerReleased", new Class<?>[] {int.class, int.class}, x, y);
        sleep(60);
    }

    /** The pixels of the open message box, to compare it with an expected one. */
    public static int[] box() {
        assertTrue("a message box is open", RaceConfig.dialogOpen != 0 && ClipState.overlayShown);
        int w = ClipState.overlay.getWidth(), h = ClipState.overlay.getHeight();
        int[] px = new int[w * h];
        ClipState.overlay.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    /** The message box that show opens, built between two frames (it draws with the frame's graphics), then closed. */
    public static int[] boxOf(Runnable show) {
        synchronized (ClipState.class) {
            show.run();
            int[] box = box();
            RaceConfig.closeDialog();
            return box;
        }
    }

    /** True once MicroEmulator has destroyed the MIDlet. */
    public static boolean destroyed() {
        return org.microemu.MIDletBridge.getMIDletContext(ClipState.midlet) == null;
    }
}
