package engine.ui;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size, the frame buffer's graphics, the sprite strips and text. A strip's frames are
 * its width divided by the length of its key string. Text is drawn with the MIDP system font,
 * picked by the font slot. Amounts are whole cents.
 */
public final class Assets {
    public static int width;
    public static int height;
    public static Graphics graphics;
    public static Image[] images = new Image[33];
    public static String[] keys = new String[33];
    public static String[][] subKeys = new String[33][];
    public static int[] flags = new int[33];
    public static int[] columns = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static boolean repaintAll;
    public static boolean redraw;
    public static boolean clipped;
    /** Slots whose strip is a font: without font art their text uses the system font. */
    private static boolean[] fontSlots = new boolean[33];

    /** Puts a strip in a slot with the key string read from a data resource. */
    public static void setFrames(int slot, Image image, String dataPath) {
        images[slot] = image;
        keys[slot] = readText(dataPath);
        fontSlots[slot] = true;
    }

    /** Puts a strip in a slot with the key string of another slot. */
    public static void setFrames(int slot, Image image, int keySlot) {
        images[slot] = image;
        keys[slot] = keys[keySlot];
        fontSlots[slot] = true;
    }

    private static String readText(String path) {
        try {
            InputStream in = Assets.class.getResourceAsStream(path);
            StringBuffer text = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c != '\n' && c != '\r') {
                    text.append((char) c);
                }
            }
            in.close();
            return text.toString();
        } catch (Exception e) {
            throw new RuntimeException("missing data " + path);
        }
    }

    /** Width of one frame of a strip. */
    public static int charWidth(int slot) {
        return images[slot] == null ? 0 : images[slot].getWidth() / keys[slot].length();
    }

    /** Height of a strip, or the line height of a text slot without one. */
    private static boolean systemFont(int slot) {
        return images[slot] == null || fontSlots[slot];
    }

    public static int spriteHeight(int slot) {
        if (systemFont(slot)) {
            return font(slot).getHeight();
        }
        return images[slot].getHeight();
    }

    /** Draws one frame of a strip; frames outside the strip are not drawn. */
    public static void drawFrame(int slot, int frame, int x, int y, int anchor) {
        Image image = images[slot];
        if (image == null || frame < 0 || frame >= keys[slot].length()) {
            return;
        }
        int w = charWidth(slot);
        graphics.drawRegion(image, frame * w, 0, w, image.getHeight(), 0, x, y, anchor);
    }

    private static Font font(int slot) {
        if (slot == 23 || slot == 27) {
            return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return Font.getFont(Font.FACE_PROPORTIONAL, slot == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static int stringWidth(String text, int slot) {
        return systemFont(slot) ? font(slot).stringWidth(text) : text.length() * charWidth(slot);
    }

    public static void drawText(int slot, String text, int x, int y, int anchor) {
        drawColoredText(slot, text, x, y, anchor, slot == 0 ? 0x202020 : 0x000000);
    }

    public static void drawColoredText(int slot, String text, int x, int y, int anchor, int color) {
        if (!systemFont(slot)) {
            // a sprite strip used as a font: each character is the frame at its place in the keys
            x -= (anchor & Graphics.HCENTER) != 0 ? stringWidth(text, slot) >> 1 : (anchor & Graphics.RIGHT) != 0 ? stringWidth(text, slot) : 0;
            for (int i = 0; i < text.length(); i++) {
                drawFrame(slot, keys[slot].indexOf(text.charAt(i)), x + i * charWidth(slot), y, (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) | Graphics.LEFT);
            }
            return;
        }
        // anchor 3 (HCENTER|VCENTER) is not a text anchor in MIDP: centre on the baseline instead
        Font f = font(slot);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        graphics.setFont(f);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /** Text with a dark outline of the given thickness, in white. */
    public static void drawStyledText(int slot, String text, int x, int y, int style, int anchor) {
        int d = style > 2 ? 2 : 1;
        drawColoredText(slot, text, x - d, y, anchor, 0x000000);
        drawColoredText(slot, text, x + d, y, anchor, 0x000000);
        drawColoredText(slot, text, x, y - d, anchor, 0x000000);
        drawColoredText(slot, text, x, y + d, anchor, 0x000000);
        drawColoredText(slot, text, x, y, anchor, 0xFFFFFF);
    }

    /** 12345 becomes "123.45". */
    public static String amountToString(long cents) {
        String sign = cents < 0 ? "-" : "";
        cents = Math.abs(cents);
        long rest = cents % 100;
        return sign + (cents / 100) + (rest < 10 ? ".0" : ".") + rest;
    }

    /** Formats an amount string with two decimals: "5" becomes "5.00". */
    public static String formatAmount(String amount) {
        return amountToString(parseAmount(amount));
    }

    public static String formatMoney(long cents) {
        return "\u00A3" + amountToString(cents);
    }

    /** Reads an amount shown with or without the pound sign back into cents: "\u00A31.50" is 150. */
    public static int parseAmount(String text) {
        long units = 0;
        int decimals = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9' && decimals < 2) {
                units = units * 10 + (c - '0');
                if (decimals >= 0) {
                    decimals++;
                }
            } else if (c == '.' && decimals < 0) {
                decimals = 0;
            }
        }
        for (int i = decimals < 0 ? 0 : decimals; i < 2; i++) {
            units *= 10;
        }
        return (int) (text.indexOf('-') >= 0 ? -units : units);
    }
}
