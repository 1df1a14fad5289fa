// Stand-in for mezz.jei.api.recipe.IRecipeManager (JEI's recipes at run time, with hiding): only what the mod calls.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.Optional;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

public interface IRecipeManager {
    <R> IRecipeLookup<R> createRecipeLookup(IRecipeType<R> recipeType);

    IRecipeCategoriesLookup createRecipeCategoryLookup();

    <T> IRecipeCategory<T> getRecipeCategory(IRecipeType<T> recipeType);

    <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory, T recipe, IFocusGroup focusGroup);

    <T> void hideRecipes(IRecipeType<T> recipeType, Collection<T> recipes);

    <T> void unhideRecipes(IRecipeType<T> recipeType, Collection<T> recipes);
}
