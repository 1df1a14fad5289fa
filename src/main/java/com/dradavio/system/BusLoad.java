package com.dradavio.system;

import com.dradavio.config.GolemConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** Tracks the time bus operations spend per server tick against a configured budget,
 *  and keeps statistics over 100-tick windows. */
public final class BusLoad {
    private BusLoad() {}

    /** Maximum number of deferrals. */
    public static final int MAX_DEFERRALS = 8;

    /**
     * Starting at -1 makes the first roll always start a new tick, since server tick counts are
     * never negative.
     */
    private static long tick = -1;
    private static long spentThisTick;
    /** Server tick the current statistics window started on. */
    private static long windowStart;
    /** Operations run and nanoseconds spent in this window. */
    private static long windowOps, windowNanos;
    /** Deferred operations in this window. */
    private static long windowDeferred;
    /** Highest single-tick spend in this window, in nanoseconds. */
    private static long windowWorst;
    private static long lastOps, lastNanos, lastDeferred, lastWorst;

    /** Starts a new tick when the server's tick count moves on, and closes the statistics
     *  window every 100 ticks. */
    private static void roll(Level level) {
        MinecraftServer server = level.getServer();
        // Without a server, such as on a client level, counters are left untouched.
        if (server == null) return;
        long now = server.getTickCount();
        if (now == tick) return;
        // The finished tick's spend is folded into the worst value before it is reset.
        windowWorst = Math.max(windowWorst, spentThisTick);
        tick = now;
        spentThisTick = 0;
        if (now < windowStart) {
            // the tick count went backwards, e.g. a new server: start a fresh window
            windowWorst = windowDeferred = windowNanos = windowOps = 0;
            windowStart = now;
        } else if (now - windowStart >= 100) {
            lastOps = windowOps;
            lastNanos = windowNanos;
            lastDeferred = windowDeferred;
            lastWorst = windowWorst;
            windowWorst = windowDeferred = windowNanos = windowOps = 0;
            windowStart = now;
        }
    }

    /** True once this tick's spend reaches the configured per-tick budget; a limit of 0 or less disables it. */
    public static boolean overBudget(Level level) {
        roll(level);
        int limit = GolemConfig.BUS_MAX_MILLIS_PER_TICK.get();
        return limit > 0 && spentThisTick >= (long) limit * 1_000_000L;
    }

    /** Counts one deferred operation in the current window. */
    public static void deferred() {
        // Does not call roll, so a deferral is booked on whatever window is current.
        windowDeferred++;
    }

    /** Books one operation's run time on the current tick and window. */
    public static void ran(Level level, long nanos) {
        roll(level);
        spentThisTick += nanos;
        windowOps++;
        windowNanos += nanos;
    }

    /** Clears all counters. */
    public static void forget() {
        tick = -1;
        spentThisTick = windowStart = windowWorst = windowDeferred = windowNanos = windowOps = 0;
        lastWorst = lastDeferred = lastNanos = lastOps = 0;
    }

    /** Operations per second over the last closed window. */
    public static long opsPerSecond() {
        // A window is 100 ticks at 20 ticks a second, i.e. five seconds; 500 ops gives 100 per
        // second.
        return lastOps * 20 / 100;
    }

    /** Average milliseconds spent per tick over the last closed window. */
    public static double millisPerTick() {
        return lastNanos / 1.0E6 / 100.0;
    }

    /** Highest single-tick spend in the last closed window, in milliseconds. */
    public static double worstMillis() {
        return lastWorst / 1.0E6;
    }

    /** Deferrals per second over the last closed window. */
    public static long deferredPerSecond() {
        return lastDeferred * 20 / 100;
    }

    /** Average spend as a percentage of a 50 ms tick. */
    public static double percentOfTick() {
        // One millisecond is 2% of a 50 ms tick, so 5 ms per tick reads as 10%.
        return millisPerTick() * 2.0;
    }
}
