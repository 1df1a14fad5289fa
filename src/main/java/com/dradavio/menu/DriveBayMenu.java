package com.dradavio.menu;

import com.dradavio.blockentity.CopperDriveBayBlockEntity;
import com.dradavio.init.ModMenus;
import com.dradavio.system.DiskStorage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The drive bay's own menu: ten disk slots in a 2×5 column plus the player inventory
 * and the priority buttons. No energy/progress sync, just the priority value.
 */
public class DriveBayMenu extends GolemMenu {

    public static final int COLS = 2;
    public static final int ROWS = 5;
    /** Panel height: the 2×5 column + the player block. */
    public static final int IMAGE_HEIGHT = 212;

    private final Container container;
    /**
     * One int, the priority at index 0, changed only through clickMenuButton.
     */
    private final net.minecraft.world.inventory.ContainerData priority;

    public static DriveBayMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new DriveBayMenu(id, inv, new SimpleContainer(CopperDriveBayBlockEntity.SLOTS),
                new SimpleContainerData(1));
    }

    public DriveBayMenu(int id, Inventory inv, Container container,
            net.minecraft.world.inventory.ContainerData priority) {
        super(ModMenus.DRIVE_BAY.get(), id);
        this.container = container;
        this.priority = priority;
        // Fails early if the container has fewer than 10 slots, since the loop below addresses
        // indices 0 to 9.
        checkContainerSize(container, CopperDriveBayBlockEntity.SLOTS);
        // Paired with stopOpen in removed, so every open is balanced by a close.
        container.startOpen(inv.player);

        // 2×5: slot 0 top-left, slot 1 beside it; the rest fill the rows below.
        final int x0 = 71;
        final int y0 = 19;
        for (int i = 0; i < CopperDriveBayBlockEntity.SLOTS; i++) {
            // Column i % 2, row i / 2, 18px apart: slot 3 lands at (89, 37), slot 9 at (89, 91).
            this.addSlot(new DiskSlot(container, i, x0 + (i % COLS) * 18, y0 + (i / COLS) * 18));
        }
        this.containerSlotCount = CopperDriveBayBlockEntity.SLOTS;
        this.addPlayerSlots(inv, 8, 130);
        this.addDataSlots(priority);
    }

    /** The bay's storage priority. */
    public int getPriority() {
        return priority.get(0);
    }

    /** A priority −/+ button was clicked. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The button id is handed to Priority.handle, and its result decides whether the click is
        // accepted.
        return Priority.handle(priority, id);
    }

    @Override
    public boolean stillValid(Player player) {
        // Defers to the container, unlike the block-based check the other menus use.
        return container.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        this.container.stopOpen(player);
    }

    /** One disk per slot. */
    private static class DiskSlot extends Slot {
        DiskSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return DiskStorage.isDisk(stack);
        }

        @Override
        public int getMaxStackSize() {
            // Capped at 1 so a stack of disks can't share one slot.
            return 1;
        }
    }
}
