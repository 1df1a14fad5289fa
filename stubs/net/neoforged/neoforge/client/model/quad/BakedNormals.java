// Stand-in for net.neoforged.neoforge.client.model.quad.BakedNormals (per-vertex normals of a baked quad, or none): only what callers need.
package net.neoforged.neoforge.client.model.quad;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3fc;

public record BakedNormals(@Nullable Vector3fc n0, @Nullable Vector3fc n1, @Nullable Vector3fc n2, @Nullable Vector3fc n3) {
    /** No vertex carries its own normal; the face normal is used. */
    public static final BakedNormals UNSPECIFIED = new BakedNormals(null, null, null, null);

    @Nullable
    public Vector3fc normal(int vertex) {
        return switch (vertex) {
            case 0 -> n0;
            case 1 -> n1;
            case 2 -> n2;
            default -> n3;
        };
    }
}
