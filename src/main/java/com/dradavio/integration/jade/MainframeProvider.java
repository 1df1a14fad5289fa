/*
 * Shows whether a Cryo-Mainframe multi-block is formed and, if it is, its busy and total cores,
 * calcs and workers in a Jade tooltip. It has no server half: appendTooltip resolves the
 * controller position, reads the controller's block entity from the client level and displays its
 * client-side counters.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.CryoMainframeBlockEntity;
import com.dradavio.blocks.CryoMainframeBlock;
import com.dradavio.blocks.MainframePartBlock;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Hover info for the Cryo-Mainframe (and its shell parts): whether the multi-block is formed and
 * the master's client-side busy/total cores, calcs and workers. */
public enum MainframeProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "mainframe");

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // Hovering a shell part redirects to its controller through controllerOf; any other block
        // handled here is taken to be the controller itself.
        BlockPos master = accessor.getBlock() instanceof MainframePartBlock
                ? MainframePartBlock.controllerOf(accessor.getPosition(), accessor.getBlockState())
                : accessor.getPosition();
        // Returns without lines when a part has no controller, the controller's chunk is not
        // loaded on the client, or the entity there is not a mainframe.
        if (master == null || !accessor.getLevel().isLoaded(master)
                || !(accessor.getLevel().getBlockEntity(master) instanceof CryoMainframeBlockEntity mf)) {
            return;
        }
        // An unformed mainframe shows only the gold warning, and the counters are skipped.
        if (!mf.getBlockState().getValue(CryoMainframeBlock.FORMED)) {
            tooltip.add(Component.translatable("jade.golem_logix.mainframe.not_formed")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        tooltip.add(Component.translatable("jade.golem_logix.mainframe.cores",
                        mf.clientBusy(), mf.clientCores(), mf.clientCalcs())
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("jade.golem_logix.mainframe.workers", mf.clientWorkers())
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
