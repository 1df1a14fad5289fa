/*
 * Shows a distillation tower's blood level, throughput and status in a Jade hover tooltip. The
 * nested Server provider runs on the server and finds the tower through
 * DistillationTowerBlock.entityOf. It packs plain ints into a sub-compound under TAG, and Jade
 * ships that to the client. appendTooltip then reads the compound back and adds three lines. Both
 * halves share UID and TAG, so the keys written in appendServerData must match the keys read in
 * appendTooltip.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.DistillationTowerBlockEntity;
import com.dradavio.blocks.DistillationTowerBlock;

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

/** Hover-tooltip readout of a tower's blood & distillation rate. The server sends the current values;
 * the client renders the lines over the block. */
public enum DistillationTowerProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "distillation_tower");
    /**
     * Key of this provider's sub-compound inside Jade's shared server-data tag; it is namespaced
     * so entries written by other providers do not collide with it.
     */
    private static final String TAG = "golem_logix_distillation_tower";

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // No entry means the server half wrote nothing, for example because no tower entity was
        // found, so no lines are added rather than a row of zeros.
        if (!accessor.getServerData().contains(TAG)) {
            return;
        }
        var t = accessor.getServerData().getCompoundOrEmpty(TAG);
        int blood = t.getIntOr("blood", 0);
        // Missing keys fall back to defaults; cap falls back to the tower's tank constant so the
        // blood line still has a sensible denominator.
        int cap = t.getIntOr("cap", DistillationTowerBlockEntity.TANK);
        int rate = t.getIntOr("rate", 0);
        // The rate arrives as a fixed-point int in tenths, so 25 becomes 2.5 per second.
        double source = t.getIntOr("sourceTenths", 0) / 10.0;
        int status = t.getIntOr("status", 0);

        tooltip.add(Component.translatable("jade.golem_logix.tower.blood", blood, cap)
                .withStyle(ChatFormatting.RED));
        // Whole values print without a decimal: 3.0 shows as "3", 2.5 as "2.5". Locale.ROOT keeps
        // the dot separator whatever the client's language is.
        String sourceStr = String.format(Locale.ROOT, source == Math.rint(source) ? "%.0f" : "%.1f", source);
        tooltip.add(Component.translatable("jade.golem_logix.tower.rate", sourceStr, rate)
                .withStyle(ChatFormatting.AQUA));
        // Status codes 1 to 3 get fixed colours and any other code, including 0, is grey. The same
        // code also picks the translation key below, so each code needs a lang entry.
        ChatFormatting statusColor = switch (status) {
            case 1 -> ChatFormatting.GREEN;
            case 2 -> ChatFormatting.GOLD;
            case 3 -> ChatFormatting.RED;
            default -> ChatFormatting.GRAY;
        };
        tooltip.add(Component.translatable("gui.golem_logix.tower.status." + status)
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
            DistillationTowerBlockEntity tower = DistillationTowerBlock.entityOf(
                    accessor.getLevel(), accessor.getPosition(), accessor.getBlockState());
            if (tower == null) {
                return;
            }
            CompoundTag t = new CompoundTag();
            t.putInt("blood", tower.blood().getAmount());
            t.putInt("cap", tower.capacity());
            // a disabled tower reports no throughput
            boolean disabled = tower.status() == DistillationTowerBlockEntity.STATUS_DISABLED_BY_CONFIG;
            t.putInt("rate", disabled ? 0 : tower.rate());
            // Scaled by ten and rounded to keep one decimal in an int: 1.26 per second is sent as
            // 13 and shown as 1.3.
            t.putInt("sourceTenths", disabled ? 0 : (int) Math.round(tower.sourcePerSecond() * 10.0));
            t.putInt("status", tower.status());
            // Written only once the entity exists, because the client treats the presence of TAG
            // as the signal to draw.
            data.put(TAG, t);
        }

        @Override
        public Identifier getUid() {
            return UID;
        }
    }
}
