/*
 * Screen for the interface menu. It draws three inset slot rows, small pads under the config
 * slots, fluid and keep amounts, and context tooltips. A gear pad appears under any filled config
 * slot and opens a per-slot screen; a mode pad appears beside it when the config item holds a
 * fluid and is not a fluid ghost item. The hoveredGear and hoveredToggle hit tests are shared by
 * click handling, hover highlighting and tooltips, so all three stay in sync with the drawn
 * positions. Clicks and scrolls over config slots are intercepted before the base slot handling
 * unless the cursor carries an item or shift is held.
 */
package com.dradavio.client;

import com.dradavio.blockentity.InterfaceBlockEntity;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.menu.InterfaceMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public class InterfaceScreen extends GolemScreen<InterfaceMenu> {
    /**
     * Side length of both pad types in pixels; the 6x6 gear glyph sits 1 pixel inside the pad.
     */
    private static final int BOX = 8;

    /** Slot-grid top rows: keep row, stock row, inbox row. */
    private static final int[] ROW_Y = {InterfaceMenu.CONFIG_Y, InterfaceMenu.STOCK_Y, InterfaceMenu.INBOX_Y};

    /** 6x6 gear glyph drawn on the slot pads. */
    private static final String[] GEAR_ROWS = {
            "X.XX.X",
            ".XXXX.",
            "XX..XX",
            "XX..XX",
            ".XXXX.",
            "X.XX.X",
    };

    private static final Component LABEL_KEEP = Component.translatable("gui.golem_logix.interface.keep");
    private static final Component LABEL_STOCK = Component.translatable("gui.golem_logix.interface.stock");
    private static final Component LABEL_INBOX = Component.translatable("gui.golem_logix.interface.inbox");
    private static final Component SLOT_HINT = Component.translatable("gui.golem_logix.interface.slot_hint").withStyle(ChatFormatting.DARK_GRAY);
    private static final Component MODE_CLICK = Component.translatable("gui.golem_logix.interface.mode_click").withStyle(ChatFormatting.DARK_GRAY);
    private static final List<Component> EMPTY_KEEP_TIP = List.of(LABEL_KEEP,
            Component.translatable("gui.golem_logix.interface.empty_hint").withStyle(ChatFormatting.GRAY));
    private static final List<Component> INBOX_TIP = List.of(LABEL_INBOX,
            Component.translatable("gui.golem_logix.interface.inbox.hint").withStyle(ChatFormatting.GRAY));
    private static final List<Component> GEAR_TIP = List.of(Component.translatable("gui.golem_logix.interface.gear"),
            Component.translatable("gui.golem_logix.interface.gear.hint").withStyle(ChatFormatting.GRAY));

    public InterfaceScreen(InterfaceMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, InterfaceMenu.IMAGE_WIDTH, InterfaceMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        addRedstoneButton(menu::redstoneMode);
    }

    private boolean hasGear(int i) {
        return !menu.configItem(i).isEmpty();
    }

    /**
     * Fluid ghost items never get a mode pad, even when containedFluid reports a fluid for them.
     */
    private boolean hasToggle(int i) {
        ItemStack cfg = menu.configItem(i);
        return !FluidGhostItem.is(cfg) && !InterfaceBlockEntity.containedFluid(cfg).isEmpty();
    }

    /**
     * Uses an 18-pixel column pitch. For i = 2 the gear sits at leftPos + 44 and the toggle at
     * leftPos + 52, so the two 8-pixel pads share one slot's width.
     */
    private int gearX(int i) {
        return leftPos + 8 + i * 18;
    }

    private int toggleX(int i) {
        return gearX(i) + BOX;
    }

    /**
     * The bounds are half-open, so a pad at x covers pixels x through x + 7 inclusive.
     */
    private boolean inBox(double mx, double my, int x) {
        int y = topPos + InterfaceMenu.TOGGLE_Y;
        return mx >= x && mx < x + BOX && my >= y && my < y + BOX;
    }

    /** The gear pad under config slot {@code i}, or -1. Only filled config slots carry one. */
    private int hoveredGear(double mx, double my) {
        for (int i = 0; i < InterfaceBlockEntity.SLOTS; i++) {
            if (hasGear(i) && inBox(mx, my, gearX(i))) return i;
        }
        return -1;
    }

    /** The mode pad next to config slot {@code i}, or -1. Only config items holding a fluid carry one. */
    private int hoveredToggle(double mx, double my) {
        for (int i = 0; i < InterfaceBlockEntity.SLOTS; i++) {
            if (hasToggle(i) && inBox(mx, my, toggleX(i))) return i;
        }
        return -1;
    }

    /**
     * Assumes the config slots are the first SLOTS indices of the menu.
     */
    private int hoveredConfig() {
        return hoveredSlot != null && hoveredSlot.index < InterfaceBlockEntity.SLOTS ? hoveredSlot.index : -1;
    }

    private void openSlot(int i) {
        if (minecraft != null) minecraft.setScreen(new InterfaceSlotScreen(this, menu, i));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        // Handled first; when fuzzyClick consumes the click, no pad or slot logic runs.
        if (fuzzyClick(button)) return true;
        int g = hoveredGear(mx, my);
        // Gear and mode pads respond only to the left button (0).
        if (g >= 0 && button == 0) {
            openSlot(g);
            return true;
        }
        int t = hoveredToggle(mx, my);
        if (t >= 0 && button == 0) {
            menuButton(InterfaceMenu.BUTTON_MODE + t);
            return true;
        }
        int c = hoveredConfig();
        // With an item on the cursor or shift held, the click falls through to super, which lets
        // the normal slot handling place or shift-move items.
        if (c >= 0 && menu.getCarried().isEmpty() && !Minecraft.getInstance().hasShiftDown()) {
            // On a filled slot, both the left and right buttons open the editor; on an empty slot,
            // nothing opens.
            if (hasGear(c) && (button == 0 || button == 1)) {
                openSlot(c);
            }
            // Other clicks on config slots are swallowed.
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Consumed so that scrolling over a config slot never reaches the base screen.
        if (hoveredConfig() >= 0) return true;
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        for (int y : ROW_Y) {
            // Each inset starts 2 pixels above its row's slot top and spans 164x20 pixels.
            GolemGui.inset(g, leftPos + 6, topPos + y - 2, 164, 20);
        }
        int ty = topPos + InterfaceMenu.TOGGLE_Y;
        int gearHover = hoveredGear(mouseX, mouseY);
        int toggleHover = hoveredToggle(mouseX, mouseY);
        for (int i = 0; i < InterfaceBlockEntity.SLOTS; i++) {
            if (hasGear(i)) {
                box(g, gearX(i), ty, gearHover == i);
                gear(g, gearX(i) + 1, ty + 1, gearHover == i ? 0xFF38D9D6 : 0xFFD8DEE6);
            }
            if (hasToggle(i)) {
                // itemMode is negated because drawModeToggle takes a fluid-mode flag.
                drawModeToggle(g, toggleX(i), ty, toggleHover == i, !menu.itemMode(i));
            }
        }
    }

    /** Mode pad: a droplet in fluid mode, a square in item mode. */
    private static void drawModeToggle(GuiGraphicsExtractor g, int x, int ty, boolean hover, boolean fluidMode) {
        box(g, x, ty, hover);
        if (fluidMode) {
            // Three shades: f is the upper body, r is the darker lower bulge and l is a highlight
            // column on its left.
            int f = 0xFF3E8CE6, r = 0xFF2A68C8, l = 0xFFCFE4FF;
            g.fill(x + 3, ty + 1, x + 5, ty + 2, f);
            g.fill(x + 2, ty + 2, x + 6, ty + 4, f);
            g.fill(x + 1, ty + 4, x + 7, ty + 6, r);
            g.fill(x + 2, ty + 6, x + 6, ty + 7, r);
            g.fill(x + 2, ty + 4, x + 3, ty + 6, l);
        } else {
            g.fill(x + 1, ty + 1, x + 7, ty + 7, 0xFF16222B);
            g.fill(x + 2, ty + 2, x + 6, ty + 6, 0xFF9AA4B4);
        }
    }

    /** The pad chassis shared by gears and mode toggles. */
    private static void box(GuiGraphicsExtractor g, int x, int y, boolean hover) {
        g.fill(x, y, x + BOX, y + BOX, 0xFF1A0F08);
        g.fill(x + 1, y + 1, x + BOX - 1, y + BOX - 1, hover ? 0xFFF2D070 : 0xFF6E4E17);
    }

    private static void gear(GuiGraphicsExtractor g, int x, int y, int color) {
        for (int r = 0; r < GEAR_ROWS.length; r++) {
            String row = GEAR_ROWS[r];
            for (int c = 0; c < row.length(); c++) {
                // Every 'X' becomes a 1x1 fill at (x + c, y + r).
                if (row.charAt(c) == 'X') g.fill(x + c, y + r, x + c + 1, y + r + 1, color);
            }
        }
    }

    /** Draws the fluid icon and amount for each fluid config slot over the stock row. */
    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        for (int i = 0; i < InterfaceBlockEntity.SLOTS; i++) {
            if (!menu.isFluidSlot(i)) continue;
            ItemStack icon = menu.configItem(i);
            int x = leftPos + 8 + i * 18;
            int y = topPos + InterfaceMenu.STOCK_Y;
            int amount = menu.fluidAmount(i);
            // The icon is skipped at zero amount. When drawGhost returns false, it falls back to
            // the plain item render with the count forced to 1.
            if (amount > 0 && !FluidIcons.drawGhost(g, font, icon, x, y, false)) {
                g.item(icon.getCount() == 1 ? icon : icon.copyWithCount(1), x, y);
            }
            // For example, 250 shows as "250"; from 1000 upward SlotAmountHelper formats the text.
            // Zero is drawn in a dimmer grey.
            String text = amount >= 1000 ? SlotAmountHelper.bucketText(amount) : Integer.toString(amount);
            small(g, text, x, y, amount > 0 ? 0xFF96F2EE : 0xFF6A7480);
        }
    }

    @Override
    protected boolean labelFluidGhosts() {
        return false;
    }

    /**
     * At half scale all coordinates are doubled. The text is right-aligned on x + 17 and placed at
     * y + 12 in screen pixels; for x = 8 the right edge is 50 in scaled space, which is 25 on
     * screen.
     */
    private void small(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        g.pose().pushMatrix();
        g.pose().scale(0.5f, 0.5f);
        g.text(font, text, (x + 17) * 2 - font.width(text), (y + 12) * 2, color, true);
        g.pose().popMatrix();
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        g.text(font, LABEL_KEEP, 8, 17, 0xFF38D9D6, false);
        g.text(font, LABEL_STOCK, 8, 57, 0xFF38D9D6, false);
        g.text(font, LABEL_INBOX, 8, 87, 0xFF38D9D6, false);
        for (int i = 0; i < InterfaceBlockEntity.SLOTS; i++) {
            if (menu.configItem(i).isEmpty()) continue;
            // These coordinates omit leftPos and topPos, matching the other label text drawn here.
            int x = 8 + i * 18;
            int y = InterfaceMenu.CONFIG_Y; // match the keep row's slot top
            int n = menu.amount(i);
            // Fluid amounts are always shown in small text, even at zero, while item amounts
            // appear only above 1, right-aligned like a stack count.
            if (menu.isFluidSlot(i)) {
                small(g, n >= 1000 ? SlotAmountHelper.bucketText(n) : Integer.toString(n), x, y, 0xFF96F2EE);
            } else if (n > 1) {
                String s = Integer.toString(n);
                g.text(font, s, x + 17 - font.width(s), y + 9, 0xFFFFFFFF, true);
            }
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int c = hoveredConfig();
        // hoveredSlot is non-null here because c >= 0 already required it.
        if (c >= 0 && menu.getCarried().isEmpty() && hoveredSlot.hasItem()) {
            ItemStack stack = hoveredSlot.getItem();
            List<Component> lines = new ArrayList<>(getTooltipFromContainerItem(stack));
            int n = menu.amount(c);
            // A fluid amount n renders as n + " mB (" + bucketText(n) + ")", and an item amount as
            // the bare number.
            lines.add(Component.translatable("gui.golem_logix.interface.keep_amount",
                    menu.isFluidSlot(c) ? n + " mB (" + SlotAmountHelper.bucketText(n) + ")" : Integer.toString(n))
                    .withStyle(ChatFormatting.AQUA));
            lines.add(SLOT_HINT);
            g.setTooltipForNextFrame(font, lines, stack.getTooltipImage(), mouseX, mouseY);
            return;
        }
        // Reached only for an empty config slot, since a filled one returned above.
        if (c >= 0 && menu.getCarried().isEmpty()) {
            g.setComponentTooltipForNextFrame(font, EMPTY_KEEP_TIP, mouseX, mouseY);
            return;
        }
        if (hoveredSlot != null && !hoveredSlot.hasItem()
                && menu.getCarried().isEmpty()
                && hoveredSlot.index >= 18
                && hoveredSlot.index < 27) {
            g.setComponentTooltipForNextFrame(font, INBOX_TIP, mouseX, mouseY);
            return;
        }
        super.extractTooltip(g, mouseX, mouseY);
        // Checked after super.extractTooltip, so the pad tooltip is set later in the frame than
        // anything super set.
        if (hoveredGear(mouseX, mouseY) >= 0) {
            g.setComponentTooltipForNextFrame(font, GEAR_TIP, mouseX, mouseY);
            return;
        }
        int i = hoveredToggle(mouseX, mouseY);
        if (i >= 0) {
            // The hover name of the config item's fluid fills the hint text in both modes.
            FluidStack fluid = InterfaceBlockEntity.containedFluid(menu.configItem(i));
            boolean fluidMode = !menu.itemMode(i);
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable(fluidMode
                            ? "gui.golem_logix.interface.mode_fluid"
                            : "gui.golem_logix.interface.mode_item"),
                    Component.translatable(fluidMode
                            ? "gui.golem_logix.interface.mode_fluid.hint"
                            : "gui.golem_logix.interface.mode_item.hint", fluid.getHoverName())
                            .withStyle(ChatFormatting.GRAY),
                    MODE_CLICK), mouseX, mouseY);
        }
    }
}
