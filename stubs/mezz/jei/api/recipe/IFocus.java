// Stand-in for mezz.jei.api.recipe.IFocus (a looked-up ingredient and its role): only what the mod and the host call.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IFocus<V> {
    RecipeIngredientRole getRole();

    ITypedIngredient<V> getTypedValue();
}
