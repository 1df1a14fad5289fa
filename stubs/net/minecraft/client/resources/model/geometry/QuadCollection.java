// Stand-in for net.minecraft.client.resources.model.geometry.QuadCollection (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.resources.model.geometry;

public class QuadCollection {
}
