package engine.ui;

import game.actions.GameState;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * A group of items at screen positions: a softkey bar or button row at the positions given to add, a vertical list
 * after setLayout, or a nested grid after layout(content, ...). cells holds each item's {x, y};
 * limits[1] is the scroll and limits[3] the visible height of a list, offsets[1] its top and
 * offsets[3] its content height.
 */
public final class ButtonGroup {
    /** x of the scroll bar of scrolling lists, and its width. */
    public static int menuY = 312;
    public static int menuHeight = 5;
    public static int padding = 4;
    public static int[] colors = {0xB7D0F2, 0x7AABE7, 0x7AABE7, 0x5780BA, 0x32568E};
    /** The lobby screens to return to. */
    public static Stack Stack = new Stack();

    public Component[] items;
    public int count;
    public int selected;
    public int[][] cells;
    public int[] limits = new int[4];
    public int[] offsets = new int[4];
    /** Softkey bars shown under a lobby screen. */
    public ButtonGroup leftPanel;
    public ButtonGroup rightPanel;
    private boolean vertical;
    private int gap;
    private boolean focused;

    public ButtonGroup(int capacity) {
        items = new Component[capacity];
        cells = new int[capacity][2];
    }

    public void add(Component item, int x, int y) {
        items[count] = item;
        cells[count][0] = x;
        cells[count][1] = y;
        count++;
    }

    /** Selects item i; with open the item is also placed (focused, and expanded in a list). */
    public void select(int i, boolean open) {
        for (int j = 0; j < count; j++) {
            items[j].selected = j == i;
            items[j].placed = j == i && open;
        }
        selected = i;
    }

    /** Moves the selection to the next enabled item, wrapping; a list without any scrolls. */
    public void move(int step) {
        for (int n = 1; n < count; n++) {
            int i = ((selected + step * n) % count + count) % count;
            if (items[i].enabled) {
                select(i, items[selected].placed);
                return;
            }
        }
        if (!items[selected].enabled) {
            limits[1] = Math.max(0, Math.min(limits[1] + step * 15, offsets[3] - limits[3]));
        }
    }

    /** Makes a vertical list at x with gap pixels between its rows. */
    public void setLayout(int x, int gap) {
        vertical = true;
        this.gap = gap;
        for (int i = 0; i < count; i++) {
            cells[i][0] = x;
        }
    }

    /** Puts the top of the list at y. */
    public void animateTo(int y, int speed) {
        offsets[1] = y;
        layout();
    }

    public void layout() {
        if (!vertical) {
            return;
        }
        int y = offsets[1];
        for (int i = 0; i < count; i++) {
            cells[i][1] = y;
            y += items[i].height + gap;
        }
        offsets[3] = y - gap - offsets[1];
    }

    public void relayout(boolean keep) {
        layout();
    }

    /** Lays out nested arrays of items, alternating down and across from direction 0 (down). */
    public void layout(Object[] content, int direction, int[] origin, int spacing) {
        count = 0;
        limits[1] = 0;
        offsets[1] = origin[1];
        offsets[3] = place(content, direction, origin[0], origin[1], spacing)[1];
    }

    private int[] place(Object part, int direction, int x, int y, int spacing) {
        if (part instanceof Component) {
            Component c = (Component) part;
            add(c, x, y);
            return new int[] {c.width, c.height};
        }
        Object[] parts = (Object[]) part;
        int w = 0;
        int h = 0;
        for (int i = 0; i < parts.length; i++) {
            int[] size = place(parts[i], 1 - direction, direction == 0 ? x : x + w, direction == 0 ? y + h : y, spacing);
            int more = i < parts.length - 1 ? spacing : 0;
            w = direction == 0 ? Math.max(w, size[0]) : w + size[0] + more;
            h = direction == 0 ? h + size[1] + more : Math.max(h, size[1]);
        }
        return new int[] {w, h};
    }

    /** Scrolls a list so that item i is in view. */
    public void scrollTo(int i) {
        layout();
        int top = cells[i][1] - offsets[1];
        if (top < limits[1]) {
            limits[1] = top;
        } else if (top + items[i].height > limits[1] + limits[3]) {
            limits[1] = top + items[i].height - limits[3];
        }
    }

    public void reset() {
        limits[1] = 0;
        focused = false;
    }

    /** Back to the first item, nothing pressed. */
    public void clear() {
        reset();
        select(0, false);
    }

    /** Makes this the lobby's screen and shows the lobby. */
    public void show() {
        GameState.screen = this;
        ClipState.setState(2);
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    private int scroll() {
        return limits[3] > 0 ? limits[1] : 0;
    }

    public void paint() {
        Graphics g = Assets.graphics;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        int[] clip = ClipState.saveClip();
        if (vertical) {
            layout();
            if (items[selected].enabled) {
                scrollTo(selected);
            }
        }
        if (limits[3] > 0) {
            limits[1] = Math.max(0, Math.min(limits[1], offsets[3] - limits[3]));
            g.clipRect(0, offsets[1], Assets.width, limits[3]);
        }
        for (int i = 0; i < count; i++) {
            Component item = items[i];
            item.expanded = item.placed;
            g.translate(cells[i][0], cells[i][1] - scroll());
            item.draw();
            if (focused && i == selected) {
                // a pressed item gets a frame around it
                g.setColor(colors[3]);
                g.drawRect(-centre(item, item.width) - 1, -centre(item, item.height) - 1, item.width + 1, item.height + 1);
            }
            g.translate(-cells[i][0], scroll() - cells[i][1]);
        }
        ClipState.restoreClip(clip);
        if (limits[3] > 0 && offsets[3] > limits[3]) {
            g.setColor(colors[4]);
            g.fillRect(menuY, offsets[1] + limits[1] * limits[3] / offsets[3], menuHeight, limits[3] * limits[3] / offsets[3]);
        }
    }

    /** Buttons are centred on their cell, other items hang from it. */
    private static int centre(Component item, int size) {
        return item instanceof Hotspot ? size >> 1 : 0;
    }

    /** The enabled item under (x, y), or -1; mode 1 is a press, 2 a release. */
    public int hitTest(int x, int y, int mode) {
        if (limits[3] > 0 && (y < offsets[1] || y >= offsets[1] + limits[3])) {
            return -1;
        }
        for (int i = 0; i < count; i++) {
            int left = cells[i][0] - centre(items[i], items[i].width);
            int top = cells[i][1] - scroll() - centre(items[i], items[i].height);
            if (items[i].enabled && x >= left && x < left + items[i].width && y >= top && y < top + items[i].height) {
                return i;
            }
        }
        return -1;
    }
}
