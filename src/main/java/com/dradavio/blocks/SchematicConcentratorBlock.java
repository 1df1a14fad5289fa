/*
 * Defines a horizontally facing network node with no inventory. Its block entity ticks only on the
 * client, where it animates the projection. Block events sent to the block are passed to the
 * entity, and the entity's answer decides whether clients receive them. A server-side click opens
 * ConcentratorMenu from the level and position alone, and removal drops nothing.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.SchematicConcentratorBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.ConcentratorMenu;
import com.dradavio.system.GolemNode;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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
 * The schematic concentrator: a network node whose menu works with the patterns of its
 * network. Its projection opens while a player has it open.
 */
public class SchematicConcentratorBlock extends HorizontalDirectionalBlock implements GolemNode, EntityBlock, RemovalAware {

    /**
     * The codec required by HorizontalDirectionalBlock; it rebuilds the block through the
     * constructor.
     */
    public static final MapCodec<SchematicConcentratorBlock> CODEC = simpleCodec(SchematicConcentratorBlock::new);

    public SchematicConcentratorBlock(BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.COPPER).strength(3.0F).requiresCorrectToolForDrops().noOcclusion());
        // The default state faces north until placement sets FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front is turned toward the placer; for example, a player looking north places it
        // facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity exists on both sides, even though only the client ticks it.
        return new SchematicConcentratorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the projection animates, on the client.
        if (!level.isClientSide() || type != ModBlockEntities.SCHEMATIC_CONCENTRATOR.get()) return null;
        // The server gets no ticker at all, so the entity does no per-tick work there.
        return (lvl, p, st, be) -> SchematicConcentratorBlockEntity.clientTick(lvl, p, st, (SchematicConcentratorBlockEntity) be);
    }

    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The base result is ignored.
        super.triggerEvent(state, level, pos, id, param);
        BlockEntity be = level.getBlockEntity(pos);
        // A true result lets the server send the event on to clients, where the entity can react
        // to it. A missing entity or an unhandled id returns false, and the event goes no further.
        return be != null && be.triggerEvent(id, param);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server opens the menu.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The menu opens without checking for a block entity and gets the level and pos to find
        // its network.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ConcentratorMenu(id, inv, level, pos),
                Component.translatable("block.golem_logix.schematic_concentrator")));
        // The click is consumed on the server in every case.
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // The concentrator holds no items.
    }
}
