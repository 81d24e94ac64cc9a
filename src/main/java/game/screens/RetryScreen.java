/*
 * Shown after a failed connection: each frame repaints the background, two fixed lines and the
 * captions Retry and Exit in the bottom corners. Select clears the old request, returns to the
 * loading screen and fetches the settings again; Back quits through Icons.
 */
package game.screens;

import engine.ui.Assets;
import engine.ui.ClipState;
import engine.ui.GameCanvas;
import game.actions.GameState;
import game.actions.LoadingScreen;
import game.actions.Icons;
import game.org.RaceConfig;

import javax.microedition.lcdui.Graphics;

/** After a failed connection: the left softkey tries again, the right one exits. */
public final class RetryScreen extends GameCanvas {

    public final void update() {
        Assets.graphics.setColor(RaceConfig.bgColor);
        Assets.graphics.fillRect(0, 0, Assets.width, Assets.height);
        Assets.drawColoredText(11, "No connection to the game server.", Assets.width >> 1, 90, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
        Assets.drawColoredText(11, "Press Retry to try again.", Assets.width >> 1, 115, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
        Assets.drawColoredText(11, "Retry", 5, Assets.height - 2, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF);
        Assets.drawColoredText(11, RaceConfig.labels[8], Assets.width - 5, Assets.height - 2, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF);
    }

    public final void onKeyUp(int key) {
        // A key release while a message box is open only closes the box.
        if (RaceConfig.dialogOpen != 0) {
            RaceConfig.closeDialog();
        } else if (key == 3 || key == 8) {
            // The old request's flags are cleared before the loading screen comes back and the
            // fetch starts again.
            GameState.shutdown();
            ClipState.setState(1);
            LoadingScreen.fetchSettings();
        } else if (key == 4) {
            new Icons().run();
        }
    }

    public final void onPointerReleased(int x, int y) {
        // Taps act only in the bottom 30 pixels, on the halves under the two captions.
        if (y > Assets.height - 30) {
            onKeyUp(x < Assets.width >> 1 ? 3 : 4);
        }
    }
}
