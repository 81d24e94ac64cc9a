/*
 * Starts or stops the shared music player depending on whether it is playing, and records the
 * result in the music option's text.
 */
package game.actions;

import game.org.GameAssets;

final class ToggleMusicAction implements engine.action.Action {

    public final void run() {
        if (GameAssets.settings.isPlaying()) {
            GameAssets.settings.stop();
            GameState.musicOption.value = "0FF";
        } else {
            GameAssets.settings.play(GameAssets.soundPaths);
            GameState.musicOption.value = "0N";
        }

    }
}
