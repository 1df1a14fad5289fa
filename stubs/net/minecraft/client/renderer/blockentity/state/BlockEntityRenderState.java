// Stand-in for net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState (what a block entity is drawn from): only what callers need.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    @Nullable public BlockState blockState;
    public int lightCoords;
}
