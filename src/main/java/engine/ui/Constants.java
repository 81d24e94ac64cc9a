package engine.ui;

import game.org.GameSettings;
import game.org.RaceConfig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI constants, and the lobby's list entry: the text RaceConfig.titles[type], with its value
 * (an option's state) on the right and the screen it opens as target.
 */
public class Constants extends Component {
    public static int font = 0;
    public static int themeColor = 0x67BE65;
    public static Image cardImage;
    public static Image vignetteImage;
    public static Image pointerImage;
    public Object target;

    public Constants(int type, Object target) {
        this.type = type;
        this.target = target;
        enabled = true;
        width = Assets.width - 40;
        height = GameSettings.rowHeight;
    }

    public void draw() {
        if (selected) {
            Assets.graphics.setColor(GameSettings.highlightColor);
            Assets.graphics.fillRect(0, 0, width, height);
        }
        String text = RaceConfig.titles[type];
        if (text != null) {
            Assets.drawText(11, text, 10, height >> 1, Graphics.LEFT | Graphics.VCENTER);
        }
        if (value != null) {
            Assets.drawText(11, value, width - 10, height >> 1, Graphics.RIGHT | Graphics.VCENTER);
        }
    }
}
