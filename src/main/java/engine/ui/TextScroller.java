package engine.ui;

import javax.microedition.lcdui.Graphics;

/** Scrolls a label's text in a window (x, y, width), repeating it gap pixels apart. */
public class TextScroller {
    public TextLabel label;
    public int direction = -1;
    public int gap;
    public int offset;
    public int speed = 1;
    private final int x;
    private final int y;
    private final int width;

    public TextScroller(TextLabel label, int x, int y, int width) {
        this.label = label;
        this.x = x;
        this.y = y;
        this.width = width;
    }

    /** Moves one step when step is true, then draws. */
    public void scroll(boolean step) {
        int span = label.width + gap;
        if (step) {
            offset += speed * direction;
            if (direction < 0 ? offset <= -span : offset >= span) {
                offset -= direction * span;
            }
        }
        Graphics g = Assets.graphics;
        int[] clip = ClipState.saveClip();
        g.clipRect(x, y, width, label.height);
        for (int p = direction > 0 ? offset - span : offset; p < width; p += span) {
            g.translate(x + p, y);
            label.draw();
            g.translate(-x - p, -y);
        }
        ClipState.restoreClip(clip);
    }
}
