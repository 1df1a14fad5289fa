/*
 * Defines a single-block pump with a horizontal facing, whose visuals are all drawn by its block
 * entity's renderer. Its CryoPumpBlockEntity ticks on client and server, backs a menu built from
 * its catalyst container and menu data, and is dropped from on removal. The block passes the block
 * entity's comparatorSignal to comparators and returns 0 when no pump block entity is present.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.CryoPumpBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.CryoPumpMenu;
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

/**
 * The Cryo Pump: draws water through its back (the side opposite {@code FACING}) and, with a
 * catalyst, turns it into source for the jars beside it. Comparators read its water tank.
 */
public class CryoPumpBlock extends HorizontalDirectionalBlock implements EntityBlock, RemovalAware {

    /**
     * Builds the pump from its Properties alone; codec() returns it for
     * HorizontalDirectionalBlock.
     */
    public static final MapCodec<CryoPumpBlock> CODEC = simpleCodec(CryoPumpBlock::new);

    public CryoPumpBlock(BlockBehaviour.Properties properties) {
        // Hardness and blast resistance are both 3.5.
        super(properties.sound(SoundType.COPPER).strength(3.5F).noOcclusion());
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placing player, so the back (the side opposite FACING) points the way the
        // player was looking.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block entity renderer draws the whole pump.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Lets comparators read this block through getAnalogOutputSignal.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // The value comes entirely from the block entity's comparatorSignal; without a pump block
        // entity the reading is 0.
        return level.getBlockEntity(pos) instanceof CryoPumpBlockEntity be ? be.comparatorSignal() : 0;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server opens the menu, and only while the pump's block entity exists.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CryoPumpBlockEntity be) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new CryoPumpMenu(id, inv, be.getCatalyst(), be.menuData(),
                            ContainerLevelAccess.create(level, pos)),
                    Component.translatable("block.golem_logix.cryo_pump")));
        }
        // SUCCESS is returned on both sides, whether or not a menu was opened.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // Server-only, so the catalyst and other contents drop once.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CryoPumpBlockEntity be) {
            be.dropContents();
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CryoPumpBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Other block entity types get no ticker, which keeps the casts below valid.
        if (type != ModBlockEntities.CRYO_PUMP.get()) return null;
        return level.isClientSide()
                ? (lvl, p, st, be) -> ((CryoPumpBlockEntity) be).clientTick()
                : (lvl, p, st, be) -> ((CryoPumpBlockEntity) be).serverTick();
    }
}
