// Stand-in for mezz.jei.api.recipe.category.IRecipeCategory (one JEI recipe page kind: layout and drawing): only what the mod overrides.
package mezz.jei.api.recipe.category;

import javax.annotation.Nullable;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public interface IRecipeCategory<T> {
    IRecipeType<T> getRecipeType();

    Component getTitle();

    int getWidth();

    int getHeight();

    @Nullable
    IDrawable getIcon();

    void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses);

    default void draw(T recipe, IRecipeSlotsView recipeSlotsView, GuiGraphicsExtractor guiGraphics, double mouseX, double mouseY) {
    }
}
