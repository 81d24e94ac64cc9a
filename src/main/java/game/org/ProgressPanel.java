package game.org;

import engine.ui.Assets;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The loading dots: a row centred on x = 0 in which one bright dot moves along. */
public class ProgressPanel {
    public int color;
    public int dotWidth;
    public int dotHeight;
    public int dotSpacing;
    public int width;
    public int speed;
    /** paints so far */
    public int frame;

    /** The game has no dot image (its images stay null): the dots are always plain. */
    public void setImage(Image img) {
    }

    public void paint() {
        Graphics g = Assets.graphics;
        int step = dotWidth + dotSpacing;
        int n = Math.max(1, (width + dotSpacing) / step);
        int lit = frame++ / Math.max(1, speed) % n;
        int x = -(n * step - dotSpacing) / 2;
        for (int i = 0; i < n; i++, x += step) {
            // the others are drawn at half brightness
            g.setColor(i == lit ? color : color >> 1 & 0x7F7F7F);
            g.fillRect(x, -dotHeight / 2, dotWidth, dotHeight);
        }
    }
}
