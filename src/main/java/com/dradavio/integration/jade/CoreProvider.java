/*
 * Builds the Jade tooltip for the Atlas Core from its client-side block entity. When the network
 * figures that ChannelProvider.Server stores under ChannelProvider.TAG are present, they are used
 * instead. A duplicate core shows only a warning line. Otherwise the tooltip shows a power line, a
 * channel line naming the core's mode, with the formed array taking precedence over tower, and
 * lines for any positive giga discount or reactor bonus.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.AtlasCoreBlockEntity;
import com.dradavio.system.SourceDiscount;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Core HUD: the network's channels, power draw (source/second, the
 * discounted figure), and the network's giga discount and reactor bonus.
 */
public enum CoreProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "atlas_core");

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor,
                              IPluginConfig config) {
        // The check is on the block entity rather than the block, so any block whose client block
        // entity is an AtlasCoreBlockEntity gets this readout.
        if (!(accessor.getBlockEntity() instanceof AtlasCoreBlockEntity core)) {
            return;
        }
        // A duplicate core gets only the warning, and none of the figures below are shown.
        if (core.isDuplicate()) {
            tooltip.add(Component.translatable("jade.golem_logix.core.duplicate")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        int used = core.getChannelsUsed();
        int max = core.getChannelCapacity();
        boolean tower = core.isTower();
        int gigaDiscount = core.getGigaDiscountPercent();
        int reactorBonus = core.getReactorBonusPercent();
        int spsHundredths = core.getSourcePerSecondHundredths();
        // Network figures from the server, when present, override the core's own.
        if (accessor.getServerData().contains(
                ChannelProvider.TAG)) {
            CompoundTag t = accessor.getServerData()
                    .getCompoundOrEmpty(ChannelProvider.TAG);
            // Each key falls back to the core's own value, so a partial compound overrides only
            // the fields it carries.
            used = t.getIntOr("netUsed", used);
            max = t.getIntOr("netMax", max);
            tower = t.getBooleanOr("tower", tower);
            gigaDiscount = t.getIntOr("gigaDiscount", gigaDiscount);
            reactorBonus = t.getIntOr("reactorBonus", reactorBonus);
            spsHundredths = t.getIntOr("spsHundredths", spsHundredths);
        }
        // Powered and infinite-source state always come from the client entity. The rate line
        // appears only when neither applies, with formatRate rendering the hundredths figure.
        if (!core.isPowered()) {
            tooltip.add(Component.translatable("jade.golem_logix.core.off")
                    .withStyle(ChatFormatting.RED));
        } else if (core.isInfiniteSource()) {
            tooltip.add(Component.translatable("jade.golem_logix.core.on_free")
                    .withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.translatable("jade.golem_logix.core.on",
                    SourceDiscount.formatRate(spsHundredths))
                    .withStyle(ChatFormatting.AQUA));
        }
        // Network channels + mode (array, tower or alone).
        tooltip.add(Component.translatable("jade.golem_logix.core.channels",
                used, max,
                Component.translatable(core.isFormed()
                        ? "jade.golem_logix.core.array"
                        : (tower
                                ? "jade.golem_logix.core.tower"
                                : "jade.golem_logix.core.alone"))));
        // Boosts of this network.
        if (gigaDiscount > 0) {
            // Only positive percentages get a line, taken from server data when it is present.
            tooltip.add(Component.translatable(
                            "jade.golem_logix.core.giga_discount", gigaDiscount)
                    .withStyle(ChatFormatting.GREEN));
        }
        if (reactorBonus > 0) {
            tooltip.add(Component.translatable(
                            "jade.golem_logix.core.reactor_bonus", reactorBonus)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
