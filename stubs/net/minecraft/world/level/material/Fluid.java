// Stand-in for net.minecraft.world.level.material.Fluid (a registered fluid kind): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    private FluidState defaultState;

    /** The state of this fluid in a block: a source for source fluids, flowing otherwise. */
    public FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, isSource());
        return defaultState;
    }

    protected boolean isSource() {
        return false;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public Item getBucket() {
        return Items.AIR;
    }

    public abstract FluidType getFluidType();

    /** The block this fluid state stands for when placed alone (air for fluids without a block). */
    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }
}
