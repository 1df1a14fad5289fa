// Stand-in for net.minecraft.client.renderer.item.ItemModelResolver (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
