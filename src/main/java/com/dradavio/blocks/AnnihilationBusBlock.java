/*
 * Ties the annihilation bus block to its block entity. It creates an AnnihilationBusBlockEntity
 * and gives the server a ticker that calls the entity's static serverTick. It builds the bus menu
 * from the entity's filters, tool, upgrades and menu data, and on server-side removal has the
 * entity drop its contents. Facing and the rest of the shared plane behaviour come from
 * GolemPlaneBlock.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.AnnihilationBusBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.AnnihilationBusMenu;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The annihilation bus. A {@link GolemPlaneBlock} that breaks the block it faces with
 * its tool; the client menu reads no extra data.
 */
public class AnnihilationBusBlock extends GolemPlaneBlock {

    /**
     * simpleCodec rebuilds the block from its Properties alone, which the single-argument
     * constructor matches.
     */
    public static final MapCodec<AnnihilationBusBlock> CODEC = simpleCodec(AnnihilationBusBlock::new);

    public AnnihilationBusBlock(BlockBehaviour.Properties properties) {
        // noOcclusion is added to whatever properties the caller passes, so faces next to the bus
        // are still drawn.
        super(properties.noOcclusion());
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public MenuProvider menu(@Nullable BlockEntity be) {
        // Null when the entity at the position is missing or of another type, so the caller gets
        // no menu then.
        return be instanceof AnnihilationBusBlockEntity bus
                ? new SimpleMenuProvider(
                        (id, inv, p) -> new AnnihilationBusMenu(id, inv, bus.getFilters(), bus.getTool(),
                                bus.getUpgrades(), bus.menuData()),
                        Component.translatable("block.golem_logix.annihilation_bus"))
                : null;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // Items drop on the server only, so the client never spawns copies.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AnnihilationBusBlockEntity bus) {
            bus.dropContents();
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AnnihilationBusBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and the type check keeps the cast in the ticker below valid.
        if (level.isClientSide() || type != ModBlockEntities.ANNIHILATION_BUS.get()) return null;
        return (lvl, p, st, be) -> AnnihilationBusBlockEntity.serverTick(lvl, p, st, (AnnihilationBusBlockEntity) be);
    }
}
