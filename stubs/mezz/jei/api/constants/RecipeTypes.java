// Stand-in for mezz.jei.api.constants.RecipeTypes (JEI's vanilla recipe categories): only what the mod calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;

/**
 * Holds just two of JEI's vanilla types; JEI also has blasting, smoking and more.
 */
public final class RecipeTypes {
    public static final IRecipeType<RecipeHolder<CraftingRecipe>> CRAFTING = holderType("crafting");
    public static final IRecipeType<RecipeHolder<SmeltingRecipe>> SMELTING = holderType("smelting");

    private RecipeTypes() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> IRecipeType<T> holderType(String path) {
        return IRecipeType.create("minecraft", path, (Class) RecipeHolder.class);
    }
}
