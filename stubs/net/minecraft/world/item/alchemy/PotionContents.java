// Stand-in for net.minecraft.world.item.alchemy.PotionContents (a potion's contents; the mod only checks the component is present): only what the mod calls.
package net.minecraft.world.item.alchemy;

/**
 * Only a name; the game's record holds effects too.
 */
public record PotionContents(String potion) {
}
