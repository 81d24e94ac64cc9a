/*
 * Runs the loading screen from a per-frame update() and from HTTP callbacks. In phase 0 it draws a
 * splash and steps a three-stage timer: wait, optionally request settings, and wait again. Once
 * settingsState is "NA" it runs initGame and, on success, resets the game and switches the clip
 * state. Other phases repaint the game background with a hint text and a progress bar. Static
 * helpers build the settings URL and split a long request into numbered chunks kept in RaceConfig,
 * which callers send one at a time through requestChunk. All state is static, so a new instance
 * resets phase, stage and loadState and shares every other field.
 */
package game.actions;

import game.Boot;
import game.org.GameAssets;
import game.org.ProgressPanel;
import game.org.RaceConfig;
import game.org.SP_MIDlet;
import game.screens.RetryScreen;

import engine.net.CommandListener;
import engine.net.HttpConnector;
import engine.ui.Assets;
import engine.ui.ClipState;
import engine.ui.GameCanvas;
import engine.ui.Hotspot;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends GameCanvas implements CommandListener {
    /**
     * 0 shows the splash and its stage timer; 1, 2 and 3 pick which hint text update() draws over
     * the game background.
     */
    private static int phase = 0;
    private static ProgressPanel progressBar;
    private static Image background = null;
    /**
     * Height of the coloured bar under the logo band: the rest of the screen after logoHeight.
     */
    private static int barHeight = 0;
    public static Image logo = null;
    private static int logoHeight = 0;
    /**
     * A value below 0 makes update() draw hints with RaceConfig.textStyle instead of a fixed
     * colour.
     */
    public static int subtitleColor = -1;
    private static int logoColor = 0xEAEAEA;
    private static int barColor = 0xFE6918;
    private static String title = null;

    private static String[] message = new String[]{"Please Wait"};
    /**
     * Milliseconds each stage waits, indexed by stage; final fixes only the array reference, and
     * stage 0 may raise entry 1 to 4000 for every later instance.
     */
    private static final int[] stageWait = new int[]{2000, 2000, 100};
    /**
     * Zero means no wait is running; isExpired stores the start time here.
     */
    private static long waitStart = 0L;
    /**
     * Index into stageWait and into the switch in update(): 0 is the first wait, 1 the second
     * wait, 2 waiting to initialise.
     */
    private static int stage = 0;
    /**
     * 0 means not loaded or failed, 1 means inside initGame, 2 means initialised.
     */
    private static int loadState = 0;

    /**
     * True when there is no background image, so update() paints the logo band and colour bar
     * itself.
     */
    private static boolean logoOnly = false;

    public LoadingScreen() {
        phase = 0;
        loadState = 0;
        stage = 0;
        background = SP_MIDlet.loadImage("/s_bg.r");
        logo = SP_MIDlet.loadImage("/logo.r");
        // The logo band takes 63% of the height: on a 320 pixel screen that is 201 pixels, leaving
        // 119 for the bar.
        logoHeight = (Assets.height * 63) / 100;
        barHeight = Assets.height - logoHeight;
        // The two layouts use different percentages for the message and version rows; the progress
        // row is at 79% in both.
        if (background == null) {
            logoOnly = true;
            messageY = (Assets.height * 70) / 100;
            progressY = (Assets.height * 79) / 100;
            versionY = (Assets.height * 86) / 100;
        } else {
            logoOnly = false;
            messageY = (Assets.height * 72) / 100;
            progressY = (Assets.height * 79) / 100;
            versionY = (Assets.height * 85) / 100;
        }
        title = "Loading Royal Derby";
        // Clearing waitStart makes the first isExpired call start the stage 0 timer.
        waitStart = 0L;
        // Width bands choose dot size and text style; a screen 176 pixels wide falls in the second
        // band and gets 6 pixel dots with style 3.
        if (Assets.width <= 140) {
            RaceConfig.dotSize = 4;
            RaceConfig.textStyle = 1;
        } else if (Assets.width > 140 && Assets.width < 210) {
            RaceConfig.dotSize = 6;
            RaceConfig.textStyle = 3;
        } else if (Assets.width >= 210 && Assets.width < 330) {
            RaceConfig.dotSize = 8;
            RaceConfig.textStyle = 4;
        } else if (Assets.width >= 330) {
            RaceConfig.dotSize = 10;
            RaceConfig.textStyle = 5;
        }
        // Dots are square and spaced by their own width; the bar spans three quarters of the
        // screen, 180 pixels on a 240 pixel wide display.
        progressBar = new ProgressPanel();
        progressBar.color = 0xFFFFFF;
        progressBar.dotWidth = RaceConfig.dotSize;
        progressBar.dotHeight = progressBar.dotWidth;
        if (RaceConfig.loaderImage != null)
            progressBar.setImage(RaceConfig.loaderImage);
        else
            progressBar.setImage(null);
        progressBar.dotSpacing = progressBar.dotWidth;
        progressBar.width = (Assets.width * 3) / 4;
        progressBar.speed = 3;
        // Rows used by phases 1 to 3, as percentages of the height.
        subY = (Assets.height * 42) / 100;
        loadingStatusY = (Assets.height * 50) / 100;
        subtitleY = (Assets.height * 68) / 100;
    }

    /**
     * The first call only stores the start time and returns false. A later call returns true once
     * stageWait[stage] ms have passed and clears the time, so the next wait starts on the
     * following call.
     */
    private static boolean isExpired() {
        // stage is read when the time is checked, so the wait measured is the one for the current
        // stage.
        if (waitStart > 0) {
            if (System.currentTimeMillis() > stageWait[stage] + waitStart) {
                waitStart = 0;
                return true;
            }
        } else
            waitStart = System.currentTimeMillis();
        return false;
    }

    public final void update() {
        // Each frame repaints the whole screen and first resets the clip to the full display.
        Assets.repaintAll = true;
        Assets.graphics.setClip(0, 0, Assets.width, Assets.height);
        // Phase 0 draws the splash (background or painted logo band), the title, the stage timer,
        // the message and the progress bar, then returns.
        if (phase == 0) {
            if (logoOnly) {
                if (logo != null) {
                    Assets.graphics.setColor(logoColor);
                    Assets.graphics.fillRect(0, 0, Assets.width, logoHeight);
                    // The logo is centred in its band by halving the width and the band height.
                    Assets.graphics.drawImage(logo, Assets.width >> 1, logoHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                Assets.graphics.setColor(barColor);
                Assets.graphics.fillRect(0, logoHeight, Assets.width, barHeight);
                Assets.graphics.setColor(0xCCCCCC);
                // A one pixel light line separates the logo band from the bar.
                Assets.graphics.fillRect(0, logoHeight, Assets.width, 1);
            } else if (background != null)
                Assets.graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            Assets.drawText(11, title, Assets.width >> 1, messageY, Graphics.HCENTER | Graphics.VCENTER);
            switch (stage) {
                case 0:
                    // After stageWait[0]: when no request is pending and settings are enabled, the
                    // settings request starts; otherwise the second wait grows to 4000 ms.
                    if (isExpired()) {
                        if (!GameState.requestPending && RaceConfig.settingsEnabled) {
                            // fetchSettings tests the same condition, so phase stays 0 here.
                            fetchSettings();
                        } else {
                            stageWait[1] = 4000;
                        }
                        stage = 1;
                    }
                    break;
                case 1:
                    if (isExpired())
                        stage = 2;
                    break;
                case 2:
                    // Initialisation starts only once settingsState holds "NA".
                    if (RaceConfig.settingsState.equals("NA")) {
                        // initGame returning 0 means it failed and posted an alert; the frame
                        // stops here without drawing the message or the progress bar.
                        if (loadState == 0 && initGame() == 0) return;
                        // After a successful init, and once no request is pending, the game is
                        // reset, the clip state switches to 2, the splash images are released and
                        // the bar is restyled yellow with the game's bar image.
                        if (loadState == 2 && !GameState.requestPending) {
                            GameState.shutdown();
                            GameState.resetGame();
                            GameState.menu.clear();
                            ClipState.setState(2);
                            background = null;
                            logo = null;
                            progressBar.color = 0xFFFF00;
                            progressBar.dotWidth = RaceConfig.dotSize;
                            progressBar.dotHeight = progressBar.dotWidth;
                            progressBar.setImage(GameAssets.barImage);
                            progressBar.dotSpacing = progressBar.dotWidth;
                            progressBar.width = (Assets.width * 3) / 4;
                            progressBar.speed = 3;
                        }
                    }
                    break;
            }
            Assets.drawText(11, message[0], Assets.width >> 1, versionY, Graphics.HCENTER | Graphics.VCENTER);
            // translate is cumulative, so subtracting the current translation sets the origin to
            // exactly (width/2, progressY); on a 240 pixel wide screen x is 120 whatever earlier
            // frames left behind.
            Assets.graphics.translate((Assets.width >> 1) - Assets.graphics.getTranslateX(), progressY - Assets.graphics.getTranslateY());
            progressBar.paint();
            return;
        }
        // While rebuilding, the captured frame is drawn again after GameAssets.paintScreen has
        // run.
        if (GameState.rebuilding) {
            int[] frame = ClipState.captureFrame();
            GameAssets.paintScreen();
            ClipState.drawFrame(frame);
        } else if (GameAssets.bottomImage != null) {
            // Boot.bottomBar.length is used as the bar height, so the image ends just above the
            // bottom bar.
            Assets.graphics.drawImage(GameAssets.bottomImage, 0, Assets.height - Boot.bottomBar.length - GameAssets.bottomImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        } else {
            Assets.graphics.setColor(RaceConfig.bgColor);
            Assets.graphics.fillRect(0, 0, Assets.width, Assets.height);
        }
        if (RaceConfig.overlayImage != null) {
            // A full-width overlay is drawn at the top left; a narrower one is anchored to the
            // right edge, above the bottom bar.
            if (RaceConfig.overlayImage.getWidth() == Assets.width) {
                Assets.graphics.drawImage(RaceConfig.overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                Assets.graphics.drawImage(RaceConfig.overlayImage, Assets.width - RaceConfig.overlayImage.getWidth(), Assets.height - Boot.bottomBar.length - RaceConfig.overlayImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
        }
        ClipState.flush();
        // Phases 1 and 3 show the spaced loading heading with the loading or connecting hint;
        // phase 2 shows "PLEASE WAIT" with the waiting hint.
        switch (phase) {
            case 1:
                if (subtitleColor > -1)
                    Assets.drawColoredText(11, RaceConfig.loadingHint, Assets.width >> 1, subtitleY, Graphics.HCENTER | Graphics.VCENTER, subtitleColor);
                else
                    Assets.drawStyledText(11, RaceConfig.loadingHint, Assets.width >> 1, subtitleY, RaceConfig.textStyle, Graphics.HCENTER | Graphics.VCENTER);
                Assets.drawText(11, "L O A D I N G", Assets.width >> 1, subY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                if (subtitleColor > -1)
                    Assets.drawColoredText(11, RaceConfig.waitingHint, Assets.width >> 1, subtitleY, Graphics.HCENTER | Graphics.VCENTER, subtitleColor);
                else
                    Assets.drawStyledText(11, RaceConfig.waitingHint, Assets.width >> 1, subtitleY, RaceConfig.textStyle, Graphics.HCENTER | Graphics.VCENTER);
                Assets.drawText(0, "PLEASE WAIT", Assets.width >> 1, subY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 3:
                if (subtitleColor > -1)
                    Assets.drawColoredText(11, RaceConfig.connectingHint, Assets.width >> 1, subtitleY, Graphics.HCENTER | Graphics.VCENTER, subtitleColor);
                else
                    Assets.drawStyledText(11, RaceConfig.connectingHint, Assets.width >> 1, subtitleY, RaceConfig.textStyle, Graphics.HCENTER | Graphics.VCENTER);
                Assets.drawText(11, "L O A D I N G", Assets.width >> 1, subY, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
        // The same absolute translate places the bar at loadingStatusY.
        Assets.graphics.translate((Assets.width >> 1) - Assets.graphics.getTranslateX(), loadingStatusY - Assets.graphics.getTranslateY());
        progressBar.paint();
    }

    /**
     * Picks phase 3 when a request is already pending or settings are off, otherwise phase 0, then
     * sends the settings request to the listener held in ClipState.listeners[1].
     */
    public static void fetchSettings() {
        if (GameState.requestPending || !RaceConfig.settingsEnabled) {
            phase = 3;
        } else {
            phase = 0;
        }
        HttpConnector.connecting = false;
        try {
            // fetchingSettings is set before sending. requestPending is set only if send did not
            // throw; send errors are ignored.
            GameState.fetchingSettings = true;
            // The query is tilde-separated: a fixed tag, the client id, the session key and a
            // fixed game tag.
            String requestUrl = RaceConfig.baseUrl + "settings.aspx" + '?' +
                    "spin6~" + RaceConfig.clientId + '~' + RaceConfig.sessionKey +
                    "~" + "royalderby";
            HttpConnector.client.send(requestUrl, (CommandListener) ClipState.listeners[1]);
            GameState.requestPending = true;
        } catch (Exception e) {
        }
    }

    /**
     * Splits the part of request after the session key into chunks that fit in 118 characters
     * together with the prefix, stores them in RaceConfig and sends the first; requestChunk sends
     * the rest.
     */
    public static final void sendChunkedRequest(String request, String key, CommandListener listener, int maxLength) {
        RaceConfig.requestKey = key;
        int headerEnd = request.indexOf(RaceConfig.sessionKey);
        RaceConfig.chunkPrefix = RaceConfig.baseUrl + "prq.aspx" +
                "?" + "spin6~" + RaceConfig.clientId +
                "~" + RaceConfig.sessionKey + "~";
        // Drops everything up to the session key plus one following character; if the key is
        // absent, indexOf gives -1 and the cut starts at sessionKey.length().
        request = request.substring(headerEnd + RaceConfig.sessionKey.length() + 1, request.length());
        // Room per chunk is 118 minus the prefix, the key and 6 more characters: a 70 character
        // prefix and a 10 character key leave 32.
        int prefixLen = RaceConfig.chunkPrefix.length() + RaceConfig.requestKey.length() + 6;
        int baseChunkSize = 118 - prefixLen;
        // The count is length / size + 1: 100 characters at size 40 give 3 chunks of 40, 40 and
        // 20, and exactly 80 characters also give 3, the last one empty.
        RaceConfig.chunkCount = request.length() / baseChunkSize + 1;
        RaceConfig.chunks = new String[RaceConfig.chunkCount];
        for (int i = 0; i < RaceConfig.chunkCount; i++) {
            RaceConfig.chunks[i] = request.substring(i * baseChunkSize, (i == RaceConfig.chunkCount - 1) ? request.length() : (i + 1) * baseChunkSize);
            // Tildes inside the payload become '^' so they cannot be confused with the '~' field
            // separators.
            RaceConfig.chunks[i] = RaceConfig.chunks[i].replace('~', '^');
        }
        // The field order is key, chunk count, 1-based chunk number, payload.
        request = RaceConfig.chunkPrefix + RaceConfig.requestKey + "~" + RaceConfig.chunkCount + "~1~" + RaceConfig.chunks[0];
        try {
            HttpConnector.client.send(request, listener);
        } catch (Exception e) {}
    }

    /**
     * Any response ends the pending request, whatever its text.
     */
    public final void onResponse(String response) {
        GameState.requestPending = false;
    }

    /**
     * Sends the 0-based chunk chunkIndex as number chunkIndex + 1, so index 1 of 3 goes out as
     * "~3~2~". An index at or past chunkCount sends nothing; it shuts the game state down, shows
     * the error message, clears the popup and moves to the menu screen.
     */
    public static void requestChunk(int chunkIndex, CommandListener listener) {
        if (chunkIndex < RaceConfig.chunkCount) {
            String url = RaceConfig.chunkPrefix + RaceConfig.requestKey + "~" + RaceConfig.chunkCount + "~" + (chunkIndex + 1) + "~" + RaceConfig.chunks[chunkIndex];
            try {
                HttpConnector.client.send(url, listener);
            } catch (Exception e) {
            }
            // Returning keeps a sent chunk out of the error path below.
            return;
        }
        GameState.shutdown();
        RaceConfig.showMessage(RaceConfig.titles[19], RaceConfig.errorMessage, true, "");
        GameState.canvas.setPopup(null);
        GameState.canvas.startTransition(new Hotspot(0, GameState.menuScreen));
    }

    /**
     * Synchronized so only one caller runs the initialisation; a call after success returns 2
     * without running it again.
     */
    private static synchronized int initGame() {
        if (loadState != 0) {
            return loadState;
        }
        try {
            // loadState is 1 only while RaceConfig.init and the listener install run; any
            // exception drops it back to 0.
            loadState = 1;
            RaceConfig.init();
            // Storing GameState in listeners[2] is what onError waits for.
            ClipState.listeners[2] = new GameState();
            loadState = 2;
        } catch (Exception e) {
            loadState = 0;
        }
        if (loadState == 0) {
            // On failure the frame delay is set to -1, the HTTP client is closed after a 500 ms
            // pause, and a modal error alert with a single exit command replaces the display.
            ClipState.setDelay(-1);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
            HttpConnector.client.close();
            Alert alert = new Alert(RaceConfig.titles[19],
                    "Exit the game and try again or\n" + "contact our 24/7 support at:\n" + RaceConfig.supportContact, null, AlertType.ERROR);
            // FOREVER keeps the alert up until its command is chosen.
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(new Command(RaceConfig.labels[8], Command.EXIT, 1));
            alert.setCommandListener(new Icons());
            ClipState.display.setCurrent(alert);
        }
        return loadState;
    }

    /**
     * Blocks in 200 ms sleeps until initGame has stored listeners[2], then shows an error and
     * moves on.
     */
    public final void onError(String message) {
        String heading = "";
        while (null == ClipState.listeners[2]) {
            try {
                Thread.sleep(200L);
            } catch (Exception exception) {
            }
        }
        // When not connected while fetching settings, and connectionState is not "NA", a fixed
        // connection message shows and the menu opens.
        if (!HttpConnector.connected && !RaceConfig.connectionState.equals("NA") && GameState.fetchingSettings) {
            String text = "An error has occured while trying to establish a connection.\n" + "\n" + "This may be related to internet connection settings on your device.";
            GameState.shutdown();
            RaceConfig.showMessage(RaceConfig.titles[19], text, true, heading);
            GameState.canvas.startTransition(new Hotspot(0, GameState.menuScreen));
        } else {
            // A null message falls back according to fetchingSettings; those errors also open the
            // retry screen.
            if (null == message) {
                if (GameState.fetchingSettings)
                    message = "An error has occurred while trying to establish a connection. " + "This may be related to internet connection settings on your device.";
                else
                    message = RaceConfig.errorMessage;
            }
            while (null == ClipState.listeners[2])
                Thread.yield();
            RaceConfig.showMessage(RaceConfig.titles[19], message, true, heading);
            if (GameState.fetchingSettings)
                GameState.canvas.startTransition(new Hotspot(8, new RetryScreen()));
        }
        // The popup is cleared on every path.
        GameState.canvas.setPopup(null);
    }

    /**
     * Restores a 150 ms frame delay and restarts the bar animation from frame 0.
     */
    public final void resetLoading() {
        ClipState.setDelay(150);
        progressBar.frame = 0;
    }

    public final String getLabel() {
        return "";
    }

    /**
     * Row positions in pixels, set by the constructor from percentages of Assets.height; subY has
     * no initialiser and is likewise set there.
     */
    private static int versionY = 0;
    private static int progressY = 0;
    private static int messageY = 0;
    private static int subY;
    private static int loadingStatusY = 0;
    private static int subtitleY = 0;
}
