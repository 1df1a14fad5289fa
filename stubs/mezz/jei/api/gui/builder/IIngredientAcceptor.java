// Stand-in for mezz.jei.api.gui.builder.IIngredientAcceptor (takes the ingredients of a recipe slot): only what the mod calls.
package mezz.jei.api.gui.builder;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

public interface IIngredientAcceptor<THIS extends IIngredientAcceptor<THIS>> {
    THIS add(ItemStack itemStack);

    THIS addItemStack(ItemStack itemStack);

    THIS addItemStacks(List<ItemStack> itemStacks);

    THIS addFluidStack(Fluid fluid, long amount);
}
