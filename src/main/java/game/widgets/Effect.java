package game.widgets;

/** An effect attached to a lobby item; nothing reads which. */
public final class Effect {

    public Effect(int kind) {
    }
}
