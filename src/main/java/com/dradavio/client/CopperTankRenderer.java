/*
 * Draws a copper tank's fluid as a translucent box inside the tank, plus a red gauge needle on its
 * north and south faces. render turns the fluid amount and capacity into a fill fraction from 0 to
 * 1. Both the needle angle and the box height come from that fraction. The needle is drawn even
 * when the tank is empty, but the box is skipped then. Both are written as raw vertices: face
 * emits one four-vertex quad and needleVert one vertex.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CopperTankBlockEntity;
import com.dradavio.client.render.LegacyBer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.fluids.FluidStack;

public class CopperTankRenderer extends LegacyBer<CopperTankBlockEntity> {
    /**
     * Inner extent of the fluid box in pixels, 11.6 px across on X and Z; BOTTOM and TOP bound its
     * height, a range of 8.9 px.
     */
    private static final float IN0    = 2.2f,  IN1    = 13.8f;
    private static final float BOTTOM = 3.55f, TOP    = 12.45f;

    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/bay_white.png");

    private static final float GAUGE_X   = 8f, GAUGE_Y   = 8f;
    /**
     * These depths in pixels match the literal depths 0.0775 and 0.9225 in needle, which are these
     * divided by 16.
     */
    private static final float GAUGE_Z_N = 1.24f, GAUGE_Z_S = 14.76f;

    public CopperTankRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public int getViewDistance() {
        return 48;
    }

    // Draws the gauge pointer on the north and south faces, swept over 240 degrees by fill level.
    private static void needle(PoseStack.Pose p, MultiBufferSource buffers, float fill, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(WHITE));

        // Starts at 150 degrees when empty and ends at 390 (30) degrees when full. At fill 0.5 the
        // angle is 270 degrees, so cos is 0 and sin is -1, and the north needle points straight
        // up.
        double a = Math.toRadians(150.0f + 240.0f * fill);
        float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
        // Needle length and half-width, in pixels.
        float len = 1.15f, w = 0.15f;

        // n is the direction turned a quarter turn and scaled by w, giving the side offsets; the
        // quad runs from the gauge center out to the tip.
        float dxN = -cos, dyN = -sin, nxN = -dyN * w, nyN = dxN * w, zN = 0.0775f;
        needleVert(vc, p, (GAUGE_X - nxN) / 16f, (GAUGE_Y - nyN) / 16f, zN, -1f, light);
        needleVert(vc, p, (GAUGE_X + nxN) / 16f, (GAUGE_Y + nyN) / 16f, zN, -1f, light);
        needleVert(vc, p, (GAUGE_X + dxN * len + nxN) / 16f, (GAUGE_Y + dyN * len + nyN) / 16f, zN, -1f, light);
        needleVert(vc, p, (GAUGE_X + dxN * len - nxN) / 16f, (GAUGE_Y + dyN * len - nyN) / 16f, zN, -1f, light);

        // X is mirrored relative to the north needle, so seen from the south the needle sweeps the
        // same way. The vertex order is reversed and the normal points +Z.
        float dxS = cos, dyS = -sin, nxS = -dyS * w, nyS = dxS * w, zS = 0.9225f;
        needleVert(vc, p, (GAUGE_X + dxS * len - nxS) / 16f, (GAUGE_Y + dyS * len - nyS) / 16f, zS, 1f, light);
        needleVert(vc, p, (GAUGE_X + dxS * len + nxS) / 16f, (GAUGE_Y + dyS * len + nyS) / 16f, zS, 1f, light);
        needleVert(vc, p, (GAUGE_X + nxS) / 16f, (GAUGE_Y + nyS) / 16f, zS, 1f, light);
        needleVert(vc, p, (GAUGE_X - nxS) / 16f, (GAUGE_Y - nyS) / 16f, zS, 1f, light);
    }

    private static void needleVert(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                                   float nz, int light) {
        // Opaque red; the UV samples a single point of the texture, so the quad shows as a flat
        // color.
        vc.addVertex(p, x, y, z).setColor(0xFFC8281E).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0f, 0f, nz);
    }

    @Override
    public void render(CopperTankBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        FluidStack fluid = be.fluid();
        // Clamped to 1 so an overfull tank stays on the scale; the max(1, ...) keeps a zero
        // capacity from dividing by zero. For example, 500 of 1000 gives 0.5.
        float fill = fluid.isEmpty() ? 0f
                : Math.min(1f, (float) fluid.getAmount() / Math.max(1, be.capacity()));

        needle(pose.last(), buffers, fill, light);

        if (fluid.isEmpty()) {
            return;
        }

        // Gases fill from the top down, liquids from the bottom up.
        float height = Math.max(0.3f, (TOP - BOTTOM) * fill);
        boolean gas = fluid.getFluidType().isLighterThanAir();
        float y0 = gas ? TOP - height : BOTTOM;
        float y1 = gas ? TOP          : BOTTOM + height;

        int tint = FluidIcons.tint(fluid);
        // A tint with zero alpha would leave the translucent fluid invisible, so its alpha is
        // forced to full.
        if ((tint >>> 24) == 0) {
            tint |= 0xFF000000;
        }
        // Full-bright light for glowing fluids.
        int lit = fluid.getFluidType().getLightLevel(fluid) > 0 ? 0xF000F0 : light;
        TextureAtlasSprite s = FluidIcons.still(fluid);
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose p = pose.last();
        float span = IN1 - IN0;
        // U covers the box width and V the box height as fractions of sixteen pixels, so the
        // texture keeps its scale instead of stretching. The caps are square, so their V also uses
        // the width.
        float u0 = s.getU(0f),        u1 = s.getU(span / 16f);
        float v0 = s.getV(0f),        vSide = s.getV((y1 - y0) / 16f),  vCap = s.getV(span / 16f);
        float i0 = IN0 / 16f, i1 = IN1 / 16f;
        float b0 = y0 / 16f,  b1 = y1 / 16f;

        // Four sides, then the top and the bottom, each with its outward normal; on the sides,
        // vertices a and b lie on the lower edge.
        face(vc, p, i1, b0, i0, i0, b0, i0, i0, b1, i0, i1, b1, i0, u0, u1, v0, vSide, tint, lit,  0,  0, -1);
        face(vc, p, i0, b0, i1, i1, b0, i1, i1, b1, i1, i0, b1, i1, u0, u1, v0, vSide, tint, lit,  0,  0,  1);
        face(vc, p, i0, b0, i0, i0, b0, i1, i0, b1, i1, i0, b1, i0, u0, u1, v0, vSide, tint, lit, -1,  0,  0);
        face(vc, p, i1, b0, i1, i1, b0, i0, i1, b1, i0, i1, b1, i1, u0, u1, v0, vSide, tint, lit,  1,  0,  0);
        face(vc, p, i0, b1, i1, i1, b1, i1, i1, b1, i0, i0, b1, i0, u0, u1, v0, vCap,  tint, lit,  0,  1,  0);
        face(vc, p, i0, b0, i0, i1, b0, i0, i1, b0, i1, i0, b0, i1, u0, u1, v0, vCap,  tint, lit,  0, -1,  0);
    }

    /**
     * a and b get the v1 row and c and d the v0 row, so on the sides v0 falls along the top edge
     * of the box.
     */
    private static void face(VertexConsumer vc, PoseStack.Pose p, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz,
                             float dx, float dy, float dz, float u0, float u1, float v0, float v1,
                             int color, int light, float nx, float ny, float nz) {
        vc.addVertex(p, ax, ay, az).setColor(color).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, bx, by, bz).setColor(color).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, cx, cy, cz).setColor(color).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, dx, dy, dz).setColor(color).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
    }
}
