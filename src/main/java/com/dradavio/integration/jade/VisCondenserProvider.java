/*
 * Shows the condenser's aura, floor, source rate and status in a Jade tooltip, using data the
 * server sends. On the server, Server reads the block entity and stores its values in a nested tag
 * under TAG, storing fractions as rounded tenths. On the client, appendTooltip reads that tag
 * back, divides the tenths by ten, and adds four coloured lines. Both halves share UID and the tag
 * key names, so a key renamed on one side falls back to its default on the other.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.VisCondenserBlockEntity;
import com.dradavio.blocks.VisCondenserBlock;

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

/** Jade: aura vis/base/flux, floor threshold, source rate and condensing status. */
public enum VisCondenserProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "vis_condenser");
    private static final String TAG = "golem_logix_vis_condenser";

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // The tag is absent when the server half found no condenser entity, and then no lines are
        // added.
        if (!accessor.getServerData().contains(TAG)) {
            return;
        }
        CompoundTag t = accessor.getServerData().getCompoundOrEmpty(TAG);
        // Fractions arrive as integer tenths, so visTenths 123 becomes 12.3; a missing key uses
        // the given default, such as 100 for base.
        double vis = t.getIntOr("visTenths", 0) / 10.0;
        int base = t.getIntOr("base", 100);
        double flux = t.getIntOr("fluxTenths", 0) / 10.0;
        int threshold = t.getIntOr("threshold", VisCondenserBlockEntity.DEFAULT_THRESHOLD_PERCENT);
        int mode = t.getIntOr("mode", VisCondenserBlockEntity.MODE_PERCENT);
        double sourcePerSec = t.getIntOr("sourceTenths", 0) / 10.0;
        int status = t.getIntOr("status", 0);
        boolean lowVis = t.getBooleanOr("lowVis", false);

        // Current vis with the reference base and flux; red when vis is low.
        tooltip.add(Component.translatable("jade.golem_logix.vis_condenser.aura",
                        String.format(Locale.ROOT, "%.1f", vis), base,
                        String.format(Locale.ROOT, "%.1f", flux))
                .withStyle(lowVis ? ChatFormatting.RED : ChatFormatting.LIGHT_PURPLE));
        // The mode picks either the percent key or the absolute-vis key, and the same threshold
        // number is passed to both.
        tooltip.add(Component.translatable(mode == VisCondenserBlockEntity.MODE_PERCENT
                        ? "jade.golem_logix.vis_condenser.floor_pct"
                        : "jade.golem_logix.vis_condenser.floor_vis", threshold)
                .withStyle(ChatFormatting.GOLD));
        // 1 decimal, collapsing a whole value (".0") to none.
        String sourceStr = String.format(Locale.ROOT,
                sourcePerSec == Math.rint(sourcePerSec) ? "%.0f" : "%.1f", sourcePerSec);
        tooltip.add(Component.translatable("jade.golem_logix.vis_condenser.rate",
                        sourceStr)
                .withStyle(ChatFormatting.AQUA));
        // Working is green, the three listed fault states are red, and any other code, including
        // unknown ones, is gold.
        ChatFormatting statusColor = switch (status) {
            case VisCondenserBlockEntity.STATUS_WORKING -> ChatFormatting.GREEN;
            case VisCondenserBlockEntity.STATUS_LOW_VIS_WORKING, VisCondenserBlockEntity.STATUS_NO_THAUMATURGE,
                 VisCondenserBlockEntity.STATUS_DISABLED_BY_CONFIG -> ChatFormatting.RED;
            default -> ChatFormatting.GOLD;
        };
        // The raw status number is appended to the key, so every code the entity can report needs
        // its own translation entry.
        tooltip.add(Component.translatable(
                "gui.golem_logix.vis_condenser.status." + status).withStyle(statusColor));
    }

    @Override
    public Identifier getUid() {
        return UID;
    }

    /** Server half: snapshots the condenser's state onto the Jade target. */
    public enum Server implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // A null entity writes nothing, which makes the client half skip its tooltip.
            VisCondenserBlockEntity be = VisCondenserBlock.entityOf(
                    accessor.getLevel(), accessor.getPosition(), accessor.getBlockState());
            if (be == null) {
                return;
            }
            CompoundTag t = new CompoundTag();
            // Multiplying by ten and rounding keeps one decimal: 12.34 becomes 123.4, which is
            // stored as 123.
            t.putInt("visTenths", (int) Math.round(be.chunkVis() * 10.0));
            t.putInt("base", be.chunkBase());
            t.putInt("fluxTenths", (int) Math.round(be.chunkFlux() * 10.0));
            t.putInt("threshold", be.threshold());
            t.putInt("mode", be.mode());
            t.putInt("sourceTenths", (int) Math.round(be.sourcePerSecond() * 10.0));
            t.putInt("status", be.status());
            t.putBoolean("lowVis", be.lowVisWarning());
            // These key names must match the ones appendTooltip reads, or the client silently uses
            // its defaults.
            data.put(TAG, t);
        }

        @Override
        public Identifier getUid() {
            return UID;
        }
    }
}
