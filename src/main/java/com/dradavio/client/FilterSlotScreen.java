package com.dradavio.client;

import com.dradavio.items.FluidGhostItem;
import com.dradavio.menu.BusMenu;
import com.dradavio.menu.GolemMenu;
import com.dradavio.menu.StockManometerMenu;
import com.dradavio.menu.StockRequesterMenu;
import com.dradavio.network.FilterSlotPayload;
import com.dradavio.system.Fuzzy;
import com.dradavio.system.Transfers;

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
 * "What to put in this slot?" popup for {@link GolemMenu} filter slots. Shows the
 * selected item, a fuzzy tag picker (item slots that can cycle only) and the amount
 * controls (keep mode / count mode).
 * Apply = Done / Enter; the popup closes itself when the slot is cleared.
 */
public class FilterSlotScreen extends Screen {
    private static final int W = 176;
    private static final Component LABEL_COUNT_WHAT = Component.translatable("gui.golem_logix.encoder.count_what");
    private static final Component LABEL_KEEP_WHAT = Component.translatable("gui.golem_logix.bus.keep_what");
    private static final Component LABEL_SLOT_WHAT = Component.translatable("gui.golem_logix.bus.slot_what");
    private static final Component LABEL_COUNT = Component.translatable("gui.golem_logix.encoder.count");
    private static final Component LABEL_KEEP = Component.translatable("gui.golem_logix.bus.keep");
    private static final Component INFO_COUNT = Component.translatable("gui.golem_logix.encoder.count_info");
    private static final Component INFO_KEEP_NONE = Component.translatable("gui.golem_logix.bus.keep_info_none");
    private static final Component KEEP_NONE_BTN = Component.translatable("gui.golem_logix.bus.keep_none");
    private static final Component TOGGLE_MODE_TIP = Component.translatable("gui.golem_logix.interface.toggle_mode");

    private final Screen parent;
    private final GolemMenu menu;
    private final int slot;
    private final boolean keep;
    private boolean count;
    private EditBox amount;
    private int left;

    private int top;
    private int h;
    private boolean fluid;
    private boolean initialized;
    /** Server-side amount last reflected in {@code amount}: the follow-along reference. */
    private int syncedAmount;
    private TagPicker picker;

    public FilterSlotScreen(Screen parent, GolemMenu menu, int slot, boolean keep) {
        super(Component.translatable("gui.golem_logix.bus.slot_title", slot + 1));
        this.parent = parent;
        this.menu = menu;
        this.slot = slot;
        this.keep = keep;
    }

    /** Opens in count mode. */
    public static FilterSlotScreen count(Screen parent, GolemMenu menu, int slot) {
        var s = new FilterSlotScreen(parent, menu, slot, true);
        s.count = true;
        return s;
    }

    private ItemStack filter() {
        return menu.getSlot(slot).getItem();
    }

    /** The ghost is authoritative; the item-vs-fluid heuristic only applies to bus cells. */
    private boolean isFluid(ItemStack f) {
        return FluidGhostItem.is(f) || menu instanceof BusMenu && !Transfers.fluidOf(f).isEmpty();
    }

    /** Current count in this mode's own unit — the popup's follow-along reference. */
    private int currentAmount(ItemStack f) {
        if (count)
            return FluidGhostItem.is(f) ? FluidGhostItem.amount(f) : f.getCount();
        if (menu instanceof StockManometerMenu mano)
            return mano.getThreshold();
        return BusMenu.keep(f);
    }

    /** Item filters only, and only in slots that can cycle fuzzy — never offer a picker
     *  the slot can't refine. */
    private boolean fuzzy() {
        return menu.canCycleFuzzy(slot) && !FluidGhostItem.is(filter());
    }

    private int tagY() {
        return keep ? 116 : 46;
    }

    protected void init() {
        // The picker instance survives rebuilds, so re-init after a resize or mode flip keeps its
        // scroll and selection; it is dropped only once the slot can no longer cycle fuzzy.
        picker = !fuzzy() ? null : picker != null ? picker : new TagPicker(menu, slot, filter());
        // Panel height follows the picker: e.g. a keep popup with no picker is 116 + 4 + 24 = 144
        // tall, leaving 24 below for the bottom button row.
        h = tagY() + (picker != null ? picker.height() + 6 : 4) + 24;
        left = (width - W) / 2;
        top = (height - h) / 2;
        if (picker != null)
            picker.place(left + 8, top + tagY(), 160);
        var f = filter();
        var nextFluid = isFluid(f);
        // A mode change only counts after the first init; the very first build has no previous
        // unit to compare against.
        var modeChanged = initialized && nextFluid != fluid;
        fluid = nextFluid;
        initialized = true;
        if (keep)
            initAmountControls(f, modeChanged);
        // Requester cells that can hold either an item or a fluid get an in-place mode toggle.
        if (keep && menu instanceof StockRequesterMenu && StockRequesterMenu.fluidSwitchable(f)) {
            addRenderableWidget(new GolemButton(left + 8, top + h - 22, 70, 16, () -> Component
                    .translatable(FluidGhostItem.is(filter()) ? "gui.golem_logix.interface.mode_fluid" : "gui.golem_logix.interface.mode_item"),
                    () -> TOGGLE_MODE_TIP, () -> false,
                    b -> ClientPacketDistributor.sendToServer(new FilterSlotPayload(menu.containerId, slot, StockRequesterMenu.TOGGLE_FLUID))));
        }
        addRenderableWidget(new GolemButton(left + 80, top + h - 22, 42, 16, SlotAmountHelper.CLEAR_LABEL, b -> {
            ClientPacketDistributor.sendToServer(new FilterSlotPayload(menu.containerId, slot, -1));
            // Closing right after Clear avoids one tick of showing an emptied slot before tick()
            // notices it.
            onClose();
        }));
        addRenderableWidget(new GolemButton(left + 124, top + h - 22, 44, 16, SlotAmountHelper.DONE_LABEL, b -> {
            apply();
            onClose();
        }));
    }

    private void initAmountControls(ItemStack f, boolean modeChanged) {
        int serverAmount = currentAmount(f);
        // Mode flipped (item ↔ fluid): the old field's text is in the wrong unit.
        var initial = amount != null && !modeChanged ? amount.getValue() : Integer.toString(serverAmount);
        syncedAmount = serverAmount;
        // Up to seven digits with an optional bucket suffix, in either Latin or Cyrillic case, so
        // bucket amounts can be typed directly.
        amount = SlotAmountHelper.createAmountBox(font, left + 62, top + 50, 58, 8, "\\d{1,7}[bB\u0432\u0412]?", initial);
        addRenderableWidget(amount);
        setInitialFocus(amount);
        var deltas = fluid ? SlotAmountHelper.FLUID_DELTAS : SlotAmountHelper.ITEM_DELTAS;
        for (int k = 0; k < deltas.length; k++) {
            int d = deltas[k];
            addRenderableWidget(new GolemButton(left + 8 + k * 27, top + 70, 25, 14, Component.literal(SlotAmountHelper.deltaLabel(d)),
                    b -> set((int) Math.max(0, Math.min((long) Integer.MAX_VALUE, (long) value() + d)))));
        }
        // Guards against a zero max stack size so the item presets never collapse to all zeros.
        int stack = Math.max(1, f.getMaxStackSize());
        int[] presets = count
                ? (fluid ? new int[]{100, 250, 1000, 4000, 16000} : new int[]{1, 2, 4, 8, 16, 64})
                : (fluid ? new int[]{0, 1000, 4000, 16000, 64000} : new int[]{0, Math.max(1, stack / 4), stack, stack * 4, stack * 16});
        // Buttons share 160 px with 2 px gaps: five presets give (160 - 8) / 5 = 30 px each, six
        // give (160 - 10) / 6 = 25.
        int pw = (160 - (presets.length - 1) * 2) / presets.length;
        for (int k = 0; k < presets.length; k++) {
            int p = presets[k];
            // 0 = keep none.
            var label = p == 0 ? KEEP_NONE_BTN : Component.literal(fluid ? SlotAmountHelper.bucketText(p) : Integer.toString(p));
            addRenderableWidget(new GolemButton(left + 8 + k * (pw + 2), top + 88, pw, 14, label, b -> set(p)));
        }
    }

    private int value() {
        return SlotAmountHelper.parseAmount(amount.getValue(), fluid, 0);
    }

    private void set(int v) {
        // Count mode never goes below 1 and caps items at 99.
        amount.setValue(Integer.toString(Math.max(count ? 1 : 0, count && !fluid ? Math.min(99, v) : v)));
    }

    private void apply() {
        // Only keep popups carry an amount; a plain slot popup sends nothing on Done or Enter.
        if (keep)
            ClientPacketDistributor.sendToServer(new FilterSlotPayload(menu.containerId, slot, value()));
    }

    @Override
    public void tick() {
        super.tick();
        var f = filter();
        if (f.isEmpty()) {
            onClose(); // the slot was cleared elsewhere
            return;
        }
        if (isFluid(f) != fluid) {
            // Returning here matters: the old field's text is in the other unit and must not be
            // compared against syncedAmount.
            rebuildWidgets(); // mode flipped
            return;
        }
        // Follow-along: keep the field tracking server-side changes made while the
        // popup is open — unless the player has typed their own value, which always wins.
        if (keep && amount != null) {
            int now = currentAmount(f);
            if (now != syncedAmount) {
                // The field follows only while it still shows the last synced value; any edit by
                // the player stops the follow.
                if (amount.getValue().equals(Integer.toString(syncedAmount)))
                    amount.setValue(Integer.toString(now));
                // The reference moves even when the field is left alone, so a later server change
                // is compared against the newest value.
                syncedAmount = now;
            }
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of closing the whole GUI stack.
        if (minecraft != null)
            minecraft.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        GolemGui.panel(g, left, top, W, h);
        GolemGui.slot(g, left + 8, top + 20);       // the popup's own preview slot
        if (keep)
            GolemGui.inset(g, left + 58, top + 46, 66, 16); // the amount box's frame
        if (picker != null)
            picker.background(g);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The picker gets first refusal on clicks and scrolls; only unhandled input reaches the
        // widgets.
        return picker != null && picker.clicked(event.x(), event.y(), event.button()) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return picker != null && picker.scrolled(sy) || super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Title, then the selected item's name and what this slot does.
        g.text(font, title, left + 8, top + 7, 0xFFE8D8B0, false);
        var cfg = filter();
        var plain = Fuzzy.plain(cfg);
        // Fluid ghosts draw as a swatch; anything else as a single item.
        if (!FluidIcons.drawGhost(g, font, cfg, left + 9, top + 21, false))
            g.item(plain.getCount() == 1 ? plain : plain.copyWithCount(1), left + 9, top + 21);
        // Labels are cut to fit the panel.
        var lang = Language.getInstance();
        g.text(font, lang.getVisualOrder(font.substrByWidth(plain.getHoverName(), 138)), left + 30, top + 20, 0xFF38D9D6, false);
        var what = count ? LABEL_COUNT_WHAT : keep ? LABEL_KEEP_WHAT : LABEL_SLOT_WHAT;
        g.text(font, lang.getVisualOrder(font.substrByWidth(what, 138)), left + 30, top + 30, 0xFFA89880, false);
        if (keep) {
            g.text(font, count ? LABEL_COUNT : LABEL_KEEP, left + 8, top + 52, 0xFFE8D8B0, false);
            g.text(font, fluid ? SlotAmountHelper.UNIT_MB : SlotAmountHelper.UNIT_ITEMS, left + 128, top + 50, 0xFFA89880, false);
            // The info line is re-parsed every frame, so it reflects the typed value before Done
            // is pressed.
            int v = value();
            var info = count ? INFO_COUNT
                    : v == 0 ? INFO_KEEP_NONE
                            : Component.translatable("gui.golem_logix.bus.keep_info",
                                    fluid ? SlotAmountHelper.bucketText(v) : Integer.toString(v));
            g.text(font, lang.getVisualOrder(font.substrByWidth(info, 160)), left + 8, top + 106, 0xFF8A7A66, false);
        }
        if (picker != null)
            picker.extract(g, font, cfg, mouseX, mouseY);
        // Tooltip last, over the preview slot.
        if (mouseX >= left + 8 && mouseX < left + 26 && mouseY >= top + 20 && mouseY < top + 38)
            g.setTooltipForNextFrame(font, cfg, mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (SlotAmountHelper.isEnterKey(event.key())) {
            apply(); // Enter = Done
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    public boolean isPauseScreen() {
        return false;
    }
}
