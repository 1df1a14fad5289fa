/*
 * Defines a pillar segment whose UP and DOWN flags track whether the block above or below counts
 * as a pillar, meaning another conduit or a Channel Expander whose FORMED is true. The flags are
 * read from the world at placement and refreshed in updateShape when a vertical neighbour changes,
 * while horizontal changes leave the state alone. As a GolemNode it links only to blocks that are
 * AtlasParts.
 */
package com.dradavio.blocks;

import com.dradavio.system.AtlasPart;
import com.dradavio.system.GolemNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Pillar conduit. The UP/DOWN flags record whether a pillar block sits above or below. */
public class AtlasConduitBlock extends Block implements GolemNode, AtlasPart {

    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;

    public AtlasConduitBlock(BlockBehaviour.Properties props) {
        super(props.sound(SoundType.COPPER).strength(4.5F, 6.0F).requiresCorrectToolForDrops().noOcclusion());
        this.registerDefaultState(this.stateDefinition.any().setValue(UP, false).setValue(DOWN, false));
    }

    /** Pillar = a conduit, or a formed Channel Expander. */
    public static boolean isPillar(BlockState s) {
        if (s.getBlock() instanceof AtlasConduitBlock) return true;
        // The instanceof check runs first, so FORMED is read only from expander states that have
        // that property; reading it from another block's state would throw.
        return s.getBlock() instanceof ChannelExpanderBlock && s.getValue(ChannelExpanderBlock.FORMED);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(UP, DOWN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        LevelReader level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        // Both flags are read from the world at placement, so the new block starts matched to its
        // neighbours.
        return this.defaultBlockState()
                .setValue(UP, isPillar(level.getBlockState(pos.above())))
                .setValue(DOWN, isPillar(level.getBlockState(pos.below())));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbourPos, BlockState neighbourState, RandomSource rand) {
        // Only vertical neighbours matter: a conduit placed above sets UP, and an expander below
        // whose FORMED turns false clears DOWN when this update runs.
        if (dir == Direction.UP) return state.setValue(UP, isPillar(neighbourState));
        if (dir == Direction.DOWN) return state.setValue(DOWN, isPillar(neighbourState));
        // Changes from horizontal neighbours return the state unchanged.
        return state;
    }

    @Override
    public boolean canLink(BlockState other) {
        // links only to other Atlas parts
        return other.getBlock() instanceof AtlasPart;
    }
}
