/*
 * Builds the two-tall Atlant from two properties per cell, FACING and HALF, and leaves the pairing
 * work to TwoTall and VerticalMultiblock. Placement needs a free cell above, setPlacedBy adds the
 * upper half once the lower one is set, and updateShape clears a half whose partner went.
 * playerWillDestroy passes a break to TwoTall before the vanilla handling. Only the upper half
 * gets a block entity, and only the client ticks it; rotation and mirroring turn FACING and never
 * touch HALF.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.AtlantHeadBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.AtlasPart;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
 * The Atlant: a two-block-tall corner pillar of the Atlas shell. Placing the lower half
 * places the upper one; a half without its partner turns to air. The upper half carries
 * the head, whose gaze follows the local player on the client. One item covers both halves.
 */
public class AtlantBlock extends Block implements EntityBlock, AtlasPart, RemovalAware {

    /**
     * Set at placement to the side facing the player; rotate and mirror keep it in step when a
     * structure is transformed.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Placement always yields LOWER, the default; the upper half is added in setPlacedBy.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public AtlantBlock(BlockBehaviour.Properties props) {
        // Anvil sounds, hardness 4.5 and blast resistance 6, and drops only with the right tool;
        // PushReaction.BLOCK keeps pistons from moving one half away from the other.
        super(props.sound(SoundType.ANVIL).strength(4.5F, 6.0F).requiresCorrectToolForDrops().noOcclusion()
                .pushReaction(PushReaction.BLOCK));
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The upper half needs a free cell above, or nothing is placed.
        if (!VerticalMultiblock.canPlaceAbove(context, 2)) return null;
        // The player's horizontal look, reversed: looking north gives FACING SOUTH, so the front
        // turns toward the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // setPlacedBy runs after the lower half is already in the world, so the upper half is
        // written on top of it here.
        TwoTall.placeUpper(level, pos, state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // The changed cell's direction and new state go to TwoTall; when it reports the partner
        // gone, this half becomes air, so losing one half removes the other.
        if (TwoTall.partnerGone(this, state, direction, neighbor)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs before the vanilla break handling, while both halves are still in place.
        TwoTall.destroyLowerIfUpper(this, level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // One Atlant item covers both halves.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? List.of() : super.getDrops(state, params);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; HALF is the same before and after.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror acts as the rotation it implies for the current facing: LEFT_RIGHT turns NORTH
        // by 180 degrees to SOUTH but leaves EAST as it is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // The head keeps no items; its partner half is handled by updateShape.
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The head sits on the upper half.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? new AtlantHeadBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The gaze is client-only.
        if (!level.isClientSide() || type != ModBlockEntities.ATLANT_HEAD.get()) return null;
        // The type check above makes this cast hold; the head's clientTick runs on every client
        // tick.
        return (lvl, p, st, be) -> AtlantHeadBlockEntity.clientTick(lvl, p, st, (AtlantHeadBlockEntity) be);
    }
}
