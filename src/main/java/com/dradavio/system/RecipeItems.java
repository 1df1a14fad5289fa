package com.dradavio.system;

import com.dradavio.recipe.AnvilCrushingRecipe;
import com.dradavio.recipe.SaturatorRecipe;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;

/** Small helpers shared by the recipe types. */
public final class RecipeItems {

    private RecipeItems() {}

    /**
     * The recipe's result: the typed result when there is one, else the first
     * result display that resolves to an item in this level, else empty.
     */
    public static ItemStack result(Recipe<?> recipe, Level level) {
        // The mod's own recipe types and shapeless recipes return their typed result directly;
        // only other recipe types fall through to display resolution.
        if (recipe instanceof SaturatorRecipe sat) return sat.result();
        if (recipe instanceof AnvilCrushingRecipe anvil) return anvil.result();
        if (recipe instanceof ShapelessRecipe shapeless && shapeless.result() != null)
            return shapeless.result().create();

        for (RecipeDisplay display : recipe.display()) {
            // Resolution needs the level context, so an item that does not resolve in this level
            // is skipped in favour of the next display.
            ItemStack stack = display.result().resolveForFirstStack(SlotDisplayContext.fromLevel(level));
            if (!stack.isEmpty()) return stack;
        }
        return ItemStack.EMPTY;
    }

    /** The concrete stacks a vanilla ingredient accepts (one, for an item). */
    public static ItemStack[] stacks(Ingredient ingredient) {
        // An ingredient accepting several items yields one stack of count one per item.
        return ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new);
    }
}
