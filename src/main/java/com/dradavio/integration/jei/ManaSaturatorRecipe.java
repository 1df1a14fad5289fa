package com.dradavio.integration.jei;

import com.dradavio.recipe.SaturatorRecipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Display record for the JEI source-saturation panel.
 */
public record ManaSaturatorRecipe(List<ItemStack> inputs, int sourceCost, ItemStack output, int ticks) {

    /** Single-input constructor with a 100-tick duration. */
    public ManaSaturatorRecipe(ItemStack input, int sourceCost, ItemStack output) {
        // 100 ticks is five seconds at twenty ticks per second.
        this(List.of(input), sourceCost, output, SaturatorRecipe.DEFAULT_TICKS);
    }
}
