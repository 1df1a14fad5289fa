// Stand-in for net.neoforged.neoforge.capabilities.BlockCapabilityCache (a capability lookup kept for one position): only what the mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Looks the capability up afresh at each call (so it is never stale); the listener hears of invalidations at the position. */
public final class BlockCapabilityCache<T, C> {
    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private final BooleanSupplier isValid;
    private final Runnable listener;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context,
                                 BooleanSupplier isValid, Runnable listener) {
        this.capability = capability;
        this.level = level;
        this.pos = pos;
        this.context = context;
        this.isValid = isValid;
        this.listener = listener;
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos,
                                                           C context) {
        return create(capability, level, pos, context, () -> true, () -> {});
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos,
                                                           C context, BooleanSupplier isValid, Runnable invalidationListener) {
        BlockCapabilityCache<T, C> cache = new BlockCapabilityCache<>(capability, level, pos.immutable(), context, isValid,
                invalidationListener);
        level.registerCapabilityListener(cache.pos, cache);
        return cache;
    }

    public ServerLevel level() { return level; }

    public BlockPos pos() { return pos; }

    public C context() { return context; }

    @Nullable
    public T getCapability() {
        // Asked of the level on every call; NeoForge keeps the result until the position is
        // invalidated.
        return level.getCapability(capability, pos, context);
    }

    /** Called by the level; false once the owner is no longer valid (the cache is then forgotten). */
    public boolean invalidate() {
        if (!isValid.getAsBoolean()) return false;
        listener.run();
        return true;
    }
}
