/*
 * Draws a numbered menu entry as a rounded panel, either collapsed with a clipped title or
 * expanded to a height taken from a shared progress bar, where a 100 percent bar adds an icon and
 * three detail lines. Sprite metrics, the progress bar, the title scroller and the scroll timer
 * are static, so all items share them; the metrics are read from Assets when the first item is
 * built. The static helpers also work alone: drawPanel builds a vertical gradient with gradient
 * and passes it to drawPanelColors, which paints rounded fill rows and then tiles border sprites.
 * Offline mode uses a flat averaged fill instead.
 */
package game.org;

import engine.ui.Assets;
import engine.ui.ClipState;
import engine.ui.Component;
import engine.ui.ProgressBar;
import engine.ui.TextLabel;
import engine.ui.TextScroller;
import engine.core.EventTimer;

import javax.microedition.lcdui.Graphics;

public final class MenuItem extends Component
{
    /**
     * Read by draw only when not offline, so it must be assigned before an expanded item is drawn
     * online.
     */
    public static ProgressBar progress;
    /**
     * These cached metrics use -1 to mean not yet read, which the constructor tests before loading
     * them.
     */
    private static int cornerSize = -1;
    private static int numberWidth = -1;
    public static int iconWidth = -1;
    public static int iconOffset = -1;
    private int number;
    public String title;
    public String line1;
    public String line2;
    public String line3;
    /**
     * A value of 1 draws the coin image at the right edge, vertically centred, in both states.
     */
    public int flag;
    /**
     * One scroller serves every item and is rebuilt in draw whenever its text no longer matches
     * the title being drawn.
     */
    private static TextScroller titleScroller;
    private static EventTimer scrollTimer;
    /**
     * When not -1, this value replaces the expanded height and also suppresses the icon and detail
     * lines.
     */
    public static int overrideHeight = -1;

    // sine of 0..90 degrees, scaled by 10000
    private static int SIN[] =
    {
        0, 175, 349, 523, 698, 872, 1045,
        1219, 1392, 1564, 1736, 1908, 2079, 2250,
        2419, 2588, 2756, 2924, 3090, 3256, 3420,
        3584, 3746, 3907, 4067, 4226, 4384, 4540,
        4695, 4848, 5000, 5150, 5299, 5446, 5592,
        5736, 5878, 6018, 6157, 6293, 6428, 6561,
        6691, 6820, 6947, 7071, 7193, 7314, 7431,
        7547, 7660, 7771, 7880, 7986, 8090, 8192,
        8290, 8387, 8480, 8572, 8660, 8746, 8829,
        8910, 8988, 9063, 9135, 9205, 9272, 9336,
        9397, 9455, 9511, 9563, 9613, 9659, 9703,
        9744, 9781, 9816, 9848, 9877, 9903, 9925,
        9945, 9962, 9976, 9986, 9994, 9998, 10000
    };

    public MenuItem(int number, String title, String line1, String line2, String line3)
    {
        this.number = number;
        this.title = title;
        this.line1 = line1;
        this.line2 = line2;
        this.line3 = line3;
        flag = 0;

        width = 300;
        height = 25;

        // The shared timer is replaced on every construction, so all items tick on the timer
        // created last.
        scrollTimer = new EventTimer(1);
        scrollTimer.set(0, 50L);

        if (cornerSize == -1 || numberWidth == -1 || iconWidth == -1)
        {
            cornerSize = Assets.spriteHeight(21);
            numberWidth = Assets.spriteHeight(19);
            // Width of one frame, found by dividing the image width by the length of its key
            // string.
            iconWidth = Assets.images[20].getWidth() / Assets.keys[20].length();
            // This makes iconWidth - iconOffset equal to half of spriteHeight(20), the x where
            // panels and the number are placed.
            iconOffset = iconWidth - (Assets.spriteHeight(20) >> 1);
        }
    }

    public final void draw()
    {
        if (expanded)
        {
            if (!RaceConfig.offline)
            {
                progress.update();
                // While online, the expanded height grows with the shared progress bar, so the
                // panel animates open as the bar advances.
                height = progress.value();
            }
            else
            {
                height = 25;
            }

            if (overrideHeight != -1)
            {
                height = overrideHeight;
            }

            drawHeader(0, 0, width, height, number);

            // The title is skipped until the panel is taller than one line of font 11, so nothing
            // is drawn into a panel still opening.
            if (height > Assets.spriteHeight(11))
            {
                int titleY = 3;

                if (RaceConfig.offline)
                {
                    titleY = 6;
                }

                if (Assets.stringWidth(title, 0) <= (width - 20))
                {
                    Assets.drawText(0, title, 20, titleY, Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    // titles wider than the item scroll horizontally
                    if (titleScroller == null || !titleScroller.label.lines()[0].equals(title))
                    {
                        // The scroll window starts at x 20 and stops before the icon column on the
                        // right; two expanded items drawn in turn would rebuild it on each draw.
                        titleScroller = new TextScroller(new TextLabel(title, Assets.stringWidth(title, 0), 0), 20, titleY, width - 20 - (iconWidth - iconOffset));
                        titleScroller.direction = -1;
                        titleScroller.gap = 20;
                    }
                    // The scroller is advanced according to whether timer slot 0 fired, so text
                    // speed follows the timer rather than the frame rate.
                    titleScroller.scroll(scrollTimer.fired(0));
                }
            }

            if (!RaceConfig.offline && progress.percent() == 100 && overrideHeight == -1)
            {
                // The icon frame index wraps with the modulo, so any item number maps to a valid
                // frame.
                Assets.drawFrame(22, number % Assets.keys[22].length(), 12, 20, Graphics.LEFT | Graphics.TOP);

                // Detail lines stack downwards from y 26, one font-23 sprite height apart.
                Assets.drawText(23, line1, 55, 26, Graphics.LEFT | Graphics.TOP);
                Assets.drawText(23, line2, 55, 26 + Assets.spriteHeight(23), Graphics.LEFT | Graphics.TOP);
                Assets.drawText(23, line3, 55, 26 + Assets.spriteHeight(23) + Assets.spriteHeight(23), Graphics.LEFT | Graphics.TOP);
            }
        }
        else
        {
            if (!selected)
            {
                // The panel begins at iconWidth - iconOffset, so the number sprite drawn below is
                // centred on its left edge.
                drawPanel(21, iconWidth - iconOffset, 0, width - iconWidth + iconOffset, height, 0x00FFFFFF, 0x00CECECE);
            }
            else
            {
                drawPanel(21, iconWidth - iconOffset, 0, width - iconWidth + iconOffset, height, 0x00FEF8E7, 0x00FBD155);
            }
            Assets.drawFrame(20, 1, 0, height >> 1, Graphics.LEFT | Graphics.VCENTER);
            Assets.drawFrame(19, number, iconWidth - iconOffset, height >> 1, Graphics.HCENTER | Graphics.VCENTER);

            // The clip is saved and restored so the title clip does not cut off the coin drawn
            // afterwards.
            int[] clip = ClipState.saveClip();

            Assets.graphics.clipRect(17, 6, width - 34, Assets.spriteHeight(11));
            Assets.drawText(11, title, 17, 6, Graphics.LEFT | Graphics.TOP);

            ClipState.restoreClip(clip);
        }

        if (flag == 1)
        {
            Assets.graphics.drawImage(GameAssets.coinImage, width, height >> 1, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    public static void drawHeader(int x, int y, int width, int height, int number)
    {
        // Header panels always use the selected colours; the icon is centred one corner height
        // plus half an icon below y.
        drawPanel(21, x + iconWidth - iconOffset, y, width - iconWidth + iconOffset, height, 0x00FEF8E7, 0x00FBD155);
        Assets.drawFrame(20, 0, x, y + Assets.spriteHeight(21) + (Assets.spriteHeight(20) >> 1), Graphics.LEFT | Graphics.VCENTER);
        Assets.drawFrame(19, number, x + iconWidth - iconOffset, y + Assets.spriteHeight(21) + (Assets.spriteHeight(20) >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void drawPanel(int frame, int x, int y, int width, int height, int color1, int color2)
    {
        int[] colors = null;
        // Offline passes null colours, which drawPanelColors never reads because it fills flat and
        // returns first.
        if (!RaceConfig.offline)
        {
            colors = gradient(color1, color2, height);
        }
        drawPanelColors(21, colors, x , y, width, height, color1, color2);
    }

    public static void drawPanelColors(int frame, int[] colors, int x, int y, int width, int height, int color1, int color2)
    {
        // Panels smaller than two corner sprites in either direction are not drawn at all.
        if ((Assets.spriteHeight(21) << 1) > width || (Assets.spriteHeight(21) << 1) > height)
        {
            return;
        }

        if (RaceConfig.offline)
        {
            // flat fill with the average of both colours
            int average = ((channel(color1, 2) + channel(color2, 2)) >> 1 << 16)
                    + ((channel(color1, 1) + channel(color2, 1)) >> 1 << 8)
                    + ((channel(color1, 0) + channel(color2, 0)) >> 1);
            Assets.graphics.setColor(average);
            Assets.graphics.fillRect(x, y, width, height);
            return;
        }

        if (width != 0 && height != 0)
        {
            int halfHeight = height >> 1;
            int halfWidth = width >> 1;

            int centerX = x + halfWidth;
            int centerY = y + halfHeight;

            int lastX = 0;
            int lastY = 0;
            int edgeX = 0;
            int edgeY = 0;

            int row = 0;

            // Both radii come to 2, since sine(90) is 10000.
            int radiusX = 2 * sine(90) / 10000;
            int radiusY = 2 * sine(90) / 10000;

            // rounded top and bottom rows, one gradient line per vertical step
            for (int a = 0; a < 90; a++)
            {
                // With a radius of 2, edgeY changes only twice: to -2 at a=0, then to -1 once the
                // cosine drops below one half. Each change draws one top row and its mirrored
                // bottom row, so colors must hold at least height entries.
                edgeX = -(2 * sine(a) / 10000);
                // By the table, edgeY is -2 at a=0, -1 at a=1 and 0 from a=61, so three rows are
                // drawn, inset 2, 2 and 1 pixels, and row ends at 3; edgeX becoming -1 at a=30
                // only updates lastX.
                edgeY = -(2 * sine(a + 90) / 10000);
                if (edgeX == lastX && edgeY == lastY)
                {
                    continue;
                }

                if (edgeX != lastX)
                {
                    lastX = edgeX;
                }

                if (edgeY != lastY)
                {
                    Assets.graphics.setColor(colors[row]);
                    Assets.graphics.drawLine(centerX + edgeX - (halfWidth - radiusX), centerY + edgeY - (halfHeight - radiusY), centerX - edgeX + (halfWidth - radiusX), centerY + edgeY - (halfHeight - radiusY));
                    // The matching bottom row reads colours from the end, so index height-1
                    // colours the last line.
                    Assets.graphics.setColor(colors[height - row - 1]);
                    Assets.graphics.drawLine(centerX + edgeX - (halfWidth - radiusX), centerY - edgeY + (halfHeight - radiusY) - 1, centerX - edgeX + (halfWidth - radiusX), centerY - edgeY + (halfHeight - radiusY) - 1);

                    lastY = edgeY;
                    row++;
                }
            }

            // Row is now radiusY (2), so the straight middle rows take their colours right after
            // the rounded top rows.
            for (int a = 0; a < height - radiusY - radiusY - 1; a++)
            {
                Assets.graphics.setColor(colors[row + a]);
                // With height 24 the middle rows run from y+3 to y+21 using colours 3 to 21,
                // meeting the bottom rows at y+21 to y+23.
                Assets.graphics.drawLine(centerX - halfWidth, centerY - (halfHeight - radiusY) + a + 1, centerX + halfWidth - 1, centerY - (halfHeight - radiusY) + a + 1);
            }
        }

        // Side sprites are tiled every cornerSize pixels between the top and bottom corners.
        for (int i = cornerSize; i < height - cornerSize; i += cornerSize)
        {
            if ((i + cornerSize) > (height - cornerSize))
            {
                // An overrunning tile is pulled back to end at height - cornerSize; with height 25
                // and cornerSize 6, tiles go at 6, 12 and then 13.
                i -= ((i + cornerSize) - (height - cornerSize));
            }
            Assets.drawFrame(21, 4, x, y + i, Graphics.LEFT | Graphics.TOP);
            Assets.drawFrame(21, 5, x + width, y + i, Graphics.RIGHT | Graphics.TOP);
        }
        for (int i = cornerSize; i < width - cornerSize; i += cornerSize)
        {
            if ((i + cornerSize) > (width - cornerSize))
            {
                i -= ((i + cornerSize) - (width - cornerSize));
            }
            Assets.drawFrame(21, 6, x + i, y, Graphics.LEFT | Graphics.TOP);
            Assets.drawFrame(21, 7, x + i, y + height, Graphics.LEFT | Graphics.BOTTOM);
        }

        // Corners are drawn last, so they cover the ends of the tiled edges.
        Assets.drawFrame(21, 0, x, y, Graphics.LEFT | Graphics.TOP);
        Assets.drawFrame(21, 1, x, y + height, Graphics.LEFT | Graphics.BOTTOM);
        Assets.drawFrame(21, 2, x + width, y, Graphics.RIGHT | Graphics.TOP);
        Assets.drawFrame(21, 3, x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private static int channel(int c, int n)
    {
        // Selects byte n of the colour: 0 is blue, 1 green and 2 red.
        return (c >> (n << 3)) & 0xFF;
    }

    /**
     * Steps must be at least 2, because steps - 1 is the divisor; entries run linearly from color1
     * at index 0 to color2 at the last index.
     */
    public final static int[] gradient(int color1, int color2, int steps)
    {
        int[] colors = new int[steps];
        for (int i = 0; i < colors.length; i++)
        {
            colors[i] = 0x00000000;
            for (int c = 0; c < 3; c++)
            {
                // Truncating division rounds each step down: blue from 0 to 255 over three steps
                // gives 0, 127, 255.
                int ch = channel(color1, c) + (((channel(color2, c) - channel(color1, c)) * i) / (steps - 1));
                colors[i] |= (ch & 0xFF) << (c << 3);
            }
        }

        return colors;
    }

    /**
     * Draws one horizontal line per colour, so the bar is colors.length pixels tall.
     */
    public final static void drawGradientBar(int[] colors, int x, int y, int width)
    {
        for (int i = 0; i < colors.length; i++)
        {
            Assets.graphics.setColor(colors[i]);
            Assets.graphics.drawLine(x, y + i, x + width - 1, y + i);
        }
    }

    /**
     * Looks up whole degrees in the quarter-wave table, using symmetry for the other quadrants;
     * sine(200) gives -SIN[20], which is -3420.
     */
    private static int sine(int a)
    {
        int res = 0;

        // Negative angles are wrapped into 0..359 first, so -90 becomes 270.
        a = ((a % 360) + 360) % 360;
        switch (a / 90)
        {
            case 0:
                res = SIN[a];
                break;
            case 1:
                res = SIN[90 - (a % 90)];
                break;
            case 2:
                res = -SIN[(a % 90)];
                break;
            case 3:
                res = -SIN[90 - (a % 90)];
                break;
        }
        return res;
    }
}
