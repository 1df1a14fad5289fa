// Stand-in for com.leclowndu93150.thaumaturge.api.infusion.IInfusionStabiliser (a block that steadies an infusion nearby): only what the mod implements.
package com.leclowndu93150.thaumaturge.api.infusion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public interface IInfusionStabiliser {
    boolean canStabiliseInfusion(Level level, BlockPos pos);

    float getStabilizationAmount(Level level, BlockPos pos);

    /** Stabilisers with the same identity count as one kind. */
    Block stabiliserIdentity(Level level, BlockPos pos);
}
