/*
 * Base screen for golem container menus. It draws the framed panel, the slot frames, an optional
 * upgrade column with greyed hints of the suggested module, and an optional priority panel and
 * column of side icon buttons. Buttons send their ids to the server menu, and the fuzzy cycle
 * sends its own payload. Side buttons are re-packed on every tick and every rendered frame.
 * extraAreas caches the chrome rects, keyed on the visible button count. Subclasses must add
 * panels and buttons after super.init(), because init resets the button list and leftPos/topPos
 * are only valid then.
 */
package com.dradavio.client;

import com.dradavio.menu.GolemMenu;
import com.dradavio.menu.Priority;
import com.dradavio.system.Fuzzy;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shared golem-GUI chrome: the framed panel, player-inventory label, and drawn slot frames.
 */
public abstract class GolemScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {

    /**
     * Each icon stack is built on the first get() and then reused, so the per-frame icon lookups
     * allocate nothing.
     */
    private static final Supplier<ItemStack> ICON_REDSTONE =
            Suppliers.memoize(() -> new ItemStack(Items.REDSTONE));
    private static final Supplier<ItemStack> ICON_REDSTONE_TORCH =
            Suppliers.memoize(() -> new ItemStack(Items.REDSTONE_TORCH));
    private static final Supplier<ItemStack> ICON_LEVER =
            Suppliers.memoize(() -> new ItemStack(Items.LEVER));
    private static final Supplier<ItemStack> ICON_REPEATER =
            Suppliers.memoize(() -> new ItemStack(Items.REPEATER));

    private static final Component PRIORITY_LABEL = Component.translatable("gui.golem_logix.priority");
    private static final Component PRIORITY_RESET = Component.translatable("gui.golem_logix.priority.reset");
    private static final Component PRIORITY_TOOLTIP =
            Component.translatable("gui.golem_logix.priority.tooltip");
    private static final Component FUZZY_HINT_BUS =
            Component.translatable("tooltip.golem_logix.fuzzy.hint_bus").withStyle(ChatFormatting.DARK_GRAY);
    private static final Component FUZZY_HINT =
            Component.translatable("tooltip.golem_logix.fuzzy.hint").withStyle(ChatFormatting.DARK_GRAY);
    private static final Component SLOT_WINDOW_HINT =
            Component.translatable("tooltip.golem_logix.slot_window_hint").withStyle(ChatFormatting.DARK_GRAY);

    protected GolemScreen(T menu, Inventory inv, Component title, int w, int h) {
        super(menu, inv, title, w, h);
    }

    /**
     * Stays null until addPriorityPanel runs; extractLabels draws the priority label and value
     * only when it is set.
     */
    private IntSupplier priorityValue;
    private int priorityX, priorityY;

    /**
     * x and y are relative to the GUI origin, and the panel is 54 px wide. The label sits at y and
     * the value at y+11. Two rows of 26-px buttons with a 2-px gap sit at y+22 and y+38, and the
     * full-width reset button sits at y+54. Button positions are absolute, so this needs
     * leftPos/topPos from super.init().
     */
    protected void addPriorityPanel(int x, int y, IntSupplier value) {
        priorityValue = value;
        priorityX = x; priorityY = y;
        int bx = leftPos + x, by = topPos + y;
        addRenderableWidget(new GolemButton(bx, by + 22, 26, 14, Component.literal("-1"), b -> menuButton(Priority.BUTTON_MINUS_1)));
        addRenderableWidget(new GolemButton(bx + 28, by + 22, 26, 14, Component.literal("+1"), b -> menuButton(Priority.BUTTON_PLUS_1)));
        addRenderableWidget(new GolemButton(bx, by + 38, 26, 14, Component.literal("-10"), b -> menuButton(Priority.BUTTON_MINUS_10)));
        addRenderableWidget(new GolemButton(bx + 28, by + 38, 26, 14, Component.literal("+10"), b -> menuButton(Priority.BUTTON_PLUS_10)));
        addRenderableWidget(new GolemButton(bx, by + 54, 54, 12, () -> PRIORITY_RESET, () -> PRIORITY_TOOLTIP,
                () -> false, b -> menuButton(Priority.BUTTON_RESET)));
    }

    /**
     * Sends the id to the server-side menu through the game mode; does nothing when there is no
     * client or game mode.
     */
    protected void menuButton(int id) {
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /**
     * Number of visible side buttons after the last re-pack. It sets the placement slot and acts
     * as the rebuild key for extraAreas.
     */
    private int sideButtons = 0;
    protected final List<IconButton> sideButtonWidgets = new ArrayList<>();

    protected void addSideButton(Supplier<ItemStack> icon, Supplier<Component> tip,
                                 BooleanSupplier visible, BooleanSupplier lit, int menuButtonId) {
        // The initial position uses the current count, but updateSideButtons re-packs the whole
        // column straight away anyway.
        IconButton button = new IconButton(leftPos - 21, topPos + 4 + sideButtons * 20,
                icon, tip, visible, lit, b -> menuButton(menuButtonId));
        sideButtonWidgets.add(button);
        addRenderableWidget(button);
        updateSideButtons();
    }

    /**
     * Each supplier reads the current mode on every call. The icon follows the mode, and the
     * button shows only when a GolemMenu has the redstone upgrade. It is lit for any mode but
     * IGNORE. The tooltip has three lines: the title, the mode name and a grey hint under the key
     * plus ".hint".
     */
    protected void addRedstoneButton(Supplier<RedstoneMode> mode) {
        addSideButton(
                () -> switch (mode.get()) {
                    case IGNORE -> ICON_REDSTONE.get();
                    case HIGH -> ICON_REDSTONE_TORCH.get();
                    case LOW -> ICON_LEVER.get();
                    case PULSE -> ICON_REPEATER.get();
                },
                () -> Component.translatable("gui.golem_logix.redstone.title").append("\n")
                        .append(Component.translatable(mode.get().key())).append("\n")
                        .append(Component.translatable(mode.get().key() + ".hint").withStyle(ChatFormatting.GRAY)),
                () -> menu instanceof GolemMenu gm && gm.hasUpgrade(UpgradeType.REDSTONE),
                () -> mode.get() != RedstoneMode.IGNORE,
                GolemMenu.BUTTON_REDSTONE);
    }

    @Override
    protected void init() {
        super.init();
        // init can run again for the same screen, so the list and count restart empty before the
        // subclass adds its buttons again.
        sideButtonWidgets.clear();
        sideButtons = 0;
        // Computed here because it depends on leftPos/topPos, which super.init() has just set.
        cachedUpgradePanel = computeUpgradePanel();
        // No real count is negative, so -1 forces extraAreas to rebuild on its next call.
        cachedExtraAreasSideButtons = -1;
        titleLabelX = 8;
        titleLabelY = 6;
        inventoryLabelX = 8;
        inventoryLabelY = imageHeight - 94;
    }

    /**
     * With 3 upgrade slots, the rect starts 5 px left of and above the first slot. It is 26 wide
     * (a 16-px item plus 5 px each side) and 3*18+8 = 62 tall. It is null when the menu has no
     * upgrade slots.
     */
    private Rect2i computeUpgradePanel() {
        if (menu instanceof GolemMenu gm && gm.hasUpgradeSlots()) {
            Slot first = menu.slots.get(gm.upgradeStart());
            int n = gm.upgradeEnd() - gm.upgradeStart();
            return new Rect2i(leftPos + first.x - 5, topPos + first.y - 5, 26, n * 18 + 8);
        }
        return null;
    }

    /** Re-pack the visible side buttons into a column. */
    protected void updateSideButtons() {
        // Hidden buttons are skipped, so visible ones stack without gaps at 20-px steps. With
        // three buttons and the middle one hidden, the first sits at topPos+4 and the third at
        // topPos+24.
        int count = 0;
        for (IconButton b : sideButtonWidgets) {
            if (b.updateVisibility()) {
                b.setX(leftPos - 21);
                b.setY(topPos + 4 + count * 20);
                count++;
            }
        }
        sideButtons = count;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A change in visibility, such as an upgrade being inserted, moves the buttons by the next
        // tick.
        updateSideButtons();
    }

    private Rect2i cachedUpgradePanel;
    private List<Rect2i> cachedExtraAreas = List.of();
    private int cachedExtraAreasSideButtons = -1; // rebuild key (side buttons re-pack after init)

    protected Rect2i upgradePanel() { return cachedUpgradePanel; }

    /** Extra chrome rects that belong to this screen (the upgrade column + the side tab). */
    public List<Rect2i> extraAreas() {
        // The upgrade panel is fixed after init, so only a change in the visible button count
        // makes the list stale.
        if (cachedExtraAreasSideButtons != sideButtons) {
            cachedExtraAreasSideButtons = sideButtons; // hover-stable; rebuilt only when buttons change
            Rect2i up = upgradePanel();
            if (up == null && sideButtons == 0) {
                cachedExtraAreas = List.of();
            } else {
                List<Rect2i> out = new java.util.ArrayList<>(2);
                if (up != null) out.add(up);
                // The tab reaches 2 px further left than the buttons (leftPos-23 against -21).
                // With 2 visible buttons it is 2*20+2 = 42 px tall, starting at topPos+2.
                if (sideButtons > 0) out.add(new Rect2i(leftPos - 23, topPos + 2, 23, sideButtons * 20 + 2));
                cachedExtraAreas = out;
            }
        }
        return cachedExtraAreas;
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop) {
        // A click inside the upgrade column or side tab does not count as outside the GUI, so a
        // carried stack is not treated as dropped outside.
        for (Rect2i r : extraAreas())
            if (r.contains((int) mouseX, (int) mouseY)) return false;
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // Draw order matters: main panel, upgrade panel, subclass extras, slot frames, ghosts and
        // then the overlay, each one over the ones before.
        GolemGui.panel(g, leftPos, topPos, imageWidth, imageHeight);
        Rect2i up = upgradePanel();
        if (up != null) GolemGui.panel(g, up.getX(), up.getY(), up.getWidth(), up.getHeight());
        renderExtraBg(g, partialTick, mouseX, mouseY);
        // Frames start 1 px up and left of the slot so the 18-px frame surrounds the 16-px item;
        // inactive slots get no frame.
        for (Slot slot : menu.slots)
            if (slot.isActive()) GolemGui.slot(g, leftPos + slot.x - 1, topPos + slot.y - 1);
        // Greyed ghost of the recommended module in each still-empty upgrade slot.
        if (up != null && menu instanceof GolemMenu gm && gm.upgradeSpec() != null) {
            // Shared list; only rebuilt when the spec identity or the secret unlock changes
            // (never per frame), so the hint pass allocates nothing steady-state.
            List<ItemStack> hints = cachedUpgradeHints(gm.upgradeSpec());
            // k is the position within the upgrade range, which matches the index in the spec's
            // hint list.
            for (int i = gm.upgradeStart(); i < gm.upgradeEnd(); i++) {
                Slot s = menu.slots.get(i);
                int k = i - gm.upgradeStart();
                // Hints are drawn only in empty slots. The size check guards a spec with fewer
                // entries than upgrade slots, and empty stacks (no type, or Temper while locked)
                // are skipped.
                if (!s.hasItem() && k < hints.size() && !hints.get(k).isEmpty()) {
                    int x = leftPos + s.x, y = topPos + s.y;
                    g.item(hints.get(k), x, y);
                    g.fill(x, y, x + 16, y + 16, 0xA8241A12); // translucent sheet so it reads as a ghost
                }
            }
        }
        renderOverlay(g, partialTick, mouseX, mouseY); // drawn after the ghosts
    }

    private boolean cachedHintsSecrets;
    private List<ItemStack> cachedHints = List.of();

    /**
     * The spec is compared by reference, so a different but equal spec instance still causes a
     * rebuild.
     */
    private List<ItemStack> cachedUpgradeHints(UpgradeSpec spec) {
        // The secret unlock state is part of the cache key, so unlocking
        // refreshes the Temper hint.
        boolean secrets = ClientSecrets.all();
        // cachedHintsSpec starts null and the caller passes a non-null spec, so the first call
        // always builds the list.
        if (cachedHintsSpec != spec || cachedHintsSecrets != secrets) {
            cachedHintsSpec = spec;
            cachedHintsSecrets = secrets;
            cachedHints = upgradeHints(spec, secrets);
        }
        return cachedHints;
    }
    private UpgradeSpec cachedHintsSpec;

    /**
     * Builds one stack per spec slot. A slot with no type gets EMPTY, and Temper gets an AIR stack
     * while secrets are locked. Both count as empty, so no ghost is drawn for them.
     */
    private static List<ItemStack> upgradeHints(UpgradeSpec spec, boolean secretsUnlocked) {
        List<ItemStack> out = new ArrayList<>(spec.slots());
        for (int i = 0; i < spec.slots(); i++) {
            UpgradeType t = spec.typeAt(i);
            out.add(t == null ? ItemStack.EMPTY : new ItemStack(switch (t) {
                case SPEED -> com.dradavio.init.ModItems.COMPRESSED_COPROCESSOR.get();
                case CRAFTING -> com.dradavio.init.ModItems.AUTOCRAFT_MODULE.get();
                case REDSTONE -> com.dradavio.init.ModItems.REDSTONE_MODULE.get();
                case FUZZY -> com.dradavio.init.ModItems.FUZZY_CARD.get();
                // While secrets are locked the Temper slot shows no hint.
                case TEMPER -> secretsUnlocked
                        ? com.dradavio.init.ModItems.PLASMA_TEMPER.get() : Items.AIR;
            }));
        }
        return out;
    }

    /** Hook for screen-specific chrome drawn after the panels. */
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {}

    /** Late chrome drawn OVER slots and their ghosts. */
    protected void renderOverlay(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {}

    @Override
    protected void extractSlot(GuiGraphicsExtractor g, Slot slot, int mouseX, int mouseY) {
        // When a fluid ghost is drawn, it replaces all normal slot rendering for that slot,
        // including the count and fuzzy mark.
        if (FluidIcons.drawGhost(g, font, slot.getItem(), slot.x, slot.y, labelFluidGhosts())) return;
        super.extractSlot(g, slot, mouseX, mouseY);
        // Show an explicit "1" on a single item in a stackable upgrade slot.
        if (menu instanceof GolemMenu up
                && (slot.getItem().getCount() == 1 && up.hasUpgradeSlots()
                && slot.index >= up.upgradeStart() && slot.index < up.upgradeEnd()
                && slot.getMaxStackSize() > 1)) {
            // Upgrade slots that hold only one item (max stack 1) get no label, because the count
            // test above requires a stackable slot.
            g.itemDecorations(font, slot.getItem(), slot.x, slot.y, "1");
        }
        // Fuzzy indicator on marked slots: ≈ for item matching, # when matching
        // by tag. Small, in the corner.
        if (menu instanceof GolemMenu gm && slot.hasItem() && gm.fuzzyActive(slot.index)) {
            // A non-null tag from Fuzzy means tag matching. The push/pop keeps the translate and
            // 0.75 scale from leaking into later slots.
            String mark = Fuzzy.tag(slot.getItem()) != null ? "#" : "≈";
            g.pose().pushMatrix();
            g.pose().translate(slot.x + 10.5f, slot.y - 1f);
            g.pose().scale(0.75f, 0.75f);
            g.text(font, mark, 0, 0, 0xFF38D9D6, true);
            g.pose().popMatrix();
        }
    }

    /** First N menu slots behave as filter slots; -1 = none. */
    protected int filterSlots() { return -1; }

    /** Whether the slot window keeps item amounts. */
    protected boolean keepsAmounts() { return false; }

    /** Which filter slot is under (x, y); -1 = none. The 18×18 hit box
     *  includes the slot frame, like the vanilla slot hover test. */
    protected int filterSlotAt(double x, double y) {
        // Bounded by both filterSlots() and the slot count; with the default -1 the loop never
        // runs. For slot.x = 8, the hit range is leftPos+7 inclusive to leftPos+25 exclusive, 18
        // px in all.
        for (int i = 0; i < filterSlots() && i < menu.slots.size(); i++) {
            Slot slot = menu.getSlot(i);
            if (x >= leftPos + slot.x - 1 && x < leftPos + slot.x + 17
                    && y >= topPos + slot.y - 1 && y < topPos + slot.y + 17) return i;
        }
        return -1;
    }

    /** The slot window for one slot; subclasses may swap in their own. */
    protected FilterSlotScreen slotWindow(GolemMenu gm, int slot) {
        return new FilterSlotScreen(this, gm, slot, keepsAmounts());
    }

    /** Middle-click a filled filter slot to open its slot window.
     *  @return whether the window opened (so the caller can swallow the event) */
    protected boolean slotWindowClick(double x, double y, int button) {
        // Only the middle button (2) looks up a filter slot; any other button goes straight to -1.
        int i = button == 2 ? filterSlotAt(x, y) : -1;
        // An empty filter slot, or a menu that is not a GolemMenu, falls through to the fuzzy
        // check and then the default click.
        if (i >= 0 && menu.getSlot(i).hasItem() && minecraft != null
                && menu instanceof GolemMenu gm) {
            minecraft.setScreen(slotWindow(gm, i));
            return true;
        }
        return false;
    }

    /** Ctrl+click or middle-click a filled slot to cycle its fuzzy mode.
     *  @return whether the gesture was consumed */
    protected boolean fuzzyClick(int button) {
        // A middle-click on a filled filter slot has already opened the slot window, so those
        // slots can only cycle fuzzy with Ctrl+left-click. Other slots accept either gesture.
        if (menu instanceof GolemMenu gm
                && hoveredSlot != null && hoveredSlot.hasItem()
                && (button == 2
                        || (button == 0 && net.minecraft.client.Minecraft.getInstance().hasControlDown()))
                && gm.canCycleFuzzy(hoveredSlot.index)) {
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                    new com.dradavio.network.FuzzyCyclePayload(menu.containerId, hoveredSlot.index));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Order: slot window, then fuzzy cycle, then the normal click.
        double mouseX = event.x(), mouseY = event.y();
        int button = event.button();
        // Short-circuit evaluation runs the handlers in order and stops at the first one that
        // consumes the click.
        return slotWindowClick(mouseX, mouseY, button)
                || fuzzyClick(button)
                || super.mouseClicked(event, doubleClick);
    }

    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> lines = super.getTooltipFromContainerItem(stack);
        // The reference check adds fuzzy lines only to the tooltip of the hovered slot's own
        // stack.
        if (menu instanceof GolemMenu gm && hoveredSlot != null
                && hoveredSlot.getItem() == stack) {
            Component line = gm.fuzzyLine(hoveredSlot.index);
            boolean canCycle = gm.canCycleFuzzy(hoveredSlot.index);
            // Filter slots that can't cycle fuzzy get a hint about the slot window.
            boolean slotWindowHint = hoveredSlot.index < filterSlots() && !canCycle;
            if (line != null || slotWindowHint) {
                // Copied before adding, so the list from super is never modified.
                lines = new ArrayList<>(lines);
                if (line != null) {
                    lines.add(line);
                    // Filter slots get the bus hint; any other slot gets the plain fuzzy hint.
                    if (canCycle) lines.add(hoveredSlot.index < filterSlots()
                            ? FUZZY_HINT_BUS
                            : FUZZY_HINT);
                }
                if (slotWindowHint) lines.add(SLOT_WINDOW_HINT);
            }
        }
        return lines;
    }

    /** Whether fluid ghosts in slots get their labels drawn. */
    protected boolean labelFluidGhosts() { return true; }

    /** Title, player-inventory and priority labels. */
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, titleLabelX, titleLabelY, 0xFFE8D8B0, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFE8D8B0, false);
        if (priorityValue != null) {
            // Centred within the 54-px panel: a label 40 px wide starts at priorityX + 7.
            g.text(font, PRIORITY_LABEL,
                    priorityX + (54 - font.width(PRIORITY_LABEL)) / 2, priorityY, 0xFFE8D8B0, false);
            String v = Integer.toString(priorityValue.getAsInt());
            g.text(font, v, priorityX + (54 - font.width(v)) / 2, priorityY + 11, 0xFF38D9D6, false);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        updateSideButtons(); // per rendered frame → correct hit-testing & positions even mid-tick
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
