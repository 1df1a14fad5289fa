// Stand-in for net.minecraft.world.entity.player.Inventory (a player's 36 main slots, armour and offhand): only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Slots 0-8 hotbar, 9-35 main, 36-39 armour (feet, legs, chest, head), 40 offhand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final NonNullList<ItemStack> equipment = NonNullList.withSize(5, ItemStack.EMPTY);
    /**
     * Nothing in this stub changes it, so the selected slot is always 0, while in Minecraft it
     * follows the hotbar slot the player picks.
     */
    private int selected;

    public Inventory(Player player) { this.player = player; }

    /** The 36 main slots (hotbar first). */
    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }

    public int getSelectedSlot() { return selected; }

    public ItemStack getSelectedItem() { return items.get(selected); }

    public void setSelectedItem(ItemStack stack) { items.set(selected, stack); }

    @Override
    public int getContainerSize() { return INVENTORY_SIZE + equipment.size(); }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        for (ItemStack s : equipment) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0) return ItemStack.EMPTY;
        if (slot < INVENTORY_SIZE) return items.get(slot);
        return slot - INVENTORY_SIZE < equipment.size() ? equipment.get(slot - INVENTORY_SIZE) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot >= INVENTORY_SIZE && slot - INVENTORY_SIZE < equipment.size()) equipment.set(slot - INVENTORY_SIZE, stack);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = s.split(count);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }

    /**
     * Does nothing here, while Minecraft's inventory bumps a change counter on each call.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) { return player == this.player && !player.isRemoved(); }

    @Override
    public void clearContent() {
        items.replaceAll(s -> ItemStack.EMPTY);
        equipment.replaceAll(s -> ItemStack.EMPTY);
    }

    public boolean contains(Predicate<ItemStack> test) {
        for (int i = 0; i < getContainerSize(); i++) if (test.test(getItem(i))) return true;
        return false;
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        }
        return false;
    }

    /** Merges into matching stacks (selected slot and offhand first), then the first empty main slot; the stack shrinks by what went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        mergeInto(selected, stack);
        mergeInto(SLOT_OFFHAND, stack);
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) mergeInto(i, stack);
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int n = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.split(n));
            }
        }
        return stack.getCount() < before;
    }

    private void mergeInto(int slot, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemStack s = getItem(slot);
        if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, stack)) return;
        int room = Math.min(s.getMaxStackSize(), getMaxStackSize()) - s.getCount();
        if (room <= 0) return;
        int n = Math.min(room, stack.getCount());
        s.grow(n);
        stack.shrink(n);
    }

    /** Adds what fits; the rest is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }
}
