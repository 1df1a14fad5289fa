// Stand-in for mezz.jei.api.recipe.RecipeIngredientRole (what a recipe slot is for): only what the mod calls.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CRAFTING_STATION, RENDER_ONLY
}
