// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (a sink for vertices): only what the mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.ARGB;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.joml.Matrix3fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer setLineWidth(float width) {
        return this;
    }

    default void addVertex(float x, float y, float z, int color, float u, float v,
                           int overlayCoords, int lightCoords, float nx, float ny, float nz) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlayCoords).setLight(lightCoords)
                .setNormal(nx, ny, nz);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >>> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >>> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f p = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x, p.y, p.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    /** Writes the quad's four vertices under the pose, tinted and lit by the instance. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        Vector3f normal = pose.transformNormal(quad.direction().getUnitVec3f(), new Vector3f());
        int emission = quad.materialInfo().lightEmission();
        Vector3f pos = new Vector3f();
        for (int i = 0; i < 4; i++) {
            pose.pose().transformPosition(quad.position(i), pos);
            long uv = quad.packedUV(i);
            int color = ARGB.multiply(instance.getColor(i), quad.bakedColors().color(i));
            applyBakedNormals(normal, quad.bakedNormals(), i, pose.normal());
            addVertex(pos.x, pos.y, pos.z, color, UVPair.unpackU(uv), UVPair.unpackV(uv),
                    instance.overlayCoords(), instance.getLightCoordsWithEmission(i, emission),
                    normal.x, normal.y, normal.z);
        }
    }

    /** Replaces {@code normal} by the quad's own normal for that vertex, when it has one. */
    default void applyBakedNormals(Vector3f normal, BakedNormals baked, int vertex, Matrix3fc normalTransform) {
        Vector3fc n = baked == null ? null : baked.normal(vertex);
        if (n != null) normalTransform.transform(n, normal).normalize();
    }
}
