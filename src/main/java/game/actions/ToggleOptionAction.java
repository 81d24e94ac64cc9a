/*
 * Flips the sound option text; any value other than "0N" becomes "0N".
 */
package game.actions;

final class ToggleOptionAction implements engine.action.Action {

    public final void run() {
        if (GameState.soundOption.value.equals("0N")) {
            GameState.soundOption.value = "0FF";
        } else {
            GameState.soundOption.value = "0N";
        }

    }
}
