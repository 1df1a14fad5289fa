package com.dradavio.system;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Per-order exponential backoff for automation: when an order runs dry, its
 * next attempt is delayed, doubling from {@value #FIRST} to
 * {@value #MAX} ticks, so a stopped source isn't rescanned constantly.
 * Deliveries reset the timer immediately. After a storage-layout change
 * (a new epoch) the wait in force is capped at {@value #AFTER_CHANGE} ticks
 * until the order fails again.
 *
 * <p>Memory stays bounded: once the map reaches {@value #PRUNE_AT} entries,
 * entries whose last failure is more than twice {@link #MAX} ticks old (or
 * lies in the future) are swept.
 */
public final class OrderBackoff {

    private static final int FIRST = 20;
    private static final int MAX = 600;
    /** Upper bound on the wait while the storage layout differs from the failure's. */
    private static final int AFTER_CHANGE = 40;
    /**
     * The sweep only runs from this size up, so smaller maps keep stale entries until succeeded or
     * forget removes them.
     */
    private static final int PRUNE_AT = 4096;

    private record Order(
            ResourceKey<Level> dimension, BlockPos device, Set<ItemKey> targets) {}

    /**
     * The first failure keeps ticks at FIRST; each later failure doubles it, 20, 40, 80 and so on,
     * up to the 600 cap.
     */
    private static final class Wait {
        long failedAt;
        int ticks = FIRST;
        long epoch;
    }

    /**
     * A plain HashMap with no locking, so callers are expected to stay on one thread.
     */
    private static final Map<Order, Wait> WAITS = new HashMap<>();

    private OrderBackoff() {}

    /** Whether this order is still inside its backoff window. Read-only. */
    public static boolean waiting(
            ResourceKey<Level> dimension, BlockPos device, Set<ItemKey> targets, long now, long epoch) {
        Wait w = WAITS.get(new Order(dimension, device, targets));
        if (w == null) return false;
        long pause = w.epoch == epoch ? w.ticks : Math.min(w.ticks, AFTER_CHANGE);
        // A failure stamped after now, such as after a clock reset, never counts as waiting.
        return now >= w.failedAt && now - w.failedAt < pause;
    }

    public static void failed(
            ResourceKey<Level> dimension, BlockPos device, Set<ItemKey> targets, long now, long epoch) {
        if (WAITS.size() >= PRUNE_AT) {
            // The window is twice MAX, so no entry still inside any possible backoff window is
            // swept.
            WAITS.values().removeIf(w -> now - w.failedAt > MAX * 2L || now < w.failedAt);
        }
        // The key is stored immutable and copied, so later changes to the caller's position or set
        // cannot shift its hash while it is in the map.
        Order o = new Order(dimension, device.immutable(), Set.copyOf(targets));
        Wait w = WAITS.get(o);
        if (w == null) WAITS.put(o, w = new Wait());
        else w.ticks = Math.min(MAX, w.ticks * 2);
        w.failedAt = now;
        w.epoch = epoch;
    }

    public static void succeeded(
            ResourceKey<Level> dimension, BlockPos device, Set<ItemKey> targets) {
        // The lookup order uses the caller's objects directly; it matches the stored key through
        // record equality.
        if (!WAITS.isEmpty()) WAITS.remove(new Order(dimension, device, targets));
    }

    public static void forget() {
        WAITS.clear();
    }
}
