package engine.ui;

import game.org.RaceConfig;

/**
 * A button centred on its cell: a softkey labelled RaceConfig.labels[type] on strip 6, a picture
 * button drawn from a strip (frames: normal, selected, pressed, disabled), or a link whose
 * target is the screen that a transition to it opens.
 */
public class Hotspot extends Component {
    public Object target;
    private final int sprite;

    public Hotspot(int type) {
        this(type, 6);
    }

    public Hotspot(int type, int sprite) {
        this.type = type;
        this.sprite = sprite;
        enabled = true;
        width = Assets.charWidth(sprite);
        height = Assets.spriteHeight(sprite);
    }

    public Hotspot(int type, Object target) {
        this(type);
        this.target = target;
    }

    public void draw() {
        int frame = !enabled ? 3 : placed ? 2 : selected ? 1 : 0;
        Assets.drawFrame(sprite, frame, 0, 0, 3);
        if (sprite == 6 && RaceConfig.labels[type] != null) {
            Assets.drawColoredText(23, RaceConfig.labels[type], 0, 0, 3, enabled ? 0xFFFFFF : 0x999999);
        }
    }
}
