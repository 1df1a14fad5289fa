// Stand-in for net.minecraft.client.model.geom.ModelLayers (the vanilla model layer names): only what the mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public final class ModelLayers {
    public static final ModelLayerLocation IRON_GOLEM = main("iron_golem");
    public static final ModelLayerLocation SNOW_GOLEM = main("snow_golem");

    private ModelLayers() {
    }

    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), "main");
    }
}
