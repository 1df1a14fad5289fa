// Stand-in for net.minecraft.world.SimpleContainer (a plain list of item slots): real contents, only what the mod calls.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A fixed number of slots with real split, merge and clear logic, but it has no change listeners.
 */
public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        if (slot < 0 || slot >= items.size() || count <= 0 || items.get(slot).isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = items.get(slot).split(count);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        int max = getMaxStackSize(stack);
        if (!stack.isEmpty() && stack.getCount() > max) stack.setCount(max);
        setChanged();
    }

    /** Merges into matching stacks first, then empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack in = items.get(i);
            if (in.isEmpty() || !ItemStack.isSameItemSameComponents(in, rest)) continue;
            int move = Math.min(rest.getCount(), getMaxStackSize(in) - in.getCount());
            if (move > 0) {
                in.grow(move);
                rest.shrink(move);
                setChanged();
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (!items.get(i).isEmpty()) continue;
            int move = Math.min(rest.getCount(), getMaxStackSize(rest));
            items.set(i, rest.split(move));
            setChanged();
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    /**
     * Does nothing here; the game's SimpleContainer tells its registered listeners on each change.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        setChanged();
    }
}
