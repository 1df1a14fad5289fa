// Stand-in for net.minecraft.client.renderer.item.ItemModel (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.item;

public interface ItemModel {
}
