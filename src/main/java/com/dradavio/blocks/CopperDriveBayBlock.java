/*
 * Drive bay block: a horizontally facing network node with FACING and ACTIVE state that costs one
 * channel, and whose block entity holds the disk container. A server-side click opens a
 * DriveBayMenu over that container and the entity's priority data. Block events are forwarded to
 * the entity, and the client ticker animates it. Removal on the server spills every stack from the
 * container at the bay's position.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.CopperDriveBayBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.DriveBayMenu;
import com.dradavio.system.GolemNode;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The copper drive bay: a network node holding ten disks. Its model reaches one block to the
 * right and one up; the doors open while a player has the bay open.
 */
public class CopperDriveBayBlock extends HorizontalDirectionalBlock implements GolemNode, EntityBlock, RemovalAware {

    /**
     * Rebuilt from Properties alone through simpleCodec.
     */
    public static final MapCodec<CopperDriveBayBlock> CODEC = simpleCodec(CopperDriveBayBlock::new);

    public CopperDriveBayBlock(BlockBehaviour.Properties properties) {
        // Copper sounds, strength 3.5, and drops only with the right tool; noOcclusion keeps faces
        // behind the oversized model drawn.
        super(properties.sound(SoundType.COPPER).strength(3.5F).requiresCorrectToolForDrops().noOcclusion());
        // ACTIVE starts false; no code in this class changes it.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(GolemProperties.ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /** {@code FACING} rotated 90° counter-clockwise: the side the model extends to. */
    public static Direction rightOf(Direction facing) {
        // NORTH gives WEST and EAST gives NORTH.
        return facing.getCounterClockWise();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // ACTIVE must be registered here, since setValue throws on a property the state lacks and
        // the constructor's default state would fail.
        builder.add(FACING, GolemProperties.ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite the placer's look, so the front faces the player: looking east gives FACING
        // WEST.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public int channelCost() {
        // The network counts one channel for this node.
        return 1;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CopperDriveBayBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the door animation ticks, on the client.
        if (!level.isClientSide() || type != ModBlockEntities.COPPER_DRIVE_BAY.get()) return null;
        return (lvl, p, st, be) -> CopperDriveBayBlockEntity.clientTick(lvl, p, st, (CopperDriveBayBlockEntity) be);
    }

    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The block's own handling runs first, and the result is the block entity's answer, so the
        // event reports false when no entity exists or the entity does not accept the id.
        super.triggerEvent(state, level, pos, id, param);
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.triggerEvent(id, param);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server opens the menu.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // With no bay entity at the position nothing opens, yet the click is still consumed.
        if (level.getBlockEntity(pos) instanceof CopperDriveBayBlockEntity be) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new DriveBayMenu(id, inv, be.getContainer(), be.priorityData()),
                    Component.translatable("block.golem_logix.copper_drive_bay")));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // The disks drop with the bay.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CopperDriveBayBlockEntity be) {
            // Containers.dropContents spawns each stack in the container as item entities at pos.
            Containers.dropContents(level, pos, be.getContainer());
        }
    }
}
