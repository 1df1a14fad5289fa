// Stand-in for mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper (makes transfer errors): only what the mod calls.
package mezz.jei.api.recipe.transfer;

import net.minecraft.network.chat.Component;

public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createInternalError();

    IRecipeTransferError createUserErrorWithTooltip(Component message);
}
