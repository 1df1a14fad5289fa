/*
 * Draws a condenser screen whose every value is read fresh from the menu on each frame. The screen
 * itself holds only layout and colour constants. init adds a mode toggle and six step buttons,
 * each of which forwards a menu button id through menuButton. renderExtraBg draws a bar scaled
 * against menu.base(), with vis growing from the left and flux from the right, plus quarter ticks,
 * a low-vis marker and a floor marker. extractLabels fills three text rows inside the readout
 * panel, shrinking left-hand text via fitted so it clears the right-aligned value. extractTooltip
 * adds exact figures while the mouse is over the bar.
 */
package com.dradavio.client;

import com.dradavio.blockentity.VisCondenserBlockEntity;
import com.dradavio.menu.VisCondenserMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Vis Condenser GUI: a vis/flux bar with warning and floor markers, a text
 * readout below it and a row of buttons for switching the floor mode and
 * adjusting the floor value.
 */
public class VisCondenserScreen extends GolemScreen<VisCondenserMenu> {

    /**
     * Bar offsets are relative to leftPos/topPos. Fills are inset 1 px on every side, so the
     * drawable width is BAR_W - 2 = 158 px.
     */
    private static final int BAR_X = 8;
    private static final int BAR_Y = 16;
    private static final int BAR_W = 160;
    private static final int BAR_H = 16;

    /**
     * ARGB colours. FLUX_COLOR has alpha 0xCC, so the flux fill is partly see-through over
     * whatever lies beneath it.
     */
    private static final int VIS_COLOR = 0xFF7B52DC;
    private static final int VIS_LIGHT = 0xFFBC9EFF;
    private static final int VIS_DANGER = 0xFFD03848;
    private static final int VIS_DANGER_LIGHT = 0xFFFF7888;
    private static final int FLUX_COLOR = 0xCC9820B8;
    private static final int FLUX_EDGE = 0xFFE860FF;

    public VisCondenserScreen(VisCondenserMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, VisCondenserMenu.IMAGE_WIDTH, VisCondenserMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        // Every button sits on one row just below the readout panel, which ends at topPos + 66.
        // Their x offsets and widths run from leftPos + 8 to leftPos + 168 (147 + 21), matching
        // the bar's span.
        int by = topPos + 69;
        // The label supplier re-reads menu.isPercentMode(), so the text follows the menu's mode
        // without rebuilding the widgets.
        addRenderableWidget(new GolemButton(leftPos + 8, by, 44, 14,
                () -> Component.translatable(menu.isPercentMode()
                        ? "gui.golem_logix.vis_condenser.mode.percent"
                        : "gui.golem_logix.vis_condenser.mode.exact"),
                () -> Component.translatable("gui.golem_logix.vis_condenser.mode_tip"),
                () -> false,
                b -> menuButton(VisCondenserMenu.BUTTON_MODE)));
        addRenderableWidget(new GolemButton(leftPos + 54, by, 19, 14, Component.literal("-10"),
                b -> menuButton(VisCondenserMenu.BUTTON_MINUS_10)));
        addRenderableWidget(new GolemButton(leftPos + 74, by, 17, 14, Component.literal("-5"),
                b -> menuButton(VisCondenserMenu.BUTTON_MINUS_5)));
        addRenderableWidget(new GolemButton(leftPos + 92, by, 17, 14, Component.literal("-1"),
                b -> menuButton(VisCondenserMenu.BUTTON_MINUS_1)));
        addRenderableWidget(new GolemButton(leftPos + 111, by, 17, 14, Component.literal("+1"),
                b -> menuButton(VisCondenserMenu.BUTTON_PLUS_1)));
        addRenderableWidget(new GolemButton(leftPos + 129, by, 17, 14, Component.literal("+5"),
                b -> menuButton(VisCondenserMenu.BUTTON_PLUS_5)));
        addRenderableWidget(new GolemButton(leftPos + 147, by, 21, 14, Component.literal("+10"),
                b -> menuButton(VisCondenserMenu.BUTTON_PLUS_10)));
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Vis/flux bar: vis fills from the left, flux from the right.
        int bx = leftPos + BAR_X;
        int by = topPos + BAR_Y;
        GolemGui.inset(g, bx, by, BAR_W, BAR_H);
        int innerW = BAR_W - 2;
        // Base is held to at least 1 so the divisions below cannot divide by zero. For example,
        // with base 0 and vis 5 the fraction clamps to 1.0 and the bar shows full.
        double base = Math.max(1, menu.base());
        double visFrac = Math.clamp(menu.vis() / base, 0.0, 1.0);
        double fluxFrac = Math.clamp(menu.flux() / base, 0.0, 1.0);
        // Example: vis 50, base 200 gives 0.25 * 158 = 39.5, which rounds to 40 px.
        int visW = (int) Math.round(innerW * visFrac);
        if (visW > 0) {
            boolean danger = menu.lowVisWarning();
            g.fill(bx + 1, by + 1, bx + 1 + visW, by + BAR_H - 1, danger ? VIS_DANGER : VIS_COLOR);
            // A 2-px lighter strip along the top of the vis fill acts as a highlight.
            g.fill(bx + 1, by + 1, bx + 1 + visW, by + 3, danger ? VIS_DANGER_LIGHT : VIS_LIGHT);
        }
        int fluxW = (int) Math.round(innerW * fluxFrac);
        if (fluxW > 0) {
            // Flux is anchored to the right edge, so fluxW 10 starts at bx + 1 + 148. When vis +
            // flux exceed base the two overlap, and flux is drawn second, on top of vis.
            int fx = bx + 1 + innerW - fluxW;
            g.fill(fx, by + 1, bx + 1 + innerW, by + BAR_H - 1, FLUX_COLOR);
            g.fill(fx, by + 1, fx + 1, by + BAR_H - 1, FLUX_EDGE);
        }
        // Integer division places the ticks at 158*1/4 = 39, 79 and 118 px into the fill area.
        for (int k = 1; k < 4; k++) {
            int tx = bx + 1 + (innerW * k / 4);
            g.fill(tx, by + BAR_H - 4, tx + 1, by + BAR_H - 1, 0xFF6E4E17);
        }

        // Low-vis warning marker with a small cap above the bar.
        int lowPct = menu.lowVisPercent();
        // A low-vis percent of 0 hides the marker. The 3-px cap sits on the bar's top border row.
        if (lowPct > 0) {
            int redX = bx + 1 + (int) Math.round(innerW * Math.clamp(lowPct / 100.0, 0, 1));
            g.fill(redX, by + 1, redX + 1, by + BAR_H - 1, 0xFFFF3838);
            g.fill(redX - 1, by, redX + 2, by + 1, 0xFFFF3838);
        }

        // Current floor marker, capped at the top and bottom of the bar.
        double floorFrac = menu.isPercentMode()
                ? Math.clamp(menu.threshold() / 100.0, 0.0, 1.0)
                : Math.clamp(menu.threshold() / base, 0.0, 1.0);
        int floorX = bx + 1 + (int) Math.round(innerW * floorFrac);
        // Unlike the low-vis marker, the floor marker is drawn on every frame, even at 0, where it
        // sits at the left edge. Its caps cover the top and bottom border rows.
        g.fill(floorX,     by + 1,             floorX + 1, by + BAR_H - 1, 0xFFF2D070);
        g.fill(floorX - 1, by,                 floorX + 2, by + 2,         0xFFF2D070);
        g.fill(floorX - 1, by + BAR_H - 2,     floorX + 2, by + BAR_H,     0xFFF2D070);

        // Readout panel behind the text rows.
        GolemGui.inset(g, leftPos + 8, topPos + 34, 160, 32);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Label coordinates are relative to the GUI's top-left, matching the readout panel at
        // (8,34), 160 wide. Text therefore spans 12..164, keeping 4 px of padding on each side.
        int x = 12;
        int right = 164;

        // Row 1 — current vis + flux.
        String visStr = fmt1(menu.vis());
        String fluxStr = fmt1(menu.flux());
        String sourceStr = fmtClean(menu.sourcePerSecond());

        Component auraText = Component.translatable("gui.golem_logix.vis_condenser.aura",
                visStr, menu.base());
        Component fluxText = Component.translatable("gui.golem_logix.vis_condenser.flux", fluxStr);
        int fluxW = font.width(fluxText);
        // The aura text gets whatever width the right-aligned flux text leaves, minus a 4-px gap,
        // but never less than 40 px. Example: 152 - 60 - 4 = 88 px.
        int auraMax = Math.max(40, right - x - fluxW - 4);
        fitted(g, auraText, x, 37, auraMax, 0xFFE8D8B0);
        // Flux above 0.05 is tinted bright. Smaller amounts keep the muted colour.
        int fluxColor = menu.flux() > 0.05 ? 0xFFD870FF : 0xFFA89880;
        g.text(font, fluxText, right - fluxW, 37, fluxColor, false);

        // Row 2 — floor + source.
        Component floorText = menu.isPercentMode()
                ? Component.translatable("gui.golem_logix.vis_condenser.floor_pct", menu.threshold())
                : Component.translatable("gui.golem_logix.vis_condenser.floor_vis", menu.threshold());
        Component rateText = Component.translatable("gui.golem_logix.vis_condenser.source", sourceStr);
        int rateW = font.width(rateText);
        int floorMax = Math.max(40, right - x - rateW - 4);
        fitted(g, floorText, x, 46, floorMax, 0xFFF2D070);
        g.text(font, rateText, right - rateW, 46, 0xFF38D9D6, false);

        // Row 3 — status line with state-tinted colour. Status 1 with the
        // low-vis warning active shows the warning text instead.
        int status = menu.status();
        int statusColor;
        // Green is used for working and red for the three listed problem states. Every other
        // status value falls back to copper.
        switch (status) {
            case VisCondenserBlockEntity.STATUS_WORKING -> statusColor = 0xFF6FD68A;
            case VisCondenserBlockEntity.STATUS_LOW_VIS_WORKING, VisCondenserBlockEntity.STATUS_NO_THAUMATURGE,
                    VisCondenserBlockEntity.STATUS_DISABLED_BY_CONFIG -> statusColor = 0xFFE05A4F;
            default -> statusColor = 0xFFB87333;
        }
        // Other cases build the key from the numeric status, so each status value the block entity
        // can report needs a matching "status.<n>" translation.
        Component statusComp = (menu.lowVisWarning() && status == VisCondenserBlockEntity.STATUS_LOW_VIS_WORKING)
                ? Component.translatable("gui.golem_logix.vis_condenser.low_vis_warn")
                : Component.translatable("gui.golem_logix.vis_condenser.status." + status);
        fitted(g, statusComp, x, 56, right - x, statusColor);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractTooltip(g, mouseX, mouseY);
        // Vis/flux bar tooltip.
        int by = topPos + BAR_Y;
        // This is a half-open hit test over the whole bar, border included, matching the inset
        // drawn at BAR_X/BAR_Y.
        if (mouseX >= leftPos + BAR_X && mouseX < leftPos + BAR_X + BAR_W
                && mouseY >= by && mouseY < by + BAR_H) {
            // The tooltip repeats vis and flux with one decimal, next to the integer base.
            g.setTooltipForNextFrame(font, Component.translatable("gui.golem_logix.vis_condenser.aura_tip",
                    fmt1(menu.vis()), menu.base(), fmt1(menu.flux())), mouseX, mouseY);
        }
    }

    /**
     * Extract text, scaling it down uniformly when it is wider than
     * {@code maxWidth} and shifting it down to stay vertically centred on the
     * row. The pose stack gets pushed/popped so the scale doesn't leak into
     * the next row.
     */
    private void fitted(GuiGraphicsExtractor g, Component text,
                        int x, int y, int maxWidth, int color) {
        int w = font.width(text);
        if (w <= maxWidth) {
            g.text(font, text, x, y, color, false);
            return;
        }
        float s = (float) maxWidth / w;
        // The 4.0f term is half of an 8-px row, so the shrunken text stays centred. Example: s =
        // 0.5 moves it down 2 px.
        float yAdj = (1.0f - s) * 4.0f;
        g.pose().pushMatrix();
        // Translating before scaling keeps the origin at (x, y + yAdj) unscaled, which is why the
        // text is then drawn at (0, 0).
        g.pose().translate(x, y + yAdj);
        g.pose().scale(s, s);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }

    /**
     * Locale.ROOT makes the decimal separator a dot whatever the client's locale is.
     */
    private static String fmt1(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static String fmtClean(double v) {
        // Whole numbers drop the decimal, so 3.0 gives "3" while 2.5 stays "2.5".
        return String.format(Locale.ROOT, v == Math.rint(v) ? "%.0f" : "%.1f", v);
    }
}
