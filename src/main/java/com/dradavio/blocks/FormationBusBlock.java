/*
 * Provides a GolemPlaneBlock variant backed by FormationBusBlockEntity. menu builds a BusMenu from
 * the entity's filters, upgrades and menu data, tagged with KIND_FORMATION. writeMenuData writes
 * that same kind constant to the menu buffer. On the server, removal drops the entity's contents,
 * and a server-only ticker drives FormationBusBlockEntity.serverTick.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.FormationBusBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.BusMenu;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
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
 * The formation bus. A {@link GolemPlaneBlock} with its own block entity,
 * server ticker and bus menu.
 */
public class FormationBusBlock extends GolemPlaneBlock {

    /**
     * Created with simpleCodec from the properties constructor and returned by codec().
     */
    public static final MapCodec<FormationBusBlock> CODEC = simpleCodec(FormationBusBlock::new);

    public FormationBusBlock(BlockBehaviour.Properties properties) {
        // noOcclusion is added to whatever properties the caller passes.
        super(properties.noOcclusion());
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public MenuProvider menu(@Nullable BlockEntity be) {
        // Returns null when the entity is missing or of another type, so no menu opens then.
        return be instanceof FormationBusBlockEntity bus
                ? new SimpleMenuProvider(
                        (id, inv, p) -> new BusMenu(id, inv, bus.getFilters(), bus.getUpgrades(),
                                BusMenu.KIND_FORMATION, bus.menuData()),
                        Component.translatable("block.golem_logix.formation_bus"))
                : null;
    }

    @Override
    protected void writeMenuData(RegistryFriendlyByteBuf buf) {
        // Must match the kind passed to BusMenu in menu().
        buf.writeVarInt(BusMenu.KIND_FORMATION);
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // Contents drop only on the server, and only when the entity is still present.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof FormationBusBlockEntity bus) {
            bus.dropContents();
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every state gets an entity.
        return new FormationBusBlockEntity(pos, state);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. The server ticks only the formation bus type, which makes the
        // cast below valid.
        if (level.isClientSide() || type != ModBlockEntities.FORMATION_BUS.get()) return null;
        return (lvl, p, st, be) -> FormationBusBlockEntity.serverTick(lvl, p, st, (FormationBusBlockEntity) be);
    }
}
