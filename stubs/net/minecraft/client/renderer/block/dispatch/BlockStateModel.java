// Stand-in for net.minecraft.client.renderer.block.dispatch.BlockStateModel (a block state's model, as parts): only what the mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockStateModel {
    /** A model with no parts, for states the stand-in host has no model file for. */
    BlockStateModel EMPTY = (random, parts) -> { };

    @Deprecated
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);

    default void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
                              List<BlockStateModelPart> parts) {
        collectParts(random, parts);
    }
}
