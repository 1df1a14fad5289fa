package com.dradavio.blockentity;

import java.util.function.Supplier;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Walking kinematics: steps toward home, or while idle toward a waypoint {@link #goalX}/{@link #goalZ} picked by the caller,
 * pausing a random while between waypoints. Pure math.
 */
public final class LampWalker {
    /** Current position and its last-tick value for partial-tick lerp. */
    public float x;

    public float z;
    public float xPrev;
    public float zPrev;
    /** Facing in degrees (and its last-tick value for lerp); eases toward the walking direction. */
    public float heading;

    public float headingPrev;
    /** Accumulated gait phase and its last-tick value. */
    public float stride;

    public float stridePrev;
    private float goalX;
    private float goalZ;
    private int pause;
    /** Reused scratch out-param for the waypoint pick in {@link #tick}, so the pick allocates nothing. */
    private final float[] next = new float[2];
    public int ring;

    public LampWalker(float x, float z) {
        this.x = goalX = xPrev = x;
        this.z = goalZ = zPrev = z;
    }

    public boolean walking() {
        // Uses Manhattan movement since the last tick. The threshold is below the 0.12 step, so
        // any real step counts as walking.
        return Math.abs(x - xPrev) + Math.abs(z - zPrev) > 0.01f;
    }

    /**
     * One kinematics step: ease toward the current waypoint (or home when not idle), advance the gait phase, and once arrived
     * while idle count down the pause and then take the next waypoint from {@code nextGoal}.
     */
    public void tick(boolean idle, float homeX, float homeZ, RandomSource random, Supplier<float[]> nextGoal) {
        // This adapter copies the supplier's pair into the scratch array. The supplier may still
        // allocate.
        tick(idle, homeX, homeZ, random, (r, out) -> {
            float[] g = nextGoal.get();
            out[0] = g[0];
            out[1] = g[1];
        });
    }

    /**
     * {@link #tick} with an allocation-free waypoint source: it fills the walker's scratch pair in place.
     */
    public void tick(boolean idle, float homeX, float homeZ, RandomSource random, GoalPicker nextGoal) {
        xPrev = x;
        zPrev = z;
        headingPrev = heading;
        stridePrev = stride;
        float gx = idle ? goalX : homeX;
        float gz = idle ? goalZ : homeZ;
        float dx = gx - x;
        float dz = gz - z;
        float d = (float) Math.hypot(dx, dz);
        // Within 0.15 blocks counts as arrived, which stops jitter around the goal. The step is at
        // most 0.12 per tick and never overshoots.
        if (d > 0.15f) {
            float sp = Math.min(d, 0.12f);
            x += dx / d * sp;
            z += dz / d * sp;
            // atan2(dx, dz) measures the angle from +Z. The heading closes 25% of the wrapped gap
            // each tick, so it turns by the short way.
            float want = (float) Math.toDegrees(Math.atan2(dx, dz));
            heading += Mth.wrapDegrees(want - heading) * 0.25f;
            stride += sp * 1.6f;
        } else if (idle && --pause <= 0) {
            nextGoal.pick(random, next);
            goalX = next[0];
            goalZ = next[1];
            pause = 20 + random.nextInt(40);
        }
    }

    /** A waypoint source writing into a caller-owned {@code {x, z}} pair; lets the walker stroll without allocating. */
    @FunctionalInterface
    public interface GoalPicker {
        void pick(RandomSource random, float[] out);
    }
}
