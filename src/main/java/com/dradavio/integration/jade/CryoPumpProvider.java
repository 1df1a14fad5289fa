/*
 * Shows a cryo pump's water tank, catalyst charge, fill rate and status in Jade. Every figure
 * comes from the server half, which reads the pump's block entity and stores the values under TAG.
 * Without that compound the client shows nothing. The status number is sent unchanged and picks
 * both the translation key and the color of the last line.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.CryoPumpBlockEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade HUD for a cryo pump: the water tank, the catalyst charge, the
 * current fill rate and a status line.
 */
public enum CryoPumpProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "cryo_pump");
    private static final String TAG = "golem_logix_cryo_pump";

    public enum Server implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // Other block entities write nothing, so the client's contains check fails and no
            // lines show.
            if (accessor.getBlockEntity() instanceof CryoPumpBlockEntity be) {
                CompoundTag t = new CompoundTag();
                t.putInt("water", be.waterAmount());
                // The tank size is the class constant, and the client also falls back to it when
                // the key is absent.
                t.putInt("waterCap", CryoPumpBlockEntity.WATER_CAPACITY);
                t.putInt("charge", be.catalystCharge());
                t.putInt("chargeMax", be.catalystMax());
                // Rate reads 0 while the status is 5 or 6.
                boolean disabled = be.status() == CryoPumpBlockEntity.STATUS_MAGIC_MOD_PRESENT
                        || be.status() == CryoPumpBlockEntity.STATUS_DISABLED_BY_CONFIG;
                t.putInt("rate", disabled ? 0 : be.ratePerSecond());
                t.putInt("status", be.status());
                data.put(TAG, t);
            }
        }

        @Override
        public Identifier getUid() {
            return UID;
        }
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        if (!accessor.getServerData().contains(TAG))
            return;
        CompoundTag t = accessor.getServerData().getCompoundOrEmpty(TAG);
        int water = t.getIntOr("water", 0);
        // Defaults apply only to keys missing from the compound, and a missing status renders as
        // STATUS_NO_WATER.
        int waterCap = t.getIntOr("waterCap", CryoPumpBlockEntity.WATER_CAPACITY);
        int charge = t.getIntOr("charge", 0);
        int chargeMax = t.getIntOr("chargeMax", 0);
        int rate = t.getIntOr("rate", 0);
        int status = t.getIntOr("status", CryoPumpBlockEntity.STATUS_NO_WATER);

        tooltip.add(Component.translatable("jade.golem_logix.cryo_pump.water", water, waterCap)
                .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("jade.golem_logix.cryo_pump.catalyst", charge, chargeMax)
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("jade.golem_logix.cryo_pump.rate", rate)
                .withStyle(ChatFormatting.AQUA));

        // Working is green, the two disabled states are red, and every other status, including
        // numbers with no constant, is gold.
        ChatFormatting statusColor = switch (status) {
            case CryoPumpBlockEntity.STATUS_WORKING -> ChatFormatting.GREEN;
            case CryoPumpBlockEntity.STATUS_MAGIC_MOD_PRESENT,
                 CryoPumpBlockEntity.STATUS_DISABLED_BY_CONFIG -> ChatFormatting.RED;
            default -> ChatFormatting.GOLD;
        };
        // The key is built from the raw number, so each status value needs its own
        // gui.golem_logix.cryo_pump.status translation entry.
        tooltip.add(Component.translatable("gui.golem_logix.cryo_pump.status." + status)
                .withStyle(statusColor));
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
