// Stand-in for mezz.jei.api.helpers.IGuiHelper (JEI's ready-made drawables): only what the mod calls.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.level.ItemLike;

public interface IGuiHelper {
    IDrawable createDrawableItemLike(ItemLike itemLike);

    IDrawable getSlotDrawable();

    IDrawable getRecipeArrow();
}
