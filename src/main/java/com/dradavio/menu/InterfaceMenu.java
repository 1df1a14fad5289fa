package com.dradavio.menu;

import com.dradavio.blockentity.InterfaceBlockEntity;
import com.dradavio.init.ModMenus;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.items.UpgradeItem;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Menu for the interface block: a row of nine ghost config slots, a take-only stock row, an inbox
 * row, an upgrade rail and the player inventory. Per-slot amounts, item/fluid modes and the
 * redstone mode are synced through {@link ContainerData}.
 */
public class InterfaceMenu extends GolemMenu {

    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 214;

    public static final int CONFIG_Y = 28;
    public static final int TOGGLE_Y = 46;
    public static final int STOCK_Y = 68;
    public static final int INBOX_Y = 98;

    /** Button id base: {@code BUTTON_MODE + slot} toggles that slot's item/fluid mode. */
    public static final int BUTTON_MODE = 20;

    private final Container config;
    private final ContainerData data;
    /** Block entity, present on the server only (null on the client); config changes go through it. */
    private final @Nullable InterfaceBlockEntity be;

    /** Client (menu-type reader) constructor. */
    public static InterfaceMenu fromNetwork(int id, Inventory inv, net.minecraft.network.RegistryFriendlyByteBuf buf) {
        // The 29 data slots are laid out as: 0 redstone mode, 1 item-mode bits, 2..10 fluid
        // amount/10, 11..19 amount low bits, 20..28 amount high bits.
        return new InterfaceMenu(id, inv, new SimpleContainer(InterfaceBlockEntity.SLOTS), new SimpleContainer(InterfaceBlockEntity.SLOTS),
                new SimpleContainer(InterfaceBlockEntity.SLOTS), new SimpleContainer(UpgradeSpec.INTERFACE.slots()), new SimpleContainerData(InterfaceBlockEntity.DATA_SIZE), null);
    }

    public InterfaceMenu(int id, Inventory inv, Container config, Container stock, Container inbox,
                         Container upgrades, ContainerData data, @Nullable InterfaceBlockEntity be) {
        super(ModMenus.INTERFACE.get(), id);
        this.config = config; this.data = data; this.be = be;
        // The slot order fixes the indices: config 0..8, stock 9..17, inbox 18..26.
        // containerSlotCount and quickMoveStack's inbox offset depend on it.
        for (int i = 0; i < InterfaceBlockEntity.SLOTS; i++) addSlot(new GhostSlot(config, i, 8 + i * 18, CONFIG_Y));
        for (int i = 0; i < InterfaceBlockEntity.SLOTS; i++) addSlot(new TakeOnlySlot(stock, i, 8 + i * 18, STOCK_Y));
        for (int i = 0; i < InterfaceBlockEntity.SLOTS; i++) addSlot(new Slot(inbox, i, 8 + i * 18, INBOX_Y));
        // Config + stock + inbox = 27 container slots ahead of the upgrade rail.
        containerSlotCount = 27;
        // Adding the rail after the 27 container slots puts its indices outside the container
        // range that base quickMoveStack uses.
        addUpgradeSlots(upgrades, UpgradeSpec.INTERFACE, 181, 8);
        addPlayerSlots(inv, 8, 132);
        addDataSlots(data);
    }

    /** A real slot items can be taken from but not placed into; used for the stock row. */
    static class TakeOnlySlot extends Slot {
        TakeOnlySlot(net.minecraft.world.Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
    }

    /* ---------- Synced reads ---------- */

    public ItemStack configItem(int i) { return config.getItem(i); }
    public RedstoneMode redstoneMode() { return RedstoneMode.byId(data.get(0)); }
    /**
     * Bit i of data slot 1 set means slot i is in item mode.
     */
    public boolean itemMode(int i) { return (data.get(1) & (1 << i)) != 0; }
    public boolean isFluidSlot(int i) {
        ItemStack cfg = config.getItem(i);
        // A slot counts as fluid when it holds a fluid ghost, or when it is not in item mode and
        // its config item contains a fluid.
        return FluidGhostItem.is(cfg) || (!itemMode(i) && !InterfaceBlockEntity.containedFluid(cfg).isEmpty());
    }
    /** Synced fluid amount; the data slot holds it divided by 10. */
    public int fluidAmount(int i) { return data.get(InterfaceBlockEntity.DATA_FLUID + i) * 10; }
    /** Amount split over two 15-bit data slots (low bits, then high bits). */
    public int amount(int i) { return (data.get(InterfaceBlockEntity.DATA_AMOUNT_LO + i) & 0x7FFF) | ((data.get(InterfaceBlockEntity.DATA_AMOUNT_HI + i) & 0x7FFF) << 15); }
    /**
     * An empty slot reports 0, a fluid slot 256000, and an item slot the item's stack size.
     */
    public int maxAmount(int i) { ItemStack cfg = config.getItem(i); return cfg.isEmpty() ? 0 : isFluidSlot(i) ? InterfaceBlockEntity.MAX_FLUID : cfg.getMaxStackSize(); }

    /** Sets slot {@code i}'s amount on the server; no-op on the client or for slots outside 0..8. */
    public void setAmount(int i, int value) { if (be != null && i >= 0 && i < InterfaceBlockEntity.SLOTS) be.setAmount(i, value); }

    /* ---------- Config intents ---------- */

    /** Clears one slot server-side (used by the ghost's quick-move). */
    public void clearSlot(int i) { if (be != null && i >= 0 && i < InterfaceBlockEntity.SLOTS) be.setSlot(i, ItemStack.EMPTY, 0); }

    /** Default amount for an incoming ghost: a fluid ghost keeps its own amount (at least 1), a fluid
     *  container in fluid mode counts 1000 per item, anything else its item count. */
    private int defaultAmount(int i, ItemStack item) {
        if (FluidGhostItem.is(item)) return Math.max(1, FluidGhostItem.amount(item));
        boolean fluid = !itemMode(i) && !InterfaceBlockEntity.containedFluid(item).isEmpty();
        // For example, 3 fluid containers in fluid mode give 3000, while 16 ordinary items give
        // 16.
        return fluid ? item.getCount() * InterfaceBlockEntity.MB_PER_BUCKET : item.getCount();
    }

    @Override
    public void setGhost(Player player, int slotId, ItemStack stack) {
        // On the client be is null, so the change happens only on the server.
        if (!isGhost(slotId) || be == null) return;
        // The container index is used, not the menu index, because setSlot addresses the config
        // container.
        int i = slots.get(slotId).getContainerSlot();
        // The default amount is computed per single item, while the stack passed to setSlot keeps
        // its count.
        be.setSlot(i, stack, defaultAmount(i, stack.copyWithCount(1)));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BUTTON_REDSTONE) {
            data.set(0, redstoneMode().next(true).ordinal()); return true;
        }
        if (id >= BUTTON_MODE && id < BUTTON_MODE + InterfaceBlockEntity.SLOTS) {
            // XOR toggles the single bit for slot id - BUTTON_MODE, where ids 20..28 map to slots
            // 0..8.
            data.set(1, data.get(1) ^ (1 << (id - BUTTON_MODE))); return true;
        }
        return false;
    }

    /** Ghost slot clicks: quick-move clears the slot, a pickup with a carried stack sets it through
     *  the block entity; other clicks on a ghost are ignored. */
    @Override
    public void clicked(int slotId, int button, net.minecraft.world.inventory.ContainerInput clickType, Player player) {
        // Ghost clicks never reach vanilla handling. Unlike handleGhostClick, a pickup with an
        // empty cursor changes nothing.
        if (isGhost(slotId)) {
            int i = slots.get(slotId).getContainerSlot();
            ItemStack carried = ghostFor(getCarried()); // a source jar becomes a fluid ghost
            if (clickType == net.minecraft.world.inventory.ContainerInput.QUICK_MOVE) clearSlot(i);
            else if (clickType == net.minecraft.world.inventory.ContainerInput.PICKUP && !carried.isEmpty() && be != null)
                be.setSlot(i, carried, defaultAmount(i, carried));
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /** Shift-click: from the player inventory, everything except upgrade cards goes into the inbox;
     *  all other cases use the base handling. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        // There is no ghost check here, because ghost indices 0..8 are not player slots and fall
        // through to the base, which rejects them.
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        // Upgrade cards fall through to the base handling, which tries the rail before the
        // container slots.
        if (index >= playerStart && index < playerEnd && !(stack.getItem() instanceof UpgradeItem)) {
            // The inbox starts at 18 because 9 config slots and 9 stock slots precede it.
            int inboxStart = 18; // inbox slots are 18..26
            ItemStack copy = stack.copy();
            if (!moveItemStackTo(stack, inboxStart, inboxStart + InterfaceBlockEntity.SLOTS, false)) return ItemStack.EMPTY;
            return finishQuickMove(slot, stack, copy, player);
        }
        return super.quickMoveStack(player, index);
    }

    @Override
    public boolean stillValid(Player player) { return config.stillValid(player); }

    @Override
    public boolean fuzzyActive(int slot) {
        // Only config-row ghosts holding a non-fluid item qualify, and only while a fuzzy upgrade
        // card is installed.
        return slot < InterfaceBlockEntity.SLOTS && itemGhost(slot) && !isFluidSlot(slot) && hasUpgrade(UpgradeType.FUZZY);
    }
}
