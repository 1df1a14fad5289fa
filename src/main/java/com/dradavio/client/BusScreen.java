/*
 * Builds the configuration screen shared by all bus menus. init asks the menu which capabilities
 * it has. It adds a priority panel for every bus except formation buses, always adds a redstone
 * button, then adds one side button per capability: allow/deny list, periscope access, export
 * order, and formation fluid handling. Each side button is given an icon supplier, a tooltip
 * supplier built from a base key, a mode key and a gray hint key, an always-true predicate, an
 * active-state supplier and a button id. Both are suppliers, so they reflect the menu's current
 * state. The grid has nine filter slots; export buses show a keep amount on each slot, and the
 * background draws an inset and a hint chosen by bus type.
 */
package com.dradavio.client;

import com.dradavio.items.FluidGhostItem;
import com.dradavio.menu.BusMenu;
import com.dradavio.system.Transfers;
import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The bus config GUI for import, export, periscope and formation buses: a priority panel,
 * side buttons for redstone mode, allow/deny list, periscope access, export order and
 * formation fluid handling, the filter grid and a hint text beneath.
 */
public class BusScreen extends GolemScreen<BusMenu> {

    /**
     * memoize builds each icon stack on its first request and returns that same stack after,
     * rather than creating one per frame or at class load.
     */
    private static final Supplier<ItemStack> ICON_BARRIER = Suppliers.memoize(() -> new ItemStack(Items.BARRIER));
    private static final Supplier<ItemStack> ICON_ITEM_FRAME = Suppliers.memoize(() -> new ItemStack(Items.ITEM_FRAME));
    private static final Supplier<ItemStack> ICON_HOPPER = Suppliers.memoize(() -> new ItemStack(Items.HOPPER));
    private static final Supplier<ItemStack> ICON_DROPPER = Suppliers.memoize(() -> new ItemStack(Items.DROPPER));
    private static final Supplier<ItemStack> ICON_CHEST = Suppliers.memoize(() -> new ItemStack(Items.CHEST));
    private static final Supplier<ItemStack> ICON_CLOCK = Suppliers.memoize(() -> new ItemStack(Items.CLOCK));
    private static final Supplier<ItemStack> ICON_ENDER_PEARL = Suppliers.memoize(() -> new ItemStack(Items.ENDER_PEARL));
    private static final Supplier<ItemStack> ICON_PAPER = Suppliers.memoize(() -> new ItemStack(Items.PAPER));
    private static final Supplier<ItemStack> ICON_WATER_BUCKET = Suppliers.memoize(() -> new ItemStack(Items.WATER_BUCKET));
    private static final Supplier<ItemStack> ICON_BUCKET = Suppliers.memoize(() -> new ItemStack(Items.BUCKET));

    public BusScreen(BusMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, BusMenu.IMAGE_WIDTH, BusMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        if (!menu.isFormation()) {
            // Formation buses have no priority.
            addPriorityPanel(93, 18, menu::getPriority);
        }
        addRedstoneButton(menu::redstoneMode);
        if (menu.hasList()) {
            // The tooltip has three lines: the list heading, the current mode, and a gray hint
            // whose key is the mode key plus ".hint".
            addSideButton(() -> menu.denyList() ? ICON_BARRIER.get() : ICON_ITEM_FRAME.get(), () -> {
                var key = "gui.golem_logix.bus.list." + (menu.denyList() ? "deny" : "allow");
                return Component.translatable("gui.golem_logix.bus.list")
                        .append("\n").append(Component.translatable(key))
                        .append("\n").append(Component.translatable(key + ".hint").withStyle(ChatFormatting.GRAY));
            }, () -> true, menu::denyList, BusMenu.BUTTON_LIST);
        }
        if (menu.isPeriscope()) {
            // Access 1 is insert, 2 is extract and any other value is both. The button shows as
            // active only when access is not 0.
            addSideButton(() -> switch (menu.access()) {
                case 1 -> ICON_HOPPER.get();
                case 2 -> ICON_DROPPER.get();
                default -> ICON_CHEST.get();
            }, () -> {
                var key = "gui.golem_logix.bus.access." + switch (menu.access()) {
                    case 1 -> "insert";
                    case 2 -> "extract";
                    default -> "both";
                };
                return Component.translatable("gui.golem_logix.bus.access")
                        .append("\n").append(Component.translatable(key))
                        .append("\n").append(Component.translatable(key + ".hint").withStyle(ChatFormatting.GRAY));
            }, () -> true, () -> menu.access() != 0, BusMenu.BUTTON_ACCESS);
        }
        if (menu.hasOrder()) {
            // Order 1 is round-robin, 2 is random and any other value is first. The button shows
            // as active only when order is not 0.
            addSideButton(() -> switch (menu.order()) {
                case 1 -> ICON_CLOCK.get();
                case 2 -> ICON_ENDER_PEARL.get();
                default -> ICON_PAPER.get();
            }, () -> {
                var key = "gui.golem_logix.bus.order." + switch (menu.order()) {
                    case 1 -> "round";
                    case 2 -> "random";
                    default -> "first";
                };
                return Component.translatable("gui.golem_logix.bus.order")
                        .append("\n").append(Component.translatable(key))
                        .append("\n").append(Component.translatable(key + ".hint").withStyle(ChatFormatting.GRAY));
            }, () -> true, () -> menu.order() != 0, BusMenu.BUTTON_ORDER);
        }
        if (menu.isFormation()) {
            // The formation bus's own toggle: whether fluids are replaced or kept.
            addSideButton(() -> menu.replaceFluids() ? ICON_WATER_BUCKET.get() : ICON_BUCKET.get(),
                    () -> {
                        var key = "gui.golem_logix.bus.fluids." + (menu.replaceFluids() ? "replace" : "keep");
                        return Component.translatable("gui.golem_logix.bus.fluids")
                                .append("\n").append(Component.translatable(key))
                                .append("\n").append(Component.translatable(key + ".hint").withStyle(ChatFormatting.GRAY));
                    },
                    () -> true, menu::replaceFluids, BusMenu.BUTTON_FLUIDS);
        }
    }

    @Override
    protected int filterSlots() {
        // Nine filter slots fill the 3x3 grid inside the 56x56 inset.
        return 9;
    }

    @Override
    protected boolean keepsAmounts() {
        // Only export buses show keep amounts on their filter slots.
        return menu.isExport();
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor g, Slot slot, int mouseX, int mouseY) {
        super.extractSlot(g, slot, mouseX, mouseY);
        // Label export filter slots with their keep amount, in buckets for fluids.
        int keep = menu.isExport() && slot.index < 9 ? menu.keepAt(slot.index) : 0;
        if (keep > 0) {
            // A slot counts as fluid if it holds a fluid ghost item or an item from which
            // Transfers reads a fluid.
            boolean fluid = FluidGhostItem.is(slot.getItem())
                    || !Transfers.fluidOf(slot.getItem()).isEmpty();
            // Amounts from 10,000 up are shortened by integer division, so 12,500 shows as "12k"
            // and 9,999 shows in full.
            String text = fluid ? InterfaceSlotScreen.bucketText(keep)
                    : keep >= 10_000 ? keep / 1000 + "k" : Integer.toString(keep);
            g.itemDecorations(font, slot.getItem(), slot.x, slot.y, text);
        }
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Inset behind the filter grid, then the hint for this bus type.
        GolemGui.inset(g, leftPos + BusMenu.FILTER_X, topPos + 18, 56, 56);
        // Checks run in order formation, periscope, export, with import as the fallback.
        Component hint = Component.translatable(menu.isFormation()
                ? "gui.golem_logix.bus.formation_hint"
                : menu.isPeriscope()
                ? "gui.golem_logix.bus.periscope_hint"
                : menu.isExport()
                ? "gui.golem_logix.bus.export_hint"
                : "gui.golem_logix.bus.import_hint");
        // The hint wraps within the screen width less 8 pixels each side and starts below the
        // filter grid.
        g.textWithWordWrap(font, hint, leftPos + 8, topPos + 90, imageWidth - 16, 0xFF1B6E6C);
    }
}
