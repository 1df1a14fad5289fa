package com.dradavio.system;

import com.dradavio.config.GolemConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * Shared per-server-tick time budget for crafting work. Every crafter on a
 * server draws from the same pool, paying the measured cost of each craft.
 * Once the pool is empty the rest wait until the next tick refills it.
 */
public final class CraftLoad {

    private CraftLoad() {}

    private static long tick = -1;
    private static long spentThisTick;

    /** Refill the pool when the server tick rolls over (lazy — no per-tick hook needed). */
    private static void roll(Level level) {
        MinecraftServer server = level.getServer();
        if (server == null) return;
        long now = server.getTickCount();
        // The budget is tied to the server tick count, so the first call in a new tick resets the
        // spending. Without a server, the previous tick's accounting is kept.
        if (now != tick) { tick = now; spentThisTick = 0; }
    }

    /** Drop all accounting so a later server never inherits a stale tick. */
    public static void forget() {
        tick = -1;
        spentThisTick = 0;
    }

    /** Nanoseconds left in this tick's budget; negative once a craft has
     *  overshot it. A configured limit of 0 or less means unlimited. */
    public static long nanosLeft(Level level) {
        roll(level);
        int ms = GolemConfig.CRAFT_MAX_MILLIS_PER_TICK.get();
        // Example: a limit of 5 ms with 3,000,000 ns already spent leaves 2,000,000 ns.
        return ms <= 0 ? Long.MAX_VALUE : ms * 1_000_000L - spentThisTick;
    }

    /** Record {@code nanos} of crafting CPU against the current tick's budget. */
    public static void ran(long nanos) {
        // The cost is added without any check, so one long craft can push the budget below zero,
        // and the rest of the tick then waits.
        spentThisTick += nanos;
    }
}
