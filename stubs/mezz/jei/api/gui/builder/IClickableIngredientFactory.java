// Stand-in for mezz.jei.api.gui.builder.IClickableIngredientFactory (makes clickable ingredients): only what the mod calls.
package mezz.jei.api.gui.builder;

import java.util.Optional;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.runtime.IClickableIngredient;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

public interface IClickableIngredientFactory {
    interface IBuilder<T> {
        Optional<IClickableIngredient<T>> buildWithArea(Rect2i area);
    }

    <V> IBuilder<V> createBuilder(IIngredientType<V> ingredientType, V ingredient);

    default IBuilder<ItemStack> createBuilder(ItemStack itemStack) {
        return createBuilder(VanillaTypes.ITEM_STACK, itemStack);
    }
}
