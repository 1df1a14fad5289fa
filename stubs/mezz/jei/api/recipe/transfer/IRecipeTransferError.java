// Stand-in for mezz.jei.api.recipe.transfer.IRecipeTransferError (why a "+" transfer cannot or only partly go): only what the mod calls.
package mezz.jei.api.recipe.transfer;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface IRecipeTransferError {
    enum Type {
        INTERNAL, USER_FACING, COSMETIC
    }

    Type getType();

    default int getButtonHighlightColor() {
        return 0x80FFA500;
    }

    default void getTooltip(ITooltipBuilder tooltip) {
    }

    default void showError(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, IRecipeSlotsView recipeSlotsView, int recipeX, int recipeY) {
    }
}
