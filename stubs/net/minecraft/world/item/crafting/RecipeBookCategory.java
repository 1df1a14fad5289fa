// Stand-in for net.minecraft.world.item.crafting.RecipeBookCategory (a recipe book tab): only what the mod calls.
package net.minecraft.world.item.crafting;

public final class RecipeBookCategory {
    private final String name;

    public RecipeBookCategory(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
