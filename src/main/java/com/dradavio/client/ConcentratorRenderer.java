package com.dradavio.client;

import com.dradavio.blockentity.SchematicConcentratorBlockEntity;
import com.dradavio.blocks.SchematicConcentratorBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.GlowTypes;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Renders the {@link SchematicConcentratorBlockEntity}'s face: two toggle levers, a
 * floating crystal prism over the lens, and a hologram of two spinning discs with a fan
 * of cards that opens as the hologram powers up.
 */
public class ConcentratorRenderer extends LegacyBer<SchematicConcentratorBlockEntity> {

    private static final Identifier HOLO = Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/concentrator_holo.png");
    private static final Identifier CARD = Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/concentrator_card.png");
    private static final Identifier BRASS = PixelMesh.modBlock("hoist_brass");
    private static final Identifier IRON = PixelMesh.modBlock("concentrator_iron");
    private static final Identifier CRYSTAL = PixelMesh.modBlock("concentrator_crystal_soft");

    private static final int WHITE = 0xFFFFFFFF;

    // Face layout in model pixels (x east, y up).
    private static final float LENS_X = 8f, LENS_Y = 9.3f, LEVER_Y = 2.35f, LEVER_LEFT_X = 13.05f, LEVER_RIGHT_X = 2.95f;

    /**
     * Baked meshes, rebuilt when the brass atlas sprite identity changes (resource reload).
     */
    private record Meshes(TextureAtlasSprite atlasMark, BerBuffers.Baked crystalPrism,
                          BerBuffers.Baked leverEscutcheon, BerBuffers.Baked leverArm) {}

    /**
     * Lazily built on first render and replaced whenever the brass sprite instance changes.
     */
    private static Meshes meshes;

    public ConcentratorRenderer(BlockEntityRendererProvider.Context context) {}

    /** Keyed on the sprite identity. */
    private static Meshes meshes() {
        TextureAtlasSprite mark = PixelMesh.sprite(BRASS);
        // Identity comparison: a reload hands out new sprite objects, so the cached geometry would
        // otherwise keep stale UVs.
        if (meshes == null || meshes.atlasMark() != mark) {
            meshes = new Meshes(mark,
                    BerBuffers.bake(ConcentratorRenderer::bakeCrystalPrism),
                    BerBuffers.bake(ConcentratorRenderer::bakeLeverEscutcheon),
                    BerBuffers.bake(ConcentratorRenderer::bakeLeverArm));
        }
        return meshes;
    }

    /**
     * The prism as an eight-sided solid of revolution: a ring per entry of {@code radii}
     * at depth {@code zs}, each band between two rings built from flat quads with their own
     * normals and tinted from white at the front to blue at the back. The crystal sprite is
     * mapped planar over x/y, independent of depth.
     */
    private static void bakeCrystalPrism(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite crystal = PixelMesh.sprite(CRYSTAL);
        float u0 = crystal.getU0(), v0 = crystal.getV0();
        float u1 = crystal.getU1(), v1 = crystal.getV1();
        final float rOuter = 1.12f;
        float rz = 0.33f;                          // half-depth in px
        // Radii rise to rOuter at the middle ring and fall back to zero, giving a closed double
        // cone of six bands between seven rings.
        float[] radii = {0f, 0.44f, 0.84f, rOuter, 0.84f, 0.44f, 0f};
        float[] zs = {-rz, -0.29f, -0.18f, 0f, 0.18f, 0.29f, rz};
        int[] colors = {0xFFFFFFFF, 0xFFFAFEFF, 0xFFEAFAFF, 0xFFD4F3FF, 0xFFB8E8FA, 0xFFA4DDF4, 0xFF94D2EE};
        int sides = 8;
        float[] cos = new float[sides], sin = new float[sides];
        for (int i = 0; i < sides; i++) {
            // The half-step offset puts the flat sides, not corners, on the axes; for eight sides
            // that is 22.5 degrees, 67.5 degrees and so on.
            float a = (i + 0.5f) * (Mth.TWO_PI / sides);
            cos[i] = Mth.cos(a);
            sin[i] = Mth.sin(a);
        }
        PoseStack.Pose p = pose.last();
        // One flat quad per side and band; the normal comes from the quad's own winding.
        for (int ring = 0; ring < radii.length - 1; ring++) {
            float rA = radii[ring], zA = zs[ring], rB = radii[ring + 1], zB = zs[ring + 1];
            int col = colors[ring];
            // Bands that widen from ring to ring lie on the back half, so swapping the vertex
            // order keeps every face pointing outwards.
            boolean frontHalf = rA < rB; // widening bands are wound the other way round
            for (int i = 0; i < sides; i++) {
                int j = (i + 1) % sides;
                float ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz;
                if (frontHalf) {
                    ax = rB * cos[j]; ay = rB * sin[j]; az = zB;
                    bx = rB * cos[i]; by = rB * sin[i]; bz = zB;
                    cx = rA * cos[i]; cy = rA * sin[i]; cz = zA;
                    dx = rA * cos[j]; dy = rA * sin[j]; dz = zA;
                } else {
                    ax = rA * cos[i]; ay = rA * sin[i]; az = zA;
                    bx = rA * cos[j]; by = rA * sin[j]; bz = zA;
                    cx = rB * cos[j]; cy = rB * sin[j]; cz = zB;
                    dx = rB * cos[i]; dy = rB * sin[i]; dz = zB;
                }
                float ux = bx - ax, uy = by - ay, uz = bz - az;
                float vx = dx - ax, vy = dy - ay, vz = dz - az;
                // Cross product of two edges from corner a gives the face normal.
                float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                float lenSq = nx * nx + ny * ny + nz * nz;
                // The first and last bands start at radius zero, so two corners coincide; the
                // threshold avoids normalising a near-zero vector.
                if (lenSq > 1.0e-8f) {
                    float inv = Mth.invSqrt(lenSq);
                    nx *= inv;
                    ny *= inv;
                    nz *= inv;
                } else {
                    // Degenerate quad: fall back to an axis-aligned normal.
                    nx = 0;
                    ny = 0;
                    nz = frontHalf ? -1 : 1;
                }
                cabochonVertex(vc, p, ax, ay, az, rOuter, u0, v0, u1, v1, col, nx, ny, nz);
                cabochonVertex(vc, p, bx, by, bz, rOuter, u0, v0, u1, v1, col, nx, ny, nz);
                cabochonVertex(vc, p, cx, cy, cz, rOuter, u0, v0, u1, v1, col, nx, ny, nz);
                cabochonVertex(vc, p, dx, dy, dz, rOuter, u0, v0, u1, v1, col, nx, ny, nz);
            }
        }
    }

    private static void cabochonVertex(VertexConsumer vc, PoseStack.Pose p, float xPx, float yPx, float zPx,
                                       float rOuter, float u0, float v0, float u1, float v1, int color,
                                       float nx, float ny, float nz) {
        // Radius rOuter maps to 0.5 plus or minus 0.46 of the sprite, so the texture stays inside
        // the sprite's edges; for example x equal to rOuter gives u at 96 percent.
        float u = Mth.lerp(0.5f + 0.46f * (xPx / rOuter), u0, u1);
        // V is negated because texture v grows downwards while model y grows upwards.
        float v = Mth.lerp(0.5f - 0.46f * (yPx / rOuter), v0, v1);
        // One sixteenth converts model pixels to block units.
        vc.addVertex(p, xPx * 0.0625f, yPx * 0.0625f, zPx * 0.0625f)
            .setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT).setNormal(p, nx, ny, nz);
    }

    /** Lever base: a brass plate with an iron collar in front. */
    private static void bakeLeverEscutcheon(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        PoseStack.Pose p = pose.last();
        PixelMesh.box(vc, p, -0.78f, -0.78f, -0.26f, 0.78f, 0.78f, 0.02f, brass, WHITE, 0);
        PixelMesh.box(vc, p, -0.42f, -0.42f, -0.42f, 0.42f, 0.42f, -0.22f, iron, WHITE, 0);
    }

    /**
     * Lever arm: a brass shaft rising from the pivot at the origin with an iron knob on top.
     */
    private static void bakeLeverArm(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        PoseStack.Pose p = pose.last();
        PixelMesh.box(vc, p, -0.17f, 0.00f, -0.17f, 0.17f, 1.38f, 0.17f, brass, WHITE, 0);
        PixelMesh.box(vc, p, -0.25f, 1.30f, -0.25f, 0.25f, 1.72f, 0.25f, iron, WHITE, 0);
    }

    public int getViewDistance() {
        return 40;
    }

    @Override
    public AABB getRenderBoundingBox(SchematicConcentratorBlockEntity be) {
        // Inflated because the hologram and cards extend beyond the block face.
        return new AABB(be.getBlockPos()).inflate(0.6);
    }

    @Override
    public void render(SchematicConcentratorBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Guards against a replaced block state without FACING and an entity not yet in a level.
        if (!be.getBlockState().hasProperty(SchematicConcentratorBlock.FACING) || be.getLevel() == null) {
            return;
        }
        Direction facing = be.getBlockState().getValue(SchematicConcentratorBlock.FACING);
        float holo = PixelMesh.smoothstep(Mth.lerp(partialTick, be.holoPrev, be.holo));
        float spin = Mth.lerp(partialTick, be.spinPrev, be.spin);
        // Wrapping at 72000 ticks keeps the float small enough that the sine waves stay smooth;
        // each period seam causes one small jump.
        float time = (be.getLevel().getGameTime() % 72000) + partialTick;
        int frontLight = MachineParts.frontLight(be.getLevel(), be.getBlockPos(), facing);
        Meshes m = meshes();
        RenderType cutout = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);

        pose.pushPose();
        Quads.faceModel(pose, facing);

        // The two mode levers, mirrored left and right.
        renderToggleLever(buffers, cutout, m, pose, LEVER_LEFT_X, 1f, holo, frontLight);
        renderToggleLever(buffers, cutout, m, pose, LEVER_RIGHT_X, -1f, holo, frontLight);

        // The prism over the lens: bobs and wobbles, spins with the hologram.
        float prismBob = Mth.sin(time * 0.08f) * 0.06f;
        pose.pushPose();
        // The z offset lifts the prism just off the face to avoid flicker against it.
        pose.translate(0.5, (LENS_Y + prismBob) * 0.0625f, 0.02375);
        pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(time * 0.05f) * 5f));
        pose.mulPose(Axis.YP.rotationDegrees(Mth.cos(time * 0.05f) * 5f));
        pose.mulPose(Axis.ZP.rotationDegrees(spin * 1.25f));
        m.crystalPrism().draw(buffers, cutout, pose.last(), LightTexture.FULL_BRIGHT, 0);
        pose.popPose();

        // The hologram: two counter-rotating glow discs centred on the lens.
        pose.pushPose();
        pose.translate(0.5, LENS_Y * 0.0625f, 0.0);
        VertexConsumer vc = buffers.getBuffer(GlowTypes.glow(HOLO));
        float bright = 0.58f + 0.42f * holo + 0.05f * Mth.sin(time * 0.15f);
        disc(vc, pose, 3.45f, spin, bright, 0.55f);
        disc(vc, pose, 2.65f, -spin * 1.7f, bright * 0.78f, 0.42f);

        // A fan of five glowing cards that spreads out as the hologram comes up.
        if (holo > 0.01f) {
            VertexConsumer cards = buffers.getBuffer(GlowTypes.glow(CARD));
            for (int k = 0; k < 5; k++) {
                // Card index 2 is the centre; offsets run from minus two to plus two, so at full
                // power the outer cards yaw 36 degrees.
                float fanYaw = (k - 2) * 18f * holo;
                float fanRoll = (k - 2) * -8f * holo;
                float bob = Mth.sin(time * 0.12f + k * 1.3f) * 0.35f;
                pose.pushPose();
                pose.mulPose(Axis.YP.rotationDegrees(fanYaw));
                // Outer cards sit lower by 0.45 px per step from the centre, and the whole offset
                // shrinks with holo.
                pose.translate(0, (0.6f + bob - Math.abs(k - 2) * 0.45f) * 0.0625f * holo,
                    (-2.2f - 4.8f * holo - k * 0.06f) * 0.0625f);
                pose.mulPose(Axis.ZP.rotationDegrees(fanRoll));
                pose.mulPose(Axis.XP.rotationDegrees(-8f));
                float s = holo; // the cards grow from nothing as the hologram comes up
                quad(cards, pose, -2.1f * s, -2.8f * s, 2.1f * s, 2.8f * s, 0f, 0f, 1f, 1f,
                    holo * (k == 2 ? 1f : 0.82f));
                pose.popPose();
            }
        }
        pose.popPose();

        pose.popPose();
    }

    /** One lever: the base at {@code xPx}, then the arm tilted by the hologram progress. */
    private static void renderToggleLever(MultiBufferSource buffers, RenderType cutout, Meshes m,
                                          PoseStack pose, float xPx, float sideSign, float holo,
                                          int light) {
        pose.pushPose();
        pose.translate(xPx * 0.0625f, LEVER_Y * 0.0625f, 0.053125);
        m.leverEscutcheon().draw(buffers, cutout, pose.last(), light, 0);
        // The arm pivot sits in front of the plate, by a small fraction of a pixel.
        pose.translate(0, 0, -0.35f * 0.0625f);
        // At holo 0 the arm leans 14 degrees one way and at holo 1 it leans 14 degrees the other.
        pose.mulPose(Axis.ZP.rotationDegrees(sideSign * (14f - 28f * holo)));  // mirrored per side
        pose.mulPose(Axis.XP.rotationDegrees(-16f - 28f * holo));
        m.leverArm().draw(buffers, cutout, pose.last(), light, 0);
        pose.popPose();
    }

    /** Hologram disc: a square quad of half-size {@code r} px, rotated in the face plane and
     *  pushed out by {@code zPx}. */
    private static void disc(VertexConsumer vc, PoseStack pose, float r, float angle,
                             float bright, float zPx) {
        pose.pushPose();
        pose.translate(0, 0, zPx * 0.0625f);
        pose.mulPose(Axis.ZP.rotationDegrees(angle));
        quad(vc, pose, -r, -r, r, r, 0f, 0f, 1f, 1f, bright);
        pose.popPose();
    }

    /**
     * A brightness-tinted full-bright quad in the current pose's x/y plane, sizes in pixels.
     */
    private static void quad(VertexConsumer vc, PoseStack pose, float x0, float y0, float x1, float y1,
                             float u0, float v0, float u1, float v1, float bright) {
        // Clamped because bright can exceed 1, for example 0.58 plus 0.42 plus 0.05 equals 1.05.
        int c = Math.max(0, Math.min(255, (int) (255 * bright)));
        int color = 0xFF000000 | (c << 16) | (c << 8) | c;
        PoseStack.Pose p = pose.last();
        // U runs from u1 to u0 across x, mirroring the texture horizontally; the order is kept
        // consistent with the fixed normal.
        vertex(vc, p, x1 * 0.0625f, y0 * 0.0625f, u0, v1, color);
        vertex(vc, p, x0 * 0.0625f, y0 * 0.0625f, u1, v1, color);
        vertex(vc, p, x0 * 0.0625f, y1 * 0.0625f, u1, v0, color);
        vertex(vc, p, x1 * 0.0625f, y1 * 0.0625f, u0, v0, color);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float u, float v, int color) {
        vc.addVertex(p, x, y, 0).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT).setNormal(p, 0, 0, -1);
    }
}
