// Stand-in for net.minecraft.client.model.geom.builders.CubeListBuilder (the cubes of a model part): only what callers need.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    /**
     * The offset is dropped here. In the game it picks the texture region used by the boxes added
     * after it.
     */
    public CubeListBuilder texOffs(int u, int v) {
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        float g = grow.grow();
        cubes.add(new ModelPart.Cube(x - g, y - g, z - g, x + w + g, y + h + g, z + d + g));
        return this;
    }

    List<ModelPart.Cube> cubes() {
        return List.copyOf(cubes);
    }
}
