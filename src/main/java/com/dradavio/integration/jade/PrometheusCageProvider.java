/*
 * Shows a Prometheus Cage's active Spirit with its durability, its rate, whether another gem waits
 * in the queue, and its status in a Jade tooltip. The Server half finds the entity through
 * PrometheusCageBlock.entityOf. It encodes the active tier as its data id, 0 for none, alongside
 * ints and a boolean under TAG. appendTooltip turns the id back into a tier with
 * SpiritTier.byDataId to pick the colour. It also appends the id to translation keys, so tier ids
 * double as lang-key suffixes.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.PrometheusCageBlockEntity;
import com.dradavio.blocks.PrometheusCageBlock;
import com.dradavio.items.SpiritGemItem;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Hover-tooltip readout of the Cage's active Spirit (name + durability), its rate, and whether a
 * gem is queued behind it. The server sends the values; the client renders over the block. */
public enum PrometheusCageProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "prometheus_cage");
    private static final String TAG = "golem_logix_prometheus_cage";

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        if (!accessor.getServerData().contains(TAG)) {
            return;
        }
        var t = accessor.getServerData().getCompoundOrEmpty(TAG);
        // A tierId of 0 is the server's marker for no active Spirit.
        int tierId = t.getIntOr("tierId", 0);
        int dur = t.getIntOr("dur", 0);
        int maxDur = t.getIntOr("maxDur", 0);
        double ratePerSec = t.getIntOr("rateTenths", 0) / 10.0;
        boolean hasQueue = t.getBooleanOr("queue", false);
        int status = t.getIntOr("status", PrometheusCageBlockEntity.STATUS_NO_GEM);

        if (tierId > 0) { // a Spirit is active
            SpiritGemItem.SpiritTier tier = SpiritGemItem.SpiritTier.byDataId(tierId);
            // An id that byDataId does not resolve is still shown, in aqua instead of a tier
            // colour.
            ChatFormatting tierColor = tier != null ? tier.color() : ChatFormatting.AQUA;
            // dur as a percent of maxDur, guarded against a zero maximum: 45 of 60 gives 75.
            int pct = maxDur > 0 ? (int) Math.round(100.0 * dur / maxDur) : 0;
            // The tier name comes from a translation key built from the numeric id, so each id
            // needs a lang entry.
            Component tierName = Component.translatable("gui.golem_logix.prometheus_cage.tier." + tierId);
            // The percent is appended as literal text after the translated line, and then the
            // whole line takes the tier colour.
            tooltip.add(Component.translatable("jade.golem_logix.prometheus_cage.spirit", tierName, dur, maxDur)
                    .append(Component.literal(" (" + pct + "%)"))
                    .withStyle(tierColor));
        } else {
            tooltip.add(Component.translatable("gui.golem_logix.prometheus_cage.tier.0")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Whole rates print without decimals and others with one: 2.0 shows as "2" and 0.3 as
        // "0.3".
        String rateStr = String.format(Locale.ROOT, ratePerSec == Math.rint(ratePerSec) ? "%.0f" : "%.1f", ratePerSec);
        tooltip.add(Component.translatable("jade.golem_logix.prometheus_cage.rate", rateStr)
                .withStyle(ChatFormatting.AQUA));
        // The queue line appears only when a gem is waiting; otherwise no line is added.
        if (hasQueue) {
            tooltip.add(Component.translatable("jade.golem_logix.prometheus_cage.queue")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // Working is green, disabled-by-config and the no-Occultism status are red, and any other
        // status is gold.
        ChatFormatting statusColor = switch (status) {
            case PrometheusCageBlockEntity.STATUS_WORKING -> ChatFormatting.GREEN;
            case PrometheusCageBlockEntity.STATUS_DISABLED_BY_CONFIG, PrometheusCageBlockEntity.STATUS_NO_OCCULTISM -> ChatFormatting.RED;
            default -> ChatFormatting.GOLD;
        };
        tooltip.add(Component.translatable("gui.golem_logix.prometheus_cage.status." + status)
                .withStyle(statusColor));
    }

    @Override
    public Identifier getUid() {
        return UID;
    }

    public enum Server implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            PrometheusCageBlockEntity be = PrometheusCageBlock.entityOf(
                    accessor.getLevel(), accessor.getPosition(), accessor.getBlockState());
            if (be == null) {
                return;
            }
            CompoundTag t = new CompoundTag();
            SpiritGemItem.SpiritTier tier = be.activeTier();
            // A null active tier is encoded as 0, which the client reads as no Spirit.
            t.putInt("tierId", tier != null ? tier.dataId() : 0);
            t.putInt("dur", be.activeDurability());
            t.putInt("maxDur", be.activeMaxDurability());
            // The rate is sent in tenths and rounded: 0.26 per second is sent as 3 and shown as
            // 0.3.
            t.putInt("rateTenths", (int) Math.round(be.ratePerSecond() * 10.0));
            t.putBoolean("queue", be.hasQueuedGem());
            t.putInt("status", be.status());
            data.put(TAG, t);
        }

        @Override
        public Identifier getUid() {
            return UID;
        }
    }
}
