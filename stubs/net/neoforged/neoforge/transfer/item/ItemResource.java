// Stand-in for net.neoforged.neoforge.transfer.item.ItemResource (an item with its components, no count): only what the mod calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.transfer.resource.Resource;

public final class ItemResource implements Resource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);

    /** Count 1, never handed out. */
    private final ItemStack prototype;

    private ItemResource(ItemStack prototype) {
        this.prototype = prototype;
    }

    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
    }

    public static ItemResource of(ItemLike item) {
        return of(new ItemStack(item));
    }

    @Override
    public boolean isEmpty() {
        return this == EMPTY;
    }

    public Item getItem() {
        return prototype.getItem();
    }

    public boolean is(Item item) {
        return !isEmpty() && prototype.is(item);
    }

    public DataComponentMap getComponents() {
        return prototype.getComponents();
    }

    /** This item with one component set. */
    public <T> ItemResource with(DataComponentType<T> type, T value) {
        ItemStack s = prototype.copy();
        s.set(type, value);
        return of(s);
    }

    /** This item with one component removed. */
    public ItemResource without(DataComponentType<?> type) {
        ItemStack s = prototype.copy();
        s.remove(type);
        return of(s);
    }

    public int getMaxStackSize() {
        return prototype.getMaxStackSize();
    }

    /** Same item and components as the stack (count ignored). */
    public boolean matches(ItemStack stack) {
        return isEmpty() ? stack.isEmpty() : ItemStack.isSameItemSameComponents(prototype, stack);
    }

    public ItemStack toStack(int count) {
        return isEmpty() || count <= 0 ? ItemStack.EMPTY : prototype.copyWithCount(count);
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof ItemResource r && !isEmpty() && !r.isEmpty() && ItemStack.isSameItemSameComponents(prototype, r.prototype);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : ItemStack.hashItemAndComponents(prototype);
    }

    @Override
    public String toString() {
        return isEmpty() ? "ItemResource[empty]" : "ItemResource[" + prototype + "]";
    }
}
