// Stand-in for mezz.jei.api.recipe.IFocusFactory (makes focuses): only what the mod calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

public interface IFocusFactory {
    <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient);

    IFocusGroup getEmptyFocusGroup();
}
