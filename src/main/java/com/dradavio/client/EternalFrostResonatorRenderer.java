package com.dradavio.client;

import com.dradavio.blockentity.EternalFrostResonatorBlockEntity;
import com.dradavio.client.render.GlowTypes;
import com.dradavio.client.render.LegacyBer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * The Eternal Frost Resonator's vortex: three helixes of textured ribbons spiralling up a shaped
 * cone around a pulsing core column. It spins faster and glows brighter while linked.
 */
public class EternalFrostResonatorRenderer extends LegacyBer<EternalFrostResonatorBlockEntity> {
    private static final Identifier VORTEX = Identifier.fromNamespaceAndPath(
        "golem_logix", "textures/entity/resonator_vortex.png");
    private static final int SEGMENTS = 28;
    private static final float Y0 = 9.3f, Y1 = 24.0f;
    /**
     * Per-segment values are precomputed once for the 29 ring points (SEGMENTS + 1), so render
     * only has to add the phase and scroll.
     */
    private static final float[] SEG_Y = new float[SEGMENTS + 1];
    private static final float[] SEG_R = new float[SEGMENTS + 1];
    private static final float[] SEG_FADE = new float[SEGMENTS + 1];
    private static final float[] SEG_ANGLE = new float[SEGMENTS + 1];
    private static final float[] SEG_V = new float[SEGMENTS + 1];
    static {
        for (int i = 0; i <= SEGMENTS; i++) {
            float h = i / (float) SEGMENTS;
            SEG_Y[i] = Y0 + h * (Y1 - Y0);
            SEG_R[i] = radius(h);
            SEG_FADE[i] = fade(h);
            // 4.5 * PI is 2.25 turns of the helix from bottom to top.
            SEG_ANGLE[i] = h * 4.5f * Mth.PI;
            SEG_V[i] = h * 2f; // texture repeats twice along the spiral
        }
    }

    public EternalFrostResonatorRenderer(BlockEntityRendererProvider.Context context) {}

    public int getViewDistance() { return 48; }

    @Override public AABB getRenderBoundingBox(EternalFrostResonatorBlockEntity be) {
        return new AABB(be.getBlockPos()).expandTowards(0.0D, 0.6D, 0.0D);
    }

    /** Vortex profile: a swell at the bottom, a straight throat, then a flare at the top. */
    private static float radius(float h) {
        float yy = Y0 + h * (Y1 - Y0);
        if (yy < 15.0f) {
            // k runs 0 to 1 across the 5.7 units from Y0 up to 15, so the swell ends where the
            // throat begins.
            float k = (yy - Y0) / 5.7f; // swell above the base
            return 1.1f + 2.7f * Mth.sin(k * Mth.PI * 0.85f) + 0.4f * k;
        }
        if (yy < 19.7f) return 1.55f; // the throat, straight up the cone body
        // Grows linearly from 1.55 at 19.7 to 3.75 at Y1 (24).
        return 1.55f + (yy - 19.7f) / (Y1 - 19.7f) * 2.2f; // flare at the top
    }

    /** Height fade so the ribbons fade in at the bottom and out above the throat. */
    private static float fade(float h) {
        float yy = Y0 + h * (Y1 - Y0);
        // The ribbon fades in over the first 0.8 units, and above 19.7 it fades out to 0 at Y1.
        float bottom = Mth.clamp((yy - Y0) / 0.8f, 0f, 1f);
        float top = yy < 19.7f ? 1f : Mth.clamp(1f - (yy - 19.7f) / (Y1 - 19.7f), 0f, 1f);
        return bottom * top;
    }

    @Override
    public void render(EternalFrostResonatorBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (be.getLevel() == null) return;
        // Game time is wrapped at 72000 so the float stays small enough to keep sub-tick precision
        // for the rotation and scroll.
        float time = (be.getLevel().getGameTime() % 72000) + partialTick;
        // Unlinked resonators spin at 0.4 speed and render at 0.7 brightness.
        float speed = be.clientLinked ? 1.0f : 0.4f;
        float bright = be.clientLinked ? 1.0f : 0.7f;
        VertexConsumer vc = buffers.getBuffer(GlowTypes.glow(VORTEX));
        PoseStack.Pose p = pose.last();
        float scroll = time * 0.020f * (0.5f + speed);
        float w = 1.7f;
        for (int k = 0; k < 3; k++) {
            // The three helixes are offset by a third of a turn each.
            float phase = k * Mth.TWO_PI / 3f + time * 0.09f * speed;
            float a0 = phase + SEG_ANGLE[0];
            float x0 = 8f + Mth.cos(a0) * SEG_R[0], z0 = 8f + Mth.sin(a0) * SEG_R[0];
            float y0 = SEG_Y[0], v0 = SEG_V[0] + scroll;
            int c0 = color(SEG_FADE[0] * bright);
            for (int i = 0; i < SEGMENTS; i++) {
                float a1 = phase + SEG_ANGLE[i + 1];
                float x1 = 8f + Mth.cos(a1) * SEG_R[i + 1], z1 = 8f + Mth.sin(a1) * SEG_R[i + 1];
                float y1 = SEG_Y[i + 1], v1 = SEG_V[i + 1] + scroll;
                int c1 = color(SEG_FADE[i + 1] * bright);
                quad(vc, p, x0, y0, z0, x1, y1, z1, w, v0, v1, c0, c1);
                // The same quad is emitted with its winding reversed so the ribbon shows from both
                // sides even with back-face culling.
                quad(vc, p, x1, y1, z1, x0, y0, z0, w, v1, v0, c1, c0); // reversed for the back face
                // Each segment's end point becomes the next one's start, so every ring point is
                // computed only once.
                x0 = x1; y0 = y1; z0 = z1; v0 = v1; c0 = c1;
            }
        }
        // Glowing, pulsing core column.
        float pulse = (0.55f + 0.25f * Mth.sin(time * 0.2f)) * bright;
        int colColor = color(pulse);
        for (int k = 0; k < 2; k++) { // two crossed planes fake cylindrical depth
            float dx = k == 0 ? 1.1f : 0f, dz = k == 0 ? 0f : 1.1f;
            column(vc, p, 8f - dx, 8f - dz, 8f + dx, 8f + dz, Y0, Y1 - 3f, scroll * 1.5f, colColor);
            column(vc, p, 8f + dx, 8f + dz, 8f - dx, 8f - dz, Y0, Y1 - 3f, scroll * 1.5f, colColor);
        }
    }

    private static int color(float a) {
        float k = Mth.clamp(a, 0f, 1f);
        // Brightness scales a fixed cyan-white tint toward black while alpha stays at 255, so the
        // fade relies on the glow render type being additive.
        return 0xFF000000 | ((int) (200 * k) << 16) | ((int) (250 * k) << 8) | (int) (255 * k);
    }

    /** Ribbon quad of height w from (x0,y0,z0) to (x1,y1,z1); the fade rides the vertex color. */
    private static void quad(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                             float x1, float y1, float z1, float w, float v0, float v1, int c0, int c1) {
        vertex(vc, p, x0, y0, z0, 0f, v0, c0);
        vertex(vc, p, x1, y1, z1, 0f, v1, c1);
        vertex(vc, p, x1, y1 + w, z1, 1f, v1, c1);
        vertex(vc, p, x0, y0 + w, z0, 1f, v0, c0);
    }

    /** Vertical pillar face from (xa,za) to (xb,zb); y0/y1 give the vertical extent. */
    private static void column(VertexConsumer vc, PoseStack.Pose p, float xa, float za, float xb,
                               float zb, float y0, float y1, float v, int c) {
        vertex(vc, p, xa, y0, za, 0f, v, c);
        vertex(vc, p, xb, y0, zb, 1f, v, c);
        vertex(vc, p, xb, y1, zb, 1f, v + 2f, c);
        vertex(vc, p, xa, y1, za, 0f, v + 2f, c);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float u, float v, int color) {
        // Model units are sixteenths of a block, so 8 is the block centre.
        vc.addVertex(p, x / 16f, y / 16f, z / 16f)
          .setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(LightTexture.FULL_BRIGHT).setNormal(p, 0f, 1f, 0f); // full brightness
    }
}
