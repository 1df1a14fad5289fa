package com.dradavio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client-side builders for textured, vertex-coloured quad geometry, plus
 * helpers that rotate a pose about the block centre to match a facing.
 */
public final class Quads {
    private Quads() {}

    // Block orientation rotations, created once.
    private static final Quaternionf ROT_SOUTH = Axis.YP.rotationDegrees(180F);
    private static final Quaternionf ROT_EAST = Axis.YP.rotationDegrees(-90F);
    private static final Quaternionf ROT_WEST = Axis.YP.rotationDegrees(90F);
    private static final Quaternionf ROT_UP = Axis.XP.rotationDegrees(90F);
    private static final Quaternionf ROT_DOWN = Axis.XP.rotationDegrees(-90F);

    /** Add a single vertex to {@code vc}, transforming position and normal by {@code pose}. */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int argb, int light, float nx, float ny, float nz) {
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        // Normals go through the normal matrix transposed against the position layout, with no
        // translation, so a normal is turned but never shifted.
        float tnx = nm.m00() * nx + nm.m10() * ny + nm.m20() * nz;
        float tny = nm.m01() * nx + nm.m11() * ny + nm.m21() * nz;
        float tnz = nm.m02() * nx + nm.m12() * ny + nm.m22() * nz;
        // Renormalise only when the transformed normal is noticeably off unit length.
        float lenSq = tnx * tnx + tny * tny + tnz * tnz;
        // Skipped when already close to unit length, saving the square root, and when near zero
        // length, so a degenerate normal is never divided by zero.
        if (Math.abs(lenSq - 1.0F) > 0.001F && lenSq > 1e-08F) {
            float inv = Mth.invSqrt(lenSq);
            tnx *= inv;
            tny *= inv;
            tnz *= inv;
        }
        // Written out by hand as the 4x4 transform of (x, y, z, 1).
        vc.addVertex(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
                argb, u, v, OverlayTexture.NO_OVERLAY, light, tnx, tny, tnz);
    }

    /** Axis-aligned quad in the XZ plane at height {@code y}, textured over the given UV rect. */
    public static void top(VertexConsumer vc, PoseStack.Pose pose, float x0, float z0, float x1, float z1,
                           float y, float u0, float v0, float u1, float v1, int argb, int light) {
        // Corners wind counter-clockwise seen from +Y, so the face points up.
        vertex(vc, pose, x0, y, z1, u0, v1, argb, light, 0, 1, 0);
        vertex(vc, pose, x1, y, z1, u1, v1, argb, light, 0, 1, 0);
        vertex(vc, pose, x1, y, z0, u1, v0, argb, light, 0, 1, 0);
        vertex(vc, pose, x0, y, z0, u0, v0, argb, light, 0, 1, 0);
    }

    /**
     * A quad in the XY plane at depth {@code z}, centred at {@code (cx, cy)},
     * {@code w x h}, rotated {@code rotDx} degrees about Z, textured over
     * {@code (u0,v0)-(u1,v1)} (mirrored horizontally when {@code flipX}),
     * with a -Z normal.
     */
    public static void front(VertexConsumer vc, PoseStack.Pose pose, float cx, float cy, float z,
                             float w, float h, float rotDx, float u0, float v0, float u1, float v1,
                             boolean flipX, int argb, int light) {
        float hw = w * 0.5f, hh = h * 0.5f;
        // Swapping the U ends mirrors the texture while the corner positions stay put.
        float aU = flipX ? u1 : u0, bU = flipX ? u0 : u1; // mirror U for a mirrored glyph
        // The unrotated case skips the trig and emits the same corners the general path gives at 0
        // degrees.
        if (rotDx == 0f) {
            vertex(vc, pose, cx + hw, cy + hh, z, aU, v0, argb, light, 0, 0, -1);
            vertex(vc, pose, cx - hw, cy + hh, z, bU, v0, argb, light, 0, 0, -1);
            vertex(vc, pose, cx - hw, cy - hh, z, bU, v1, argb, light, 0, 0, -1);
            vertex(vc, pose, cx + hw, cy - hh, z, aU, v1, argb, light, 0, 0, -1);
            return;
        }
        double rad = Math.toRadians(rotDx);
        float cS = (float) Math.cos(rad), sN = (float) Math.sin(rad);
        // Rotated quad corners.
        float ax = hw * cS, ay = hw * sN; // half-width, rotated
        float bx = hh * sN, by = hh * cS; // half-height, rotated
        vertex(vc, pose, cx + ax + bx, cy - ay + by, z, aU, v0, argb, light, 0, 0, -1);
        vertex(vc, pose, cx - ax + bx, cy + ay + by, z, bU, v0, argb, light, 0, 0, -1);
        vertex(vc, pose, cx - ax - bx, cy + ay - by, z, bU, v1, argb, light, 0, 0, -1);
        vertex(vc, pose, cx + ax - bx, cy - ay - by, z, aU, v1, argb, light, 0, 0, -1);
    }

    /**
     * An axis-aligned box spanning {@code [x0,x1] x [y0,y1] x [z0,z1]}, every
     * face textured with the given UV rect.
     */
    public static void box(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0,
                           float x1, float y1, float z1, float u0, float v0, float u1, float v1,
                           int argb, int light) {
        // Every face maps the same UV rect, so one texture region covers all six sides.
        top(vc, pose, x0, z0, x1, z1, y1, u0, v0, u1, v1, argb, light);             // +Y
        vertex(vc, pose, x0, y0, z0, u0, v0, argb, light, 0, -1, 0);                 // -Y
        vertex(vc, pose, x1, y0, z0, u1, v0, argb, light, 0, -1, 0);
        vertex(vc, pose, x1, y0, z1, u1, v1, argb, light, 0, -1, 0);
        vertex(vc, pose, x0, y0, z1, u0, v1, argb, light, 0, -1, 0);
        vertex(vc, pose, x1, y0, z0, u0, v1, argb, light, 0, 0, -1);                 // -Z
        vertex(vc, pose, x0, y0, z0, u1, v1, argb, light, 0, 0, -1);
        vertex(vc, pose, x0, y1, z0, u1, v0, argb, light, 0, 0, -1);
        vertex(vc, pose, x1, y1, z0, u0, v0, argb, light, 0, 0, -1);
        vertex(vc, pose, x0, y0, z1, u0, v1, argb, light, 0, 0, 1);                  // +Z
        vertex(vc, pose, x1, y0, z1, u1, v1, argb, light, 0, 0, 1);
        vertex(vc, pose, x1, y1, z1, u1, v0, argb, light, 0, 0, 1);
        vertex(vc, pose, x0, y1, z1, u0, v0, argb, light, 0, 0, 1);
        vertex(vc, pose, x0, y0, z0, u0, v1, argb, light, -1, 0, 0);                 // -X
        vertex(vc, pose, x0, y0, z1, u1, v1, argb, light, -1, 0, 0);
        vertex(vc, pose, x0, y1, z1, u1, v0, argb, light, -1, 0, 0);
        vertex(vc, pose, x0, y1, z0, u0, v0, argb, light, -1, 0, 0);
        vertex(vc, pose, x1, y0, z1, u0, v1, argb, light, 1, 0, 0);                  // +X
        vertex(vc, pose, x1, y0, z0, u1, v1, argb, light, 1, 0, 0);
        vertex(vc, pose, x1, y1, z0, u1, v0, argb, light, 1, 0, 0);
        vertex(vc, pose, x1, y1, z1, u0, v0, argb, light, 1, 0, 0);
    }

    /**
     * Rotate the pose about the block centre to match the block's facing: a
     * yaw for horizontal facings, a pitch for UP / DOWN. NORTH is unrotated.
     */
    public static void orient(PoseStack pose, Direction facing) {
        if (facing == Direction.NORTH) return;
        // Translating to the centre, rotating and translating back turns the block in place
        // instead of swinging it about its corner.
        pose.translate(0.5f, 0.5f, 0.5f);
        switch (facing) {
            case SOUTH -> pose.mulPose(ROT_SOUTH);
            case EAST -> pose.mulPose(ROT_EAST);
            case WEST -> pose.mulPose(ROT_WEST);
            // UP and DOWN pitch about X, unlike faceModel, which only ever yaws.
            case UP -> pose.mulPose(ROT_UP);
            case DOWN -> pose.mulPose(ROT_DOWN);
            default -> {
            }
        }
        pose.translate(-0.5f, -0.5f, -0.5f);
    }

    /**
     * Yaw a block-model pose toward {@code facing}: a Y-rotation about the
     * block centre, NORTH being the model's native forward.
     */
    public static void faceModel(PoseStack pose, Direction facing) {
        if (facing == Direction.NORTH) return; // model-native forward
        pose.translate(0.5, 0.5, 0.5);
        switch (facing) {
            case SOUTH -> pose.mulPose(ROT_SOUTH);
            case EAST -> pose.mulPose(ROT_EAST);
            case WEST -> pose.mulPose(ROT_WEST);
            // Only UP and DOWN reach here; their Y rotation is 0, so this yields a 180-degree yaw,
            // the same as SOUTH.
            default -> pose.mulPose(Axis.YP.rotationDegrees(180F - facing.toYRot()));
        }
        pose.translate(-0.5, -0.5, -0.5);
    }
}
