package com.dradavio.blocks;

import com.dradavio.blockentity.ChannelCounterBlockEntity;
import com.dradavio.init.ModBlockEntities;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The channel counter: a block mounted on the floor, on top of a snow pipe, or against the side of a block or pipe.
 * Its block entity ticks on the server, and right-clicking it toggles the block entity's mode.
 */
public class ChannelCounterBlock extends Block implements EntityBlock {
    /** How it is mounted: on the floor, on top of a straight pipe or a hub, or against a side. */
    public enum Mount implements StringRepresentable {
        /**
         * Units are 1/16 of a block; dy lifts the panel, and dz pushes it toward the back. Hub
         * mounts use a negative dy, which buildShape clamps at 0.
         */
        FLOOR(0, 0), PIPE_BASIC(0, 0), PIPE_DENSE(0, 0),
        SIDE_BLOCK(0.5f, 4), SIDE_BASIC(1, 4), SIDE_DENSE(1, 4),
        HUB_BASIC(-4, 0), HUB_DENSE(-2, 0);

        /** Vertical offset and depth offset of the shape (1/16 units). */
        public final float dy, dz;

        Mount(float dy, float dz) {
            this.dy = dy;
            this.dz = dz;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Whether it mounts against the side of the block behind it. */
        public boolean side() {
            return this == SIDE_BLOCK || this == SIDE_BASIC || this == SIDE_DENSE;
        }
    }

    /** The direction it faces; a side mount's wall is behind it. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** What it is mounted on. */
    public static final EnumProperty<Mount> MOUNT = EnumProperty.create("mount", Mount.class);

    // Panel footprint (1/16s, before rotating to FACING); side mounts sink SINK below their lift.
    private static final double LEFT = 1;
    /**
     * With LEFT=1 and RIGHT=15, the panel is 14/16 wide and centred before rotation.
     */
    private static final double RIGHT = 15;
    private static final double TOP = 16;
    /**
     * For SIDE_BASIC (dy=1), y0 = max(0, 1 - 0.8) = 0.2.
     */
    private static final double SINK = 0.8;
    /** Shapes indexed by facing (2D data value) and mount ordinal. */
    private static final VoxelShape[][] SHAPES = buildShapes();

    private static VoxelShape[][] buildShapes() {
        Mount[] mounts = Mount.values();
        // Rows are indexed by get2DDataValue, which runs 0..3 over the four horizontal directions.
        VoxelShape[][] table = new VoxelShape[4][mounts.length];
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            int f = facing.get2DDataValue();
            // Every facing/mount pair is built once up front, so getShape only does a lookup.
            for (Mount m : mounts) table[f][m.ordinal()] = buildShape(facing, m);
        }
        return table;
    }

    public ChannelCounterBlock(BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.WOOD)
                .strength(1.0F)
                .lightLevel(state -> 4)
                .noOcclusion());
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(MOUNT, Mount.FLOOR));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MOUNT);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** The position of the block it is attached to: a side mount's wall, or the block below. */
    public static BlockPos attached(BlockPos pos, BlockState state) {
        // Non-side mounts always rest on the block below, including pipe and hub mounts.
        return state.getValue(MOUNT).side() ? pos.relative(state.getValue(FACING).getOpposite()) : pos.below();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        Direction face = context.getClickedFace();
        Direction toPlayer = context.getHorizontalDirection().getOpposite();
        // A horizontal clicked face becomes FACING, so the wall ends up behind the panel, at the
        // position attached() returns.
        if (face.getAxis().isHorizontal()) {
            // Clicked the side of a block: mount against it, facing away from it.
            BlockState wall = level.getBlockState(context.getClickedPos().relative(face.getOpposite()));
            // The clicked face points away from the wall, so the wall is one step the opposite way
            // from the placed position.
            return defaultBlockState().setValue(FACING, face).setValue(MOUNT, sideMount(wall, face));
        }
        BlockState below = level.getBlockState(context.getClickedPos().below());
        Mount m = topMount(below);
        Direction facing = toPlayer;
        if (m == Mount.PIPE_BASIC || m == Mount.PIPE_DENSE) {
            // On a straight pipe: face across the pipe, toward the side the player is on.
            Vec3 at = context.getPlayer() != null ? context.getPlayer().position() : context.getClickLocation();
            BlockPos pos = context.getClickedPos();
            // An X-axis pipe runs east-west, so the panel faces north or south, whichever half
            // holds the player; a Z-axis pipe gives east or west.
            facing = SnowPipeBlock.straightAxis(below) == Direction.Axis.X
                    ? (at.z > pos.getZ() + 0.5 ? Direction.SOUTH : Direction.NORTH)
                    : (at.x > pos.getX() + 0.5 ? Direction.EAST : Direction.WEST);
        }
        return defaultBlockState().setValue(FACING, facing).setValue(MOUNT, m);
    }

    /** The top-mount variant for the block below: a horizontal straight pipe, a non-straight pipe (hub), or floor. */
    static Mount topMount(BlockState below) {
        if (below.getBlock() instanceof SnowPipeBlock p) {
            Direction.Axis axis = SnowPipeBlock.straightAxis(below);
            // A pipe with no straight axis counts as a hub; a vertical straight pipe falls through
            // to FLOOR.
            if (axis == null) return p.isDense() ? Mount.HUB_DENSE : Mount.HUB_BASIC;
            if (axis.isHorizontal()) return p.isDense() ? Mount.PIPE_DENSE : Mount.PIPE_BASIC;
        }
        return Mount.FLOOR;
    }

    /** The side-mount variant for a wall: a pipe not running along the face's axis, otherwise a plain block. */
    static Mount sideMount(BlockState wall, Direction face) {
        // A pipe running along the face's axis points into the panel, so it is treated as a plain
        // block.
        if (wall.getBlock() instanceof SnowPipeBlock p && SnowPipeBlock.straightAxis(wall) != face.getAxis()) {
            return p.isDense() ? Mount.SIDE_DENSE : Mount.SIDE_BASIC;
        }
        return Mount.SIDE_BLOCK;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        Mount m = state.getValue(MOUNT);
        Direction facing = state.getValue(FACING);
        // Only the wall side matters for side mounts and only the block below for top mounts;
        // other neighbors leave the state unchanged.
        if (m.side() && direction == facing.getOpposite()) {
            // The wall changed: re-pick the side mount for whatever is there now.
            return state.setValue(MOUNT, sideMount(neighbor, facing));
        } else if (!m.side() && direction == Direction.DOWN) {
            // The block below changed: re-pick the top mount, turning across a straight pipe that now runs
            // along the facing.
            Mount now = topMount(neighbor);
            // Turning clockwise by one step keeps the panel across a pipe that now runs along its
            // facing.
            if ((now == Mount.PIPE_BASIC || now == Mount.PIPE_DENSE)
                    && facing.getAxis() == SnowPipeBlock.straightAxis(neighbor)) {
                facing = facing.getClockWise();
            }
            return state.setValue(MOUNT, now).setValue(FACING, facing);
        }
        return state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(FACING).get2DDataValue()][state.getValue(MOUNT).ordinal()];
    }

    private static VoxelShape buildShape(Direction facing, Mount m) {
        double y0 = Math.max(0, m.side() ? m.dy - SINK : m.dy);
        // With TOP=16, y1 = min(16, dy + 15.8) keeps the box inside the block; for FLOOR, y1 =
        // 15.8.
        double y1 = Math.min(TOP, m.dy + 15.8);
        // Top mounts with dz=0 span z 4..12, the middle half of the block.
        double z0 = 4 + m.dz;
        // Side mounts reach the back face, against the block they hang on.
        double z1 = m.side() ? 16 : 12 + m.dz;
        return switch (facing) {
            // Each case mirrors or swaps the NORTH box (the default) so the back face stays
            // against the wall behind FACING.
            case SOUTH -> Block.box(16 - RIGHT, y0, 16 - z1, 16 - LEFT, y1, 16 - z0);
            case EAST -> Block.box(16 - z1, y0, LEFT, 16 - z0, y1, RIGHT);
            case WEST -> Block.box(z0, y0, 16 - RIGHT, z1, y1, 16 - LEFT);
            default -> Block.box(LEFT, y0, z0, RIGHT, y1, z1);
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The mode changes only on the server; SUCCESS is also returned on the client so the hand
        // swings there.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ChannelCounterBlockEntity be) be.toggleMode();
        return InteractionResult.SUCCESS;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChannelCounterBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks the counter; the type check makes the cast to
        // ChannelCounterBlockEntity sound.
        return (!level.isClientSide() && type == ModBlockEntities.CHANNEL_COUNTER.get())
                ? (lvl, p, st, be) -> ((ChannelCounterBlockEntity) be).serverTick()
                : null;
    }
}
