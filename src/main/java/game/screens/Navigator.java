package game.screens;

import engine.ui.ButtonGroup;
import engine.ui.ClipState;
import game.actions.GameState;

/** Opens a lobby screen; the lobby's Back returns to the one it was opened from. */
public final class Navigator {

    public static void show(ButtonGroup next) {
        ButtonGroup.Stack.push(GameState.screen);
        GameState.screen = next;
        next.clear();
        if (ClipState.current != GameState.canvas) {
            ClipState.setState(2);
        }
    }
}
