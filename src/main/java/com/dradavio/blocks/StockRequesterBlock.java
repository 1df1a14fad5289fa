/*
 * Defines a horizontally facing network block whose block entity keeps the stock of its filter
 * items topped up. Placement turns its front toward the player, and the block reports a fixed
 * channel cost of one to the network. Each block gets its own StockRequesterBlockEntity. That
 * entity is ticked only on the server, and right-clicking on the server opens a menu over the
 * entity's filters and menu data.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.StockRequesterBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.StockRequesterMenu;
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
 * The stock requester: a network device that keeps the stock of its filter items topped up
 * by asking the network to craft what is missing. Its filters are ghosts.
 */
public class StockRequesterBlock extends HorizontalDirectionalBlock implements GolemNode, EntityBlock {

    /**
     * Rebuilds the block from its properties alone, and codec() hands this to the game; no other
     * constructor state exists to serialize.
     */
    public static final MapCodec<StockRequesterBlock> CODEC = simpleCodec(StockRequesterBlock::new);

    public StockRequesterBlock(BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.METAL).strength(3.0F).requiresCorrectToolForDrops().noOcclusion());
        // North is only the fallback state; getStateForPlacement replaces it whenever a player
        // places the block.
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
        // The horizontal direction is where the player looks, so the opposite turns the front
        // toward them: a player facing north places a requester with FACING south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public int channelCost() {
        // The requester is a network node that always reports a cost of exactly one channel,
        // whatever its facing or filters.
        return 1;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StockRequesterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, and none for any other block entity type; that type check is
        // what makes the unchecked cast on the next line hold.
        if (level.isClientSide() || type != ModBlockEntities.STOCK_REQUESTER.get()) return null;
        return (lvl, p, st, be) -> StockRequesterBlockEntity.serverTick(lvl, p, st, (StockRequesterBlockEntity) be);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the menu is opened from the server side below.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof StockRequesterBlockEntity be) {
            // The extra-data writer puts the block position into the opening packet, so the client
            // side of the menu can be built for the same block; if no requester entity is found,
            // nothing opens.
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new StockRequesterMenu(id, inv, be.getFilters(), be.menuData(), be.getBlockPos()),
                    Component.translatable("block.golem_logix.stock_requester")),
                    buf -> buf.writeBlockPos(be.getBlockPos()));
        }
        // CONSUME is returned on the server even when no requester entity was found at the
        // position.
        return InteractionResult.CONSUME;
    }
}
