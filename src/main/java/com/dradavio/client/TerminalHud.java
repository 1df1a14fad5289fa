/*
 * Draws the terminal screen's status strip, the droplet glyphs, the charge gauge and the hover
 * tooltips. renderInfo is the only instance entry point: it refreshes the cached status strings
 * through ensureInfoCache, then paints bars and text from that cache, so one TerminalHud instance
 * must be kept per screen. The glyph, gauge and tooltip helpers are static and keep no state.
 * renderTooltips checks the hover targets in a fixed order (gear mark, catalog row, status strip,
 * charge gauge) and shows at most one tooltip per frame.
 */
package com.dradavio.client;

import com.dradavio.items.PortableChronometerItem;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.TerminalInfoPayload;
import com.dradavio.system.Gear;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;

/** Client-side HUD pieces for the terminal screen: the used/total meter, droplet glyphs, charge gauge and tooltips. */
final class TerminalHud {

    /**
     * Built once at class load, so the cost shown in the second line is whatever Gear.COST held
     * then.
     */
    private static final List<Component> GEAR_TOOLTIP = List.of(
            Component.translatable("gui.golem_logix.gear.title").withStyle(ChatFormatting.YELLOW),
            Component.translatable("gui.golem_logix.gear.why", Gear.COST)
                    .withStyle(ChatFormatting.GRAY),
            Component.translatable("gui.golem_logix.gear.click")
                    .withStyle(ChatFormatting.DARK_AQUA));

    private static final Component FLUID_HINT = Component.translatable("gui.golem_logix.fluid_hint")
            .withStyle(ChatFormatting.DARK_AQUA);
    private static final Component CRAFTABLE_HINT = Component.translatable("gui.golem_logix.craftable_hint")
            .withStyle(ChatFormatting.AQUA);

    private static final List<Component> RESONATOR_TIP =
            List.of(Component.translatable("tooltip.golem_logix.chronometer.resonator")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));

    /* Status strings formatted once per change of the payload / view / language, so the
       per-frame HUD paths do no formatting. */
    private TerminalInfoPayload cachedInfo;
    /**
     * Cache key, together with cachedInfo and cachedLang; all three are compared by reference, not
     * by value.
     */
    private TerminalCatalog.ViewMode cachedMode;
    private Language cachedLang;
    /**
     * Only the strings for the current view mode are refreshed, so the single and dual readouts
     * can be stale for other modes; this is fine because the mode is part of the cache key.
     */
    private String cachedItemsText = "";
    private String cachedBucketsText = "";
    private String cachedSingleText = "";
    private String cachedChannelsText = "";
    private Component cachedError = Component.empty();

    /**
     * Reformats the strings only when the payload object, the view mode or the active language
     * instance changes. A freshly received payload with identical numbers still counts as a
     * change. On an error payload it fills only cachedError and leaves the other strings stale;
     * renderInfo never reads them in that case.
     */
    private void ensureInfoCache(TerminalInfoPayload info, TerminalCatalog.ViewMode mode) {
        Language lang = Language.getInstance();
        if (info == cachedInfo && mode == cachedMode && lang == cachedLang) return;
        cachedInfo = info;
        cachedMode = mode;
        cachedLang = lang;
        if (!info.error().isEmpty()) {
            cachedError = Component.translatable(info.error());
            return;
        }
        cachedError = Component.empty();
        // The channel text is formatted for every mode because both render branches end in
        // drawChannels.
        cachedChannelsText = Component.translatable("gui.golem_logix.channels_short",
                info.channelsUsed(), info.channelCapacity()).getString();
        if (mode == TerminalCatalog.ViewMode.ALL) {
            cachedItemsText = GolemGui.formatCount(info.itemsUsed()) + "/"
                    + GolemGui.formatCount(info.itemsCapacity());
            cachedBucketsText = GolemGui.formatBuckets(info.fluidsUsed()) + "/"
                    + GolemGui.formatBuckets(info.fluidsCapacity());
        } else if (mode == TerminalCatalog.ViewMode.FLUIDS) {
            cachedSingleText = GolemGui.formatCount(info.fluidsUsed()) + "/"
                    + GolemGui.formatCount(info.fluidsCapacity()) + " mB";
        } else {
            cachedSingleText = GolemGui.formatCount(info.itemsUsed()) + "/"
                    + GolemGui.formatCount(info.itemsCapacity());
        }
    }

    /**
     * Picks one color above 90% full, another above 70%, and the base color otherwise; for example
     * 0.75 takes the middle branch.
     */
    private static int fillColor(double frac) {
        return frac > 0.9 ? 0xFFE05A4F : frac > 0.7 ? 0xFFB87333 : 0xFF1C6E6C;
    }

    /**
     * Compact used/total meter. Single-layer views: one green/amber/red bar plus
     * "used/total" and channel load. The ALL view stacks a half-height item bar over a
     * half-height fluid bar and shows both readouts with a droplet glyph between them.
     */
    void renderInfo(GuiGraphicsExtractor g, Font font, @Nullable TerminalInfoPayload info,
                    TerminalCatalog.ViewMode viewMode, int ix, int iy) {
        // The recess is drawn even with no payload, so the strip keeps its place before the first
        // server update arrives.
        GolemGui.inset(g, ix, iy, 162, 12);
        if (info == null) return;
        ensureInfoCache(info, viewMode);
        // An error replaces the whole readout with one centered line, and no bars are drawn.
        if (!info.error().isEmpty()) {
            g.centeredText(font, cachedError, ix + 81, iy + 2, 0xFFE05A4F);
            return;
        }
        // A capacity of zero or less gives a fraction of 0, which avoids a division by zero. Usage
        // above capacity gives a fraction above 1; the widths below clamp it, but fillColor still
        // sees the raw value.
        double itemFrac = info.itemsCapacity() <= 0 ? 0.0
                : (double) info.itemsUsed() / info.itemsCapacity();
        double fluidFrac = info.fluidsCapacity() <= 0 ? 0.0
                : (double) info.fluidsUsed() / info.fluidsCapacity();
        if (viewMode == TerminalCatalog.ViewMode.ALL) {
            // The inner width is 160 px, so for example 750 of 1000 items gives round(160 × 0.75)
            // = 120 px.
            int wi = (int) Math.round(160.0 * Math.min(1.0, itemFrac));
            int wf = (int) Math.round(160.0 * Math.min(1.0, fluidFrac));
            // The item half fills rows 1 to 5 and the fluid half fills rows 6 to 10, splitting the
            // 12 px strip between them.
            if (wi > 0) g.fill(ix + 1, iy + 1, ix + 1 + wi, iy + 6, fillColor(itemFrac));
            if (wf > 0) {
                // The fluid bar has only two colors: a warning color above 90% and blue otherwise.
                g.fill(ix + 1, iy + 6, ix + 1 + wf, iy + 11, fluidFrac > 0.9 ? 0xFFE05A4F : 0xFF2B6FC8);
            }
            g.text(font, cachedItemsText, ix + 4, iy + 2, 0xFFE8D8B0, true);
            // Each readout is placed after the measured width of the text before it plus a 6 px
            // gap, so the layout adapts to the language.
            int fx = ix + 4 + font.width(cachedItemsText) + 6;
            drawDropAt(g, fx, iy + 3);
            g.text(font, cachedBucketsText, fx + 7, iy + 2, 0xFFE8D8B0, true);
            drawChannels(g, font, fx + 7 + font.width(cachedBucketsText) + 6, ix, iy);
            return;
        }
        double frac = viewMode == TerminalCatalog.ViewMode.FLUIDS ? fluidFrac : itemFrac;
        int w = (int) Math.round(160.0 * Math.min(1.0, frac));
        if (w > 0) g.fill(ix + 1, iy + 1, ix + 1 + w, iy + 11, fillColor(frac));
        g.text(font, cachedSingleText, ix + 4, iy + 2, 0xFFE8D8B0, true);
        drawChannels(g, font, ix + 4 + font.width(cachedSingleText) + 6, ix, iy);
    }

    /**
     * from is the first x free of the readouts; the channel text is right-aligned at ix + 158 and
     * dropped entirely rather than drawn overlapping.
     */
    private void drawChannels(GuiGraphicsExtractor g, Font font, int from, int ix, int iy) {
        int x = ix + 158 - font.width(cachedChannelsText);
        /* right-aligned load; hide only if it would collide with the readouts */
        if (x >= from) {
            g.text(font, cachedChannelsText, x, iy + 2, 0xFF38D9D6, true);
        }
    }

    /**
     * Small drop glyph drawn as pixel fills. x,y is the glyph's top-left.
     */
    static void drawDropAt(GuiGraphicsExtractor g, int x, int y) {
        // The glyph occupies a 5 × 6 px box; the edge fills go first and the body fills overdraw
        // them.
        int edge = 0xFF0B2A52;
        int body = 0xFF9FE8FF;
        g.fill(x + 1, y, x + 4, y + 1, edge);            // tip
        g.fill(x, y + 1, x + 5, y + 5, edge);            // outline rows
        g.fill(x + 1, y + 5, x + 4, y + 6, edge);
        g.fill(x + 2, y + 1, x + 3, y + 2, body);        // body inside the outline
        g.fill(x + 1, y + 2, x + 4, y + 5, body);
    }

    /**
     * Droplet badge for a grid slot. No-op in the fluids-only view. x,y is the slot's
     * top-left.
     */
    static void drawSlotDrop(GuiGraphicsExtractor g, TerminalCatalog.ViewMode viewMode, int x, int y) {
        if (viewMode == TerminalCatalog.ViewMode.FLUIDS) return;
        drawDropAt(g, x, y);
        // Drawn after drawDropAt so it overwrites one body pixel.
        g.fill(x + 1, y + 2, x + 2, y + 3, 0xFFFFFFFF); // highlight pixel on the body
    }

    /**
     * Purple charge bar filled from the bottom by the payload's charge. The Resonator
     * fills it solid and runs a bright sweep instead.
     */
    static void renderChargeGauge(GuiGraphicsExtractor g, Minecraft mc,
                                  TerminalInfoPayload info, int x, int y, int h) {
        boolean resonator = info.resonator();
        // Non-resonator charge is divided by 10000 and capped at 1.
        double frac = resonator ? 1.0 : Math.min(1.0, info.charge() / 10000.0);
        // The frame extends 1 px around a 10 × h reservoir, so the full footprint is 12 × (h + 2).
        g.fill(x - 1, y - 1, x + 11, y + h + 1, 0xFF6E4E17); // frame
        g.fill(x, y, x + 10, y + h, 0xFF140D09);             // empty reservoir
        // The fill leaves a 1 px margin at top and bottom; with h = 54 and charge 5000 it is
        // round(52 × 0.5) = 26 px, growing upward from y + h − 1.
        int fill = (int) Math.round((h - 2) * frac);
        if (fill > 0) {
            // t cycles from 0 to 0.975 every 40 game ticks; with no client or level it stays 0, so
            // the sweep sits still at the top.
            float t = mc != null && mc.level != null ? (mc.level.getGameTime() % 40) / 40f : 0f;
            int top = y + h - 1 - fill;
            g.fill(x + 1, top, x + 9, y + h - 1, 0xFF6A4FC8);
            // A lighter 2 px strip along the left edge of the fill.
            g.fill(x + 1, top, x + 3, y + h - 1, 0xFF9E80F8);
            if (resonator) {
                // The 3 px band travels from the fill top toward the bottom as t grows, and is
                // clipped so it never passes the bottom margin.
                int band = top + (int) ((y + h - 1 - top) * t);
                g.fill(x + 1, band, x + 9, Math.min(y + h - 1, band + 3), 0xFFE2D6FF);
            }
        }
    }

    static void renderTooltips(GuiGraphicsExtractor g, Font font, Minecraft mc, TerminalMenu menu,
                               @Nullable TerminalCatalog.Row hoveredRow, boolean overGearMark,
                               boolean hasChargeGauge, int leftPos, int topPos, int rows,
                               int mouseX, int mouseY) {
        // The order of these checks sets the priority; each hit returns, so only one tooltip is
        // queued.
        if (overGearMark) {
            g.setComponentTooltipForNextFrame(font, GEAR_TOOLTIP, mouseX, mouseY);
            return;
        }
        if (hoveredRow != null) {
            renderRowTooltip(g, font, mc, hoveredRow, mouseX, mouseY);
            return;
        }
        // The hit box is the same 162 × 12 size as the inset drawn by renderInfo, and is anchored
        // at LIST_X.
        int iy = topPos + TerminalMenu.infoY(rows);
        if (menu.clientInfo != null
                && mouseX >= leftPos + TerminalMenu.LIST_X && mouseX < leftPos + TerminalMenu.LIST_X + 162
                && mouseY >= iy && mouseY < iy + 12) {
            TerminalInfoPayload info = menu.clientInfo;
            // Unlike the strip, the tooltip is rebuilt on each hovered frame and also shows CPU
            // usage. Fluids use the plain count format here instead of buckets.
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable("gui.golem_logix.info.items",
                            GolemGui.formatCount(info.itemsUsed()),
                            GolemGui.formatCount(info.itemsCapacity())),
                    Component.translatable("gui.golem_logix.info.fluids",
                            GolemGui.formatCount(info.fluidsUsed()),
                            GolemGui.formatCount(info.fluidsCapacity())),
                    Component.translatable("gui.golem_logix.info.channels",
                            info.channelsUsed(), info.channelCapacity()),
                    Component.translatable("gui.golem_logix.info.cpu",
                            info.cpuBusy(), info.cpuTotal())), mouseX, mouseY);
            return;
        }

        // Charge-gauge hover: the Resonator has its own flavor line, otherwise the precise charge.
        if (hasChargeGauge) {
            int cy = topPos + TerminalMenu.craftY(rows);
            int sx = leftPos + TerminalMenu.GAUGE_X;
            // These bounds equal the gauge frame when renderChargeGauge is called with h = 54 at
            // the same origin.
            if (mouseX >= sx - 1 && mouseX < sx + 11 && mouseY >= cy - 1 && mouseY < cy + 55) {
                g.setComponentTooltipForNextFrame(font, menu.clientInfo.resonator() ? RESONATOR_TIP
                        : List.of(Component.translatable("tooltip.golem_logix.chronometer.charge",
                                menu.clientInfo.charge(), PortableChronometerItem.MAX_CHARGE)
                                .withStyle(ChatFormatting.LIGHT_PURPLE)), mouseX, mouseY);
            }
        }
    }

    /** Hover readout for a catalog row: item tooltip + stored amount, or fluid name + stored buckets and mB. */
    private static void renderRowTooltip(GuiGraphicsExtractor g, Font font, Minecraft mc,
                                         TerminalCatalog.Row row, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        if (row.isFluid()) {
            FluidStack f = row.fluid();
            lines.add(f.getHoverName());
            // A row with a count of zero or less reports 0 stored even if the stack holds an
            // amount; this also decides whether the fluid hint appears.
            int stored = row.count() <= 0 ? 0 : f.getAmount();
            lines.add(Component.translatable("gui.golem_logix.stored",
                    Component.translatable("gui.golem_logix.stored_fluid",
                            GolemGui.formatBuckets(stored),
                            String.format(Locale.US, "%,d", stored)))
                    .withStyle(ChatFormatting.GRAY));
            if (stored > 0) lines.add(FLUID_HINT);
            if (row.craftable()) lines.add(CRAFTABLE_HINT);
        } else {
            // The full item tooltip comes first, and the stored count and craftable hint are
            // appended below it.
            lines.addAll(Screen.getTooltipFromItem(mc, row.stack()));
            lines.add(Component.translatable("gui.golem_logix.stored",
                    String.format(java.util.Locale.US, "%,d", row.count()))
                    .withStyle(ChatFormatting.GRAY));
            if (row.craftable()) lines.add(CRAFTABLE_HINT);
        }
        g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }
}
