package game.menu;

import game.actions.RaceScreen;

/** The horse list's right softkey: back to the lobby. */
public final class CancelAction implements engine.action.Action {

    public void run() {
        RaceScreen.returnToLobby();
    }
}
