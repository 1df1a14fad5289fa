package com.dradavio.blockentity;

import com.dradavio.crafting.CraftingJob;
import com.dradavio.system.GolemNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Small helpers for crafting-CPU block entities.
 */
final class CraftingCpus {
    private CraftingCpus() {}

    /**
     * Refund the job's items into the network via {@link CraftingJob#refundAll} and drop whatever
     * doesn't fit at the block, {@code yOffset} above its base.
     */
    static void refundAndDrop(Level level, BlockPos pos, CraftingJob job,
                              GolemNetwork network, double yOffset) {
        double x = pos.getX() + 0.5, y = pos.getY() + yOffset, z = pos.getZ() + 0.5;
        // Only what the network can't take back is dropped, centred on the block.
        for (ItemStack leftover : job.refundAll(network))
            Containers.dropItemStack(level, x, y, z, leftover);
    }

    /** Parse a persisted registry id into a one-item stack of that item; empty on null/unparseable. */
    static ItemStack resolveDevItem(@Nullable String itemId) {
        if (itemId == null) return ItemStack.EMPTY;
        Identifier rl = Identifier.tryParse(itemId);
        // A parseable id the registry doesn't know is passed straight to the registry lookup
        // unchecked.
        return rl == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(rl));
    }

    /** Client-side animation state of a crafting-CPU module; driven by {@link #tick}. */
    static final class Animation {
        /** Ticks the work animation is held after the last active tick. */
        private static final int MIN_WORK_TICKS = 32;

        float spin;
        float spinPrev;
        float foreman;
        float foremanPrev;
        int visualWorkTimer;
        /** Remaining ticks of the foreman hold started when a boost begins. */
        private int foremanLeft;
        /** Boost state of the previous tick, used to detect a new boost. */
        private boolean foremanCalled;

        /** Eases spin + foreman from {@code activeNow} and {@code boosted}; a true return
         *  marks the tick the spin settles to zero. */
        boolean tick(boolean activeNow, boolean boosted) {
            spinPrev = spin;
            foremanPrev = foreman;
            if (activeNow) visualWorkTimer = Math.max(visualWorkTimer, MIN_WORK_TICKS);
            else if (visualWorkTimer > 0) visualWorkTimer--;
            // A new boost (false then true) starts a 60-tick hold; staying boosted doesn't restart
            // it.
            foremanLeft = boosted && !foremanCalled ? 60 : Math.max(0, foremanLeft - 1);
            foremanCalled = boosted;
            // The held foreman keeps the work timer up, so spin stays high through the hold.
            visualWorkTimer = Math.max(visualWorkTimer, foremanLeft); // a held foreman counts as work
            // Spin up while working or holding, otherwise ease down to rest.
            boolean justStopped = false;
            if (activeNow || visualWorkTimer > 0) {
                spin += (1f - spin) * 0.14f;
                if (spin > 0.98f) spin = 1f;
            } else {
                spin += (0f - spin) * 0.05f;
                // Returns true only on the tick the spin snaps to zero, not on every idle tick.
                if (spin < 0.005f) { justStopped = spinPrev > 0f; spin = 0f; }
            }
            // The foreman only shows once the spin is well under way.
            boolean wantFore = (boosted || foremanLeft > 0) && spin > 0.4f;
            foreman += (wantFore ? 0.08f : -0.05f);
            foreman = Math.max(0f, Math.min(1f, foreman));
            return justStopped;
        }
    }
}
