// Stand-in for mezz.jei.api.gui.builder.IRecipeLayoutBuilder (builds a recipe's slots): only what the mod calls.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);

    IIngredientAcceptor<?> addInvisibleIngredients(RecipeIngredientRole role);
}
