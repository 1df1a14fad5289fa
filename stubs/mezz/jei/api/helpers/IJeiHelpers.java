// Stand-in for mezz.jei.api.helpers.IJeiHelpers (JEI's helpers): only what the mod calls.
package mezz.jei.api.helpers;

import java.util.Optional;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.resources.Identifier;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();

    IFocusFactory getFocusFactory();

    Optional<IRecipeType<?>> getRecipeType(Identifier uid);
}
