// Stand-in for net.minecraft.client.resources.model.geometry.QuadCollection (a baked model's quads): only what the mod calls.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

public class QuadCollection {
    public static final QuadCollection EMPTY = new QuadCollection(List.of());

    private final List<BakedQuad> all;

    public QuadCollection(List<BakedQuad> all) {
        this.all = List.copyOf(all);
    }

    public List<BakedQuad> getAll() {
        return all;
    }
}
