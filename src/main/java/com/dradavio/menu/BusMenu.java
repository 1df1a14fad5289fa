package com.dradavio.menu;

import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModMenus;
import com.dradavio.items.UpgradeItem;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Container menu for the buses: a 3x3 item-ghost filter area plus the upgrade
 * column. The available settings depend on the bus kind:
 * <ul>
 *   <li><b>Import</b> — allow/deny list;</li>
 *   <li><b>Export</b> — order and per-filter keep amount;</li>
 *   <li><b>Periscope</b> — allow/deny list and access mode;</li>
 *   <li><b>Formation</b> — order and fluid replacement.</li>
 * </ul>
 * All kinds except formation handle the priority buttons through {@link Priority}.
 */
public class BusMenu extends GolemMenu {

    public static final int IMAGE_HEIGHT = 212;
    public static final int IMAGE_WIDTH = 176;

    /** Filter slot column. */
    public static final int FILTER_X = 29;

    /**
     * Sent as a varint in the open packet and used to pick the upgrade spec and data layout.
     */
    public static final int KIND_IMPORT = 0;
    public static final int KIND_EXPORT = 1;
    public static final int KIND_PERISCOPE = 2;
    public static final int KIND_FORMATION = 3;

    /** Buttons that belong only to a sub-kind (redstone is shared). */
    public static final int BUTTON_ORDER = 30;
    public static final int BUTTON_LIST = 31;
    public static final int BUTTON_ACCESS = 32;
    public static final int BUTTON_FLUIDS = 33;

    private final Container filters;
    private final int kind;
    private final ContainerData data;

    /** The upgrade spec behind a kind. */
    public static UpgradeSpec specOf(int kind) {
        // Any unknown kind falls back to the periscope spec.
        return switch (kind) {
            case KIND_IMPORT -> UpgradeSpec.IMPORT_BUS;
            case KIND_EXPORT -> UpgradeSpec.EXPORT_BUS;
            case KIND_FORMATION -> UpgradeSpec.FORMATION_BUS;
            default -> UpgradeSpec.PERISCOPE;
        };
    }

    /** Client constructor: reads the kind from the open packet. */
    public static BusMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        int kind = buf.readVarInt();
        // Data layout: 0 priority, 1 redstone, 2 order/list/access, and for periscope and
        // formation 3 the deny list or fluid flag. The size must match the server's data.
        return new BusMenu(id, inv, new SimpleContainer(9), new SimpleContainer(specOf(kind).slots()), kind,
                new SimpleContainerData(kind == KIND_PERISCOPE || kind == KIND_FORMATION ? 4 : 3));
    }

    /** Server constructor. */
    public BusMenu(int id, Inventory inv, Container filters, Container upgrades, int kind, ContainerData data) {
        super(ModMenus.BUS.get(), id);
        this.filters = filters;
        this.kind = kind;
        this.data = data;

        // 3x3 item-ghost filter belt.
        for (int i = 0; i < filters.getContainerSize(); i++) {
            addSlot(new GhostSlot(filters, i, 31 + (i % 3) * 18, 20 + (i / 3) * 18));
        }
        // Only the filter slots count as container slots; the upgrade slots follow them.
        containerSlotCount = filters.getContainerSize();
        addUpgradeSlots(upgrades, specOf(kind), 181, 8);
        addPlayerSlots(inv, 8, 130);
        addDataSlots(data);
    }

    public boolean isExport() {
        return kind == KIND_EXPORT;
    }

    public boolean isPeriscope() {
        return kind == KIND_PERISCOPE;
    }

    public boolean isFormation() {
        return kind == KIND_FORMATION;
    }

    /** Keep amount stored on a filter item (0 when absent). */
    public static int keep(ItemStack filter) {
        // A filter without the component keeps nothing, which reads as 0.
        return filter.getOrDefault(ModDataComponents.KEEP_AMOUNT.get(), 0);
    }

    /** Keep amount of filter {@code slot}; 0 when empty or out of range. */
    public int keepAt(int slot) {
        if (slot < 0 || slot >= filters.getContainerSize()) return 0;
        return keep(filters.getItem(slot));
    }

    /** The filter stack at {@code slot}, or empty when out of range. */
    public ItemStack filterAt(int slot) {
        return slot < 0 || slot >= filters.getContainerSize() ? ItemStack.EMPTY : filters.getItem(slot);
    }

    /**
     * Set the keep amount of filter slot {@code slot}: zero removes the keep
     * amount, a negative value clears the filter itself. No-op off the export
     * bus or on an empty filter.
     */
    public void setKeep(int slot, int amount) {
        // Outside the export bus the keep amount cannot be set at all.
        if (!isExport() || slot < 0 || slot >= filters.getContainerSize()) return;
        ItemStack f = filters.getItem(slot);
        if (f.isEmpty()) return;
        // A negative amount removes the whole filter, not just its keep amount.
        if (amount < 0) { filters.setItem(slot, ItemStack.EMPTY); return; }
        // Edits a copy and stores it back with setItem, so the container's own stack is never
        // changed in place.
        f = f.copy();
        if (amount == 0) f.remove(ModDataComponents.KEEP_AMOUNT.get());
        else f.set(ModDataComponents.KEEP_AMOUNT.get(), amount);
        filters.setItem(slot, f);
    }

    /** True on the kinds with an order setting (export, formation). */
    public boolean hasOrder() {
        return isFormation() || isExport();
    }

    /** Synced order setting. */
    public int order() {
        // Index 2 is shared: order here, the deny list on import, access on the periscope.
        return hasOrder() ? data.get(2) : 0;
    }

    /** True on the kinds whose allow/deny list is switchable (import, periscope). */
    public boolean hasList() {
        return isPeriscope() || kind == KIND_IMPORT;
    }

    /** The denylist flag (meaningful only when {@link #hasList()}). */
    public boolean denyList() {
        // The periscope keeps its list flag at 3 because 2 holds its access mode.
        return hasList() && data.get(isPeriscope() ? 3 : 2) != 0;
    }

    /** Access mode (periscope only). */
    public int access() {
        return isPeriscope() ? data.get(2) : 0;
    }

    /** Replace-fluids flag (formation only). */
    public boolean replaceFluids() {
        return isFormation() && data.get(3) != 0;
    }

    /** Synced transfer priority. */
    public int getPriority() {
        return data.get(0);
    }

    public RedstoneMode redstoneMode() {
        return RedstoneMode.byId(data.get(1));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BUTTON_REDSTONE) {
            // The periscope passes false to next, so its redstone cycle can differ from the other
            // kinds.
            data.set(1, redstoneMode().next(!isPeriscope()).ordinal());
        } else if (id == BUTTON_ORDER && hasOrder()) {
            // Order cycles 0 → 1 → 2 → 0; access below cycles the same way.
            data.set(2, (order() + 1) % 3);
        } else if (id == BUTTON_LIST && hasList()) {
            data.set(isPeriscope() ? 3 : 2, denyList() ? 0 : 1);  // sync: allow=0, deny=1
        } else if (id == BUTTON_ACCESS && isPeriscope()) {
            data.set(2, (access() + 1) % 3);
        } else if (id == BUTTON_FLUIDS && isFormation()) {
            data.set(3, replaceFluids() ? 0 : 1);
        } else if (isFormation()) {
            return false;
        } else {
            // Formation has no priority buttons.
            return Priority.handle(data, id);
        }
        return true;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        if (handleGhostClick(slotId, button, clickType)) return;
        super.clicked(slotId, button, clickType, player);
    }

    /** Shift-clicking inventory items copies them into the filter belt. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        ItemStack stack = slots.get(index).getItem();
        boolean fromPlayer = index >= playerStart && index < playerEnd;
        if (fromPlayer && !(stack.getItem() instanceof UpgradeItem)) {
            // Here containerSlotCount equals the filter count, so only filter slots are filled.
            copyToFilter(filters, containerSlotCount, stack);
            return ItemStack.EMPTY;
        }
        return super.quickMoveStack(player, index);
    }

    @Override
    public boolean stillValid(Player player) {
        return filters.stillValid(player);
    }

    @Override
    public boolean fuzzyActive(int slotId) {
        // Same rule as the annihilation bus: an item ghost in a filter slot with the FUZZY upgrade
        // installed.
        return slotId < filters.getContainerSize() && itemGhost(slotId) && hasUpgrade(UpgradeType.FUZZY);
    }
}
