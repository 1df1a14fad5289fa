/*
 * Popup for one interface slot that edits how much of its configured item or fluid is kept, and
 * sends that amount to the server. init lays out the widgets from the menu's current state, and
 * all typed or button-driven values pass through clamp into the range 1 to the slot maximum. Done
 * or Enter sends the value through apply, Clear sends -1, and each then returns to the parent
 * screen. tick watches the menu, closing when the config empties, rebuilding when the unit flips
 * between items and fluid, and refreshing the box only if the user has not edited it. A fuzzy
 * slot's tag picker sees clicks and scrolls before the other widgets.
 */
package com.dradavio.client;

import com.dradavio.blockentity.InterfaceBlockEntity;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.menu.InterfaceMenu;
import com.dradavio.network.InterfaceAmountPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Per-slot amount popup. The amount is the buffer size the interface keeps stocked.
 * Fuzzy slots gain a tag dropdown. Done or Enter applies the value and returns to the
 * main screen.
 */
public class InterfaceSlotScreen extends Screen {

    /**
     * Panel width; BASE_H is the panel height without a tag picker, and TAG_Y is the picker's
     * offset from the panel top.
     */
    private static final int W = 176;
    private static final int BASE_H = 150;
    private static final int TAG_Y = 128;
    private static final Component LABEL_KEEP_ITEMS = Component.translatable("gui.golem_logix.interface.keep_items");
    private static final Component LABEL_AMOUNT = Component.translatable("gui.golem_logix.interface.amount");
    private static final Component LABEL_TYPE_HINT = Component
            .translatable("gui.golem_logix.interface.type_hint").withStyle(ChatFormatting.ITALIC);
    private static final Component TOGGLE_MODE_TIP = Component.translatable("gui.golem_logix.interface.toggle_mode");

    private final InterfaceScreen parent;
    private final InterfaceMenu menu;
    private final int slot;
    private EditBox amount;
    private int left, top, h;
    private TagPicker picker;
    private boolean fluid;
    private boolean initialized;
    private int synced; // last amount value seen from the menu; refreshes don't clobber edits

    public InterfaceSlotScreen(InterfaceScreen parent, InterfaceMenu menu, int slot) {
        super(Component.translatable("gui.golem_logix.interface.slot_title", slot + 1));
        this.parent = parent;
        this.menu = menu;
        this.slot = slot;
    }

    static String bucketText(int mb) {
        return SlotAmountHelper.bucketText(mb);
    }

    @Override
    protected void init() {
        // Keep the picker across widget rebuilds; drop it once the slot can't cycle fuzzy.
        this.picker = !menu.canCycleFuzzy(slot) ? null
                : (this.picker != null ? this.picker : new TagPicker(menu, slot, menu.configItem(slot)));
        // The panel grows by the picker's height plus a 4-pixel gap, and left/top centre it on
        // screen.
        h = BASE_H + (picker != null ? picker.height() + 4 : 0);
        left = (width - W) / 2;
        top = (height - h) / 2;
        if (picker != null) {
            picker.place(left + 8, top + TAG_Y, W - 16);
        }

        // The mode toggle changes what is kept, so the parsed value's meaning shifts with it.
        boolean nextFluid = menu.isFluidSlot(slot);
        // The first init never counts as a mode change; only a later rebuild with a different unit
        // does.
        boolean modeChanged = initialized && nextFluid != fluid;
        fluid = nextFluid;
        initialized = true;
        synced = menu.amount(slot);
        // Keep what the user typed across rebuilds, unless the unit changed; then start
        // from the server's current value.
        String initial = amount != null && !modeChanged ? amount.getValue() : Integer.toString(synced);
        // The filter allows up to six digits plus an optional single suffix letter from the listed
        // set; value() parses it with the current unit and the last synced amount.
        amount = SlotAmountHelper.createAmountBox(font, left + 62, top + 50, 58, 7, "\\d{1,6}[bB\u0432\u0412]?", initial);
        addRenderableWidget(amount);
        setInitialFocus(amount);

        // +/- buttons; deltas are in the amount's unit (mB for fluids)
        int[] deltas = fluid ? SlotAmountHelper.FLUID_DELTAS : SlotAmountHelper.ITEM_DELTAS;
        // Delta buttons are 25 pixels wide and spaced every 27 pixels from the panel's left
        // margin.
        for (int k = 0; k < deltas.length; k++) {
            int d = deltas[k];
            addRenderableWidget(new GolemButton(left + 8 + k * 27, top + 70, 25, 14,
                Component.literal(SlotAmountHelper.deltaLabel(d)), b -> change(d)));
        }
        // presets, limited to the slot's maximum
        List<Integer> presets = presets();
        // Preset buttons share the 160-pixel inner width with 2-pixel gaps, e.g. four presets give
        // (160 - 6) / 4 = 38 pixels each.
        int pw = (W - 16 - (presets.size() - 1) * 2) / presets.size();
        for (int k = 0; k < presets.size(); k++) {
            int p = presets.get(k);
            addRenderableWidget(new GolemButton(left + 8 + k * (pw + 2), top + 88, pw, 14,
                Component.literal(fluid ? bucketText(p) : Integer.toString(p)), b -> set(p)));
        }

        ItemStack cfg = menu.configItem(slot);
        // The mode button only appears for a real container holding a fluid, not for a fluid ghost
        // item or a stack with no fluid.
        boolean container = !FluidGhostItem.is(cfg)
            && !InterfaceBlockEntity.containedFluid(cfg).isEmpty();
        GolemButton mode = addRenderableWidget(new GolemButton(left + 8, top + h - 24, 70, 16,
            () -> Component.translatable(menu.itemMode(slot)
                ? "gui.golem_logix.interface.mode_item" : "gui.golem_logix.interface.mode_fluid"),
            () -> TOGGLE_MODE_TIP, () -> false, b -> toggleMode()));
        mode.visible = container; // neither a plain item nor a ghost picks modes

        addRenderableWidget(new GolemButton(left + 80, top + h - 24, 42, 16, SlotAmountHelper.CLEAR_LABEL, b -> {
            // An amount of -1 is sent as the clear request for this slot.
            ClientPacketDistributor.sendToServer(new InterfaceAmountPayload(menu.containerId, slot, -1));
            onClose();
        }));
        addRenderableWidget(new GolemButton(left + 124, top + h - 24, 44, 16, SlotAmountHelper.DONE_LABEL, b -> {
            apply();
            onClose();
        }));
    }

    private List<Integer> presets() {
        List<Integer> out = new ArrayList<>();
        // The maximum is floored at 1, so the item presets always include 1; e.g. max 64 gives 1,
        // 16, 32, 64, while max 3 gives 1, 0, 1, 3, filtered to 1 and 3.
        int max = Math.max(1, menu.maxAmount(slot));
        int[] base = fluid ? new int[] { 1000, 4000, 16000, 64000, 256000 }
            : new int[] { 1, max / 4, max / 2, max };
        for (int v : base) {
            if (v >= 1 && v <= max && !out.contains(v)) out.add(v);
        }
        return out;
    }

    private int value() {
        return clamp(SlotAmountHelper.parseAmount(amount.getValue(), fluid, synced));
    }

    private int clamp(int v) {
        // Result always lies in [1, max(1, maxAmount)]; e.g. with max 64, 100 becomes 64 and 0
        // becomes 1.
        return Math.max(1, Math.min(Math.max(1, menu.maxAmount(slot)), v));
    }

    private void set(int v) {
        amount.setValue(Integer.toString(clamp(v)));
    }

    private void change(int delta) {
        int step = Math.abs(delta);
        int v = value();
        int next;
        if (delta > 0) {
            // Starting from 1, a +16 button gives 16 rather than 17, while +1 still gives 2; a
            // downward step below 1 is caught by clamp, e.g. 16 - 16 = 0 becomes 1.
            next = v == 1 && step > 1 ? step : v + delta; // snap up from 1 instead of +1
        } else {
            next = v + delta;
        }
        set(next);
    }

    private void apply() {
        ClientPacketDistributor.sendToServer(new InterfaceAmountPayload(menu.containerId, slot, value()));
    }

    private void toggleMode() {
        // Sending first means the typed value is not lost when the mode switch makes tick rebuild
        // the widgets with a new unit.
        apply(); // send the typed amount before switching mode
        if (minecraft != null && minecraft.gameMode != null) {
            // Each slot has its own button id, offset from BUTTON_MODE by the slot index.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, InterfaceMenu.BUTTON_MODE + slot);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Close once the slot's config is cleared.
        if (menu.configItem(slot).isEmpty()) {
            onClose();
            return;
        }
        // Rebuild when the slot switches between item and fluid units.
        if (menu.isFluidSlot(slot) != fluid) {
            rebuildWidgets();
            return;
        }
        // Keep the amount fresh, but never clobber what the user is typing.
        int now = menu.amount(slot);
        if (now != synced) {
            // Only replace the text if it still equals the last synced value; e.g. synced 16 and
            // box "16" with server 32 shows 32, but a box reading "20" stays, and synced still
            // advances to 32.
            if (amount.getValue().equals(Integer.toString(synced))) {
                amount.setValue(Integer.toString(now));
            }
            synced = now;
        }
    }

    @Override
    public void onClose() {
        // Clear, Done and Enter all end here, so the popup goes back to the parent screen instead
        // of closing the GUI.
        if (minecraft != null) minecraft.setScreen(parent); // back to the parent screen
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        GolemGui.panel(g, left, top, W, h);
        GolemGui.slot(g, left + 8, top + 20);
        // inset well behind the amount box
        GolemGui.inset(g, left + 58, top + 46, 66, 16);
        if (picker != null) picker.background(g);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The tag picker gets clicks first.
        if (picker != null && picker.clicked(event.x(), event.y(), event.button())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // A scroll the picker consumes does not reach the screen's own widgets.
        if (picker != null && picker.scrolled(sy)) return true;
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.text(font, title, left + 8, top + 7, 0xFFE8D8B0, false);

        ItemStack cfg = menu.configItem(slot);
        // Ghost icons get the fluid's overlay; real items draw as themselves.
        if (!FluidIcons.drawGhost(g, font, cfg, left + 9, top + 21, false)) {
            // A single-count copy is used when the config stack holds more than one.
            g.item(cfg.getCount() == 1 ? cfg : cfg.copyWithCount(1), left + 9, top + 21);
        }
        Language lang = Language.getInstance();
        // Width left for the name and mode lines to the right of the icon, ending 8 pixels from
        // the panel's right edge.
        int max = W - 16 - 22;
        g.text(font, lang.getVisualOrder(font.substrByWidth(cfg.getHoverName(), max)), left + 30, top + 20, 0xFF38D9D6, false);
        Component mode = fluid
            ? Component.translatable("gui.golem_logix.interface.keep_fluid", InterfaceBlockEntity.containedFluid(cfg).getHoverName())
            : LABEL_KEEP_ITEMS;
        g.text(font, lang.getVisualOrder(font.substrByWidth(mode, max)), left + 30, top + 30, 0xFFA89880, false);
        g.text(font, LABEL_AMOUNT, left + 8, top + 52, 0xFFE8D8B0, false);
        g.text(font, fluid ? SlotAmountHelper.UNIT_MB : SlotAmountHelper.UNIT_ITEMS, left + 128, top + 50, 0xFFA89880, false);

        // The info line shows the clamped parse of the current text, so it follows typing before
        // anything is sent.
        int v = value();
        Component info = fluid
            ? Component.translatable("gui.golem_logix.interface.fluid_info",
                bucketText(v), bucketText(menu.maxAmount(slot)))
            : Component.translatable("gui.golem_logix.interface.item_info", menu.maxAmount(slot));
        g.text(font, lang.getVisualOrder(font.substrByWidth(info, W - 16)), left + 8, top + 106, 0xFF8A7A66, false);
        g.text(font, lang.getVisualOrder(font.substrByWidth(LABEL_TYPE_HINT, W - 16)), left + 8, top + 115, 0xFF6A5A48, false);

        // drawn after the labels so an open list covers them
        if (picker != null) picker.extract(g, font, cfg, mouseX, mouseY);

        // The hover area matches the 18-pixel slot drawn in extractBackground at (left + 8, top +
        // 20).
        if (mouseX >= left + 8 && mouseX < left + 26 && mouseY >= top + 20 && mouseY < top + 38) {
            g.setTooltipForNextFrame(font, cfg, mouseX, mouseY);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter behaves like Done: send the clamped value, then return to the parent.
        if (SlotAmountHelper.isEnterKey(event.key())) {
            apply();
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while the popup is open.
        return false;
    }
}
