/*
 * Draws the Ouija board menu's state each frame: fire charges as a vertical bar and a lit pipe,
 * crafting progress as an arrow, and text lines for source cost, seconds per craft and status.
 * init adds an auto-output side button and a redstone button. renderExtraBg draws the frames and
 * fills, renderOverlay paints faded hints into the empty igniter and catalyst slots, extractLabels
 * writes text inside the frames renderExtraBg drew, and extractTooltip shows fire or slot help.
 * Every position is an offset from leftPos/topPos, so these panel constants and the menu's slot
 * constants must agree.
 */
package com.dradavio.client;

import com.dradavio.blockentity.OuijaBoardBlockEntity;
import com.dradavio.config.GolemConfig;
import com.dradavio.menu.OuijaBoardMenu;
import com.dradavio.system.SourceHelper;
import com.google.common.base.Suppliers;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Ouija Board GUI.
 *
 * <ul>
 *   <li><b>Fire bar</b> — fire charges over the maximum, filled bottom-up.</li>
 *   <li><b>Fire pipe</b> — left lane between the igniter and catalyst slots; lit while charges
 *       remain, flickering while working.</li>
 *   <li><b>Arrow</b> — crafting progress.</li>
 *   <li><b>Info line</b> — source cost and seconds per craft.</li>
 *   <li><b>Status line</b> — the board's current status.</li>
 *   <li><b>Tooltips</b> — hovering the fire bar or pipe shows the charges; empty slots explain
 *       what they take.</li>
 * </ul>
 */
public class OuijaBoardScreen extends GolemScreen<OuijaBoardMenu> {

    /**
     * GUI-relative rectangle of the fire bar; the fills stay one pixel inside it, so the usable
     * height is FIRE_BAR_H - 2.
     */
    private static final int FIRE_BAR_X = 10;
    private static final int FIRE_BAR_Y = 21;
    private static final int FIRE_BAR_W = 10;
    private static final int FIRE_BAR_H = 48;
    /**
     * The arrow's shaft takes the first ARROW_W - 6 columns and the last 6 columns form the
     * stepped head.
     */
    private static final int ARROW_X = 83;
    private static final int ARROW_Y = 39;
    private static final int ARROW_W = 38;
    private static final int ARROW_H = 12;
    /**
     * Info frame holding two text rows, drawn at INFO_Y + 2 and INFO_Y + 10 by extractLabels.
     */
    private static final int INFO_X = 81;
    private static final int INFO_Y = 17;
    private static final int INFO_W = 87;
    private static final int INFO_H = 18;
    private static final int STATUS_X = 8;
    private static final int STATUS_Y = 72;
    private static final int STATUS_W = 160;
    private static final int STATUS_H = 13;

    /**
     * Opaque ARGB colours (alpha FF) shared by the bar, pipe and arrow fills.
     */
    private static final int SPIRIT_FIRE_DARK = 0xFF1A6C98;
    private static final int SPIRIT_FIRE_BRIGHT = 0xFF38D9E8;
    private static final int SPIRIT_FIRE_CORE = 0xFF9CF8FF;

    /**
     * Suppliers.memoize creates each stack once, on first get, and reuses it every frame after
     * that.
     */
    private static final Supplier<ItemStack> ICON_HOPPER =
            Suppliers.memoize(() -> new ItemStack(Items.HOPPER));
    private static final Supplier<ItemStack> ICON_CHEST =
            Suppliers.memoize(() -> new ItemStack(Items.CHEST));
    // Hints shown in the empty fire slots: flint on top, datura on the bottom.
    private static final Supplier<ItemStack> HINT_IGNITER =
            Suppliers.memoize(() -> new ItemStack(Items.FLINT_AND_STEEL));
    /**
     * If the datura id is not registered, the hint becomes EMPTY and renderOverlay skips the
     * catalyst hint.
     */
    private static final Supplier<ItemStack> HINT_CATALYST = Suppliers.memoize(() ->
            BuiltInRegistries.ITEM.getOptional(OuijaBoardBlockEntity.DATURA_ID)
                    .map(ItemStack::new).orElse(ItemStack.EMPTY));

    public OuijaBoardScreen(OuijaBoardMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, OuijaBoardMenu.IMAGE_WIDTH, OuijaBoardMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        // Shows a hopper icon while auto output is on and a chest while it is off. The tooltip
        // gives the title, the on/off state in aqua and a grey hint.
        addSideButton(
                () -> menu.autoOutput() ? ICON_HOPPER.get() : ICON_CHEST.get(),
                () -> Component.translatable("gui.golem_logix.auto_output.title")
                        .append("\n").append(Component.translatable(menu.autoOutput()
                                        ? "gui.golem_logix.auto_output.on" : "gui.golem_logix.auto_output.off")
                                .withStyle(ChatFormatting.AQUA))
                        .append("\n").append(Component.translatable("gui.golem_logix.auto_output.hint")
                                .withStyle(ChatFormatting.GRAY)),
                () -> true,
                menu::autoOutput,
                OuijaBoardMenu.BUTTON_AUTO_OUTPUT
        );
        addRedstoneButton(menu::redstoneMode);
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        int fire = menu.fireCharges();
        int maxFire = menu.maxFireCharges();
        // A zero maxFire gives Infinity for a positive count, which clamps to a full bar. Zero
        // over zero gives NaN, which Math.round turns into 0, leaving the bar empty.
        double fireFrac = Math.clamp((double) fire / maxFire, 0.0, 1.0);
        boolean working = menu.isWorking();

        // Fire bar: charges over the maximum, rising bottom-up.
        int fx = leftPos + FIRE_BAR_X;
        int fy = topPos + FIRE_BAR_Y;
        GolemGui.inset(g, fx, fy, FIRE_BAR_W, FIRE_BAR_H);
        int innerH = FIRE_BAR_H - 2;
        // With the inner height of 46, 12 of 48 charges gives 0.25 * 46 = 11.5, which rounds to a
        // 12-pixel fill.
        int filledH = (int) Math.round(innerH * fireFrac);
        if (filledH > 0) {
            // The fill ends at the bottom inner edge, so it grows upward. Three nested layers go
            // on top of each other: dark at full width, bright 2 px in, and a core 3 px in that
            // covers only the top two rows; the min keeps a one-pixel fill from running past the
            // bottom.
            int topY = fy + 1 + innerH - filledH;
            g.fill(fx + 1, topY, fx + FIRE_BAR_W - 1, fy + FIRE_BAR_H - 1, SPIRIT_FIRE_DARK);
            g.fill(fx + 2, topY, fx + FIRE_BAR_W - 2, fy + FIRE_BAR_H - 1, SPIRIT_FIRE_BRIGHT);
            g.fill(fx + 3, topY, fx + FIRE_BAR_W - 3,
                    Math.min(fy + FIRE_BAR_H - 1, topY + 2), SPIRIT_FIRE_CORE);
        }
        // quarter tick marks
        for (int k = 1; k < 4; k++) {
            // Integer division places the ticks at rows 11, 23 and 34 of the 46 inner rows, each 3
            // px wide on the right edge.
            int ty = fy + 1 + innerH * k / 4;
            g.fill(fx + FIRE_BAR_W - 4, ty, fx + FIRE_BAR_W - 1, ty + 1, 0xFF6E4E17);
        }

        // Fire pipe: the flame rising from the igniter into the board.
        int pipeX = leftPos + OuijaBoardMenu.IGNITER_X + 7;
        int pipeTop = topPos + OuijaBoardMenu.IGNITER_Y + 17;
        int pipeBot = topPos + OuijaBoardMenu.CATALYST_Y - 1;
        // Inside the fire > 0 block this is always the bright colour; the brown frame fill below
        // shows when there is no fire.
        int pipeCol = fire > 0 ? SPIRIT_FIRE_BRIGHT : 0xFF6E4E17;
        g.fill(pipeX, pipeTop, pipeX + 2, pipeBot, 0xFF6E4E17);
        if (fire > 0) {
            g.fill(pipeX, pipeTop + 1, pipeX + 2, pipeBot - 1, pipeCol);
            int midY = (pipeTop + pipeBot) / 2;
            // Toggles between 0 and 1 every 140 ms of wall-clock time, but only while working, and
            // lifts the flame core's top by one pixel.
            int flicker = working ? (int) ((System.currentTimeMillis() / 140L) % 2L) : 0;
            g.fill(pipeX - 2, midY - 2, pipeX + 4, midY + 2, SPIRIT_FIRE_BRIGHT);
            g.fill(pipeX - 1, midY - 3 - flicker, pipeX + 3, midY + 1, SPIRIT_FIRE_CORE);
        }
        // pipe feeding the board's side
        int hY = topPos + OuijaBoardMenu.INPUT_Y + 7;
        g.fill(leftPos + OuijaBoardMenu.IGNITER_X + 17, hY, leftPos + OuijaBoardMenu.INPUT_X - 1, hY + 2,
                fire > 0 ? SPIRIT_FIRE_BRIGHT : 0xFF6E4E17);

        // Info line frame (the pace).
        GolemGui.inset(g, leftPos + INFO_X, topPos + INFO_Y, INFO_W, INFO_H);
        // On a source shortage, red lines mark the top and bottom inner rows of the info frame.
        if (menu.sourceShortage()) {
            int ix = leftPos + INFO_X;
            int iy = topPos + INFO_Y;
            g.fill(ix + 1, iy + 1, ix + INFO_W - 1, iy + 2, 0xFFE05A4F);
            g.fill(ix + 1, iy + INFO_H - 2, ix + INFO_W - 1, iy + INFO_H - 1, 0xFFE05A4F);
        }

        // Progress arrow: shaft plus stepped head.
        int ax = leftPos + ARROW_X;
        int ay = topPos + ARROW_Y;
        // The shaft frame leaves out the 6 head columns and is inset 2 px top and bottom.
        GolemGui.inset(g, ax, ay + 2, ARROW_W - 6, ARROW_H - 4);
        // Head column s spans rows s to ARROW_H - s, narrowing from 12 rows at s = 0 to 2 rows at
        // s = 5.
        for (int s = 0; s < 6; s++) {
            g.fill(ax + ARROW_W - 6 + s, ay + s, ax + ARROW_W - 5 + s, ay + ARROW_H - s, 0xFFB8862B);
        }
        double progFrac = Math.clamp((double) menu.progress() / menu.maxProgress(), 0.0, 1.0);
        // For example, 50 of 100 progress gives 19 px, all in the 32-pixel shaft. A full 100 gives
        // 38 px: 32 in the shaft and 6 head columns.
        int fillW = (int) Math.round(ARROW_W * progFrac);
        if (fillW > 0) {
            int shaftFill = Math.min(fillW, ARROW_W - 6);
            if (shaftFill > 0) {
                g.fill(ax + 1, ay + 3, ax + shaftFill, ay + ARROW_H - 3, SPIRIT_FIRE_BRIGHT);
                g.fill(ax + 1, ay + 3, ax + shaftFill, ay + 5, SPIRIT_FIRE_CORE);
            }
            if (fillW > ARROW_W - 6) {
                // Head columns light one by one, from the base toward the tip, capped at 6.
                int headSteps = Math.min(6, fillW - (ARROW_W - 6));
                for (int s = 0; s < headSteps; s++) {
                    g.fill(ax + ARROW_W - 6 + s, ay + s, ax + ARROW_W - 5 + s, ay + ARROW_H - s,
                            SPIRIT_FIRE_CORE);
                }
            }
        }

        // Status line frame.
        GolemGui.inset(g, leftPos + STATUS_X, topPos + STATUS_Y, STATUS_W, STATUS_H);
        if (menu.sourceShortage()) {
            // mark the shortage on the status line as well
            int sx = leftPos + STATUS_X;
            int sy = topPos + STATUS_Y;
            g.fill(sx + 1, sy + 1, sx + STATUS_W - 1, sy + 2, 0xFFE05A4F);
            g.fill(sx + 1, sy + STATUS_H - 2, sx + STATUS_W - 1, sy + STATUS_H - 1, 0xFFE05A4F);
        }
    }

    /**
     * When the igniter or catalyst slot is empty, faded item silhouettes (igniter then datura)
     * show how to fuel the board at first glance.
     */
    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Guards the get(0) and get(1) calls below.
        if (menu.slots.size() < 2) return;
        if (!menu.slots.get(0).hasItem()) {
            int sx = leftPos + OuijaBoardMenu.IGNITER_X, sy = topPos + OuijaBoardMenu.IGNITER_Y;
            g.item(HINT_IGNITER.get(), sx, sy);
            // The translucent dark fill over the item makes the hint read as a faded silhouette
            // rather than a real item.
            g.fill(sx, sy, sx + 16, sy + 16, 0xA8241A12);
        }
        ItemStack catHint = HINT_CATALYST.get();
        if (!catHint.isEmpty() && !menu.slots.get(1).hasItem()) {
            int sx = leftPos + OuijaBoardMenu.CATALYST_X, sy = topPos + OuijaBoardMenu.CATALYST_Y;
            g.item(catHint, sx, sy);
            g.fill(sx, sy, sx + 16, sy + 16, 0xA8241A12);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // info line: source cost per craft and seconds per craft, each shrunk to fit.
        int sourceCost = SourceHelper.sourceRequired()
                ? (GolemConfig.SPEC.isLoaded() ? GolemConfig.OUIJA_SOURCE_PER_CRAFT.get() : 200) : 0;
        Component costComp = Component.translatable("gui.golem_logix.ouija_board.source_cost",
                sourceCost);
        int costColor = menu.sourceShortage() ? 0xFFE05A4F : 0xFF38D9D6;
        fitted(g, costComp, INFO_X + 4, INFO_Y + 2, INFO_W - 8, costColor, false);

        // maxProgress is in ticks, 20 per second, so 130 ticks shows as "6.5". Locale.ROOT keeps
        // the decimal point a dot.
        String paceSec = String.format(Locale.ROOT, "%.1f", menu.maxProgress() / 20.0);
        Component paceComp = Component.translatable("gui.golem_logix.ouija_board.pace", paceSec);
        fitted(g, paceComp, INFO_X + 4, INFO_Y + 10, INFO_W - 8, 0xFFA89880, false);

        int status = menu.status();
        // Green for working, orange for no input or redstone, and red for every other status code.
        int statusColor = switch (status) {
            case OuijaBoardBlockEntity.STATUS_WORKING -> 0xFF6FD68A;
            case OuijaBoardBlockEntity.STATUS_NO_INPUT, OuijaBoardBlockEntity.STATUS_REDSTONE -> 0xFFB87333;
            default -> 0xFFE05A4F;
        };
        // The translation key ends in the numeric status, so each status value needs its own lang
        // entry.
        fitted(g, Component.translatable("gui.golem_logix.ouija_board.status." + status),
                STATUS_X + 4, STATUS_Y + 3, STATUS_W - 8, statusColor, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractTooltip(g, mouseX, mouseY);
        // Half-open hit tests that match the filled rectangles drawn in renderExtraBg.
        boolean overFireBar = mouseX >= leftPos + FIRE_BAR_X && mouseX < leftPos + FIRE_BAR_X + FIRE_BAR_W
                && mouseY >= topPos + FIRE_BAR_Y && mouseY < topPos + FIRE_BAR_Y + FIRE_BAR_H;
        // The pipe's hover area is the full 16-pixel slot width, from below the igniter slot down
        // to the catalyst slot's top row, which is wider than the 2-pixel pipe itself.
        boolean overPipe = mouseX >= leftPos + OuijaBoardMenu.IGNITER_X && mouseX < leftPos + OuijaBoardMenu.IGNITER_X + 16
                && mouseY >= topPos + OuijaBoardMenu.IGNITER_Y + 17 && mouseY < topPos + OuijaBoardMenu.CATALYST_Y;
        if (overFireBar || overPipe) {
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable("gui.golem_logix.ouija_board.fire",
                            menu.fireCharges(), menu.maxFireCharges()).withStyle(ChatFormatting.AQUA),
                    Component.translatable("gui.golem_logix.ouija_board.catalyst_tip",
                            menu.maxFireCharges()).withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
            // Returning here keeps a slot hint from replacing the fire tooltip.
            return;
        }
        // Empty slots explain what they take.
        if (hoveredSlot != null && !hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
            Component tip = switch (hoveredSlot.index) {
                case 0 -> Component.translatable("gui.golem_logix.ouija_board.igniter_tip");
                case 1 -> Component.translatable("gui.golem_logix.ouija_board.catalyst_tip",
                        menu.maxFireCharges());
                case 2 -> Component.translatable("gui.golem_logix.ouija_board.input_tip");
                case 3 -> Component.translatable("gui.golem_logix.ouija_board.output_tip");
                default -> null;
            };
            if (tip != null) g.setTooltipForNextFrame(font, tip, mouseX, mouseY);
        }
    }

    // Draws text, shrinking it to maxWidth when it is too wide.
    private void fitted(GuiGraphicsExtractor g, Component text, int x, int y, int maxWidth,
                        int color, boolean shadow) {
        int w = font.width(text);
        if (w <= maxWidth) {
            g.text(font, text, x, y, color, shadow);
            return;
        }
        // For example, text 100 px wide in a 79 px space gives s = 0.79.
        float s = (float) maxWidth / w;
        var pose = g.pose();
        pose.pushMatrix();
        // Shifts the text down by (1 - s) * 4, half of an 8-pixel line's lost height, so the
        // shrunk text stays centred on its row.
        pose.translate(x, y + (1f - s) * 4f);
        pose.scale(s, s);
        g.text(font, text, 0, 0, color, shadow);
        // Popping restores the matrix, so later text is drawn unscaled.
        pose.popMatrix();
    }
}
