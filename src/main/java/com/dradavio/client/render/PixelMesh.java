/*
 * Builds geometry by hand in pixel units (1/16 of a block) and writes it vertex by vertex to a
 * VertexConsumer. Textures are named by identifier and resolved to block-atlas sprites through
 * Sprites. wall, fitWall, box and limb all end in quad, which applies the pose with its linear
 * part scaled to block units. box cuts each of its six faces into 16-pixel tiles, and limb draws a
 * box inside a rotated copy of the caller's pose kept in shared static scratch objects.
 */
package com.dradavio.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PixelMesh {
    /**
     * One pixel in block units; quad multiplies the pose's linear part by it, and limb uses it to
     * convert its start point.
     */
    public static final float PIXEL = 0.0625F;
    /**
     * Scratch state shared by every limb call and overwritten by each one, so no vector,
     * quaternion or pose is allocated per bar.
     */
    private static final Vector3f SCRATCH_LIMB = new Vector3f();
    private static final Quaternionf SCRATCH_QUAT = new Quaternionf();
    private static final PoseStack LIMB_POSE = new PoseStack();

    private PixelMesh() {
    }

    /**
     * Gives golem_logix:block/<name>, and mcBlock the same path in the minecraft namespace.
     */
    public static Identifier modBlock(String name) {
        return Identifier.fromNamespaceAndPath("golem_logix", "block/" + name);
    }

    public static Identifier mcBlock(String name) {
        return Identifier.withDefaultNamespace("block/" + name);
    }

    public static TextureAtlasSprite sprite(Identifier id) {
        return Sprites.block(id);
    }

    /**
     * Cubic ease 3t² − 2t³, mapping 0, 0.5 and 1 to themselves; the input is not clamped.
     */
    public static float smoothstep(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Clamps each channel to [0, 1], scales to 255 with truncation and sets alpha opaque; rgb(1,
     * 0.5, 0) gives 0xFFFF7F00, since 127.5 truncates to 127.
     */
    public static int rgb(float r, float g, float b) {
        return 0xFF000000
                | ((int) (Mth.clamp(r, 0F, 1F) * 255F) << 16)
                | ((int) (Mth.clamp(g, 0F, 1F) * 255F) << 8)
                | (int) (Mth.clamp(b, 0F, 1F) * 255F);
    }

    /**
     * Multiplies each 8-bit channel by scale with truncation and forces alpha to 255; 0x804020 at
     * 0.5 gives 0xFF402010.
     */
    public static int scaledRgb(int rgb, float scale) {
        int r = (int) (((rgb >> 16) & 255) * scale);
        int g = (int) (((rgb >> 8) & 255) * scale);
        int b = (int) ((rgb & 255) * scale);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // Flat wall in the z plane, tiled with the texture every 16 pixels.
    public static void wall(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float x1, float y1, float z,
                            Identifier tex, int color, int light) {
        TextureAtlasSprite s = sprite(tex);
        // x − x0 is always a multiple of 16, so every tile starts at the sprite's left edge and a
        // short last tile uses part of it: x0 = 0, x1 = 20 gives u 0–1, then u 0–0.25. The 0.001
        // margin keeps float error from adding a sliver tile.
        for (float x = x0; x < x1 - 0.001F; x += 16F) {
            float xe = Math.min(x1, x + 16F);
            float u0 = s.getU(((x - x0) % 16F) / 16F);
            float u1 = s.getU((((x - x0) % 16F) + (xe - x)) / 16F);
            for (float y = y0; y < y1 - 0.001F; y += 16F) {
                float ye = Math.min(y1, y + 16F);
                float v0 = s.getV(1F - (((y - y0) % 16F) + (ye - y)) / 16F);
                float v1 = s.getV(1F - ((y - y0) % 16F) / 16F);
                // Corners run from xe back to x, so u grows toward −x and the texture reads left
                // to right from the −z side the normal faces.
                quad(vc, p, xe, y, z, x, y, z, x, ye, z, xe, ye, z, u0, v0, u1, v1, color, light, 0F, 0F, -1F);
            }
        }
    }

    // Flat wall stretching the whole sprite over the area.
    public static void fitWall(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float x1, float y1, float z,
                               Identifier tex, int color, int light) {
        TextureAtlasSprite s = sprite(tex);
        // The whole sprite is stretched once over the area, with the same orientation as wall.
        quad(vc, p, x1, y0, z, x0, y0, z, x0, y1, z, x1, y1, z, s.getU0(), s.getV0(), s.getU1(), s.getV1(),
                color, light, 0F, 0F, -1F);
    }

    public static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0, float x1, float y1, float z1,
                           Identifier tex, int color, int light) {
        box(vc, p, x0, y0, z0, x1, y1, z1, sprite(tex), color, light);
    }

    public static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0, float x1, float y1, float z1,
                           TextureAtlasSprite s, int color, int light) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        // Each face gets an origin corner, a tile axis, an up axis and an outward normal, chosen
        // so the texture reads upright from outside: north −z, south +z, west −x, east +x, top +y
        // and bottom −y.
        tileFace(vc, p, s, color, light, dx, dy, x1, y0, z0, -1F, 0F, 0F, 0F, 1F, 0F, 0F, 0F, -1F);
        tileFace(vc, p, s, color, light, dx, dy, x0, y0, z1, 1F, 0F, 0F, 0F, 1F, 0F, 0F, 0F, 1F);
        tileFace(vc, p, s, color, light, dz, dy, x0, y0, z0, 0F, 0F, 1F, 0F, 1F, 0F, -1F, 0F, 0F);
        tileFace(vc, p, s, color, light, dz, dy, x1, y0, z1, 0F, 0F, -1F, 0F, 1F, 0F, 1F, 0F, 0F);
        tileFace(vc, p, s, color, light, dx, dz, x0, y1, z1, 1F, 0F, 0F, 0F, 0F, -1F, 0F, 1F, 0F);
        tileFace(vc, p, s, color, light, dx, dz, x0, y0, z0, 1F, 0F, 0F, 0F, 0F, 1F, 0F, -1F, 0F);
    }

    // Box optionally mirrored across the block's x center.
    public static void mbox(VertexConsumer vc, PoseStack pose, boolean mirror, float x0, float y0, float z0,
                            float x1, float y1, float z1, Identifier tex, int color, int light) {
        // Reflects the x span about x = 8 and swaps the ends so a < b still holds; x 2–5 becomes
        // 11–14.
        float a = mirror ? 16F - x1 : x0;
        float b = mirror ? 16F - x0 : x1;
        box(vc, pose.last(), a, y0, z0, b, y1, z1, tex, color, light);
    }

    public static void limb(VertexConsumer vc, PoseStack pose, Vector3f from, Vector3f to, float t,
                            Identifier tex, int light) {
        limb(vc, pose, from.x, from.y, from.z, to.x, to.y, to.z, t, tex, light);
    }

    // Square bar of thickness t from one point to another, in pixel coordinates.
    public static void limb(VertexConsumer vc, PoseStack pose, float fx, float fy, float fz,
                            float tx, float ty, float tz, float t, Identifier tex, int light) {
        Vector3f d = SCRATCH_LIMB.set(tx - fx, ty - fy, tz - fz);
        float len = d.length();
        // A zero-length bar is skipped, since its direction cannot be normalized.
        if (len < 0.001F) {
            return;
        }
        d.div(len);
        SCRATCH_QUAT.rotationTo(0F, 1F, 0F, d.x, d.y, d.z);
        PoseStack.Pose lp = LIMB_POSE.last();
        // Copies both matrices of the caller's pose, so the caller's stack is left unchanged.
        lp.set(pose.last());
        // The translation must be in block units because quad scales only the linear part. The
        // normal matrix gets the same rotation next.
        lp.pose().translate(fx * PIXEL, fy * PIXEL, fz * PIXEL).rotate(SCRATCH_QUAT);
        lp.normal().rotate(SCRATCH_QUAT);
        // Centred on the axis and running from −t/4 to len + t/4, the bar overshoots each end by a
        // quarter of its thickness: t = 2 over length 10 spans y −0.5 to 10.5. Color −1 is opaque
        // white.
        box(vc, lp, -t / 2, -t / 4, -t / 2, t / 2, len + t / 4, t / 2, tex, -1, light);
    }

    private static void tileFace(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite s, int color, int light,
                                 float w, float h, float ox, float oy, float oz,
                                 float dax, float day, float daz, float dbx, float dby, float dbz,
                                 float nx, float ny, float nz) {
        // Every tile starts at the sprite's u = 0, v = 1 corner, so only u1 and v0 change from
        // tile to tile.
        float u0 = s.getU(0F), v1 = s.getV(1F);
        for (float a = 0F; a < w - 0.001F; a += 16F) {
            float ae = Math.min(w, a + 16F);
            float u1 = s.getU((ae - a) / 16F);
            float ax0 = ox + dax * a, ay0 = oy + day * a, az0 = oz + daz * a;
            float ax1 = ox + dax * ae, ay1 = oy + day * ae, az1 = oz + daz * ae;
            for (float b = 0F; b < h - 0.001F; b += 16F) {
                float be = Math.min(h, b + 16F);
                // A partial tile takes the bottom of the sprite: a 4-pixel height spans v 0.75 to
                // 1.
                float v0 = s.getV(1F - (be - b) / 16F);
                quad(vc, p, ax0 + dbx * b, ay0 + dby * b, az0 + dbz * b,
                        ax1 + dbx * b, ay1 + dby * b, az1 + dbz * b,
                        ax1 + dbx * be, ay1 + dby * be, az1 + dbz * be,
                        ax0 + dbx * be, ay0 + dby * be, az0 + dbz * be,
                        u0, v0, u1, v1, color, light, nx, ny, nz);
            }
        }
    }

    // Positions are in pixels; the pose matrix is scaled by 1/16 so they land in block units.
    public static void quad(VertexConsumer vc, PoseStack.Pose p,
                            float ax, float ay, float az,
                            float bx, float by, float bz,
                            float cx, float cy, float cz,
                            float dx, float dy, float dz,
                            float u0, float v0, float u1, float v1, int color, int light,
                            float nx, float ny, float nz) {
        Matrix4f m = p.pose();
        // Only the upper 3×3 is multiplied by PIXEL, so pixel coordinates come out in block units
        // while the translation m30–m32 stays in block units.
        float m00 = m.m00() * PIXEL, m01 = m.m01() * PIXEL, m02 = m.m02() * PIXEL;
        float m10 = m.m10() * PIXEL, m11 = m.m11() * PIXEL, m12 = m.m12() * PIXEL;
        float m20 = m.m20() * PIXEL, m21 = m.m21() * PIXEL, m22 = m.m22() * PIXEL;
        float m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
        Matrix3f nm = p.normal();
        float tnx = nm.m00() * nx + nm.m10() * ny + nm.m20() * nz;
        float tny = nm.m01() * nx + nm.m11() * ny + nm.m21() * nz;
        float tnz = nm.m02() * nx + nm.m12() * ny + nm.m22() * nz;
        float lenSq = tnx * tnx + tny * tny + tnz * tnz;
        // Renormalizes only when the length is off unit by more than 0.001, and never when it is
        // near zero, to avoid dividing by zero.
        if (Math.abs(lenSq - 1F) > 0.001F && lenSq > 1.0e-8F) {
            float inv = Mth.invSqrt(lenSq);
            tnx *= inv;
            tny *= inv;
            tnz *= inv;
        }
        int ov = OverlayTexture.NO_OVERLAY;
        // Vertices a, b, c, d get UV corners (u0,v1), (u1,v1), (u1,v0), (u0,v0), with no overlay.
        vc.addVertex(m00 * ax + m10 * ay + m20 * az + m30,
                        m01 * ax + m11 * ay + m21 * az + m31,
                        m02 * ax + m12 * ay + m22 * az + m32,
                        color, u0, v1, ov, light, tnx, tny, tnz);
        vc.addVertex(m00 * bx + m10 * by + m20 * bz + m30,
                        m01 * bx + m11 * by + m21 * bz + m31,
                        m02 * bx + m12 * by + m22 * bz + m32,
                        color, u1, v1, ov, light, tnx, tny, tnz);
        vc.addVertex(m00 * cx + m10 * cy + m20 * cz + m30,
                        m01 * cx + m11 * cy + m21 * cz + m31,
                        m02 * cx + m12 * cy + m22 * cz + m32,
                        color, u1, v0, ov, light, tnx, tny, tnz);
        vc.addVertex(m00 * dx + m10 * dy + m20 * dz + m30,
                        m01 * dx + m11 * dy + m21 * dz + m31,
                        m02 * dx + m12 * dy + m22 * dz + m32,
                        color, u0, v0, ov, light, tnx, tny, tnz);
    }
}
