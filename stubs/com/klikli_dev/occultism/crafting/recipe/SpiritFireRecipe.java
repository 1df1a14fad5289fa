// Stand-in for com.klikli_dev.occultism.crafting.recipe.SpiritFireRecipe (an item thrown in spirit fire becomes another): only what the mod calls.
package com.klikli_dev.occultism.crafting.recipe;

import com.klikli_dev.occultism.registry.OccultismRecipes;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public class SpiritFireRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient input;
    private final ItemStack output;

    public SpiritFireRecipe(Ingredient input, ItemStack output) {
        this.input = input;
        this.output = output;
    }

    public Ingredient input() { return input; }

    public ItemStack output() { return output; }

    public List<Ingredient> getIngredients() {
        return List.of(input);
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    /** A copy of the output; the input is not read (null is allowed). */
    @Override
    public ItemStack assemble(SingleRecipeInput in) {
        return output.copy();
    }

    @Override
    public RecipeSerializer<SpiritFireRecipe> getSerializer() {
        return OccultismRecipes.SPIRIT_FIRE.get();
    }

    @Override
    public RecipeType<SpiritFireRecipe> getType() {
        return OccultismRecipes.SPIRIT_FIRE_TYPE.get();
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(List.of(input));
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
