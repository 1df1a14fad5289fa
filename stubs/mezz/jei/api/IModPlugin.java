// Stand-in for mezz.jei.api.IModPlugin (a JEI plugin; the host calls each register step, then onRuntimeAvailable): only what the mod calls.
package mezz.jei.api;

import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.resources.Identifier;

/**
 * Fewer hooks than JEI's IModPlugin, which also declares steps such as registerItemSubtypes. As in
 * JEI, each default here does nothing.
 */
public interface IModPlugin {
    Identifier getPluginUid();

    default void registerCategories(IRecipeCategoryRegistration registration) {
    }

    default void registerRecipes(IRecipeRegistration registration) {
    }

    default void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
    }

    default void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
    }

    default void registerGuiHandlers(IGuiHandlerRegistration registration) {
    }

    default void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
    }

    default void onRuntimeUnavailable() {
    }
}
