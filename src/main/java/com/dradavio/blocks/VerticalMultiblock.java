package com.dradavio.blocks;

import com.dradavio.system.Transfers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.transfer.fluid.FluidUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for machines built as a vertical column of cells keyed by a
 * {@code SECTION} property. {@code SECTION 0} is always the master and the bottom cell;
 * higher sections sit directly above it.
 *
 * <p>Each block keeps its own {@code getShape} and delegates the structural mechanics
 * here: master lookup, placement checks, placing the upper cells, the {@code updateShape}
 * consistency check, breaking the master from an upper cell, and the fluid-interaction
 * relay.
 */
final class VerticalMultiblock {
    private VerticalMultiblock() {}

    /** The master cell of the column {@code pos} belongs to. */
    static BlockPos baseOf(BlockPos pos, BlockState state, IntegerProperty section) {
        // SECTION counts cells above the master, so a cell at SECTION 1 has its master one block
        // below.
        return pos.below(state.getValue(section));
    }

    /** The master {@code BlockEntity} whatever cell {@code pos} is, cast to {@code type}. */
    @Nullable
    static <T extends BlockEntity> T baseEntity(BlockGetter level, BlockPos pos, BlockState state,
                                                IntegerProperty section, Class<T> type) {
        // This guards against a stale or foreign state that lacks the property, because getValue
        // would throw.
        if (!state.hasProperty(section)) return null;
        BlockPos base = baseOf(pos, state, section);
        // Never look up a base in an unloaded chunk.
        if (level instanceof Level l && !l.isLoaded(base)) return null;
        BlockEntity be = level.getBlockEntity(base);
        // A missing or wrong-typed block entity yields null rather than a ClassCastException.
        return type.isInstance(be) ? type.cast(be) : null;
    }

    /** Whether the {@code height - 1} cells above the clicked cell are in bounds and replaceable. */
    static boolean canPlaceAbove(BlockPlaceContext context, int height) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // This starts at 1 because the clicked cell itself is checked by the normal placement
        // logic. A height of 1 always returns true.
        for (int i = 1; i < height; i++) {
            BlockPos above = pos.above(i);
            if (!level.isInWorldBounds(above) || !level.getBlockState(above).canBeReplaced(context)) {
                return false;
            }
        }
        return true;
    }

    /** Writes the upper cells of a column of {@code height} above {@code base}. */
    static void placeAbove(Level level, BlockPos base, BlockState baseState,
                           IntegerProperty section, int height) {
        for (int i = 1; i < height; i++) {
            // Only SECTION changes, so facing and every other property are copied from the master
            // state.
            level.setBlock(base.above(i), baseState.setValue(section, i), Block.UPDATE_ALL);
        }
    }

    /** Writes every cell of a column of {@code height} rooted at {@code base}, facing {@code facing}. */
    static void placeAll(Level level, BlockPos base, Direction facing, Block block,
                         EnumProperty<Direction> facingProp, IntegerProperty section, int height) {
        // Writes bottom-up, so the master exists before the upper cells check their neighbour
        // below.
        for (int i = 0; i < height; i++) {
            level.setBlock(base.above(i),
                block.defaultBlockState().setValue(facingProp, facing).setValue(section, i),
                Block.UPDATE_ALL);
        }
    }

    /**
     * The {@code updateShape} consistency check: whether {@code neighbor} — the block
     * adjacent to cell {@code state} in direction {@code direction} — is the expected cell
     * of the same column. {@code false} means the column is broken and the caller replaces
     * {@code state} with air.
     */
    static boolean isNeighborValid(Block self, BlockState state, Direction direction,
                                   BlockState neighbor, EnumProperty<Direction> facingProp,
                                   IntegerProperty section, int height) {
        int s = state.getValue(section);
        // Horizontal neighbours map to -1 and are always accepted. Only the cells above and below
        // take part in the check.
        int expected = direction == Direction.UP ? s + 1 : direction == Direction.DOWN ? s - 1 : -1;
        // At the column's ends (section 0 going down, or HEIGHT-1 going up) no neighbour is
        // required.
        if (expected < 0 || expected >= height) return true;
        return neighbor.is(self) && neighbor.getValue(section) == expected
            && neighbor.getValue(facingProp) == state.getValue(facingProp);
    }

    /** Breaking an upper cell breaks the master, which drops as usual unless in creative. */
    static void destroyBaseIfUpper(Block self, Level level, BlockPos pos, BlockState state,
                                   Player player, EnumProperty<Direction> facingProp,
                                   IntegerProperty section) {
        // Section 0 is the master, so it is broken normally with no forwarding.
        if (level.isClientSide() || state.getValue(section) == 0) return;
        BlockPos base = baseOf(pos, state, section);
        BlockState baseState = level.getBlockState(base);
        // The same-block, section 0 and same-facing checks keep an unrelated block below from
        // being destroyed.
        if (baseState.is(self) && baseState.getValue(section) == 0
            && baseState.getValue(facingProp) == state.getValue(facingProp)) {
            level.destroyBlock(base, !player.isCreative(), player);
        }
    }

    /** The shared {@code useItemOn} body: a fluid-carrying item interacts with the block's
     *  fluid handler; anything else passes through to the empty-hand interaction. */
    static InteractionResult interactFluid(ItemStack stack, Level level, BlockPos pos,
                                           Player player, InteractionHand hand, BlockHitResult hit) {
        if (Transfers.hasFluidHandler(stack)) {
            return FluidUtil.interactWithFluidHandler(player, hand, level, pos,
                hit.getDirection(), null)
                ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        // Items without a fluid handler fall through to useWithoutItem.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
}
