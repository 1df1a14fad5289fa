package com.dradavio.system;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Asks the light engine to re-evaluate a position whose light may be stale.
 *
 * <p>SERVER: the check is queued as a task on the server thread and runs only if the
 * position is still loaded.
 *
 * <p>CLIENT: the check is queued and issued from {@link #clientTick(Level)} once it is
 * due, if the position's chunk is present.
 */
@EventBusSubscriber(modid = "golem_logix")
public final class StaleLight {

    private static final int CLIENT_DELAY_TICKS = 40;
    /** Client recheck queue: pos → game time at which the recheck is due. */
    private static final Map<BlockPos, Long> CLIENT_CHECKS = new ConcurrentHashMap<>();

    private StaleLight() {}

    public static void recheck(Level level, BlockPos pos) {
        // Copied to an immutable position because the position is used later, after a deferred
        // task or tick, and a mutable position could change in the meantime.
        BlockPos at = pos.immutable();
        if (level instanceof ServerLevel server) {
            // Deferred to the server thread, and the loaded check runs when the task executes, not
            // when it is queued.
            server.getServer().execute(() -> {
                if (server.isLoaded(at)) server.getLightEngine().checkBlock(at);
            });
        } else if (level.isClientSide()) {
            // A later recheck of the same position replaces the earlier due time, so it is delayed
            // rather than queued twice.
            CLIENT_CHECKS.put(at, level.getGameTime() + CLIENT_DELAY_TICKS);
        }
    }

    /** Client: issue the rechecks that are due. */
    public static void clientTick(Level level) {
        if (CLIENT_CHECKS.isEmpty()) return;
        long now = level.getGameTime();
        CLIENT_CHECKS.entrySet().removeIf(e -> {
            // An entry due more than twice the delay ahead cannot come from recheck against this
            // clock, for example after a world or time change, so it is dropped rather than kept
            // waiting.
            if (e.getValue() - now > CLIENT_DELAY_TICKS * 2L) return true; // implausibly far ahead: drop
            if (now < e.getValue()) return false;                          // not due yet
            // The entry is removed whether or not the chunk is present, so an absent chunk drops
            // the check rather than retrying it.
            if (level.hasChunkAt(e.getKey())) {                            // skipped if the chunk is gone
                level.getLightEngine().checkBlock(e.getKey());
            }
            return true;
        });
    }

    /** Drops all pending client rechecks. */
    public static void forgetClient() {
        CLIENT_CHECKS.clear();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // The queue is static and keyed by position only, so entries from an unloaded client level
        // would otherwise apply to the next one.
        if (event.getLevel() instanceof Level level && level.isClientSide()) forgetClient();
    }
}
