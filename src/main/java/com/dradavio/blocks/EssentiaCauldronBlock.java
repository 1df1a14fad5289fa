/*
 * Builds a two-cell vertical cauldron. The lower cell (SECTION 0) has a full-cube shape and the
 * only block entity. The upper cell (SECTION 1) uses a narrower box and has no entity. On the
 * server, placement checks for room above, and then setPlacedBy or onPlace adds the upper cell
 * through VerticalMultiblock and refreshes adjacent tubes. updateShape turns a cell to air when
 * its neighbour check fails. Clicks, drops and ticking all go through the base entity, which
 * entityOf finds from either cell: a held item goes to the phial handler, and an empty hand opens
 * the menu.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.EssentiaCauldronBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.integration.thaumaturge.ThaumaturgeCompat;
import com.dradavio.menu.EssentiaCauldronMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The essentia cauldron, a 1×{@value #HEIGHT} {@link VerticalMultiblock}. The upper
 * cell ({@link #SECTION SECTION=1}) holds no block entity; the lower cell carries
 * the block entity, and clicks on either cell resolve to that base.
 */
public class EssentiaCauldronBlock extends Block implements RemovalAware, EntityBlock {

    /**
     * Set at placement to the opposite of the player's horizontal direction. primarySide and
     * coolantSide derive the side faces from it.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Vertical extent of the cauldron, in cells. */
    public static final int HEIGHT = 2;
    /** Which cell of the column this block instance occupies; 1 is the upper cell. */
    public static final IntegerProperty SECTION = IntegerProperty.create("section", 0, HEIGHT - 1);

    /**
     * Collision and outline of the base cell: a full cube.
     */
    private static final VoxelShape BASE_SHAPE = Shapes.block();
    /**
     * Upper cell box in pixel units (0 to 16): inset 2 pixels on each horizontal side and 13
     * pixels tall, giving a 12×13×12 box.
     */
    private static final VoxelShape UPPER_SHAPE = Block.box(2, 0, 2, 14, 13, 14);

    public EssentiaCauldronBlock(Properties properties) {
        // noOcclusion suits the invisible render shape and the partial upper box.
        // PushReaction.BLOCK keeps pistons from moving either cell, which would split the column.
        super(properties.sound(SoundType.COPPER)
                .strength(3.5f)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK));
        // The default state is a base cell (SECTION 0), so a block placed from an item always
        // starts as the lower cell.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SECTION, 0));
    }

    /** The primary side: facing rotated 90° clockwise. */
    public static Direction primarySide(Direction facing) {
        // For example, NORTH gives EAST.
        return facing.getClockWise();
    }

    /** The coolant side: facing rotated 90° counter-clockwise (opposite {@link #primarySide}). */
    public static Direction coolantSide(Direction facing) {
        // For example, NORTH gives WEST, the side opposite the primary side.
        return facing.getCounterClockWise();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or the setValue calls in the constructor and
        // placement code fail.
        builder.add(FACING, SECTION);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any section other than 0 gets the upper box; with HEIGHT 2 that is only section 1.
        return state.getValue(SECTION) == 0 ? BASE_SHAPE : UPPER_SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block model is never drawn for either cell.
        return RenderShape.INVISIBLE;
    }

    /** The base (lower) cell of the column containing {@code pos}. */
    public static BlockPos baseOf(BlockPos pos, BlockState state) {
        // SECTION is passed so the helper can read this cell's index from its state.
        return VerticalMultiblock.baseOf(pos, state, SECTION);
    }

    /** Every cell of the column, rising from its {@link #baseOf base}. */
    public static List<BlockPos> cells(BlockPos base) {
        // The list is fixed at two entries to match HEIGHT = 2 and must change with it. The
        // positions are made immutable so callers can keep them even if base is mutable.
        return List.of(base.immutable(), base.above().immutable());
    }

    /** The cauldron block entity at the base of {@code pos}'s column, or {@code null} if there is none. */
    @Nullable
    public static EssentiaCauldronBlockEntity entityOf(BlockGetter level, BlockPos pos, BlockState state) {
        // Resolves through the base cell, so a lookup from the upper cell returns the same entity.
        return VerticalMultiblock.baseEntity(level, pos, state, SECTION, EssentiaCauldronBlockEntity.class);
    }

    /**
     * Places the full 1×{@value #HEIGHT} column of {@code block} with its base at
     * {@code base}, then refreshes adjacent tubes on the server.
     */
    public static void place(Level level, BlockPos base, Direction facing, Block block) {
        // Writes every cell with the given facing and its own SECTION index.
        VerticalMultiblock.placeAll(level, base, facing, block, FACING, SECTION, HEIGHT);
        // The tube refresh runs only on the server; on the client only the blocks are set.
        if (!level.isClientSide()) {
            ThaumaturgeCompat.refreshAdjacentTubes(level, base);
        }
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null makes the game cancel the placement, so a cauldron without room above is
        // never half-built.
        if (!VerticalMultiblock.canPlaceAbove(context, HEIGHT)) {
            return null;
        }
        // Facing the player. SECTION keeps its default of 0, so the placed block is the base.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only the server-side base reacts. Upper cells and the client return after the vanilla
        // handling.
        if (level.isClientSide() || state.getValue(SECTION) != 0) {
            return;
        }
        // The old state already being this block means the base changed in place, not a new
        // placement, so capability lookups at pos are recomputed for the new state.
        if (oldState.is(this)) {
            // Only the base's state changed: refresh capabilities and tubes.
            level.invalidateCapabilities(pos);
            ThaumaturgeCompat.refreshAdjacentTubes(level, pos);
        } else if (level.getBlockState(pos.above()).isAir()) {
            // A fresh base with free space above: add the upper cell.
            VerticalMultiblock.placeAbove(level, pos, state, SECTION, HEIGHT);
            ThaumaturgeCompat.refreshAdjacentTubes(level, pos);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Unlike onPlace, this call runs on both sides. The tube refresh below stays server-only.
        VerticalMultiblock.placeAbove(level, pos, state, SECTION, HEIGHT);
        if (!level.isClientSide()) {
            ThaumaturgeCompat.refreshAdjacentTubes(level, pos);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // When the helper rejects the neighbour in this direction, this cell becomes air, so
        // losing its partner removes this cell too.
        if (!VerticalMultiblock.isNeighborValid(this, state, direction, neighbor, FACING, SECTION, HEIGHT)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Hands the broken cell to the helper with the player before the vanilla break handling
        // runs.
        VerticalMultiblock.destroyBaseIfUpper(this, level, pos, state, player, FACING, SECTION);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns. SECTION is vertical, so a horizontal rotation leaves it unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is applied as the rotation it implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    // ── Interaction: a held item goes to the phial handler, an empty hand opens the menu ──

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Resolves through the base, so clicking the upper cell reaches the same entity.
        EssentiaCauldronBlockEntity be = entityOf(level, pos, state);
        if (be == null) {
            // Falls through to useWithoutItem, which also finds no entity and opens nothing.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The phial handler decides the result for every held item, including items it does not
        // use.
        return ThaumaturgeCompat.interactPhial(stack, level, be, player, hand);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        EssentiaCauldronBlockEntity be = entityOf(level, pos, state);
        // The menu opens only on the server, and only when the base entity exists.
        if (!level.isClientSide() && be != null) {
            // The extra data and the ContainerLevelAccess both use the base position, not the
            // clicked cell, so clicks on either cell open the same base.
            player.openMenu(
                    new SimpleMenuProvider((id, inv, p) -> new EssentiaCauldronMenu(id, inv, be.getUpgrades(), be.menuData(),
                            ContainerLevelAccess.create(level, be.getBlockPos())),
                            Component.translatable("block.golem_logix.essentia_cryo_cauldron")),
                    buf -> buf.writeBlockPos(be.getBlockPos()));
        }
        // Returns SUCCESS on both sides, even when no menu was opened.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // Only the base holds an entity, so this check passes once per column and contents drop
        // once.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof EssentiaCauldronBlockEntity be) {
            be.dropContents();
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper cell gets no entity, which keeps all state in the base.
        return state.getValue(SECTION) == 0 ? new EssentiaCauldronBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Rejecting other types makes the casts below valid.
        if (type != ModBlockEntities.ESSENTIA_CAULDRON.get()) {
            return null;
        }
        // The client runs clientTick and the server runs serverTick on the same base entity.
        return level.isClientSide()
                ? (lvl, p, st, be) -> ((EssentiaCauldronBlockEntity) be).clientTick()
                : (lvl, p, st, be) -> ((EssentiaCauldronBlockEntity) be).serverTick();
    }
}
