/*
 * Adds one tooltip line for a Card Catalog or any of its part blocks. Parts are redirected to
 * their controller's position, and the controller's block entity then supplies either a not-formed
 * warning or its card count and capacity.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.blocks.CardCatalogBlock;
import com.dradavio.blocks.CatalogPartBlock;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade plugin: the Card Catalog and its parts show whether it is formed and its cards / capacity.
 */
public enum CatalogProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "catalog");

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // A catalog part shows the data of its controller.
        BlockPos master = accessor.getBlock() instanceof CatalogPartBlock
                ? CatalogPartBlock.controllerOf(accessor.getPosition(), accessor.getBlockState())
                : accessor.getPosition();
        // controllerOf may give null. An unloaded controller position is skipped rather than read,
        // and the tooltip is left unchanged.
        if (master == null || !accessor.getLevel().isLoaded(master)) return;
        if (!(accessor.getLevel().getBlockEntity(master) instanceof CardCatalogBlockEntity catalog)) return;
        // The FORMED property on the controller's own block state picks which of the two lines
        // appears.
        if (!catalog.getBlockState().getValue(CardCatalogBlock.FORMED)) {
            tooltip.add(Component.translatable("jade.golem_logix.catalog.not_formed")
                    .withStyle(ChatFormatting.GOLD));
        } else {
            // These are the block entity's client-side values, and no server data provider feeds
            // this tooltip.
            tooltip.add(Component.translatable("jade.golem_logix.catalog.cards",
                    catalog.clientCards(), catalog.clientCapacity())
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    @Override public Identifier getUid() { return UID; }
}
