// Stand-in for mezz.jei.api.runtime.IClickableIngredient (an ingredient under the mouse and its area): only what the mod calls.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.ITypedIngredient;
import net.minecraft.client.renderer.Rect2i;

public interface IClickableIngredient<T> {
    ITypedIngredient<T> getTypedIngredient();

    Rect2i getArea();
}
