package com.dradavio.system;

import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModFluids;

import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The Cryogenic Source fluid and its fixed price in copper Source.
 */
public final class CryoSource {

    private CryoSource() {}

    /** Is this stack the Cryogenic Source fluid (any amount)? */
    public static boolean is(FluidStack stack) {
        // An empty stack never counts, whatever its fluid.
        return !stack.isEmpty() && stack.getFluid().isSame(ModFluids.CRYO_SOURCE.get());
    }

    /** A Cryogenic Source fluid stack of {@code amount} millibuckets. */
    public static FluidStack stack(int amount) {
        return new FluidStack(ModFluids.CRYO_SOURCE.get(), amount);
    }

    /** Total copper Source cost of {@code amount} Cryogenic Source at the
     *  configured fixed price per unit, computed as a long. */
    public static long cost(long amount) {
        // Widened to long to allow large amounts, though a very large amount times the price can
        // still wrap.
        return amount * GolemConfig.CRYO_SOURCE_COST.get();
    }
}
