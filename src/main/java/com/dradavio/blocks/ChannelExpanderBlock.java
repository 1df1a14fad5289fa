package com.dradavio.blocks;

import com.dradavio.system.AtlasPart;
import com.dradavio.system.GolemNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The channel expander: an atlas part and network node. Once formed, it tracks conduit pillars above and below and a
 * link to a node outside the atlas on its facing side. The quantum variant glows brighter.
 */
public class ChannelExpanderBlock extends Block implements AtlasPart, GolemNode {
    /**
     * The atlas sets FORMED; connection flags are only kept while it is true.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    /** Horizontal facing; the side checked for a pipe link. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Whether a conduit pillar sits above/below (only while formed). */
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;
    /** Whether the facing side links to a node outside the atlas (only while formed). */
    public static final BooleanProperty PIPE = BooleanProperty.create("pipe");

    private final boolean quantum;

    public ChannelExpanderBlock(boolean quantum, BlockBehaviour.Properties properties) {
        // The quantum flag is fixed at construction, so every state of one block has the same
        // light level: 13 for quantum, 10 otherwise.
        super(properties.sound(SoundType.AMETHYST)
                .strength(5.0F, 8.0F)
                .lightLevel(s -> quantum ? 13 : 10)
                .requiresCorrectToolForDrops()
                .noOcclusion());
        this.quantum = quantum;
        registerDefaultState(stateDefinition.any()
                .setValue(FORMED, false)
                .setValue(FACING, Direction.NORTH)
                .setValue(UP, false)
                .setValue(DOWN, false)
                .setValue(PIPE, false));
    }

    public boolean isQuantum() {
        return quantum;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED, FACING, UP, DOWN, PIPE);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * Unformed, all connections are cleared. Formed, UP/DOWN follow conduit pillars above and below, and PIPE follows
     * a link on the facing side.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduler,
                                     BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
                                     RandomSource random) {
        // Any neighbor update while unformed clears all three flags, whatever changed.
        if (!state.getValue(FORMED)) {
            return state.setValue(UP, false).setValue(DOWN, false).setValue(PIPE, false);
        }
        // Each branch updates just the flag for the side that changed; the other flags keep their
        // last values until their own neighbor updates.
        if (direction == Direction.UP) {
            return state.setValue(UP, AtlasConduitBlock.isPillar(neighborState));
        }
        if (direction == Direction.DOWN) {
            return state.setValue(DOWN, AtlasConduitBlock.isPillar(neighborState));
        }
        if (direction == state.getValue(FACING)) {
            // Only a linked node outside the atlas counts as a pipe connection.
            boolean linked = !(neighborState.getBlock() instanceof AtlasPart)
                    && GolemNode.linked(level, pos, state, neighborPos, neighborState, direction);
            return state.setValue(PIPE, linked);
        }
        return state;
    }

    @Override
    public boolean canLink(BlockState self, BlockState other, Direction toOther) {
        // Linking is offered to any GolemNode; GolemNode.linked decides whether the other side
        // agrees.
        return other.getBlock() instanceof GolemNode;
    }
}
