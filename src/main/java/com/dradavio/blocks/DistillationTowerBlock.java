/*
 * Defines a three-cell vertical tower whose bottom cell (SECTION 0) alone hosts the
 * DistillationTowerBlockEntity. Placement, neighbour validation, breaking from an upper cell and
 * fluid interaction are delegated to VerticalMultiblock with this block's FACING, SECTION and
 * HEIGHT. entityOf maps any cell to the master's block entity, so the upgrade menu opened from any
 * cell is the same one. cells lists the column's three positions from a base. Only the master
 * ticks and drops its contents on removal.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.DistillationTowerBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.DistillationTowerMenu;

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

import org.jetbrains.annotations.Nullable;

/**
 * The Cryo Distillation Tower — a three-cell vertical multiblock. {@code SECTION 0} is the
 * bottom cell and the master, holding the {@link DistillationTowerBlockEntity}; fluid input on
 * any cell resolves to it, and it fills source into whatever touches any of its cells.
 * Breaking an upper cell breaks the master.
 */
public class DistillationTowerBlock extends Block implements RemovalAware, EntityBlock {

    /**
     * Shared horizontal facing; vertical directions are not valid values.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Column length — 0 (master, bottom) .. HEIGHT-1 (topmost). */
    public static final int HEIGHT = 3;
    /**
     * With HEIGHT 3, SECTION ranges 0 (master) to 2 (top cell).
     */
    public static final IntegerProperty SECTION = IntegerProperty.create("section", 0, HEIGHT - 1);

    public DistillationTowerBlock(Properties properties) {
        // PushReaction.BLOCK stops pistons from shifting one cell out of the column.
        super(properties.sound(SoundType.COPPER).strength(3.5f).noOcclusion()
            .pushReaction(PushReaction.BLOCK));
        // The default section is 0, so the placed block becomes the master.
        registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(SECTION, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SECTION);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No cell draws a block model.
        return RenderShape.INVISIBLE;
    }

    /** The master cell of the column {@code pos} belongs to. */
    public static BlockPos baseOf(BlockPos pos, BlockState state) {
        // The distance down to the master is taken from the cell's SECTION, so any cell yields the
        // same base.
        return VerticalMultiblock.baseOf(pos, state, SECTION);
    }

    /** The cells of the column rooted at {@code base}, bottom-up. */
    public static List<BlockPos> cells(BlockPos base) {
        // Always three fixed offsets, independent of HEIGHT. A base at (0, 64, 0) gives (0, 64,
        // 0), (0, 65, 0), (0, 66, 0); immutable() keeps the list from following a mutable BlockPos
        // passed in.
        return List.of(base.immutable(), base.above().immutable(), base.above(2).immutable());
    }

    /** The master-hosted {@code BlockEntity} whatever cell {@code pos} is. */
    @Nullable
    public static DistillationTowerBlockEntity entityOf(BlockGetter level, BlockPos pos, BlockState state) {
        // Can be null while the master is absent; useWithoutItem checks for that.
        return VerticalMultiblock.baseEntity(level, pos, state, SECTION, DistillationTowerBlockEntity.class);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A null state cancels the placement, so the tower is never started without space for all
        // HEIGHT cells.
        if (!VerticalMultiblock.canPlaceAbove(context, HEIGHT)) return null;
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        // Called after the master is placed; SECTION and HEIGHT tell the helper how to fill the
        // cells above pos.
        VerticalMultiblock.placeAbove(level, pos, state, SECTION, HEIGHT);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighborPos,
                                     BlockState neighbor, RandomSource random) {
        // A failed neighbour check turns this cell into air, removing it from the world.
        if (!VerticalMultiblock.isNeighborValid(this, state, direction, neighbor,
            FACING, SECTION, HEIGHT)) {
            // Air here means the cell disappears.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Called before the parent hook, while this cell still exists.
        VerticalMultiblock.destroyBaseIfUpper(this, level, pos, state, player, FACING, SECTION);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING rotates; SECTION is unchanged, so the column stays in order.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Buckets and other fluid containers fill the tank; anything else opens the menu.
        return VerticalMultiblock.interactFluid(stack, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Resolved through the master, so any of the three cells opens the same menu.
        DistillationTowerBlockEntity be = entityOf(level, pos, state);
        // Nothing opens on the client or when no master entity is found; SUCCESS is returned
        // regardless.
        if (!level.isClientSide() && be != null) {
            // The ContainerLevelAccess is tied to the master's position, not the clicked cell.
            player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new DistillationTowerMenu(id, inv, be.getUpgrades(), be.menuData(),
                    ContainerLevelAccess.create(level, be.getBlockPos())),
                Component.translatable("block.golem_logix.cryo_distillation_tower")));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // Only the master holds a block entity, so only its removal drops the upgrades.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof DistillationTowerBlockEntity be) {
            be.dropContents();
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Cells at sections 1 and 2 get no block entity.
        return state.getValue(SECTION) == 0 ? new DistillationTowerBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Other types return null, keeping the casts in the lambdas valid.
        if (type != ModBlockEntities.DISTILLATION_TOWER.get()) return null;
        return level.isClientSide()
            ? (lvl, p, st, be) -> ((DistillationTowerBlockEntity) be).clientTick()
            : (lvl, p, st, be) -> ((DistillationTowerBlockEntity) be).serverTick();
    }
}
