/*
 * Menu for a pattern provider. Its slots are a grid that only accepts stacks carrying a pattern
 * component, a column of return slots, redstone-only upgrade slots and the player inventory. Three
 * synced ints hold the blocking flag, the redstone mode id and the output choice id. Button clicks
 * toggle or cycle those ints. Shift-clicks out of a return slot go to the player, and other
 * indexes fall back to GolemMenu. The pattern container gets startOpen when the menu is built and
 * stopOpen when it is removed, and its stillValid decides whether the menu stays open.
 */
package com.dradavio.menu;

import com.dradavio.blockentity.PatternProviderBlockEntity;
import com.dradavio.blocks.ProviderOutput;
import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModMenus;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeSpec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class PatternProviderMenu extends GolemMenu {

    public static final int IMAGE_HEIGHT = 204;
    public static final int IMAGE_WIDTH = 176;
    public static final int BUTTON_BLOCKING = 11;
    public static final int BUTTON_OUTPUT = 12;
    public static final int RETURN_X = 140;
    public static final int RETURN_Y = 20;

    private final Container container;
    private final ContainerData data;

    /**
     * The client builds empty containers and three data ints of the same sizes as the server, so
     * slot indexes and data indexes line up; the buffer is not read.
     */
    public static PatternProviderMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new PatternProviderMenu(id, inv, new SimpleContainer(PatternProviderBlockEntity.SLOTS), new SimpleContainer(PatternProviderBlockEntity.RETURN_SLOTS),
                new SimpleContainer(UpgradeSpec.REDSTONE_ONLY.slots()), new SimpleContainerData(3));
    }

    /**
     * Slots are added in a fixed order: patterns from 0, then returns, then upgrades, then the
     * player inventory. quickMoveStack relies on this order.
     */
    public PatternProviderMenu(int id, Inventory inv, Container container, Container returns, Container upgrades, ContainerData data) {
        super(ModMenus.PATTERN_PROVIDER.get(), id);
        this.container = container;
        this.data = data;
        container.startOpen(inv.player);
        for (int i = 0; i < PatternProviderBlockEntity.SLOTS; i++) {
            // Three columns of 18-pixel cells, so slot 4 sits at x 62+18=80 and y 20+18=38.
            addSlot(new Slot(container, i, 62 + (i % 3) * 18, 20 + (i / 3) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.has(ModDataComponents.PATTERN.get());
                }
            });
        }
        // This is set before the return and upgrade slots are added, so the count covers only the
        // pattern slots.
        containerSlotCount = PatternProviderBlockEntity.SLOTS;
        // Three return slots in a column to the right of the pattern grid.
        for (int i = 0; i < PatternProviderBlockEntity.RETURN_SLOTS; i++) {
            addSlot(new Slot(returns, i, RETURN_X, RETURN_Y + i * 18));
        }
        addUpgradeSlots(upgrades, UpgradeSpec.REDSTONE_ONLY, 181, 8);
        addPlayerSlots(inv, 8, 122);
        addDataSlots(data);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        // Indexes 9 to 11 are the return slots while there are 9 pattern slots and 3 return slots.
        if (index >= 9 && index < 12) {
            // From a return slot: back to the player.
            Slot slot = slots.get(index);
            if (!slot.hasItem()) return ItemStack.EMPTY;
            ItemStack stack = slot.getItem();
            ItemStack copy = stack.copy();
            // The last argument makes the move fill the player range from its end backwards.
            if (!moveItemStackTo(stack, playerStart, playerEnd, true)) return ItemStack.EMPTY;
            return finishQuickMove(slot, stack, copy, player);
        }
        return super.quickMoveStack(player, index);
    }

    public boolean isBlocking() { return data.get(0) != 0; }

    public RedstoneMode redstoneMode() { return RedstoneMode.byId(data.get(1)); }

    public ProviderOutput output() { return ProviderOutput.byId(data.get(2)); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Data index 0 flips between 0 and 1.
        if (id == BUTTON_BLOCKING) { data.set(0, isBlocking() ? 0 : 1); return true; }
        // Button 10 cycles the redstone mode.
        if (id == BUTTON_REDSTONE) { data.set(1, redstoneMode().next(true).ordinal()); return true; }
        // Data index 2 stores the ordinal of the next output value.
        if (id == BUTTON_OUTPUT) { data.set(2, output().next().ordinal()); return true; }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
