/*
 * Defines a horizontally facing network node that stores no items. Its block entity is created and
 * ticked on both client and server through separate static methods. A server-side click opens
 * RecipeMonitorMenu with the level and position rather than with any containers, so the menu looks
 * up what it shows for itself. Through GolemNode the monitor reports a channel cost of one. The
 * removal hook is empty because there is nothing to drop.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.RecipeMonitorBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.RecipeMonitorMenu;
import com.dradavio.system.GolemNode;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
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

/** The recipe monitor: a network node showing the crafting jobs of its network. */
public class RecipeMonitorBlock extends HorizontalDirectionalBlock implements GolemNode, EntityBlock, RemovalAware {

    /**
     * The codec required by HorizontalDirectionalBlock; it rebuilds the block through the
     * constructor.
     */
    public static final MapCodec<RecipeMonitorBlock> CODEC = simpleCodec(RecipeMonitorBlock::new);

    public RecipeMonitorBlock(BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.METAL).strength(3.0F).requiresCorrectToolForDrops().noOcclusion());
        // Facing north is only the default; placement overwrites FACING right away.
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
        // The screen is turned toward the placer; for example, a player looking west places a
        // monitor facing east.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public int channelCost() {
        // The monitor only reads its network while it holds a channel.
        return 1;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity is created for every monitor, whether or not it has a network or a channel.
        return new RecipeMonitorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only for the monitor's own type, which makes the casts below sound.
        if (type != ModBlockEntities.RECIPE_MONITOR.get()) return null;
        // The client and server run different static tick methods on the same entity type.
        return level.isClientSide()
                ? (lvl, p, st, be) -> RecipeMonitorBlockEntity.clientTick(lvl, p, st, (RecipeMonitorBlockEntity) be)
                : (lvl, p, st, be) -> RecipeMonitorBlockEntity.serverTick(lvl, p, st, (RecipeMonitorBlockEntity) be);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server opens the menu and syncs it.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // No block-entity check happens here. The menu opens anyway and gets the level, pos and a
        // level access to resolve what it needs.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new RecipeMonitorMenu(id, inv, level, pos, ContainerLevelAccess.create(level, pos)),
                Component.translatable("block.golem_logix.recipe_monitor")));
        // The click is consumed on the server in every case.
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // The monitor holds no items.
    }
}
