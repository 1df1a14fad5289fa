// Stand-in for net.minecraft.world.item.BucketItem (host API, not served by any registry): only what the mod calls.
package net.minecraft.world.item;

/**
 * Not an Item subclass here, unlike the game's BucketItem.
 */
public class BucketItem {
}
