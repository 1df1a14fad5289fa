// Stand-in for mezz.jei.api.recipe.IRecipeCategoriesLookup (a query over the registered categories): only what the mod calls.
package mezz.jei.api.recipe;

import java.util.stream.Stream;
import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeCategoriesLookup {
    Stream<IRecipeCategory<?>> get();
}
