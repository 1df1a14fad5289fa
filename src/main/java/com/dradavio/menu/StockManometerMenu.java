/*
 * Drives the configuration screen of a stock manometer: one ghost filter slot, a strip of upgrade
 * slots, the player inventory, and a block of synced ints. The getters rebuild values from those
 * ints, some of which are wider numbers split into 16-bit halves. Changes go back through
 * clickMenuButton and the set methods, which write to data indices named by
 * StockManometerBlockEntity constants and then call broadcastChanges. Clicks on the ghost slot are
 * caught before the usual slot handling, and shift-clicking an ordinary item only sets the filter.
 */
package com.dradavio.menu;

import com.dradavio.blockentity.StockManometerBlockEntity;
import com.dradavio.init.ModMenus;
import com.dradavio.items.UpgradeItem;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Menu of the Stock Manometer: a ghost filter slot, upgrade slots and its config data slots. */
public class StockManometerMenu extends GolemMenu {

    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 184;

    private final Container filter;
    private final ContainerData data;
    private final BlockPos devicePos;

    /**
     * Bridge buttons take ids 41 to 46, one for each of the six Direction values, in their ordinal
     * order.
     */
    public static final int BUTTON_MODE = 40;        // cycles the mode
    public static final int BUTTON_BRIDGE = 41;      // + direction index: bridge button per side

    public static StockManometerMenu fromNetwork(final int id, final Inventory inv,
                                                 final RegistryFriendlyByteBuf buf) {
        final BlockPos pos = buf.readBlockPos();
        // Only the position is read; the filter, upgrades and nine data values start empty and are
        // then filled by slot and data sync.
        return new StockManometerMenu(id, inv, new SimpleContainer(1),
                new SimpleContainer(UpgradeSpec.MANOMETER.slots()), new SimpleContainerData(9), pos);
    }

    public StockManometerMenu(final int id, final Inventory inv, final Container filter,
                              final Container upgrades, final ContainerData data, final BlockPos devicePos) {
        super(ModMenus.STOCK_MANOMETER.get(), id);
        this.filter = filter;
        this.data = data;
        this.devicePos = devicePos;

        addSlot(new GhostSlot(filter, 0, 26, 26));
        this.containerSlotCount = 1;
        addUpgradeSlots(upgrades, UpgradeSpec.MANOMETER, 181, 8);
        addPlayerSlots(inv, 8, 102);
        addDataSlots(data);
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        if (id == BUTTON_MODE) {
            // Cycles the mode through 0, 1, 2 and back to 0.
            this.data.set(0, (getMode() + 1) % 3);
            broadcastChanges();
            return true;
        }
        if (id >= BUTTON_BRIDGE && id < BUTTON_BRIDGE + Direction.values().length) {
            // Sends the direction's ordinal, for example 2 for button 43.
            this.data.set(StockManometerBlockEntity.SET_BRIDGE_NEXT, id - BUTTON_BRIDGE);
            broadcastChanges();
            return true;
        }
        return super.clickMenuButton(player, id);
    }

    public BlockPos getDevicePos() { return this.devicePos; }

    public int getMode() { return this.data.get(0); }

    public int getThreshold() {
        // Joins two 16-bit halves. For example, 4464 in slot 1 and 1 in slot 2 give 70000. Masking
        // each half keeps a negative value from leaking into the other 16 bits, but a high half of
        // 0x8000 or more makes the int negative.
        return (this.data.get(1) & 0xFFFF)
                | ((this.data.get(2) & 0xFFFF) << 16);
    }

    public int getHysteresis() {
        return (this.data.get(3) & 0xFFFF)
                | ((this.data.get(4) & 0xFFFF) << 16);
    }

    public int getSignal() { return this.data.get(5); }

    public int getBridgeMode(final Direction side) {
        // All per-side bridge modes are packed into data slot 8, and the block entity's helper
        // extracts the mode for the given side.
        return StockManometerBlockEntity.bridgeMode(this.data.get(8), side);
    }

    public long getStock() {
        // Done in long arithmetic, so unlike the threshold the result is never negative; it ranges
        // from 0 to 2^32 − 1.
        final long lo = this.data.get(6) & 0xFFFFL;
        final long hi = this.data.get(7) & 0xFFFFL;
        return (hi << 16) | lo;
    }

    /** Submits mode, threshold and hysteresis. */
    public void setConfig(final int mode, final int threshold, final int hysteresis) {
        this.data.set(0, mode);
        // Whole ints go to the block entity's command indices rather than to the split halves that
        // the getters read.
        this.data.set(StockManometerBlockEntity.SET_THRESHOLD, threshold);
        this.data.set(StockManometerBlockEntity.SET_SECOND, hysteresis);
        broadcastChanges();
    }

    /** Submits the keep amount for the filter slot. */
    public void setKeep(final int slot, final int amount) {
        // Only the filter slot, slot 0, has a keep amount; any other slot is ignored. The amount
        // shares the threshold command index used by setConfig.
        if (slot == 0) {
            this.data.set(StockManometerBlockEntity.SET_THRESHOLD, amount);
            broadcastChanges();
        }
    }

    @Override
    public void clicked(final int slotId, final int button, final ContainerInput clickType, final Player player) {
        // A handled ghost click skips the vanilla click, so no real item moves.
        if (handleGhostClick(slotId, button, clickType)) return;
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        if (index < 0 || index >= this.slots.size()) return ItemStack.EMPTY;
        final ItemStack stack = this.slots.get(index).getItem();
        // Only a non-upgrade stack from the player inventory is treated as a filter pick; upgrades
        // and stacks from other slots go through the normal move.
        final boolean fromPlayer = index >= this.playerStart && index < this.playerEnd;
        // Non-upgrade stacks from the player inventory only set the filter ghost; nothing moves.
        if (fromPlayer && !(stack.getItem() instanceof UpgradeItem)) {
            // Sets a one-item copy and leaves the player's stack as it was. Returning EMPTY ends
            // the shift-click loop.
            if (!stack.isEmpty()) this.filter.setItem(0, stack.copyWithCount(1));
            return ItemStack.EMPTY;
        }
        return super.quickMoveStack(player, index);
    }

    @Override
    public boolean stillValid(final Player player) {
        return this.filter.stillValid(player);
    }

    /** Fuzzy matching applies to the filter slot when it holds an item ghost and a fuzzy upgrade is installed. */
    @Override
    public boolean fuzzyActive(final int slotId) {
        // The ghost and upgrade checks apply only to slot 0; every other slot id returns false.
        return slotId == 0 && itemGhost(0) && hasUpgrade(UpgradeType.FUZZY);
    }
}
