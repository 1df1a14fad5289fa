// Stand-in for net.minecraft.world.item.crafting.RecipeHolder (a recipe with its id): only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof RecipeHolder<?> h && id.equals(h.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
