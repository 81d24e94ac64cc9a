/*
 * Plays the configured menu sound and does nothing else.
 */
package game.actions;

import engine.ui.ClipState;
import game.org.RaceConfig;

final class ShowScreenAction implements engine.action.Action {

    public final void run() {
        ClipState.playSound(RaceConfig.menuSound);
    }
}
