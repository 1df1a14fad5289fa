// Stand-in for net.minecraft.client.model.geom.LayerDefinitions (the layer definitions entity models bake from): host side.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.geom.PartPose;

import org.jetbrains.annotations.Nullable;

public final class LayerDefinitions {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> ROOTS = new ConcurrentHashMap<>();

    static {
        // The vanilla layers the mod bakes, as their named parts only (no geometry ships here).
        ROOTS.put(ModelLayers.IRON_GOLEM, () -> named("head", "body", "right_arm", "left_arm", "right_leg", "left_leg"));
        ROOTS.put(ModelLayers.SNOW_GOLEM, () -> named("head", "upper_body", "lower_body", "left_arm", "right_arm"));
    }

    private LayerDefinitions() {
    }

    private static LayerDefinition named(String... parts) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (String part : parts) root.addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
        // Every layer here gets a 64 by 64 texture size, while the game's iron golem layer uses
        // 128 by 128.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** Host side: a layer registered through EntityRenderersEvent.RegisterLayerDefinitions. */
    public static void register(ModelLayerLocation layer, Supplier<LayerDefinition> definition) {
        ROOTS.put(layer, definition);
    }

    @Nullable
    static LayerDefinition get(ModelLayerLocation layer) {
        Supplier<LayerDefinition> s = ROOTS.get(layer);
        return s == null ? null : s.get();
    }
}
