/*
 * Builds the lobby's three list screens once in the constructor, keeps them in static fields and
 * points screen at the one shown. update paints the background, then the shared art, then that
 * screen. Key releases and taps move and activate entries. activate runs an entry's action, starts
 * the race, fills dialog with a help page, or opens a target through Navigator, which pushes the
 * current screen on ButtonGroup.Stack for back to pop.
 */
package game.actions;

import engine.ui.Assets;
import engine.ui.ButtonGroup;
import engine.ui.ClipState;
import engine.ui.Component;
import engine.ui.Constants;
import engine.ui.GameCanvas;
import engine.ui.Hotspot;
import engine.ui.TextLabel;
import engine.net.HttpConnector;
import game.org.GameAssets;
import game.org.RaceConfig;
import game.screens.Navigator;

/**
 * The lobby: the main menu (menu, also menuScreen), the help menu (buttonGroup) and the page
 * screen (backScreen, showing dialog), drawn over GameAssets.paintScreen() with the softkey bars
 * panel (Select) and Back.
 */
public final class GameState extends GameCanvas {
    public static ButtonGroup menu;
    public static ButtonGroup menuScreen;
    public static ButtonGroup buttonGroup;
    public static ButtonGroup backScreen;
    public static ButtonGroup screen;
    public static ButtonGroup panel;
    public static TextLabel dialog;
    public static GameCanvas canvas;
    public static Component soundOption;
    public static Component musicOption;
    public static Component aboutOption;
    /** A settings request is waiting for its answer. */
    public static boolean requestPending;
    /** The settings connection is in use. */
    public static boolean fetchingSettings;
    public static boolean rebuilding;
    public static boolean ready;
    private static ButtonGroup backPanel;
    /**
     * Index of the entry under the last pointer press, or -1; a release activates only when it
     * lands on this same entry.
     */
    private static int pressed = -1;

    public GameState() {
        canvas = this;
        panel = new ButtonGroup(1);
        // Type 17 draws the label "Select" and type 0 "Back" from RaceConfig.labels, both at y
        // 227, at the left and right softkey x.
        panel.add(new Hotspot(17), RaceConfig.positions[0], 227);
        backPanel = new ButtonGroup(1);
        backPanel.add(new Hotspot(0), RaceConfig.positions[3], 227);

        // Entries follow titles 0 to 5, Play to Exit; activate relies on Play being index 0, and
        // the Help entry at index 3 gets its target below.
        menuScreen = menu = list(6);
        menu.add(new Constants(0, null), 0, 0);
        menu.add(soundOption = new Constants(1, null), 0, 0);
        menu.add(musicOption = new Constants(2, null), 0, 0);
        menu.add(new Constants(3, null), 0, 0);
        menu.add(aboutOption = new Constants(4, null), 0, 0);
        menu.add(new Constants(5, null), 0, 0);
        soundOption.value = "0N";
        soundOption.action = new ToggleOptionAction();
        musicOption.value = "0FF";
        musicOption.action = new ToggleMusicAction();
        aboutOption.action = new AboutAction();
        menu.items[5].action = new Icons();

        // One entry per help text plus a closing About entry; each page title is copied into
        // titles from 6 on, so an entry's type minus 6 is its page index.
        buttonGroup = list(GameAssets.helpTexts.length + 1);
        for (int i = 0; i < GameAssets.helpTexts.length; i++) {
            RaceConfig.titles[6 + i] = GameAssets.helpTexts[i][0];
            buttonGroup.add(new Constants(6 + i, null), 0, 0);
        }
        buttonGroup.add(new Constants(4, null), 0, 0);
        buttonGroup.items[buttonGroup.count - 1].action = new AboutAction();
        buttonGroup.rightPanel = backPanel;
        ((Constants) menu.items[3]).target = buttonGroup;

        backScreen = list(1);
        backScreen.add(dialog = new TextLabel("", Assets.width - 50, 11), 0, 0);
        backScreen.rightPanel = backPanel;
        backScreen.leftPanel = null;
        ButtonGroup[] screens = {menu, buttonGroup, backScreen};
        for (int i = 0; i < screens.length; i++) {
            screens[i].setLayout(screens[i] == backScreen ? 25 : 20, 2);
            screens[i].animateTo(28, 1);
        }
        screen = menu;
    }

    private static ButtonGroup list(int size) {
        ButtonGroup list = new ButtonGroup(size);
        list.leftPanel = panel;
        list.limits[3] = 180;
        return list;
    }

    public final void update() {
        Assets.graphics.setColor(RaceConfig.bgColor);
        Assets.graphics.fillRect(0, 0, Assets.width, Assets.height);
        GameAssets.paintScreen();
        if (ClipState.mode != 1) {
            screen.paint();
        }
    }

    /** Runs the selected entry: its action, or the screen it opens. */
    private static void activate() {
        // An entry's action is checked first, so Exit and the About entries, whose type is not a
        // page, never reach the page or target branches.
        Component item = screen.items[screen.selected];
        if (item.action != null) {
            item.action.run();
        } else if (screen == menu && screen.selected == 0) {
            ClipState.setState(3);
        } else if (screen == buttonGroup) {
            // Example: the entry of type 7 shows helpTexts[1], its title above its text.
            int page = item.type - 6;
            dialog.setContent(11, GameAssets.helpTexts[page][1], GameAssets.helpTexts[page][0]);
            Navigator.show(backScreen);
        } else if (item instanceof Constants && ((Constants) item).target != null) {
            Navigator.show((ButtonGroup) ((Constants) item).target);
        }
    }

    /** Back to the screen this one was opened from. */
    private static void back() {
        if (screen != menu) {
            // The Stack may be empty, or its top may be this very screen because a message box
            // pushes the current screen too; both fall back to the main menu.
            Object previous = ButtonGroup.Stack.empty() ? null : ButtonGroup.Stack.pop();
            screen = previous == null || previous == screen ? menu : (ButtonGroup) previous;
        }
    }

    public final void onKeyUp(int key) {
        // An open message box takes the release only to close itself.
        if (RaceConfig.dialogOpen != 0) {
            RaceConfig.closeDialog();
            return;
        }
        switch (key) {
            case 1:
            case 6:
                screen.move(key == 1 ? -1 : 1);
                new ShowScreenAction().run();
                return;
            case 3:
            case 8:
                if (screen != backScreen) {
                    activate();
                }
                return;
            case 4:
                back();
                return;
        }
    }

    public final void onPointerPressed(int x, int y) {
        pressed = RaceConfig.dialogOpen != 0 ? -1 : screen.hitTest(x, y, 1);
        if (pressed > -1) {
            screen.select(pressed, false);
        }
    }

    public final void onPointerReleased(int x, int y) {
        if (RaceConfig.dialogOpen != 0) {
            return;
        }
        if (pressed > -1 && screen.hitTest(x, y, 2) == pressed) {
            activate();
        } else if (y > Assets.height - 30) {
            onKeyUp(x < Assets.width >> 1 ? 3 : 4);
        }
        pressed = -1;
    }

    /** A server or connection error, shown over the lobby. */
    public static void showError(String heading, String text) {
        ClipState.setMode(3);
        ClipState.setState(2);
        // A null heading falls back to errorMessage and null text to an empty body; the box is
        // titled titles[19].
        RaceConfig.showMessage(RaceConfig.titles[19], text == null ? "" : text, true, heading == null ? RaceConfig.errorMessage : heading);
    }

    public static void showMinBet() {
        RaceConfig.showDialog("NOT ENOUGH CREDITS", "Your balance is below the minimum stake.", false);
    }

    public static void showMaxBet() {
        RaceConfig.showDialog("NOT ENOUGH CREDITS", "Your stake is more than your balance. Reduce your stake and try again.", false);
    }

    /** The option entries show the actual state again. */
    public static void refresh() {
        musicOption.value = GameAssets.settings.isPlaying() ? "0N" : "0FF";
    }

    /** Ends the settings request. */
    public static void shutdown() {
        // Clearing all three flags lets a fresh settings request start, as the retry screen does
        // before fetching again.
        requestPending = false;
        fetchingSettings = false;
        HttpConnector.connecting = false;
    }

    /** A new race screen, to be refreshed on its first showing. */
    public static void resetGame() {
        GameAssets.loadStep = 0;
        // Play's setState(3) then shows this fresh instance, and the lobby restarts on the main
        // menu.
        ClipState.listeners[3] = new RaceScreen();
        screen = menu;
    }
}
