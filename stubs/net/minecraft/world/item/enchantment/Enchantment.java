// Stand-in for net.minecraft.world.item.enchantment.Enchantment (an enchantment; the registry's element, nothing computed here): only what the mod calls.
package net.minecraft.world.item.enchantment;

/**
 * Holds no data, unlike the library's Enchantment.
 */
public final class Enchantment {
}
