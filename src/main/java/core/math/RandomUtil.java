package core.math;

import core.AssetCache;

/**
 * Fixed-point sine lookup and a seeded pseudo-random generator.
 */
public final class RandomUtil {
    private static short[] sineTable;

    private static long seed = 6077;

    /**
     * Returns a fixed-point sine for {@code angle & 0x3FF}; a full turn is 1024 units.
     * The loaded table holds one quarter wave, mirrored for the other quadrants.
     */
    public static final int sin(int angle) {
        int index = angle & 0x3FF;
        if (sineTable == null) {
            // Loaded on first use. The table needs at least 257 entries because index 256 is read.
            sineTable = AssetCache.getShorts(120);
        }
        short[] t = sineTable;
        // Example: 300 reads t[212], and 600 reads -t[88].
        if (index <= 256) {
            return t[index];
        }
        if (index <= 512) {
            return t[512 - index];
        }
        if (index <= 768) {
            return -t[index - 512];
        }
        return -t[1024 - index];
    }

    public static final void setSeed(long value) {
        // A zero seed would make every later value zero.
        if (value == 0L) {
            seed = 1L;
        } else {
            seed = value;
        }
    }

    /**
     * One step of a Lehmer-style generator (multiplier 16807, modulus 2^31 - 1).
     */
    public static final int nextRandom() {
        long oldSeed = seed;
        long a = 16807L * (oldSeed & 0xFFFFL);
        long b = 16807L * (oldSeed >> 16);
        // Gives 16807 * seed mod 2^31-1 by adding the bits above 2^31 back in, since 2^31 is 1 mod
        // 2^31-1. Seeds must be within 1..2^31-2.
        long state = (a + ((b & 0x7FFFL) << 16)) + (b >> 15);
        if (state > 0x7FFFFFFFL) {
            state -= 0x7FFFFFFFL;
        }
        seed = state;
        return (int) state;
    }

    /** Random value in [0, max). */
    public static final int nextInt(int max) {
        // max must be positive; 0 throws ArithmeticException.
        return nextRandom() % max;
    }

    /** Random value in [min, max). */
    public static final int nextIntInRange(int min, int max) {
        if (max <= min) {
            // An empty or reversed range always returns min.
            max = min + 1;
        }
        return min + (nextRandom() % (max - min));
    }

}
