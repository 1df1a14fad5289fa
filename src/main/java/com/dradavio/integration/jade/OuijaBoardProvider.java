/*
 * Shows a Ouija Board's fire-charge stock, crafting progress and status in a Jade tooltip. The
 * Server half takes the board's block entity straight from the accessor. It stores the charges, a
 * progress percent and the status under TAG. appendTooltip turns that compound into three coloured
 * lines on the client.
 */
package com.dradavio.integration.jade;

import com.dradavio.blockentity.OuijaBoardBlockEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Hover-tooltip readout of a Ouija Board's fire-charge stock, progress and status. The server sends
 * the values; the client renders the lines over the block. */
public enum OuijaBoardProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("golem_logix", "ouija_board");
    private static final String TAG = "golem_logix_ouija_board";

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        if (!accessor.getServerData().contains(TAG)) {
            return;
        }
        var t = accessor.getServerData().getCompoundOrEmpty(TAG);
        int fire = t.getIntOr("fire", 0);
        // If a key is missing, the maximum defaults to 16 and the status to no-input, so a partial
        // tag still renders.
        int maxFire = t.getIntOr("maxFire", 16);
        int pct = t.getIntOr("progressPct", 0);
        int status = t.getIntOr("status", OuijaBoardBlockEntity.STATUS_NO_INPUT);

        // The fire and progress lines are grey at zero and coloured once they are non-zero.
        tooltip.add(Component.translatable("jade.golem_logix.ouija_board.fire", fire, maxFire)
                .withStyle(fire > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        tooltip.add(Component.translatable("jade.golem_logix.ouija_board.progress", pct)
                .withStyle(pct > 0 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
        // Working is green, no-input and redstone are gold, and any other status is red.
        ChatFormatting statusColor = switch (status) {
            case OuijaBoardBlockEntity.STATUS_WORKING -> ChatFormatting.GREEN;
            case OuijaBoardBlockEntity.STATUS_NO_INPUT, OuijaBoardBlockEntity.STATUS_REDSTONE -> ChatFormatting.GOLD;
            default -> ChatFormatting.RED;
        };
        tooltip.add(Component.translatable("gui.golem_logix.ouija_board.status." + status)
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
            // A missing entity or one that is not a board writes nothing, so the client shows no
            // lines.
            if (!(accessor.getBlockEntity() instanceof OuijaBoardBlockEntity be)) {
                return;
            }
            CompoundTag t = new CompoundTag();
            t.putInt("fire", be.fireCharges());
            t.putInt("maxFire", be.maxFireCharges());
            // Raising the maximum to at least 1 avoids dividing by zero when the board reports no
            // maximum.
            int maxProg = Math.max(1, be.maxProgress());
            // The ratio is clamped to 0..1 before scaling, which keeps the percent between 0 and
            // 100. For example, progress 30 of 80 gives 0.375, sent as 38.
            int pct = (int) Math.round(100.0 * Math.clamp(be.progress() / (double) maxProg, 0.0, 1.0));
            t.putInt("progressPct", pct);
            t.putInt("status", be.status());
            data.put(TAG, t);
        }

        @Override
        public Identifier getUid() {
            return UID;
        }
    }
}
