package com.dradavio.client;

import com.dradavio.blockentity.PeriscopeBlockEntity;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.DirectionalBlock;

/// The periscope's watching eye: an iris that now and then darts to a fresh
/// pseudo-random target and holds it. Eye positions are a fixed function of block
/// position + game time, so every periscope drifts on its own clock.
public class PeriscopeEyeRenderer extends LegacyBer<PeriscopeBlockEntity> {

    private static final Identifier EYE =
            Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/periscope_eye.png");

    /// Iris rest radius and the furthest the pupil roams, in block pixels.
    private static final float IRIS = 1.3F;
    private static final float REACH = 0.8F;

    /// Glance behaviour: a fresh target every PERIOD to PERIOD + PERIOD_SPREAD ticks, reached over DART.
    private static final int PERIOD = 30;
    private static final int PERIOD_SPREAD = 40;
    private static final float DART = 4.0F;

    private static final float[] TARGET_FROM = new float[2];
    private static final float[] TARGET_TO = new float[2];

    public PeriscopeEyeRenderer(BlockEntityRendererProvider.Context context) {
    }

    public int getViewDistance() {
        return 36;
    }

    @Override
    public void render(PeriscopeBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        if (be.getLevel() == null || !be.getBlockState().hasProperty(DirectionalBlock.FACING)) return;
        Direction facing = be.getBlockState().getValue(DirectionalBlock.FACING);

        // Multiplying the packed position by this odd constant spreads neighbouring blocks into
        // unrelated seeds.
        long seed = be.getBlockPos().asLong() * 0x9E3779B97F4A7C15L;
        // Each block gets its own period, PERIOD to PERIOD + PERIOD_SPREAD inclusive, so 30 to 70
        // ticks.
        int period = PERIOD + (int) Math.floorMod(seed >>> 11, PERIOD_SPREAD + 1L);
        // The seed also shifts the phase by less than one period, so neighbours with the same
        // period still glance at different times.
        double time = be.getLevel().getGameTime() + partialTick + Math.floorMod(seed >>> 23, (long) period);

        // A new glance starts every period ticks, offset per block.
        long glance = (long) Math.floor(time / period);
        // Ticks into the current glance, in [0, period).
        float into = (float) (time - glance * (long) period);

        // The previous glance's target is recomputed rather than stored, since target is a pure
        // function of seed and glance index.
        target(seed, glance - 1L, TARGET_FROM);
        target(seed, glance, TARGET_TO);
        // Follow through fast, then hold the target until the next glance.
        float k = PixelMesh.smoothstep(Mth.clamp(into / DART, 0.0F, 1.0F));
        float lookX = Mth.lerp(k, TARGET_FROM[0], TARGET_TO[0]);
        float lookY = Mth.lerp(k, TARGET_FROM[1], TARGET_TO[1]);

        pose.pushPose();
        Quads.orient(pose, facing);
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityTranslucent(EYE));
        // The iris foreshortens as it swings toward the rim.
        float squeezeX = 1.0F - 0.25F * Math.abs(lookX) / REACH;
        float squeezeY = 1.0F - 0.25F * Math.abs(lookY) / REACH;
        PoseStack.Pose p = pose.last();
        // X is mirrored and Y added, matching the orientation Quads.orient sets up; the iris uses
        // the left half of the texture.
        quad(vc, p, 8.0F - lookX, 8.0F + lookY, -0.05F, IRIS * squeezeX, IRIS * squeezeY, 0.0F, 0.5F, light);
        // A fixed highlight drawn slightly in front of the iris, from the right half of the
        // texture.
        quad(vc, p, 9.0F, 9.1F, -0.07F, 0.55F, 0.55F, 0.5F, 1.0F, light);
        pose.popPose();
    }

    /// A pure function of (block, glance): where the iris looks, written into out.
    /// Centered a quarter of the time, otherwise a random angle at 55-100% of REACH.
    /// Values are block-pixels from the iris center.
    private static void target(long seed, long n, float[] out) {
        // A 64-bit mix of seed and glance index; the same inputs always give the same target.
        long h = seed ^ (n * -4417276706812531889L);
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // The low two bits are zero one time in four, which centers the gaze.
        if ((h & 3L) == 0L) {
            out[0] = 0.0F;
            out[1] = 0.0F;
            return;
        }
        // The angle comes from 16 bits and the radius from 8 other bits, so they vary
        // independently.
        double a = ((h >>> 8) & 0xFFFFL) / 65536.0 * Math.PI * 2.0;
        // Radius runs 0.55 to 1.0 of REACH, e.g. byte 255 gives 0.8 and byte 0 gives 0.44 pixels.
        double r = REACH * (0.55 + 0.45 * ((h >>> 24) & 0xFFL) / 255.0);
        out[0] = (float) (Math.cos(a) * r);
        out[1] = (float) (Math.sin(a) * r);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p, float cx, float cy, float z,
                             float rx, float ry, float u0, float u1, int light) {
        // Inputs are in block pixels; dividing by 16 gives block units.
        float x0 = (cx - rx) / 16.0F, x1 = (cx + rx) / 16.0F;
        float y0 = (cy - ry) / 16.0F, y1 = (cy + ry) / 16.0F;
        float zz = z / 16.0F;
        vertex(vc, p, x1, y0, zz, u0, 1.0F, light);
        vertex(vc, p, x0, y0, zz, u1, 1.0F, light);
        vertex(vc, p, x0, y1, zz, u1, 0.0F, light);
        vertex(vc, p, x1, y1, zz, u0, 0.0F, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float u, float v, int light) {
        vc.addVertex(p, x, y, z).setColor(0xFFFFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0.0F, 0.0F, -1.0F);
    }
}
