package engine.ui;

import java.util.Vector;

/** Text wrapped to a width, or one frame of a sprite strip. */
public class TextLabel extends Component {
    private int font;
    private int frame;
    private String[] lines;

    /** Wraps text at spaces and '\n' into lines no wider than width (a longer word stands alone). */
    public TextLabel(String text, int width, int font) {
        this.width = width;
        setContent(font, text, null);
    }

    /** New text for the label, under a title and a blank line when title is not null. */
    public void setContent(int font, String text, String title) {
        this.font = font;
        if (title != null) {
            text = title + "\n\n" + text;
        }
        Vector v = new Vector();
        String line = null;
        int i = 0;
        while (i <= text.length()) {
            int end = i;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(i, end);
            String joined = line == null ? word : line + " " + word;
            if (line != null && Assets.stringWidth(joined, font) > width) {
                v.addElement(line);
                joined = word;
            }
            line = joined;
            if (end == text.length() || text.charAt(end) == '\n') {
                v.addElement(line);
                line = null;
            }
            i = end + 1;
        }
        lines = new String[v.size()];
        v.copyInto(lines);
        height = lines.length * Assets.spriteHeight(font);
    }

    /** The game only sets null: a page's Back leads to the screen it was opened from. */
    public void setTarget(Object target) {
    }

    /** Frame frame of the strip in slot. */
    public TextLabel(int frame, int slot) {
        font = slot;
        this.frame = frame;
        width = Assets.charWidth(slot);
        height = Assets.spriteHeight(slot);
    }

    /** The wrapped lines (null for a frame). */
    public String[] lines() {
        return lines;
    }

    public void draw() {
        if (lines == null) {
            Assets.drawFrame(font, frame, 0, 0, 20);
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            Assets.drawText(font, lines[i], 0, i * Assets.spriteHeight(font), 20);
        }
    }
}
