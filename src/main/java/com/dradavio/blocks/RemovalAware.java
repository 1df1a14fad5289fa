package com.dradavio.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Implemented by blocks that need side effects when they are removed.
 */
public interface RemovalAware {
    /**
     * Called on removal; each implementation must check for the client side itself.
     */
    void onRemoved(BlockState state, Level level, BlockPos pos);
}
