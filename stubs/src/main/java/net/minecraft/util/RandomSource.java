// Stand-in for the game's random number source (net.minecraft.util.RandomSource).
package net.minecraft.util;

import java.util.concurrent.ThreadLocalRandom;

public interface RandomSource {
    /**
     * The seed comes from ThreadLocalRandom here; the game seeds from its own unique-seed
     * generator.
     */
    static RandomSource create() { return create(ThreadLocalRandom.current().nextLong()); }

    static RandomSource create(long seed) { return new Lcg(seed); }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int min, int max) {
        if (min >= max) throw new IllegalArgumentException("bound - origin is non positive");
        return min + nextInt(max - min);
    }

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default double triangle(double mean, double spread) { return mean + spread * (nextDouble() - nextDouble()); }

    default float triangle(float mean, float spread) { return mean + spread * (nextFloat() - nextFloat()); }

    /** The 48-bit linear congruential generator of java.util.Random. */
    final class Lcg implements RandomSource {
        private static final long MULTIPLIER = 0x5DEECE66DL;
        private static final long MASK = (1L << 48) - 1;
        /**
         * A plain long with no check for use from two threads; the game's legacy random source
         * keeps its seed in an AtomicLong and throws when a concurrent update is detected.
         */
        private long seed;
        private double nextGaussian;
        private boolean haveGaussian;

        Lcg(long seed) { setSeed(seed); }

        @Override
        public RandomSource fork() { return new Lcg(nextLong()); }

        @Override
        public void setSeed(long seed) {
            this.seed = (seed ^ MULTIPLIER) & MASK;
            this.haveGaussian = false;
        }

        private int next(int bits) {
            seed = seed * MULTIPLIER + 0xBL & MASK;
            return (int) (seed >> 48 - bits);
        }

        @Override
        public int nextInt() { return next(32); }

        @Override
        public int nextInt(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
            int bits, val;
            do {
                bits = next(31);
                val = bits % bound;
            } while (bits - val + (bound - 1) < 0);
            return val;
        }

        @Override
        public long nextLong() { return ((long) next(32) << 32) + next(32); }

        @Override
        public boolean nextBoolean() { return next(1) != 0; }

        @Override
        public float nextFloat() { return next(24) * 5.9604645E-8F; }

        @Override
        public double nextDouble() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }

        @Override
        public double nextGaussian() {
            if (haveGaussian) {
                haveGaussian = false;
                return nextGaussian;
            }
            double v1, v2, s;
            do {
                v1 = 2.0 * nextDouble() - 1.0;
                v2 = 2.0 * nextDouble() - 1.0;
                s = v1 * v1 + v2 * v2;
            } while (s >= 1.0 || s == 0.0);
            double m = Math.sqrt(-2.0 * Math.log(s) / s);
            nextGaussian = v2 * m;
            haveGaussian = true;
            return v1 * m;
        }
    }
}
