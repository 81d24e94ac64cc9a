package engine.ui;

import engine.action.Action;

/** Base of every item a ButtonGroup lays out; draw() paints it with its top left at (0, 0). */
public class Component {
    public int width;
    public int height;
    public boolean enabled;
    public boolean selected;
    public boolean placed;
    public boolean expanded;
    public Action action;
    public Object effect;
    public int icon;
    public int type;
    public String value;

    public void draw() {
    }
}
