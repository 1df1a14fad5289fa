/*
 * A two-tall cryo jar block whose cells carry FACING, HALF and FORM, with the halves paired
 * through TwoTall. A newly placed lower half schedules a one-tick check that calls JarMerge.scan.
 * When the lower half of a merged jar leaves the world, it calls JarMerge.apart with its
 * controller. Comparators read the pool of the jar's owner, and both halves tick on each side
 * through instance methods.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.CryoJarBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.JarMerge;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;

import org.jetbrains.annotations.Nullable;

/**
 * The cryo source jar: a two-block-tall source pool. Both halves carry a block entity; the
 * lower one holds the pool. Squares of jars merge into GIGA and SUPER forms through
 * {@link JarMerge}, which a freshly placed jar is scheduled to try.
 */
public class CryoJarBlock extends Block implements EntityBlock, RemovalAware {

    /**
     * Set opposite the placer's look; rotation and mirroring turn it.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Placement always yields LOWER; setPlacedBy adds the UPPER half.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * SINGLE by default; any other value marks a jar that is part of a merged square, which
     * removal checks before splitting.
     */
    public static final EnumProperty<JarForm> FORM = EnumProperty.create("form", JarForm.class);

    public CryoJarBlock(BlockBehaviour.Properties properties) {
        // Glass sounds, strength 2 and no occlusion; PushReaction.BLOCK keeps pistons from
        // separating the halves or a merged square.
        super(properties.sound(SoundType.GLASS).strength(2.0F).noOcclusion().pushReaction(PushReaction.BLOCK));
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(FORM, JarForm.SINGLE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, FORM);
    }

    /** The lower half of the jar {@code pos} belongs to. */
    public static BlockPos lowerOf(BlockPos pos, BlockState state) {
        // Lets callers find the pool-holding lower half from either cell.
        return TwoTall.lowerOf(pos, state);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Nothing is placed without a free cell above for the upper half.
        if (!VerticalMultiblock.canPlaceAbove(context, 2)) return null;
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The upper half is written after the lower half is already in the world.
        TwoTall.placeUpper(level, pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A new lower half looks for a square to merge into on the next tick, once its upper half
        // is in place; form changes of a placed jar do not reschedule.
        if (level instanceof ServerLevel sl && !oldState.is(this) && state.getValue(HALF) == DoubleBlockHalf.LOWER) {
            sl.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Only a lower half scans, since onPlace only schedules lower halves; the scan runs on the
        // server tick after placement.
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) JarMerge.scan(level, pos);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // A half whose partner is gone turns to air.
        if (TwoTall.partnerGone(this, state, direction, neighbor)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs before the vanilla break handling, while both halves still stand.
        TwoTall.destroyLowerIfUpper(this, level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // One jar item covers both halves.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? List.of() : super.getDrops(state, params);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // LEFT_RIGHT turns a NORTH jar to SOUTH and FRONT_BACK turns EAST to WEST; other pairings
        // leave FACING alone.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Opts in so comparators call getAnalogOutputSignal.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // Either half can be read, because the owner found through it supplies the pool; without a
        // jar entity or an owner the signal is 0.
        if (!(level.getBlockEntity(pos) instanceof CryoJarBlockEntity jar)) return 0;
        CryoJarBlockEntity owner = jar.owner();
        if (owner == null) return 0;
        // Worked out: 500 available of capacity 1000 gives 1 + 14*500/1000 = 8, a full jar gives
        // 15, and one unit of 1000 gives 1. The long multiply keeps 14 times a large pool from
        // overflowing int, max(1, ...) avoids division by zero, and min caps the result at 15 if
        // available exceeds capacity.
        int available = owner.available();
        // 0 when empty, else 1..15 in proportion to the fill.
        return available <= 0 ? 0 : Math.min(15, 1 + (int) (14L * available / Math.max(1, owner.capacity())));
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // A lower half leaving a merged square splits it; the removed jar gets no share.
        if (level instanceof ServerLevel sl && state.getValue(HALF) == DoubleBlockHalf.LOWER
                && state.getValue(FORM) != JarForm.SINGLE
                && level.getBlockEntity(pos) instanceof CryoJarBlockEntity jar && jar.controller() != null) {
            // Only a server-side lower half of a non-SINGLE jar with a known controller gets here;
            // upper halves and single jars need no split.
            JarMerge.apart(sl, jar.controller(), pos);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CryoJarBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The type check keeps the casts valid, and each side ticks through its own instance
        // method.
        if (type != ModBlockEntities.CRYO_JAR.get()) return null;
        return level.isClientSide()
                ? (lvl, p, st, be) -> ((CryoJarBlockEntity) be).clientTick()
                : (lvl, p, st, be) -> ((CryoJarBlockEntity) be).serverTick();
    }
}
