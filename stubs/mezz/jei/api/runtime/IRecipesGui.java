// Stand-in for mezz.jei.api.runtime.IRecipesGui (JEI's recipe screen): only what the mod calls.
package mezz.jei.api.runtime;

import java.util.List;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

public interface IRecipesGui {
    <V> void show(IFocus<V> focus);

    void showTypes(List<IRecipeType<?>> recipeTypes);

    <T> void showRecipes(IRecipeCategory<T> recipeCategory, List<T> recipes, List<? extends IFocus<?>> focuses);
}
