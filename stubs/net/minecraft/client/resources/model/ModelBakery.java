// Stand-in for net.minecraft.client.resources.model.ModelBakery (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.resources.model;

public class ModelBakery {
}
