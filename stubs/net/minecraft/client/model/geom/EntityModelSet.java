// Stand-in for net.minecraft.client.model.geom.EntityModelSet (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
