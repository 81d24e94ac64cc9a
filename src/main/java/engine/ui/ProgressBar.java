package engine.ui;

/**
 * A value tweened from ranges[0][0] to ranges[0][1] over duration ms along a pace curve of
 * (time percent, value percent) pairs, piecewise linear.
 */
public class ProgressBar {
    private static final int[] LINEAR = {0, 0, 100, 100};
    private final int from;
    private final int to;
    private final int duration;
    private final int[] curve;
    /** elapsed time in 1/100 ms */
    private long pos;
    private int dir = 1;
    private int delay;
    private int speed = 100;
    private boolean running;
    /** when the run (or its delay) started, and the last update */
    private long start;
    private long last;

    public ProgressBar(int[][] ranges, int duration) {
        this(ranges, LINEAR, duration);
    }

    public ProgressBar(int[][] ranges, int[] curve, int duration) {
        from = ranges[0][0];
        to = ranges[0][1];
        this.curve = curve;
        this.duration = duration;
    }

    public void update() {
        long now = System.currentTimeMillis();
        long t = Math.max(last, start + delay);
        if (running && now > t) {
            pos = Math.min(Math.max(pos + (now - t) * speed * dir, 0), duration * 100L);
            running = !isComplete();
        }
        last = now;
    }

    public int value() {
        return from + (int) ((long) (to - from) * curveAt() / 10000);
    }

    /** Value percent of the curve now, 0..100. */
    public int percent() {
        return curveAt() / 100;
    }

    /** 0 stop at the start, 1 run forward from the start, -1 run backward from here. */
    public void setState(int s) {
        if (s == 0) {
            pos = 0;
            dir = 1;
            running = false;
        } else if (s < 0) {
            setDirection(-1);
        } else if (!running || dir < 0 || pos != 0) {
            // already running forward from the start: the clock goes on, so a caller that
            // restarts every frame while getPhase() is 0 still sees it move
            pos = 0;
            setDirection(1);
        }
    }

    /** Time percent. */
    public int getPhase() {
        return (int) (pos / duration);
    }

    /** Elapsed ms. */
    public int getFrame() {
        return (int) (pos / 100);
    }

    public boolean isComplete() {
        if (running && System.currentTimeMillis() < start + delay) {
            return false;
        }
        return dir > 0 ? pos >= duration * 100L : pos <= 0;
    }

    public void setOffset(int ms) {
        pos = ms * 100L;
    }

    /** Delay before the run moves, counted from now. */
    public void setDelay(int ms) {
        delay = ms;
        start = System.currentTimeMillis();
    }

    /** Runs in direction d from where it is. */
    public void setDirection(int d) {
        dir = d;
        running = true;
        start = last = System.currentTimeMillis();
    }

    /** Percent of real time. */
    public void setSpeed(int percent) {
        speed = percent;
    }

    /** Stops at the time where the (rising) curve reaches the value percent p. */
    public void setValue(int p) {
        int[] c = curve;
        int i = 2;
        while (i < c.length - 2 && p > c[i + 1]) {
            i += 2;
        }
        long t = c[i - 2] * 100L;
        if (c[i + 1] != c[i - 1]) {
            t += (long) (c[i] - c[i - 2]) * 100 * (p - c[i - 1]) / (c[i + 1] - c[i - 1]);
        }
        pos = t * duration / 100;
        running = false;
    }

    public void reset() {
        pos = 0;
        dir = 1;
        running = false;
        delay = 0;
    }

    /** Curve value in hundredths of a percent at the current time. */
    private int curveAt() {
        long x = pos * 100 / duration;
        int[] c = curve;
        int i = 2;
        while (i < c.length - 2 && x > c[i] * 100) {
            i += 2;
        }
        int t0 = c[i - 2];
        int t1 = c[i];
        if (t1 == t0) {
            return c[i + 1] * 100;
        }
        return (int) (c[i - 1] * 100 + (long) (c[i + 1] - c[i - 1]) * (x - t0 * 100) / (t1 - t0));
    }
}
