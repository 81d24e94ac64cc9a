package engine.ui;

import game.actions.GameState;

/** A screen run by ClipState: update() draws one frame, the key and pointer calls take input. */
public abstract class GameCanvas {
    public abstract void update();

    public void onEnter() {
    }

    public void onKey(int key) {
    }

    public void onKeyUp(int key) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    /** The game only ever clears the screen's popup (null), and no screen holds one. */
    public void setPopup(Object popup) {
    }

    /** Opens the hotspot's target: another screen, or a lobby screen (a ButtonGroup). */
    public void startTransition(Hotspot to) {
        if (to.target instanceof GameCanvas) {
            ClipState.show((GameCanvas) to.target);
        } else {
            GameState.screen = (ButtonGroup) to.target;
            ClipState.setMode(3);
            ClipState.setState(2);
        }
    }
}
