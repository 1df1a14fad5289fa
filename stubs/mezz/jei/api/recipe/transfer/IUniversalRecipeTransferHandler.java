// Stand-in for mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler (moves a recipe of any category into a menu): only what the mod overrides.
package mezz.jei.api.recipe.transfer;

import java.util.Optional;
import javax.annotation.Nullable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface IUniversalRecipeTransferHandler<C extends AbstractContainerMenu> {
    Class<? extends C> getContainerClass();

    Optional<MenuType<C>> getMenuType();

    @Nullable
    IRecipeTransferError transferRecipe(C container, Object recipe, IRecipeSlotsView recipeSlots, Player player, boolean maxTransfer, boolean doTransfer);
}
