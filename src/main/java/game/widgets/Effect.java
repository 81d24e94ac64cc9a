package game.widgets;

/** An effect attached to a lobby item; kind tells which. */
public final class Effect {
    public final int kind;

    public Effect(int kind) {
        this.kind = kind;
    }
}
