// Stand-in for net.minecraft.world.level.block.entity.BlockEntityTicker (the per-tick call a block hands out for its block entity): only what the mod and the stand-in level call.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockEntityTicker<T extends BlockEntity> {
    void tick(Level level, BlockPos pos, BlockState state, T blockEntity);
}
