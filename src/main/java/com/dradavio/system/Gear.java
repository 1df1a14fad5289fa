package com.dradavio.system;

import com.dradavio.init.ModTags;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/** Gear classification and its unit cost. */
public final class Gear {

    /** Unit cost of a gear stack. */
    public static final int COST = 4_000;

    private Gear() {
    }

    /**
     * Heuristic gear check: damaged or enchanted stacks, or unstackable stacks with a component
     * patch, minus enchanted books, potions, fluid containers and the not_gear tag.
     */
    public static boolean is(ItemStack stack) {
        // Stored enchantments mark enchanted books, which are never counted as gear even though
        // they don't stack.
        if (stack.isEmpty() || stack.is(ModTags.NOT_GEAR) || stack.has(DataComponents.STORED_ENCHANTMENTS)) {
            return false;
        }
        if (stack.isDamaged() || stack.isEnchanted()) return true;
        // Unstackable items count as gear only when they carry changed components; potions and
        // fluid containers are excluded.
        return stack.getMaxStackSize() == 1
                && !stack.getComponentsPatch().isEmpty()
                && !stack.has(DataComponents.POTION_CONTENTS)
                && Transfers.fluidOf(stack).isEmpty();
    }

    /** Unit cost for this stack. */
    public static int cost(ItemStack stack) {
        // A gear stack costs 4000 units against 1 for anything else.
        return is(stack) ? COST : 1;
    }
}
