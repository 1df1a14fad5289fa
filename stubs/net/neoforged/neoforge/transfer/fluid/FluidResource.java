// Stand-in for net.neoforged.neoforge.transfer.fluid.FluidResource (a fluid with its components, no amount): only what the mod calls.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.resource.Resource;

public final class FluidResource implements Resource {
    public static final FluidResource EMPTY = new FluidResource(FluidStack.EMPTY);

    /** Amount 1, never handed out. */
    private final FluidStack prototype;

    private FluidResource(FluidStack prototype) {
        this.prototype = prototype;
    }

    public static FluidResource of(FluidStack stack) {
        return stack.isEmpty() ? EMPTY : new FluidResource(stack.copyWithAmount(1));
    }

    public static FluidResource of(Fluid fluid) {
        return fluid == Fluids.EMPTY ? EMPTY : new FluidResource(new FluidStack(fluid, 1));
    }

    @Override
    public boolean isEmpty() {
        return this == EMPTY;
    }

    public Fluid getFluid() {
        return prototype.getFluid();
    }

    public boolean is(Fluid fluid) {
        return !isEmpty() && prototype.is(fluid);
    }

    /** Same fluid and components as the stack (amount ignored). */
    public boolean matches(FluidStack stack) {
        return isEmpty() ? stack.isEmpty() : FluidStack.isSameFluidSameComponents(prototype, stack);
    }

    public FluidStack toStack(int amount) {
        return prototype.copyWithAmount(amount);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof FluidResource r && !isEmpty() && !r.isEmpty() && FluidStack.isSameFluidSameComponents(prototype, r.prototype);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : prototype.getFluid().hashCode() * 31 + prototype.getComponentsPatch().hashCode();
    }

    @Override
    public String toString() {
        return isEmpty() ? "FluidResource[empty]" : "FluidResource[" + prototype.getFluid() + "]";
    }
}
