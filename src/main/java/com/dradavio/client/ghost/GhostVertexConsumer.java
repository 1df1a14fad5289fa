package com.dradavio.client.ghost;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.ARGB;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Passes every vertex on to {@code base} with its colour tinted: red, green and blue are scaled by
 * {@code r, g, b} (values above 1 brighten, capped at 255) and alpha by {@code alpha}, so a solid
 * block model turns into a see-through, coloured ghost.
 */
public final class GhostVertexConsumer implements VertexConsumer {
    private final VertexConsumer base;
    private final float alpha;
    private final float r;
    private final float g;
    private final float b;
    /**
     * Per-instance scratch for putBakedQuad, reused for every vertex.
     */
    private final Vector3f scratchPos = new Vector3f();
    private final Vector3f scratchNormal = new Vector3f();

    public GhostVertexConsumer(VertexConsumer base, float alpha, float r, float g, float b) {
        this.base = base;
        this.alpha = alpha;
        this.r = r;
        this.g = g;
        this.b = b;
    }

    private static int scale(int channel, float factor) {
        // The result is clamped to one byte. For example, channel 200 at factor 1.5 gives 300,
        // which becomes 255, and alpha 255 at 0.4 gives 102.
        return Math.max(0, Math.min(255, Math.round(channel * factor)));
    }

    private int tint(int argb) {
        // Alpha is taken with >>> so the sign bit of an opaque colour does not spread into the
        // result.
        return scale(argb >>> 24, alpha) << 24
                | scale(argb >> 16 & 0xFF, r) << 16
                | scale(argb >> 8 & 0xFF, g) << 8
                | scale(argb & 0xFF, b);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        base.addVertex(x, y, z);
        // A vertex given only a position is drawn white in the base; tint that white so the ghost
        // still shows when the caller never sets a colour.
        base.setColor(tint(0xFFFFFFFF));
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v,
                          int overlayCoords, int lightCoords, float nx, float ny, float nz) {
        // The one-call form carries its colour inline, so it is tinted here and not in setColor.
        base.addVertex(x, y, z, tint(color), u, v, overlayCoords, lightCoords, nx, ny, nz);
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alphaValue) {
        // Each component is masked to 0–255 before packing, so an out-of-range int cannot spill
        // into the neighbouring channel.
        base.setColor(tint((alphaValue & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF));
        return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
        base.setColor(tint(color));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        base.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        base.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        base.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        base.setNormal(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        base.setNormal(pose, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        base.setLineWidth(width);
        return this;
    }

    @Override
    public void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        // The quad is written vertex by vertex through the one-call addVertex, so every vertex
        // passes through tint; the face normal stands in for per-vertex baked normals.
        Matrix4f matrix = pose.pose();
        // The face direction's unit vector is turned by the pose, so every vertex of the quad gets
        // the same normal.
        Vector3f normal = pose.transformNormal(quad.direction().getUnitVec3f(), scratchNormal);
        int lightEmission = quad.materialInfo().lightEmission();
        int overlay = instance.overlayCoords();
        // A baked quad always has four vertices.
        for (int vertex = 0; vertex < 4; vertex++) {
            matrix.transformPosition(quad.position(vertex), scratchPos);
            long packedUv = quad.packedUV(vertex);
            // The instance colour and the baked colour are multiplied first, so the tint is
            // applied once on top of both.
            int color = ARGB.multiply(instance.getColor(vertex), quad.bakedColors().color(vertex));
            // This goes through this.addVertex rather than base, so the colour is tinted.
            addVertex(scratchPos.x, scratchPos.y, scratchPos.z, color,
                    UVPair.unpackU(packedUv), UVPair.unpackV(packedUv), overlay,
                    instance.getLightCoordsWithEmission(vertex, lightEmission),
                    normal.x, normal.y, normal.z);
        }
    }
}
