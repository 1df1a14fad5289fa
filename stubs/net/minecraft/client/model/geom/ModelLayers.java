// Stand-in for net.minecraft.client.model.geom.ModelLayers (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
