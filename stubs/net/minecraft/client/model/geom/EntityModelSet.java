// Stand-in for net.minecraft.client.model.geom.EntityModelSet (bakes entity model layers): only what the mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = LayerDefinitions.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.bakeRoot();
    }
}
