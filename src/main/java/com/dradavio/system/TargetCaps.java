package com.dradavio.system;

import com.dradavio.integration.occultism.OccultismCompat;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jetbrains.annotations.Nullable;

/**
 * References a transport's target with handles that <b>re-resolve the live block
 * capability</b> instead of capturing one. {@link BlockCapabilityCache} re-looks-up
 * the capability against the live block entity, so the handle stays valid when the
 * target replaces its block entity or gains storage later. When the block isn't a
 * handler the accessors return {@code null}: either nothing is loaded there, or it
 * is loaded but exposes no handler (use {@code level.isLoaded} where the
 * difference matters).
 */
public final class TargetCaps {
    /**
     * Cached once so the any-side sweeps iterate the six directions without a fresh array copy on
     * each call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private final ServerLevel level;
    private final BlockPos pos;
    @Nullable private final Direction side;
    private final BooleanSupplier valid;
    private final Runnable onChange;
    private final BlockCapabilityCache<ResourceHandler<ItemResource>, @Nullable Direction> items;
    private final BlockCapabilityCache<ResourceHandler<FluidResource>, @Nullable Direction> fluids;
    // any-side caches, built lazily on the first strict miss; null = not yet built.
    @Nullable private BlockCapabilityCache<ResourceHandler<ItemResource>, @Nullable Direction>[] itemsAny;
    @Nullable private BlockCapabilityCache<ResourceHandler<FluidResource>, @Nullable Direction>[] fluidsAny;

    private TargetCaps(final ServerLevel level, final BlockPos pos, @Nullable final Direction side,
                       final BooleanSupplier valid, final Runnable onChange) {
        this.level = level;
        // Stored immutable because the caches and the equality check in of() must not see a
        // mutable position change underneath them.
        this.pos = pos.immutable();
        this.side = side;
        this.valid = valid;
        this.onChange = onChange;
        this.items = BlockCapabilityCache.create(Capabilities.Item.BLOCK, level, this.pos, side, valid, onChange);
        this.fluids = BlockCapabilityCache.create(Capabilities.Fluid.BLOCK, level, this.pos, side, valid, onChange);
    }

    /**
     * Reuses {@code old} when it already references this exact target+side,
     * otherwise builds a fresh handle.
     */
    public static TargetCaps of(@Nullable final TargetCaps old, final ServerLevel level, final BlockPos pos,
                                @Nullable final Direction side, final BooleanSupplier valid, final Runnable onChange) {
        // Level is compared by identity and side by reference, so a reloaded level or a different
        // side always builds a new handle with new caches.
        if (old != null && old.level == level && old.pos.equals(pos) && old.side == side) {
            return old;
        }
        return new TargetCaps(level, pos, side, valid, onChange);
    }

    /** Item handler for the target, or {@code null} if the chunk/block exposes none. */
    @Nullable
    public ResourceHandler<ItemResource> items() {
        if (!level.isLoaded(pos)) {
            return null;
        }
        // an Occultism storage proxy is read live instead of through the cached handle.
        if (OccultismCompat.isStorageProxy(level, pos)) {
            return level.getCapability(Capabilities.Item.BLOCK, pos, side);
        }
        return items.getCapability();
    }

    /** Fluid handler for the target, or {@code null} if the chunk/block exposes none. */
    @Nullable
    public ResourceHandler<FluidResource> fluids() {
        // The loaded check comes first so an unloaded target yields null rather than touching the
        // cache.
        return level.isLoaded(pos) ? fluids.getCapability() : null;
    }

    /**
     * Item handler under ANY side: the chosen side first, then a lazily-built
     * sweep over the side-less and remaining sides.
     */
    @Nullable
    public ResourceHandler<ItemResource> itemsAnySide() {
        if (!level.isLoaded(pos)) {
            return null;
        }
        // The proxy path searches sides live too and never builds or uses the lazy any-side
        // caches.
        if (OccultismCompat.isStorageProxy(level, pos)) {
            return liveAnySide(Capabilities.Item.BLOCK);
        }
        ResourceHandler<ItemResource> h = items.getCapability();
        if (h != null) {
            return h;
        }
        // Built only after the strict side misses, so targets that answer on their chosen side
        // never allocate the extra caches.
        if (itemsAny == null) {
            itemsAny = anyCaches(Capabilities.Item.BLOCK);
        }
        return first(itemsAny);
    }

    /** Live any-side search: chosen side, side-less, then each other side. */
    @Nullable
    private <T> T liveAnySide(final BlockCapability<T, @Nullable Direction> cap) {
        T h = level.getCapability(cap, pos, side);
        if (h != null) {
            return h;
        }
        // With no chosen side the first lookup was already side-less, so it is not repeated.
        if (side != null) {
            h = level.getCapability(cap, pos, null);
            if (h != null) {
                return h;
            }
        }
        for (Direction d : DIRECTIONS) {
            // The chosen side was tried first and is skipped here; with a null side all six
            // directions are tried.
            if (d != side) {
                h = level.getCapability(cap, pos, d);
                if (h != null) {
                    return h;
                }
            }
        }
        return null;
    }

    /** Fluid handler under ANY side (see {@link #itemsAnySide()}). */
    @Nullable
    public ResourceHandler<FluidResource> fluidsAnySide() {
        if (!level.isLoaded(pos)) {
            return null;
        }
        ResourceHandler<FluidResource> h = fluids.getCapability();
        if (h != null) {
            return h;
        }
        if (fluidsAny == null) {
            fluidsAny = anyCaches(Capabilities.Fluid.BLOCK);
        }
        return first(fluidsAny);
    }

    /**
     * Generic array creation needs the unchecked cast; every slot is filled with a cache of the
     * given capability.
     */
    @SuppressWarnings("unchecked")
    private <T> BlockCapabilityCache<T, @Nullable Direction>[] anyCaches(
            final BlockCapability<T, @Nullable Direction> cap) {
        // the chosen side is already covered by the strict cache: side-less first
        // (when a side is chosen), then every remaining side.
        BlockCapabilityCache<T, @Nullable Direction>[] out = new BlockCapabilityCache[DIRECTIONS.length];
        // Always ends at six entries: side-less plus five remaining sides, or six sides when no
        // side was chosen.
        int idx = 0;
        if (side != null) {
            out[idx++] = BlockCapabilityCache.create(cap, level, pos, null, valid, onChange);
        }
        for (Direction d : DIRECTIONS) {
            if (d != side) {
                out[idx++] = BlockCapabilityCache.create(cap, level, pos, d, valid, onChange);
            }
        }
        return out;
    }

    /**
     * Returns the first non-null handler in array order, so side-less beats the per-direction
     * caches.
     */
    @Nullable
    private static <T> T first(final BlockCapabilityCache<T, @Nullable Direction>[] caches) {
        for (BlockCapabilityCache<T, @Nullable Direction> c : caches) {
            T h = c.getCapability();
            if (h != null) {
                return h;
            }
        }
        return null;
    }
}
