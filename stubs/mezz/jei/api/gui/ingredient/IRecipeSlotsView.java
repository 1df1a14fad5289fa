// Stand-in for mezz.jei.api.gui.ingredient.IRecipeSlotsView (all slots of a laid-out recipe): only what the mod calls.
package mezz.jei.api.gui.ingredient;

import java.util.List;
import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews();

    default List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
        return getSlotViews().stream().filter(s -> s.getRole() == role).toList();
    }
}
