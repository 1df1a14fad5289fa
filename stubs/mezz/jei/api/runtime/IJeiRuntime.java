// Stand-in for mezz.jei.api.runtime.IJeiRuntime (JEI once running): only what the mod calls.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.transfer.IRecipeTransferManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IRecipesGui getRecipesGui();

    IIngredientFilter getIngredientFilter();

    IIngredientManager getIngredientManager();

    IJeiHelpers getJeiHelpers();

    IRecipeTransferManager getRecipeTransferManager();
}
