package com.dradavio.system;

/**
 * Client-only geometry decisions shared by renderers, kept pure and
 * deterministic.
 */
public final class ClientRenderMath {

    /** Monotonic client-side invalidation epoch for pipe topology caches. */
    private static int pipeTopologyEpoch;

    private ClientRenderMath() {}

    /** Token for neighbour-dependent rendering caches; callers compare it to
     *  the value their cache was built with. */
    public static int pipeTopologyEpoch() {
        return pipeTopologyEpoch;
    }

    /** Invalidate every cached render surface derived from pipe adjacency. */
    public static void bumpPipeTopology() {
        pipeTopologyEpoch++;
    }

    /** Spread expiry timestamps by position so neighbouring runners do not
     *  all end on the same tick. The jitter lengthens a run by at most 127
     *  game ticks. */
    public static long staggeredRunnerExpiry(long now, int lifetime, int posHash) {
        // The mask keeps 0 to 127 ticks of jitter. Integer.MIN_VALUE stays negative under abs, but
        // the mask still yields a value in that range.
        return now + lifetime + (Math.abs(posHash) & 127);
    }

    public static byte driveBayTier(int capacity) {
        return capacity >= 256_000 ? (byte) 4 : capacity >= 64_000 ? (byte) 3
                : capacity >= 16_000 ? (byte) 2 : capacity >= 4_000 ? (byte) 1 : (byte) 0;
    }

    public static byte driveBayLit(long stored, long capacity) {
        long max = Math.max(1, capacity);
        if (stored <= 0) return 0;
        // One to four lights for any positive amount, and four only when full. Example: stored
        // 1000 of capacity 1000 gives 1 + 4000/1001 = 4.
        return (byte) Math.min(4, 1 + stored * 4 / (max + 1));
    }

    /** Fraction of the capacity in use, clamped to 0..1. */
    public static float driveBayFill(long stored, long capacity) {
        long max = Math.max(1, capacity);
        return Math.clamp((float) stored / (float) max, 0f, 1f);
    }

    /** Scalar form of a front-face visibility predicate, intended for
     *  allocation-free hot paths. */
    public static boolean isScalarFaceVisible(float vx, float vy, float vz,
                                              float nx, float ny, float nz,
                                              double minFront) {
        // Visible when the view vector points against the face normal by more than minFront;
        // products are widened to double first.
        return -((double) vx * nx + (double) vy * ny + (double) vz * nz) > minFront;
    }
}
