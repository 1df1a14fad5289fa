// Stand-in for mezz.jei.api.gui.IRecipeLayoutDrawable (a recipe laid out by its category): only what the mod calls.
package mezz.jei.api.gui;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;

public interface IRecipeLayoutDrawable<R> {
    R getRecipe();

    IRecipeSlotsView getRecipeSlotsView();
}
