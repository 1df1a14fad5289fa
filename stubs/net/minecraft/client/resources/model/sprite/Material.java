// Stand-in for net.minecraft.client.resources.model.sprite.Material (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.resources.model.sprite;

public class Material {
}
