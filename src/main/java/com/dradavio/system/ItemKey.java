package com.dradavio.system;

import net.minecraft.world.item.ItemStack;

/**
 * Identity for "same kind of item": item type and data components, amount ignored.
 *
 * <p>Provides a cached {@code hashCode} and an {@code equals} that ignores the stack's count. Use
 * it instead of {@code ItemStack} wherever a map needs count-insensitive identity.</p>
 */
public final class ItemKey {

    /**
     * Must stay at count 1 and never be changed, since the cached hash and equals both read it.
     */
    private final ItemStack stack; // count == 1
    private final int hash;     // cached hash of item and components

    private ItemKey(ItemStack stack) {
        this.stack = stack;

        // Computed once here; changing the stack afterwards would leave maps holding this key
        // unable to find it.
        this.hash = ItemStack.hashItemAndComponents(stack);
    }

    /** A key for the stack's item and components; the stack is copied at count 1. */
    public static ItemKey of(ItemStack stack) {
        return new ItemKey(stack.copyWithCount(1));
    }

    /** Wraps a count-1 stack the caller owns, without copying it. */
    static ItemKey ofSingleOwned(ItemStack single) {
        // Skips the copy, so the caller must hand over a count-1 stack and never touch it again.
        return new ItemKey(single);
    }

    /** A new stack of {@code count} with this key's item and components. */
    public ItemStack toStack(int count) {
        return stack.copyWithCount(count);
    }

    /** The key's own count-1 stack, not a copy; do not mutate it. */
    public ItemStack stack() {
        return stack;
    }

    /** Is {@code other} the same item with the same components, count aside? */
    public boolean matches(ItemStack other) {
        return ItemStack.isSameItemSameComponents(stack, other);
    }

    @Override
    public boolean equals(Object o) {
        // Hashes are compared first as a cheap reject; equal hashes still need the full item and
        // component check.
        return o instanceof ItemKey k && hash == k.hash
                && ItemStack.isSameItemSameComponents(stack, k.stack);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "ItemKey[" + stack + "]";
    }
}
