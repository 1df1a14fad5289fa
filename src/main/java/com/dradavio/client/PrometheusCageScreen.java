package com.dradavio.client;

import com.dradavio.blockentity.PrometheusCageBlockEntity;
import com.dradavio.init.ModItems;
import com.dradavio.items.SpiritGemItem;
import com.dradavio.menu.PrometheusCageMenu;
import com.dradavio.upgrade.UpgradeSpec;
import com.google.common.base.Suppliers;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The Prometheus Cage GUI: an active and a queued spirit gem slot, a tier
 * badge, a status line, a live source-rate badge and a durability bar that
 * doubles as the charge. The badge accent, tier label and bar are coloured to
 * the active gem's spirit tier. Every readout resamples the menu every frame.
 */
public class PrometheusCageScreen extends GolemScreen<PrometheusCageMenu> {
    // Panel rectangles, relative to the GUI origin.
    private static final int BADGE_X = 8, BADGE_Y = 16, BADGE_W = 48, BADGE_H = 36;
    private static final int STATUS_X = 60, STATUS_Y = 16, STATUS_W = 108, STATUS_H = 14;
    private static final int RATE_X = 120, RATE_Y = 33, RATE_W = 48, RATE_H = 19;
    private static final int BAR_X = 8, BAR_Y = 55, BAR_W = 160, BAR_H = 14;

    // Display-only items drawn in the GUI.
    private static final Supplier<ItemStack> HINT_GEM = Suppliers.memoize(() -> new ItemStack(ModItems.FOLIOT_SPIRIT_GEM.get()));
    private static final Supplier<ItemStack> COPROCESSOR = Suppliers.memoize(() -> new ItemStack(ModItems.COMPRESSED_COPROCESSOR.get()));

    public PrometheusCageScreen(PrometheusCageMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, PrometheusCageMenu.IMAGE_WIDTH, PrometheusCageMenu.IMAGE_HEIGHT);
    }

    private static int tierColor(SpiritGemItem.SpiritTier tier) {
        if (tier == null) return 0xFF6A6058;
        return switch (tier) {
            case FOLIOT -> 0xFF5CE07A;
            case DJINNI -> 0xFF38D9D6;
            case AFRIT -> 0xFFE87830;
            case MARID -> 0xFFC06BFF;
        };
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        SpiritGemItem.SpiritTier tier = menu.activeTier();
        int tierCol = tierColor(tier);
        boolean disabled = menu.isDisabledByConfig();

        // Tier badge and status panel; the status panel gets red strips when
        // the cage is disabled by config.
        GolemGui.inset(g, leftPos + BADGE_X, topPos + BADGE_Y, BADGE_W, BADGE_H);
        // Top accent strip in the active gem's tier colour.
        if (tier != null) g.fill(leftPos + BADGE_X + 1, topPos + BADGE_Y + 1,
                leftPos + BADGE_X + BADGE_W - 1, topPos + BADGE_Y + 3, tierCol);
        GolemGui.inset(g, leftPos + STATUS_X, topPos + STATUS_Y, STATUS_W, STATUS_H);
        if (disabled) {
            int sx = leftPos + STATUS_X, sy = topPos + STATUS_Y;
            g.fill(sx + 1, sy + 1, sx + STATUS_W - 1, sy + 2, 0xFFE05A4F);
            g.fill(sx + 1, sy + STATUS_H - 2, sx + STATUS_W - 1, sy + STATUS_H - 1, 0xFFE05A4F);
        }

        // Arrow between the queue slot and the active slot: a stem plus a
        // triangular head, brightened while a gem is queued.
        int ay = topPos + 34 + 7;
        // The stem runs from just past the queue slot's right edge to three pixels short of the
        // active slot.
        int ax0 = leftPos + 62 + 18, ax1 = leftPos + 98 - 3;
        // The size check keeps a menu with fewer than two slots from throwing; slot 1 is the queue
        // slot.
        int arrowCol = (menu.slots.size() > 1 && menu.slots.get(1).hasItem()) ? 0xFF38D9D6 : 0xFF6E4E17;
        g.fill(ax0 + 2, ay, ax1, ay + 2, arrowCol);
        g.fill(ax0 + 1, ay - 1, ax0 + 3, ay + 3, arrowCol);
        g.fill(ax0 + 3, ay - 2, ax0 + 4, ay + 4, arrowCol);

        // Source-rate badge.
        GolemGui.inset(g, leftPos + RATE_X, topPos + RATE_Y, RATE_W, RATE_H);

        // Durability bar = the charge. Coloured to the active gem, with a
        // sheen and quartile ticks for scale.
        int bx = leftPos + BAR_X, by = topPos + BAR_Y;
        GolemGui.inset(g, bx, by, BAR_W, BAR_H);
        int dur = menu.activeDurability(), maxDur = menu.activeMaxDurability();
        // A missing gem reports a max of zero, so the fraction falls back to 0 instead of dividing
        // by zero; clamping keeps an overfull or negative durability from drawing past either end
        // of the bar.
        double frac = maxDur > 0 ? Math.clamp((double) dur / maxDur, 0.0, 1.0) : 0.0;
        int innerW = BAR_W - 2;
        // Rounded over the 158 inner pixels, so 50 of 100 durability fills 79 pixels and any
        // charge under about 0.3% shows as an empty bar.
        int fillW = (int) Math.round(innerW * frac);
        if (fillW > 0) {
            g.fill(bx + 1, by + 1, bx + 1 + fillW, by + BAR_H - 1, tierCol);
            g.fill(bx + 1, by + 1, bx + 1 + fillW, by + 3, 0x45FFFFFF); // sheen
        }
        for (int k = 1; k < 4; k++) {
            // Ticks sit at a quarter, half and three quarters of the inner width: 39, 79 and 118
            // pixels in from the inner left edge.
            int tx = bx + 1 + innerW * k / 4;
            g.fill(tx, by + BAR_H - 4, tx + 1, by + BAR_H - 1, 0xFF6E4E17);
        }
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Dim ghost of the expected item under the empty active slot -- a hint,
        // not a real stack.
        if (menu.slots.size() >= 2) {
            // The ghost is drawn after the slots, so it shows only while slot 0 is empty and never
            // covers a real stack.
            if (!menu.slots.get(0).hasItem()) { // sits in the active slot
                int sx = leftPos + PrometheusCageMenu.ACTIVE_X, sy = topPos + PrometheusCageMenu.ACTIVE_Y;
                g.item(HINT_GEM.get(), sx, sy);
                // The translucent fill over the item is what makes it read as a hint rather than a
                // stack.
                g.fill(sx, sy, sx + 16, sy + 16, 0xA8241A12); // ghost dim
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        SpiritGemItem.SpiritTier tier = menu.activeTier();
        // With no active gem the tier label uses the key suffix 0.
        int tierId = tier != null ? tier.dataId() : 0;
        int tierCol = tierColor(tier);

        // Tier badge: tier name, durability percentage and coprocessor count.
        Component tierText = Component.translatable("gui.golem_logix.prometheus_cage.tier." + tierId);
        fitted(g, tierText, BADGE_X + 3, BADGE_Y + 5, BADGE_W - 6, tier != null ? tierCol : 0xFFA89880, false);
        // Durability percentage, or "--%" without a gem.
        int dur = menu.activeDurability(), maxDur = menu.activeMaxDurability();
        int pct = maxDur > 0 ? (int) Math.round(100.0 * dur / maxDur) : 0;
        // Both the missing tier and a zero max show "--%", so a gem whose max durability reads as
        // zero is never shown as 0%.
        String pctStr = (tier == null || maxDur <= 0) ? "--%" : pct + "%";
        g.text(font, pctStr, BADGE_X + (BADGE_W - font.width(pctStr)) / 2, BADGE_Y + 15,
                tier != null ? 0xFFE8D8B0 : 0xFF7A7068, false);

        // Coprocessor row: a compressed-coprocessor icon beside the
        // installed / maximum speed count.
        g.pose().pushMatrix();
        g.pose().translate(BADGE_X + 4, BADGE_Y + 25);
        // 0.5625 is 9/16, shrinking the 16-pixel item to 9 pixels to fit the badge row.
        g.pose().scale(0.5625F, 0.5625F); // 9/16 -- item model is 16, draw 9
        g.item(COPROCESSOR.get(), 0, 0);
        g.pose().popMatrix();
        String copText = menu.coprocessors() + "/" + UpgradeSpec.PROMETHEUS_CAGE.maxSpeed();
        fitted(g, Component.literal(copText), BADGE_X + 14, BADGE_Y + 26, BADGE_W - 17, 0xFFA89880, false);

        // Status line: colour-coded status word.
        int status = menu.status();
        // Status 0 is green, 3 and 4 are red and every other code is amber; the same number also
        // picks the translation key.
        int statusColor = switch (status) {
            case PrometheusCageBlockEntity.STATUS_WORKING -> 0xFF6FD68A;
            case PrometheusCageBlockEntity.STATUS_DISABLED_BY_CONFIG, PrometheusCageBlockEntity.STATUS_NO_OCCULTISM -> 0xFFE05A4F;
            default -> 0xFFB87333;
        };
        fitted(g, Component.translatable("gui.golem_logix.prometheus_cage.status." + status),
                STATUS_X + 4, STATUS_Y + 3, STATUS_W - 8, statusColor, false);

        // Source-rate badge, dim when not working.
        double rate = menu.ratePerSecond();
        // Whole-number rates print without a decimal.
        String rateNum = String.format(Locale.ROOT, rate == Math.rint(rate) ? "%.0f" : "%.1f", rate);
        Component rateComp = Component.translatable("gui.golem_logix.prometheus_cage.source", rateNum);
        int rateColor = menu.isWorking() ? 0xFF38D9D6 : 0xFF8A9494;
        int rw = font.width(rateComp);
        // Text that fits is centred in the badge; only wider text goes through fitted, which
        // left-aligns and shrinks it.
        if (rw <= RATE_W - 6) {
            g.text(font, rateComp, RATE_X + (RATE_W - rw) / 2, RATE_Y + 6, rateColor, false);
        } else {
            fitted(g, rateComp, RATE_X + 3, RATE_Y + 6, RATE_W - 6, rateColor, false);
        }

        // Charge readout on the bar: durability plus the equivalent source.
        long remSource = (long) dur * SpiritGemItem.sourcePerDurability();
        Component barText = Component.translatable("gui.golem_logix.prometheus_cage.charge",
                dur, maxDur, GolemGui.formatCount(remSource));
        int bw = font.width(barText);
        int textColor = dur > 0 ? 0xFFF4FCFF : 0xFFE8D8B0;
        if (bw <= BAR_W - 8) {
            g.text(font, barText, BAR_X + (BAR_W - bw) / 2, BAR_Y + 3, textColor, true);
        } else {
            fitted(g, barText, BAR_X + 4, BAR_Y + 3, BAR_W - 8, textColor, true);
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractTooltip(g, mouseX, mouseY);
        // Slot hints only appear over an empty slot with nothing on the cursor, and return early
        // so the bar and badge tooltips never stack on them.
        if (hoveredSlot != null && !hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
            if (hoveredSlot.index == 0) {
                g.setTooltipForNextFrame(font, Component.translatable("gui.golem_logix.prometheus_cage.active_slot"), mouseX, mouseY);
                return;
            }
            if (hoveredSlot.index == 1) {
                g.setTooltipForNextFrame(font, Component.translatable("gui.golem_logix.prometheus_cage.queue_slot"), mouseX, mouseY);
                return;
            }
        }
        // Charge bar: precise percentage + equivalent source.
        if (mouseX >= leftPos + BAR_X && mouseX < leftPos + BAR_X + BAR_W
                && mouseY >= topPos + BAR_Y && mouseY < topPos + BAR_Y + BAR_H) {
            int dur = menu.activeDurability(), maxDur = menu.activeMaxDurability();
            long remSource = (long) dur * SpiritGemItem.sourcePerDurability();
            int pct = maxDur > 0 ? (int) Math.round(100.0 * dur / maxDur) : 0;
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable("gui.golem_logix.prometheus_cage.charge", dur, maxDur, remSource)
                            .withStyle(ChatFormatting.AQUA),
                    Component.literal(pct + "%").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
            return;
        }
        if (mouseX >= leftPos + BADGE_X && mouseX < leftPos + BADGE_X + BADGE_W
                && mouseY >= topPos + BADGE_Y && mouseY < topPos + BADGE_Y + BADGE_H) {
            g.setTooltipForNextFrame(font, Component.translatable("gui.golem_logix.tower.coprocessors",
                    menu.coprocessors(), UpgradeSpec.PROMETHEUS_CAGE.maxSpeed()), mouseX, mouseY);
        }
    }

    /** Draws text, scaling it down to fit {@code maxWidth} instead of clipping. */
    private void fitted(GuiGraphicsExtractor g, Component text, int x, int y, int maxWidth, int color, boolean shadow) {
        int w = font.width(text);
        if (w <= maxWidth) {
            g.text(font, text, x, y, color, shadow);
            return;
        }
        // The scale is below 1 here because w exceeds maxWidth; a 120-pixel text in 60 pixels
        // draws at half size.
        float s = (float) maxWidth / w;
        g.pose().pushMatrix();
        // With a text height of about 8, the (1 - s) * 4 offset moves scaled text down by half of
        // the lost height so it stays vertically centred.
        g.pose().translate(x, y + (1f - s) * 4f); // keep the text's vertical centre put
        g.pose().scale(s, s);
        g.text(font, text, 0, 0, color, shadow);
        g.pose().popMatrix();
    }
}
