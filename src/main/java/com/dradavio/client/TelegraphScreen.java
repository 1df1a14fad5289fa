/*
 * Draws the telegraph screen from the menu's state. The background adds frames around the three
 * bays, a frame for the status panel and a connector line. An overlay darkens and crosses out the
 * write and memory slots when they are blocked. Labels and a three-line status panel are drawn on
 * top, and a hint tooltip appears over an empty bay. The screen holds no state of its own: status,
 * receiver count, the active flag, blocked flags and slot items are read from the menu on every
 * frame. Long translated text is shrunk by scaling the pose between a push and a pop, so it fits a
 * fixed width.
 */
package com.dradavio.client;

import com.dradavio.config.GolemConfig;
import com.dradavio.items.TelegraphLinkCardItem;
import com.dradavio.menu.TelegraphMenu;
import com.dradavio.system.TelegraphLinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Telegraph screen: three card bays (range / write / memory), a status panel with text
 * scaled to fit, and a reset button.
 */
public class TelegraphScreen extends GolemScreen<TelegraphMenu> {
    /**
     * Y offset of the status panel from topPos. The panel frame starts here and its first text
     * line sits 4 px lower.
     */
    private static final int STATUS_Y = 56;
    /** Slot x of the range, write and memory bays. */
    private static final int[] BAY_X = {TelegraphMenu.RANGE_X, TelegraphMenu.WRITE_X, TelegraphMenu.MEMORY_X};

    private static final Component LABEL_RANGE = Component.translatable("gui.golem_logix.telegraph.range");
    private static final Component LABEL_WRITE = Component.translatable("gui.golem_logix.telegraph.write");
    private static final Component LABEL_MEMORY = Component.translatable("gui.golem_logix.telegraph.memory");
    private static final Component STATUS_LINKED_SHORT =
            Component.translatable("gui.golem_logix.telegraph.status.linked_short");
    private static final Component STATUS_WORKING = Component.translatable("gui.golem_logix.telegraph.working");
    private static final Component STATUS_IDLE = Component.translatable("gui.golem_logix.telegraph.idle");
    private static final Component LABEL_BLOCKED =
            Component.translatable("gui.golem_logix.telegraph.blocked").withStyle(ChatFormatting.RED);
    private static final Component LABEL_RESET = Component.translatable("gui.golem_logix.telegraph.reset");
    private static final Component TIP_RESET = Component.translatable("gui.golem_logix.telegraph.reset.tooltip");

    public TelegraphScreen(TelegraphMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, TelegraphMenu.IMAGE_WIDTH, TelegraphMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        // Spans x 8 to 168, just below the status panel, which ends at y 96. Pressing it passes
        // TelegraphMenu.BUTTON_RESET to menuButton.
        addRenderableWidget(new ResetButton(leftPos + 8, topPos + 100, 160, 18, b -> menuButton(TelegraphMenu.BUTTON_RESET)));
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Frames around the three bays and the status panel.
        for (int x : BAY_X) GolemGui.inset(g, leftPos + x - 14, topPos + 18, 44, 34);
        // 162 by 40 frame covering y 56 to 96, which holds the three 11 px status lines.
        GolemGui.inset(g, leftPos + 7, topPos + STATUS_Y, 162, 40);
        int wy = topPos + TelegraphMenu.SLOT_Y + 8; // connector line between the write and memory bays
        // Each bay frame runs from slotX - 14 to slotX + 30, so this 1 px line starts one pixel
        // past the write frame's right edge and stops before the memory frame's left edge.
        g.fill(leftPos + TelegraphMenu.WRITE_X + 31, wy, leftPos + TelegraphMenu.MEMORY_X - 15, wy + 1, 0xFF1B6E6C);
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Darken and cross out blocked write/memory slots.
        for (int i = 1; i <= 2; i++) {
            if (!menu.blocked(i)) continue;
            Slot s = menu.slots.get(i);
            int x = leftPos + s.x, y = topPos + s.y;
            // Semi-transparent (alpha C0) shade over the whole 16x16 slot.
            g.fill(x, y, x + 16, y + 16, 0xC0201410);
            // Draws one pixel per k on each diagonal, inset 2 px from the edges. The second fill
            // mirrors x as 15 - k, so k = 2 marks (2,2) and (13,2), forming an X.
            for (int k = 2; k < 14; k++) {
                g.fill(x + k, y + k, x + k + 1, y + k + 1, 0xFFE05A4F);
                g.fill(x + 15 - k, y + k, x + 16 - k, y + k + 1, 0xFFE05A4F);
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        label(g, LABEL_RANGE, TelegraphMenu.RANGE_X, 0xFFF2D070);
        label(g, LABEL_WRITE, TelegraphMenu.WRITE_X, 0xFF6FD68A);
        label(g, LABEL_MEMORY, TelegraphMenu.MEMORY_X, 0xFF38D9D6);

        // Text starts 4 px inside the panel's left edge at 7; the three lines below are 11 px
        // apart.
        int x = 11;
        int y = STATUS_Y + 4;
        var status = menu.status();
        // A link card in the write slot overrides the status line: it then shows the written count
        // in green, whatever the status is.
        boolean writing = TelegraphLinkCardItem.isCard(menu.slotItem(1));
        drawFitted(g, statusLine(status, writing), x, y, statusColor(status, writing));
        drawFitted(g, Component.translatable("gui.golem_logix.telegraph.receivers",
                menu.receivers()), x, y + 11, 0xFFE8D8B0);
        drawFitted(g, menu.active() ? STATUS_WORKING : STATUS_IDLE, x, y + 22,
                menu.active() ? 0xFF6FD68A : 0xFFA89880);
    }

    /**
     * Checks in order: writing first, then LINKED with the memory card's target coordinates, then
     * a key derived from the status.
     */
    private Component statusLine(TelegraphLinks.Status status, boolean writing) {
        if (writing) return Component.translatable("gui.golem_logix.telegraph.written",
                menu.slotItem(1).getCount());
        if (status == TelegraphLinks.Status.LINKED) {
            var link = TelegraphLinkCardItem.link(menu.slotItem(2));
            // A LINKED status with a memory card that carries no link falls back to the short
            // linked text.
            return link == null ? STATUS_LINKED_SHORT : Component.translatable(
                    "gui.golem_logix.telegraph.status.linked",
                    link.target().pos().getX(), link.target().pos().getY(), link.target().pos().getZ());
        }
        // Other statuses map to a key by their lowercased enum name, for example NO_CARD becomes
        // ...status.no_card.
        return Component.translatable("gui.golem_logix.telegraph.status." + status.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Follows the same order as statusLine: green while writing, cyan when linked, neutral for
     * NO_CARD, red for every other status.
     */
    private static int statusColor(TelegraphLinks.Status status, boolean writing) {
        if (writing) return 0xFF6FD68A;
        if (status == TelegraphLinks.Status.LINKED) return 0xFF38D9D6;
        return status == TelegraphLinks.Status.NO_CARD ? 0xFFE8D8B0 : 0xFFE05A4F;
    }

    private void label(GuiGraphicsExtractor g, Component c, int slotX, int color) {
        int w = font.width(c);
        // Shrinks the label to at most 42 px wide and never enlarges it; Math.max avoids dividing
        // by zero on empty text. For a width of 63 the scale is 0.667, the label starts 13 px left
        // of slotX, and it drops about 1.3 px.
        float fit = Math.min(1f, 42f / Math.max(1, w));
        g.pose().pushMatrix();
        // Centred over the slot; shrunken labels move down a little to stay vertically centred.
        g.pose().translate(slotX + 8 - w * fit / 2f, 21f + (1f - fit) * 4f);
        g.pose().scale(fit, fit);
        g.text(font, c, 0, 0, color, false);
        g.pose().popMatrix();
    }

    private void drawFitted(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
        int w = font.width(text);
        // A 154 px limit keeps text starting at x 11 inside the 162 px panel. A width of 200 gives
        // a scale of 0.77.
        float fit = Math.min(1f, 154f / Math.max(1, w));
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(fit, fit);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Hint tooltip for an empty bay slot while nothing is carried.
        if (menu.getCarried().isEmpty() && hoveredSlot != null
                && hoveredSlot.index <= 2
                && !hoveredSlot.hasItem()) {
            int i = hoveredSlot.index;
            // Index 0 is range, 1 is write, and anything else reaching here, which is index 2, is
            // memory.
            String key = i == 0 ? "gui.golem_logix.telegraph.range.hint"
                    : i == 1 ? "gui.golem_logix.telegraph.write.hint"
                    : "gui.golem_logix.telegraph.memory.hint";
            List<Component> lines = new ArrayList<>(2);
            // The hint text takes the configured local wireless range as its argument.
            lines.add(Component.translatable(key, GolemConfig.LOCAL_WIRELESS_RANGE.get()));
            // A blocked bay adds a second, red line below the hint.
            if (menu.blocked(i)) lines.add(LABEL_BLOCKED);
            g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
        }
    }

    /** Reset button drawn as a framed plate with corner rivets that brightens on hover. */
    private static class ResetButton extends GolemButton {
        ResetButton(int x, int y, int w, int h, Button.OnPress onPress) {
            // Label and tooltip are fixed components supplied through lambdas.
            super(x, y, w, h, () -> LABEL_RESET, () -> TIP_RESET, () -> false, onPress);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
            // The hover highlight applies only while the button is active.
            boolean hover = isHoveredOrFocused() && active;
            // Three nested fills make a dark 1 px border, a gold 1 px rim, and a red face inset by
            // 2 px.
            g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF1E140E);
            g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1,
                    hover ? 0xFFF2D070 : 0xFFB8862B);
            g.fill(getX() + 2, getY() + 2, getX() + width - 2, getY() + height - 2,
                    hover ? 0xFF9A2E24 : 0xFF6E1F18);
            // Corner rivets.
            g.fill(getX() + 4, getY() + 4, getX() + 6, getY() + 6, 0xFFF2D070);
            // Each rivet is a 2x2 square set 4 px in from its corner.
            g.fill(getX() + width - 6, getY() + 4, getX() + width - 4, getY() + 6, 0xFFF2D070);
            g.fill(getX() + 4, getY() + height - 6, getX() + 6, getY() + height - 4, 0xFFF2D070);
            g.fill(getX() + width - 6, getY() + height - 6, getX() + width - 4, getY() + height - 4, 0xFFF2D070);
            // Label scaled to fit the plate, up to 1.25x.
            Font font = Minecraft.getInstance().font;
            // Fits the label within the width minus 12 px, leaving a 6 px margin per side past the
            // rivets, and caps the scale at 1.25. On the 160 px button an 80 px label gives 148 /
            // 80 = 1.85, which is capped to 1.25.
            float scale = Math.min(1.25f, (width - 12f) / Math.max(1, font.width(getMessage())));
            g.pose().pushMatrix();
            // The origin moves to the button's centre; drawing at y -4 lifts the text about half a
            // line so it sits vertically centred.
            g.pose().translate(getX() + width / 2f, getY() + height / 2f);
            g.pose().scale(scale, scale);
            g.centeredText(font, getMessage(), 0, -4, hover ? 0xFFFFE6A0 : 0xFFE8D8B0);
            g.pose().popMatrix();
        }
    }
}
