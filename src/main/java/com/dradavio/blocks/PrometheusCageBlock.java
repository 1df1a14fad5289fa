/*
 * Implements a block two cells tall. The lower cell carries a PrometheusCageBlockEntity; the upper
 * cell is the same block with HALF set to UPPER and no entity. Placement is cancelled unless
 * VerticalMultiblock.canPlaceAbove allows a height of 2. setPlacedBy then has TwoTall write the
 * upper cell, and updateShape and playerWillDestroy keep the two halves together. entityOf maps
 * either cell to the lower entity, and the comparator reading and the menu both go through it.
 * Loot and container drops come only from the lower half. The block has no model of its own and
 * cannot be pushed.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.PrometheusCageBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.PrometheusCageMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Prometheus cage: a two-block-tall source generator burning spirit gems. The lower half
 * holds the block entity; clicks, item access and comparators on either half resolve to it.
 */
public class PrometheusCageBlock extends Block implements EntityBlock, RemovalAware {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * HALF tells the two cells apart: LOWER gets the block entity and the loot, UPPER gets
     * neither.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public PrometheusCageBlock(BlockBehaviour.Properties properties) {
        // PushReaction.BLOCK stops pistons from moving either cell, so a piston cannot carry one
        // half away from the other.
        super(properties.sound(SoundType.COPPER).strength(3.5F).requiresCorrectToolForDrops().noOcclusion()
                .pushReaction(PushReaction.BLOCK));
        // The default state is a north-facing lower half. Placement changes only FACING and leaves
        // the upper cell to TwoTall.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    /** Both cells of the cage whose lower half is {@code base}, bottom-up. */
    public static List<BlockPos> cells(BlockPos base) {
        // immutable() turns any mutable cursor into fixed positions, so the list stays valid if
        // the caller reuses base. For example, base (0, 64, 0) gives [(0, 64, 0), (0, 65, 0)].
        return List.of(base.immutable(), base.above().immutable());
    }

    /** The cage block entity on the lower half, whichever half {@code pos} is. */
    @Nullable
    public static PrometheusCageBlockEntity entityOf(BlockGetter level, BlockPos pos, BlockState state) {
        // A state without HALF, such as a stale state of another block, yields null before TwoTall
        // is asked for a lower position.
        if (!state.hasProperty(HALF)) return null;
        BlockPos lower = TwoTall.lowerOf(pos, state);
        // When given a full Level, an unloaded lower cell gives null instead of a lookup; other
        // BlockGetters skip this check.
        if (level instanceof Level l && !l.isLoaded(lower)) return null;
        // Anything other than a cage entity at the lower cell also gives null, so callers must
        // handle a missing entity.
        return level.getBlockEntity(lower) instanceof PrometheusCageBlockEntity be ? be : null;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null cancels the placement, so no lower half is set when the height-2 check
        // fails.
        if (!VerticalMultiblock.canPlaceAbove(context, 2)) return null;
        // The front is turned toward the placer, and HALF stays LOWER from the default state.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // TwoTall writes the upper cell after the lower one is set, relying on the room check made
        // in getStateForPlacement.
        TwoTall.placeUpper(level, pos, state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // A half whose partner is gone turns to air.
        if (TwoTall.partnerGone(this, state, direction, neighbor)) {
            // Turning this half to air triggers a shape update on its neighbours in turn.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // TwoTall.destroyLowerIfUpper deals with the partner cell first, and then the base method
        // runs its usual break handling for this cell.
        TwoTall.destroyLowerIfUpper(this, level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * The upper half returns an empty list and the lower half uses its loot table, so breaking the
     * pair never gives two items.
     */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // One cage item covers both halves.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? List.of() : super.getDrops(state, params);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block model is drawn for either half.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns. HALF is untouched, so the pair stays stacked in the same order.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation it implies for the current facing, and
        // state.rotate then passes it to rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Comparators can read either half, since both resolve to the same entity.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // A missing or unloaded entity reads as signal 0.
        PrometheusCageBlockEntity be = entityOf(level, pos, state);
        return be == null ? 0 : be.comparatorSignal();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The entity is looked up on both sides, but only the server opens a menu, and only when
        // an entity was found.
        PrometheusCageBlockEntity be = entityOf(level, pos, state);
        if (!level.isClientSide() && be != null) {
            // The level access uses the entity's own position, the lower cell, even when the upper
            // half was clicked.
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new PrometheusCageMenu(id, inv, be.getGems(), be.getUpgrades(), be.menuData(),
                            ContainerLevelAccess.create(level, be.getBlockPos())),
                    Component.translatable("block.golem_logix.prometheus_cage")));
        }
        // SUCCESS is returned on both sides, including when no entity was found.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // This looks only at the cell's own position, so the upper cell finds no entity and drops
        // nothing here; the lower cell's entity drops its contents.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PrometheusCageBlockEntity be) {
            be.dropContents();
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only LOWER states get an entity; the upper cell gets null and so has nothing to tick or
        // save.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new PrometheusCageBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The same ticker is offered for both halves, but only the lower half has an entity, so
        // only it ticks.
        if (type != ModBlockEntities.PROMETHEUS_CAGE.get()) return null;
        return level.isClientSide()
                ? (lvl, p, st, be) -> ((PrometheusCageBlockEntity) be).clientTick()
                : (lvl, p, st, be) -> ((PrometheusCageBlockEntity) be).serverTick();
    }
}
