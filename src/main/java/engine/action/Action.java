package engine.action;

/** Something a menu item or button does when chosen. */
public interface Action {
    void run();
}
