// Stand-in for net.minecraft.world.item.crafting.RecipeType (the kind of a recipe, by id; vanilla types registered at class init): only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<SmeltingRecipe> SMELTING = register("smelting");

    private static <T extends Recipe<?>> RecipeType<T> register(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, id, simple(id));
    }

    /** A type that is only its id (shown by toString). */
    static <T extends Recipe<?>> RecipeType<T> simple(Identifier id) {
        String name = id.toString();
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
