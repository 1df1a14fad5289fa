// Stand-in for net.minecraft.util.RandomSource (the host's random number source): only what the mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt(int bound);
    float nextFloat();
    double nextDouble();
    boolean nextBoolean();

    /** A source backed by java.util.Random, for the host's levels. */
    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public double nextDouble() { return r.nextDouble(); }
            @Override public boolean nextBoolean() { return r.nextBoolean(); }
        };
    }
}
