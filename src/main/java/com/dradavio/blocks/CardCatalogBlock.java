/*
 * Controls a multiblock catalog: while FORMED is false a right-click checks the structure through
 * CatalogStructure and either forms it or names the first missing block, and once formed a
 * right-click opens CardCatalogMenu on the block entity. Ticking is split into client and server
 * paths of CardCatalogBlockEntity and block events are passed on to it. Removal disassembles a
 * formed structure and drops the stored contents, and a piston move notifies GolemNetwork.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.CardCatalogMenu;
import com.dradavio.system.CatalogStructure;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Controller of the card catalog structure. Right-click forms the structure
 * once it is complete, or reports the first missing block; once formed it
 * opens the catalog menu.
 *
 * <p>Breaking it takes the structure apart and drops its contents.
 */
public class CardCatalogBlock extends HorizontalDirectionalBlock implements RemovalAware, EntityBlock, GolemNode {

    /**
     * Codec returned by codec(); simpleCodec rebuilds the block from its Properties alone.
     */
    public static final MapCodec<CardCatalogBlock> CODEC = simpleCodec(CardCatalogBlock::new);
    /**
     * Set once the structure is formed; it drives light level, render shape and what a right-click
     * does.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public CardCatalogBlock(BlockBehaviour.Properties properties) {
        super(properties
                .sound(SoundType.COPPER)
                .strength(4.0f, 8.0f)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .lightLevel(state -> state.getValue(FORMED) ? 7 : 2));
        // New blocks face north and start unformed; getStateForPlacement replaces the facing.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FORMED);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces opposite the player's horizontal look, so the front points back at the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** The block model is hidden once the structure is formed. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    // ---- GolemNode -------------------------------------------------------

    @Override
    public int channelCost() {
        return 1;
    }

    // ---- EntityBlock -----------------------------------------------------

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CardCatalogBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Any other block entity type gets no ticker, which is what makes the casts below hold.
        if (type != ModBlockEntities.CARD_CATALOG.get()) return null;
        if (level.isClientSide()) {
            return (lvl, p, st, be) -> CardCatalogBlockEntity.clientTick(lvl, p, st, (CardCatalogBlockEntity) be);
        }
        return (lvl, p, st, be) -> CardCatalogBlockEntity.serverTick(lvl, p, st, (CardCatalogBlockEntity) be);
    }

    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The super call runs first; the result comes from the block entity, and is false when
        // there is none.
        super.triggerEvent(state, level, pos, id, param);
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.triggerEvent(id, param);
    }

    // ---- interaction -----------------------------------------------------

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; checking, forming and menu opening happen on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        Direction facing = state.getValue(FACING);

        if (!state.getValue(FORMED)) {
            // An empty list means every required block is present.
            List<CatalogStructure.Missing> missing = CatalogStructure.check(level, pos, facing);
            if (missing.isEmpty()) {
                CatalogStructure.form(level, pos, facing);
                player.sendOverlayMessage(Component.translatable("message.golem_logix.catalog.formed"));
            } else {
                // Only the first missing entry is named, together with the total count and its
                // coordinates.
                CatalogStructure.Missing m = missing.getFirst();
                player.sendSystemMessage(Component.translatable("message.golem_logix.catalog.missing",
                        missing.size(), m.block().getName(),
                        m.pos().getX(), m.pos().getY(), m.pos().getZ()));
            }
            // Consumed whether or not forming happened, so the click has no further effect.
            return InteractionResult.CONSUME;
        }

        // If the block entity is missing or of another type no menu opens, but the click is still
        // consumed.
        if (level.getBlockEntity(pos) instanceof CardCatalogBlockEntity be) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new CardCatalogMenu(id, inv, be, ContainerLevelAccess.create(level, pos)),
                    Component.translatable("block.golem_logix.punch_card_catalog")));
        }
        return InteractionResult.CONSUME;
    }

    // ---- removal ---------------------------------------------------------

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // Server only; a formed structure is taken apart before the contents drop, using the
        // FACING from the removed state.
        if (!level.isClientSide()) {
            if (state.getValue(FORMED)) {
                // Take the whole structure apart, not just this block.
                CatalogStructure.disassemble(level, pos, state.getValue(FACING), pos);
            }
            if (level.getBlockEntity(pos) instanceof CardCatalogBlockEntity be) {
                be.dropContents();
            }
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // The super call runs first; breaking without a piston does not call nodesChanged here.
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // A piston move changes the network's nodes.
        if (movedByPiston) GolemNetwork.nodesChanged(level, pos);
    }
}
