// Stand-in for net.neoforged.neoforge.client.fluid.FluidTintSource (a fluid's tint colour): only what the mod calls.
package net.neoforged.neoforge.client.fluid;

import net.neoforged.neoforge.fluids.FluidStack;

@FunctionalInterface
public interface FluidTintSource {
    /** The ARGB tint of the stack, -1 for none. */
    int colorAsStack(FluidStack stack);
}
