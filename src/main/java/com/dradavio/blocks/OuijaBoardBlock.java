/*
 * Defines a horizontally facing board that has no block model of its own and hands inventory,
 * ticking and drops to OuijaBoardBlockEntity. On placement, FACING is turned toward the player. A
 * bare-hand click opens OuijaBoardMenu over the entity's inventory, upgrades and menu data, bound
 * to this position. On removal the block asks the entity to drop its own contents, so the entity
 * decides what comes out. Client and server each tick through an instance method on the entity.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.OuijaBoardBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.OuijaBoardMenu;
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The Ouija board: a crafting table worked by a small crew, drawn by its block entity renderer. */
public class OuijaBoardBlock extends HorizontalDirectionalBlock implements EntityBlock, RemovalAware {

    /**
     * This codec is required by HorizontalDirectionalBlock. simpleCodec rebuilds the block from
     * its properties through the constructor below.
     */
    public static final MapCodec<OuijaBoardBlock> CODEC = simpleCodec(OuijaBoardBlock::new);

    public OuijaBoardBlock(BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.WOOD).strength(2.5F).noOcclusion());
        // The default state faces north. FACING must be registered in createBlockStateDefinition,
        // or this setValue fails.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the placer is looking, so its opposite turns the
        // board's front toward them; for example, a player looking east places a board facing
        // west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE skips the block model entirely, so nothing of the board shows unless its block
        // entity renderer draws it.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu opens only on the server. ContainerLevelAccess ties the menu to this level and
        // position.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof OuijaBoardBlockEntity be) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new OuijaBoardMenu(id, inv, be.getInventory(), be.getUpgrades(), be.menuData(),
                            ContainerLevelAccess.create(level, pos)),
                    Component.translatable("block.golem_logix.ouija_board")));
        }
        // SUCCESS is returned on both sides, including when no block entity is found.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof OuijaBoardBlockEntity be) {
            // Dropping is left to the entity, so which of its slots yield real items is decided
            // there.
            be.dropContents();
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OuijaBoardBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only for the board's own type, which makes the casts below sound.
        // Both sides get a ticker, unlike blocks that tick on one side only.
        if (type != ModBlockEntities.OUIJA_BOARD.get()) return null;
        return level.isClientSide()
                ? (lvl, p, st, be) -> ((OuijaBoardBlockEntity) be).clientTick()
                : (lvl, p, st, be) -> ((OuijaBoardBlockEntity) be).serverTick();
    }
}
