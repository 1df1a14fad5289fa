// Stand-in for net.minecraft.world.item.crafting.RecipeBookCategories (the vanilla recipe book tabs): only what the mod calls.
package net.minecraft.world.item.crafting;

public final class RecipeBookCategories {
    private RecipeBookCategories() {}

    public static final RecipeBookCategory CRAFTING_MISC = new RecipeBookCategory("crafting_misc");
}
