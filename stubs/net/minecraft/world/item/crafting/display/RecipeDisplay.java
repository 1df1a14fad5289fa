// Stand-in for net.minecraft.world.item.crafting.display.RecipeDisplay (how a recipe is shown, here only its result): only what the mod calls.
package net.minecraft.world.item.crafting.display;

/**
 * A record with only a result here; the library's RecipeDisplay is an interface with several
 * kinds.
 */
public record RecipeDisplay(SlotDisplay result) {
}
