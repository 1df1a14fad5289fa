/*
 * Shows an essentia cryo cauldron's auram and gelum stores, ice supply, processing rate and status
 * in a Jade hover tooltip. The nested Server provider finds the block entity through
 * EssentiaCauldronBlock.entityOf. It flattens the entity's getters into ints and one boolean under
 * TAG. appendTooltip rebuilds four lines from that compound on the client. Fractions are sent
 * pre-scaled, ice as a percent and the rate as tenths, so the display is only correct while the
 * scale factors on both sides stay matched.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.EssentiaCauldronBlockEntity;
import com.dradavio.blocks.EssentiaCauldronBlock;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Hover-tooltip readout of a cauldron's essentia stores, ice supply, rate and status. The server
 * sends the values; the client renders the lines over the block. */
public enum EssentiaCauldronProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "essentia_cryo_cauldron");
    private static final String TAG = "golem_logix_essentia_cryo_cauldron";

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // Nothing is shown unless the server half found a cauldron and wrote its compound.
        if (!accessor.getServerData().contains(TAG)) {
            return;
        }
        var t = accessor.getServerData().getCompoundOrEmpty(TAG);
        int auram = t.getIntOr("auram", 0);
        int gelum = t.getIntOr("gelum", 0);
        // A single capacity serves both stores; it is passed twice below so the translation shows
        // the same maximum for auram and for gelum.
        int cap = t.getIntOr("cap", EssentiaCauldronBlockEntity.TANK_CAPACITY);
        int iceTier = t.getIntOr("iceTier", 0);
        int icePct = t.getIntOr("icePct", 0);
        double source = t.getIntOr("sourceTenths", 0) / 10.0;
        int status = t.getIntOr("status", 0);
        boolean boilOff = t.getBooleanOr("boilOff", false);

        tooltip.add(Component.translatable("jade.golem_logix.cauldron.essentia",
                auram, cap, gelum, cap).withStyle(ChatFormatting.LIGHT_PURPLE));

        // A tier below 1 means no ice, and the red tier-0 key is shown without a percentage. Tiers
        // 1 and up each use their own key and take icePct as an argument.
        Component iceLine = iceTier >= 1
                ? Component.translatable("gui.golem_logix.cauldron.ice." + iceTier, icePct)
                        .withStyle(ChatFormatting.AQUA)
                : Component.translatable("gui.golem_logix.cauldron.ice.0").withStyle(ChatFormatting.RED);
        tooltip.add(iceLine);

        // Same whole-or-one-decimal formatting as the other providers: 4.0 prints "4" and 0.5
        // prints "0.5".
        String sourceStr = String.format(Locale.ROOT, source == Math.rint(source) ? "%.0f" : "%.1f", source);
        tooltip.add(Component.translatable("jade.golem_logix.cauldron.rate", sourceStr)
                .withStyle(ChatFormatting.AQUA));

        // Working is green, the listed blocking states are red, and every other status is gold.
        ChatFormatting statusColor = switch (status) {
            case EssentiaCauldronBlockEntity.STATUS_WORKING -> ChatFormatting.GREEN;
            case EssentiaCauldronBlockEntity.STATUS_NO_ICE, EssentiaCauldronBlockEntity.STATUS_BOIL_OFF,
                 EssentiaCauldronBlockEntity.STATUS_NO_THAUMATURGE, EssentiaCauldronBlockEntity.STATUS_DISABLED_BY_CONFIG -> ChatFormatting.RED;
            default -> ChatFormatting.GOLD;
        };
        // When the boil-off flag is set, the warning text replaces the status text, but the colour
        // still follows the status code.
        MutableComponent statusLine = boilOff
                ? Component.translatable("gui.golem_logix.cauldron.boil_warn")
                : Component.translatable("gui.golem_logix.cauldron.status." + status);
        tooltip.add(statusLine.withStyle(statusColor));
    }

    @Override
    public Identifier getUid() {
        return UID;
    }

    public enum Server implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            EssentiaCauldronBlockEntity be = EssentiaCauldronBlock.entityOf(
                    accessor.getLevel(), accessor.getPosition(), accessor.getBlockState());
            if (be == null) {
                return;
            }
            CompoundTag t = new CompoundTag();
            t.putInt("auram", be.auram());
            t.putInt("gelum", be.gelum());
            t.putInt("cap", be.capacity());
            t.putInt("iceTier", be.iceTier());
            // The fill is scaled by 100 and rounded to an int, so 0.437 is sent as 44.
            t.putInt("icePct", (int) Math.round(be.iceFill() * 100.0));
            // Tenths fixed point, which the client decodes by dividing by 10: 0.75 per second is
            // sent as 8 and shown as 0.8.
            t.putInt("sourceTenths", (int) Math.round(be.sourcePerSecond() * 10.0));
            t.putInt("status", be.status());
            t.putBoolean("boilOff", be.boilOff());
            data.put(TAG, t);
        }

        @Override
        public Identifier getUid() {
            return UID;
        }
    }
}
