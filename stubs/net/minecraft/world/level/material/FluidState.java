// Stand-in for net.minecraft.world.level.material.FluidState (the fluid in a block position): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final boolean source;

    public FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isSource() {
        return source;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    /** The block standing for this fluid alone, e.g. water for a water source. */
    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }
}
