/*
 * Implements an eight-cell telegraph multiblock whose cells share one block class and differ only
 * by their PART and FACING state values. Part gives each cell an offset from the master, and
 * partPos and masterOf convert between a master position and a cell position using those offsets
 * and FACING. Placement checks all eight positions in getStateForPlacement, then setPlacedBy
 * writes the seven non-master cells. updateShape turns a cell into air when a grid neighbour it
 * expects is wrong, so losing one cell spreads through the grid. Menus, ticking and dropped
 * contents all go through the single block entity at the master.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.TelegraphBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModBlocks;
import com.dradavio.system.GolemNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Optical Telegraph — a multiblock occupying a 2-wide × 2-deep × 3-tall grid with
 * eight {@link Part} cells. The master is the {@link Part#BASE} cell; it alone carries the
 * {@link TelegraphBlockEntity}, and every other cell forwards to it. Breaking any cell
 * breaks the master, and a cell whose expected neighbour is gone turns into air.
 */
public class TelegraphBlock extends Block implements RemovalAware, EntityBlock, GolemNode {

    /**
     * Direction the front of the grid points; every cell offset is measured relative to it, so all
     * eight cells must share one value.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Which cell of the grid this block is; the master is {@link Part#BASE}. */
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    /** Number of telegraph channels. */
    public static final int CHANNELS = 64;

    /** The eight cells of the grid, as offsets from the master: {@code right} is to the
     *  right of facing, {@code back} is behind the master, {@code up} is the height. */
    public enum Part implements StringRepresentable {
        BASE("base", 0, 0, 0),
        BASE_RIGHT("base_right", 1, 0, 0),
        BASE_BACK("base_back", 0, 1, 0),
        BASE_BACK_RIGHT("base_back_right", 1, 1, 0),
        OPERATOR("operator", 0, 0, 1),
        DESK("desk", 1, 0, 1),
        MAST("mast", 1, 1, 1),
        DISH("dish", 1, 1, 2);

        /**
         * Cached value array used by every loop over the cells; declaration order puts BASE first,
         * so place writes the master, and with it the block entity, before the other cells.
         */
        static final Part[] VALUES = values();
        /**
         * Indexed [right][back][up]; only the eight slots filled by the static block are non-null
         * out of twelve, so for example nothing sits at (0, 0, 2) above OPERATOR.
         */
        private static final Part[][][] BY_COORD = new Part[2][2][3];
        static {
            for (Part p : VALUES) BY_COORD[p.right][p.back][p.up] = p;
        }

        private final String key;
        public final int right, back, up;

        Part(String key, int right, int back, int up) {
            this.key = key;
            this.right = right;
            this.back = back;
            this.up = up;
        }

        /**
         * Returns null both outside the 2×2×3 box and for the four empty slots inside it;
         * updateShape treats either as no neighbour to check.
         */
        @Nullable
        public static Part at(int right, int back, int up) {
            if (right < 0 || right >= 2 || back < 0 || back >= 2 || up < 0 || up >= 3) return null;
            return BY_COORD[right][back][up];
        }

        /**
         * True for all four bottom-layer cells, not only the master; canLink uses it to decide
         * which cells may join any node.
         */
        public boolean isBase() { return up == 0; }

        @Override
        public String getSerializedName() { return key; }
    }

    /** {@link Part#OPERATOR} cell shape. */
    private static final VoxelShape OPERATOR_SHAPE = Block.box(2, 0, 2, 14, 12, 14);
    /** {@link Part#DESK} cell shape. */
    private static final VoxelShape DESK_SHAPE = Block.box(1, 0, 1, 15, 7, 15);
    /** {@link Part#MAST} cell shape. */
    private static final VoxelShape MAST_SHAPE = Block.box(2, 0, 2, 14, 16, 14);
    /** {@link Part#DISH} cell shape. */
    private static final VoxelShape DISH_SHAPE = Block.box(1, 0, 1, 15, 15, 15);

    /**
     * PushReaction.BLOCK stops pistons from moving a cell away from the rest of the grid; the
     * default state is the master facing north.
     */
    public TelegraphBlock(Properties properties) {
        super(properties.sound(SoundType.COPPER).strength(3.5f).noOcclusion()
            .pushReaction(PushReaction.BLOCK));
        registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(PART, Part.BASE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /**
     * Checks the block first, since reading PART from another block's state would fail.
     */
    public static boolean isMaster(BlockState state) {
        return state.getBlock() instanceof TelegraphBlock && state.getValue(PART) == Part.BASE;
    }

    /** {@code FACING} rotated 90° counter-clockwise on the horizontal plane. */
    public static Direction rightOf(Direction facing) {
        // For example NORTH gives WEST; the right offsets of Part step along this direction.
        return facing.getCounterClockWise();
    }

    /**
     * Steps right, then back (opposite FACING), then up: master (0, 64, 0) facing NORTH with DISH
     * (1, 1, 2) gives west 1, south 1, up 2 = (-1, 66, 1).
     */
    public static BlockPos partPos(BlockPos master, Direction facing, Part part) {
        return master.relative(rightOf(facing), part.right)
            .relative(facing.getOpposite(), part.back)
            .above(part.up);
    }

    /**
     * Inverse of partPos, using the cell's own PART and FACING: DISH at (-1, 66, 1) facing NORTH
     * steps east 1, north 1, down 2, back to (0, 64, 0).
     */
    public static BlockPos masterOf(BlockPos pos, BlockState state) {
        Part part = state.getValue(PART);
        Direction facing = state.getValue(FACING);
        return pos.relative(rightOf(facing), -part.right)
            .relative(facing.getOpposite(), -part.back)
            .below(part.up);
    }

    /**
     * Works from any cell; returns null if the master's chunk is not loaded, so the lookup never
     * reads an unloaded chunk, or if no telegraph block entity sits there.
     */
    @Nullable
    public static TelegraphBlockEntity entityOf(BlockGetter level, BlockPos pos, BlockState state) {
        BlockPos master = masterOf(pos, state);
        if (level instanceof Level l && !l.isLoaded(master)) return null;
        return level.getBlockEntity(master) instanceof TelegraphBlockEntity t ? t : null;
    }

    /**
     * Writes all eight cells without checking what was there, using the registered block rather
     * than this instance.
     */
    public static void place(Level level, BlockPos master, Direction facing) {
        Block block = ModBlocks.CRYO_SOURCE_TELEGRAPH.get();
        for (Part part : Part.VALUES) {
            level.setBlock(partPos(master, facing, part),
                block.defaultBlockState().setValue(FACING, facing).setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // Only the four upper cells get custom boxes; every bottom-layer cell, master included, is
        // a full cube.
        return switch (state.getValue(PART)) {
            case OPERATOR -> OPERATOR_SHAPE;
            case DESK -> DESK_SHAPE;
            case MAST -> MAST_SHAPE;
            case DISH -> DISH_SHAPE;
            default -> Shapes.block();
        };
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection().getOpposite();
        Level level = context.getLevel();
        BlockPos master = context.getClickedPos();
        for (Part part : Part.VALUES) {
            BlockPos p = partPos(master, facing, part);
            // Any cell outside world height or on a non-replaceable block returns null and cancels
            // the whole placement, which faces the player; the master position gets only the
            // bounds check because the item is placing there already.
            if (!level.isInWorldBounds(p)) return null;
            if (part != Part.BASE && !level.getBlockState(p).canBeReplaced(context)) return null;
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, Part.BASE);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        // Writes the other seven cells as copies of the master state with PART changed, keeping
        // facing. Each write runs updateShape only on cells next to the new one, which see the
        // part they expect, so the half-built grid survives the loop.
        Direction facing = state.getValue(FACING);
        for (Part part : Part.VALUES) {
            if (part != Part.BASE) {
                level.setBlock(partPos(pos, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighborPos,
                                     BlockState neighbor, RandomSource random) {
        Part part = state.getValue(PART);
        Direction facing = state.getValue(FACING);
        // Moves this cell's own coordinate one step toward the changed neighbour to find which
        // part belongs there; the last branch can only be DOWN. Example: OPERATOR (0, 0, 1) facing
        // NORTH with a change to the WEST gives (1, 0, 1), so the neighbour must be DESK.
        int r = part.right, b = part.back, u = part.up;
        Direction right = rightOf(facing);
        if (direction == right) r += 1;
        else if (direction == right.getOpposite()) r -= 1;
        else if (direction == facing.getOpposite()) b += 1;
        else if (direction == facing) b -= 1;
        else if (direction == Direction.UP) u += 1;
        else u -= 1;
        // Null means the direction leads out of the grid or into an empty slot, so nothing is
        // checked; otherwise a wrong block, part or facing turns this cell into air, which runs
        // the same check in its own neighbours until the grid is gone.
        Part expected = Part.at(r, b, u);
        if (expected != null && !(neighbor.is(this) && neighbor.getValue(PART) == expected
            && neighbor.getValue(FACING) == facing)) {
            // The neighbouring cell of the grid is missing or mismatched, so this cell goes too.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Server side, non-master cells only; the master is destroyed only if it is still a
        // telegraph master with the same facing, so an unrelated block at that position is left
        // alone. Losing the master then clears the other cells through updateShape.
        if (!level.isClientSide() && state.getValue(PART) != Part.BASE) {
            BlockPos master = masterOf(pos, state);
            BlockState masterState = level.getBlockState(master);
            if (masterState.is(this) && masterState.getValue(PART) == Part.BASE
                && masterState.getValue(FACING) == state.getValue(FACING)) {
                level.destroyBlock(master, !player.isCreative(), player);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING changes; cell offsets are relative to it, so partPos and masterOf still
        // agree after rotation.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    // ---- GolemNode contract ----

    @Override
    public boolean canLink(BlockState self, BlockState other, Direction toOther) {
        if (!(other.getBlock() instanceof GolemNode)) return false;
        // Base-level cells link to any node; upper cells only link to other telegraph cells.
        return self.getValue(PART).isBase() || other.getBlock() instanceof TelegraphBlock;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the master hosts the block entity; every other cell reaches it through entityOf.
        return state.getValue(PART) == Part.BASE ? new TelegraphBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The ticker is chosen once per side, clientTick on the client and serverTick on the
        // server.
        if (type != ModBlockEntities.TELEGRAPH.get()) return null;
        return level.isClientSide()
            ? (lvl, p, st, be) -> TelegraphBlockEntity.clientTick(lvl, p, st,
                (TelegraphBlockEntity) be)
            : (lvl, p, st, be) -> TelegraphBlockEntity.serverTick(lvl, p, st,
                (TelegraphBlockEntity) be);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // On the server, any cell resolves the master's entity and sends its position with the
        // menu so the client opens the same master; if the master is missing or unloaded nothing
        // opens, yet the click is still consumed.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        TelegraphBlockEntity be = entityOf(level, pos, state);
        if (be != null) player.openMenu(be, buf -> buf.writeBlockPos(be.getBlockPos()));
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // Only the master position holds a TelegraphBlockEntity, so removing any other cell drops
        // nothing here.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof TelegraphBlockEntity be) {
            be.dropContents();
        }
    }
}
