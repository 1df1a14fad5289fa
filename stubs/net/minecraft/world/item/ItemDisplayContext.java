// Stand-in for net.minecraft.world.item.ItemDisplayContext (where an item is drawn; nothing is drawn here): only what the mod calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE, HEAD, GUI, FIXED
}
