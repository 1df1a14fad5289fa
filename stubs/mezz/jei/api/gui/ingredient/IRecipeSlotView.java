// Stand-in for mezz.jei.api.gui.ingredient.IRecipeSlotView (a laid-out recipe slot and what it shows): only what the mod calls.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    Stream<ItemStack> getItemStacks();

    Optional<ItemStack> getDisplayedItemStack();

    <T> Optional<T> getDisplayedIngredient(IIngredientType<T> ingredientType);

    void drawHighlight(GuiGraphicsExtractor guiGraphics, int color);
}
