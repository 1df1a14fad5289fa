package com.dradavio.crafting;

import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * A crafting CPU, as seen by {@link GolemNetwork}.
 */
public interface CraftingCpu {

    /**
     * The running job, or {@code null} when idle.
     */
    @Nullable
    CraftingJob getJob();

    /** True when no job is running. */
    default boolean isIdle() {
        // Idleness is derived from the job alone, so an implementation must clear its job when it
        // finishes or cancels.
        return getJob() == null;
    }

    void startJob(CraftingJob job);

    void cancelJob();

    /** How much of one key the CPU still wants. */
    long wants(ItemKey key);

    /** Offers a stack to this CPU without a providing terminal; returns what was not taken. */
    default ItemStack absorb(ItemStack stack) {
        // A null provider means the stack is not tied to any terminal.
        return absorb(stack, null);
    }

    /** {@code absorb} with the providing terminal carried through. */
    ItemStack absorb(ItemStack stack, @Nullable GlobalPos provider);

    default int absorbFluid(FluidStack fluid) {
        return absorbFluid(fluid, null);
    }

    /** {@code absorbFluid} with the providing terminal; hands the fluid to the running job, if any. */
    default int absorbFluid(FluidStack fluid, @Nullable GlobalPos provider) {
        var job = getJob();
        // With no running job no fluid is taken, so the whole amount stays with the caller.
        return job == null ? 0 : job.absorbFluid(fluid, provider);
    }

    /** True once the CPU is broken or unloaded. */
    boolean isRemoved();

    /** Position of the CPU. */
    BlockPos cpuPos();

    /** The CPU's dimension; null if the hosting level is gone. */
    @Nullable
    Level cpuLevel();

    /** Core configuration; 0 by default. */
    default int core() {
        return 0;
    }

    int getWorkers();

    int getCoprocessors();

    /** Whether the CPU helps other CPUs. */
    default boolean acceptsHelp() {
        // Defaults to offering help; implementations that should not help must override this.
        return true;
    }

    /** Whether the CPU's level is present and the CPU is an active device on the network. */
    default boolean canRun(GolemNetwork net) {
        Level level = cpuLevel();
        // A missing level counts as unable to run without asking the network.
        return level != null && net.isDeviceActive(level, cpuPos());
    }
}
