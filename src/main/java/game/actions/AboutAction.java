/*
 * Sets the shared dialog's about text, then shows the back screen; the version line is added only
 * when the selected item is not the about option.
 */
package game.actions;

import engine.ui.ClipState;
import game.Boot;
import game.screens.Navigator;

final class AboutAction implements engine.action.Action {

    public final void run() {
        if (GameState.menu.items[GameState.menu.selected] == GameState.aboutOption) {
            GameState.dialog.setContent(11, "for more mobile gaming excitement.", Boot.aboutTitle);
        } else {
            // An unset MIDlet-Version yields the empty default, so no version line appears.
            String version = ClipState.getProperty("MIDlet-Version", "");
            String versionLine = "";
            if (!version.equals("")) {
                versionLine = "Version: " + version;
            }

            GameState.dialog.setContent(11, "for more mobile gaming excitement.\n\n" + versionLine, Boot.aboutTitle);
        }

        Navigator.show(GameState.backScreen);
    }
}
