package engine.core;

/** n interval timers: fired(i) is true at most once per period of timer i. */
public class EventTimer {
    private final long[] periods;
    private final long[] last;
    private long start = System.currentTimeMillis();

    public EventTimer(int n) {
        periods = new long[n];
        last = new long[n];
    }

    public void set(int i, long ms) {
        periods[i] = ms;
        last[i] = System.currentTimeMillis();
    }

    public boolean fired(int i) {
        long now = System.currentTimeMillis();
        if (periods[i] <= 0 || now - last[i] < periods[i]) {
            return false;
        }
        last[i] = now;
        return true;
    }

    public void reset() {
        start = System.currentTimeMillis();
        for (int i = 0; i < last.length; i++) {
            last[i] = start;
        }
    }

    /** ms since construction or the last reset(). */
    public long elapsed() {
        return System.currentTimeMillis() - start;
    }
}
