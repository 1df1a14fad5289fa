package com.dradavio.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Shared helpers for two-block-tall blocks keyed by {@code DOUBLE_BLOCK_HALF}: the lower half
 * is placed by the player, the upper one follows it, and a half without its partner turns to air.
 */
final class TwoTall {
    private TwoTall() {}

    /** The lower half of the block {@code pos} belongs to. */
    static BlockPos lowerOf(BlockPos pos, BlockState state) {
        // A state without the half property counts as a lower half and keeps its own position.
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    /** Writes the upper half above the freshly placed lower half. */
    static void placeUpper(Level level, BlockPos pos, BlockState state) {
        // UPDATE_ALL notifies neighbours and clients, so the upper half appears at once.
        level.setBlock(pos.above(), state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
                Block.UPDATE_ALL);
    }

    /** The {@code updateShape} check: whether the partner half, on the {@code direction} side, is gone. */
    static boolean partnerGone(Block self, BlockState state, Direction direction, BlockState neighbor) {
        DoubleBlockHalf half = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
        // Only the partner's side matters: up from the lower half, down from the upper.
        return direction.getAxis() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (direction == Direction.UP)
                && !(neighbor.is(self) && neighbor.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != half);
    }

    /** Breaking the upper half breaks the lower one through the player, so the drop comes from the
     *  lower half and creative mode drops nothing. */
    static void destroyLowerIfUpper(Block self, Level level, BlockPos pos, BlockState state, Player player) {
        // Only the server acts, and only when the upper half breaks; breaking the lower half is
        // left to partnerGone.
        if (level.isClientSide() || state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != DoubleBlockHalf.UPPER) return;
        BlockPos below = pos.below();
        BlockState lower = level.getBlockState(below);
        if (lower.is(self) && lower.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER) {
            // The player is passed so the break is theirs; creative players get no drop.
            level.destroyBlock(below, !player.isCreative(), player);
        }
    }
}
