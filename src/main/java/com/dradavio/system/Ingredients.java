package com.dradavio.system;

import com.dradavio.items.FluidGhostItem;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Helpers that let fluids be handled as {@link ItemKey}s through fluid ghost items.
 */
public final class Ingredients {

    private Ingredients() {
    }

    /**
     * The key a demand files under: the fluid's key when the stack is a fluid ghost, the item's
     * key otherwise.
     */
    public static ItemKey key(ItemStack stack) {
        // An ordinary item has no ghost fluid, so the empty result picks the item path.
        FluidStack f = FluidGhostItem.fluid(stack);
        return f.isEmpty() ? ItemKey.of(stack) : fluidKey(f);
    }

    /** The amount behind {@link #key}: the fluid amount for a fluid ghost, the count otherwise. */
    public static int amount(ItemStack stack) {
        FluidStack f = FluidGhostItem.fluid(stack);
        // For a ghost, the stack count is ignored and the fluid amount counts, for example 1000
        // for one bucket.
        return f.isEmpty() ? stack.getCount() : f.getAmount();
    }

    /** A fluid's key: its ghost item at amount 1, so every amount of it shares one key. */
    public static ItemKey fluidKey(FluidStack fluid) {
        // Reducing to amount 1 means 250 and 1000 of the same fluid give equal keys.
        return ItemKey.of(FluidGhostItem.of(fluid.copyWithAmount(1)));
    }

    /** Does this key stand for a fluid? */
    public static boolean isFluid(ItemKey key) {
        return FluidGhostItem.is(key.stack());
    }

    /** The fluid behind a fluid key, at the given amount. */
    public static FluidStack fluid(ItemKey key, int amount) {
        return FluidGhostItem.fluid(key.stack()).copyWithAmount(amount);
    }
}
