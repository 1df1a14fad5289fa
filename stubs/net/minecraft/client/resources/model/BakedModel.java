// Stand-in for net.minecraft.client.resources.model.BakedModel (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.resources.model;

public class BakedModel {
}
