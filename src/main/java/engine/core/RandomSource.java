/*
 * Hands out uniform random ints from one java.util.Random per instance.
 */
package engine.core;

import java.util.Random;

/** Uniform random numbers. */
public class RandomSource {
    private final Random random = new Random();

    /** 0..n-1 */
    public int nextInt(int n) {
        // n must be positive, or Random throws IllegalArgumentException.
        return random.nextInt(n);
    }
}
