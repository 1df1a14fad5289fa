/*
 * Draws a whole cryo jar machine from its block entity. render samples the light around the
 * machine, works out fill, time, charge and camera distance, and draws a socket under every column
 * of the form. It then turns the pose to the block's facing and passes everything, along with the
 * baked meshes, to the giga jar or reactor renderer. Those meshes come from a cache that is
 * rebuilt whenever the brass sprite instance changes. The static helpers write boxes and quads
 * into whatever consumer and pose they are given. LIGHT_PROBE is a single shared position, so each
 * set is read straight away.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CryoJarBlockEntity;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.JarForm;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.PixelMesh;
import com.dradavio.integration.thaumaturge.ThaumaturgeCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Renders a whole cryo jar form: the sockets under each column of the form and, turned to the
 * block's facing, either the giga jar or the antigravity reactor. Also holds the shared parts
 * (snow, ladders, catwalks, rings) and the baked static meshes.
 */
final class JarWholeRenderer {

    /** The reactor's top height. */
    static final float REACTOR_TOP = 31.4f;

    /** Local unit axes. */
    static final Vector3f UP = new Vector3f(0, 1, 0);
    /**
     * These are single shared mutable JOML vectors, so any user that changed one would change it
     * for every other user; treat them as constants.
     */
    static final Vector3f FWD_EAST = new Vector3f(1, 0, 0);
    static final Vector3f FWD_WEST = new Vector3f(-1, 0, 0);
    static final Vector3f FWD_SOUTH = new Vector3f(0, 0, 1);

    /** Distance in blocks within which the crew is drawn. */
    private static final int CREW_SIGHT = 48;
    /** Distance in blocks within which the detail is drawn. */
    private static final int DETAIL_SIGHT = 32;

    /** Minimum block light of a powered jar. */
    private static final int SOURCE_GLOW = 8;

    /** Texture of the catwalk gratings. */
    private static final Identifier GRATE = PixelMesh.mcBlock("iron_trapdoor");

    /**
     * One mutable position reused for every light sample in render and machineLight. It holds a
     * meaningful value only between a set and the read that follows it.
     */
    private static final BlockPos.MutableBlockPos LIGHT_PROBE = new BlockPos.MutableBlockPos();

    /**
     * Null until the first meshes() call. After that it is replaced whenever the brass sprite
     * lookup returns a different instance.
     */
    private static Meshes meshes;

    /** The static meshes, baked once and rebaked when the block atlas changes. */
    record Meshes(
            TextureAtlasSprite atlasMark,
            BerBuffers.Baked gigaNear,
            BerBuffers.Baked gigaFar,
            BerBuffers.Baked reactorNear,
            BerBuffers.Baked reactorFar,
            BerBuffers.Baked reactorRunes,
            BerBuffers.Baked collar,
            BerBuffers.Baked lowRing,
            BerBuffers.Baked outerRing,
            BerBuffers.Baked outerRunes,
            BerBuffers.Baked levelRing,
            BerBuffers.Baked levelRingFar,
            BerBuffers.Baked innerRing,
            BerBuffers.Baked ballCryo,
            BerBuffers.Baked ballIce) {
    }

    private JarWholeRenderer() {
    }

    /**
     * Light is the brightest open light around the machine. A powered jar raises only the block
     * channel. For example, block 3 and sky 12 become block 8 and sky 12, while block 11 stays 11.
     * The same packed light feeds the sockets, the machine, and the ambient shade for the baked
     * meshes.
     */
    static void render(CryoJarBlockEntity be, CryoJarRenderer.IronGolemParts ironGolem, float partialTick,
            PoseStack pose, MultiBufferSource buffers) {
        Level level = be.getLevel();
        // A block entity without a level has nothing to sample light from, so nothing is drawn.
        if (level == null) {
            return;
        }
        BlockPos pos = be.getBlockPos();
        JarForm form = be.form();
        int width = form.width();
        Direction facing = be.getBlockState().getValue(CryoJarBlock.FACING);
        int around = machineLight(level, pos, width);
        // A powered jar is lit at least at SOURCE_GLOW block light.
        int light = be.clientSource() > 0
                ? LightCoordsUtil.pack(Math.max(LightCoordsUtil.block(around), SOURCE_GLOW), LightCoordsUtil.sky(around))
                : around;
        // Fill is interpolated between the previous and current tick and capped at 1. There is no
        // lower clamp.
        float fill = Math.min(1f, Mth.lerp(partialTick, be.fillPrev, be.fill));
        // Game time wraps every 72000 ticks so that the float stays small enough for the
        // partialTick fraction to still register.
        float time = level.getGameTime() % 72000L + partialTick;
        boolean charged = be.clientSource() > 0;
        // This is a squared distance to a point at the form's center, 2 units up, so both
        // thresholds are squared too. At 40 blocks, 1600 is below 2304, so the crew is drawn, but
        // it is not below 1024, so detail is not.
        double distance = MachineParts.cameraDistSq(pose, width / 2f, 2f, width / 2f);
        boolean crew = distance < (double) CREW_SIGHT * CREW_SIGHT;
        boolean detail = distance < (double) DETAIL_SIGHT * DETAIL_SIGHT;
        // Shade factor for the baked meshes: 0.45 plus 0.55 of the brighter of block and current sky light.
        int skyNow = Math.max(0, LightCoordsUtil.sky(light) - level.getSkyDarken());
        // For example, block 8, sky 12 and sky darken 4 give skyNow 8. The brighter value is 8, so
        // ambient is 0.45 + 0.55 * 8 / 15, about 0.74.
        float ambient = 0.45f + 0.55f * Math.max(LightCoordsUtil.block(light), skyNow) / 15f;
        Meshes baked = meshes();
        // The sockets share one cutout consumer on the block atlas. They are drawn before the
        // facing rotation, so they stay aligned to the world grid.
        VertexConsumer solid = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));

        // Sockets under each column of the form.
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                // Each column is shifted by whole blocks, and jarSockets gets that column's own
                // world position, pos.offset(x, 0, z), together with the level.
                pose.pushPose();
                pose.translate(x, 0, z);
                MachineParts.jarSockets(solid, pose.last(), level, pos.offset(x, 0, z), light);
                pose.popPose();
            }
        }

        // This push and the pop at the end keep the facing rotation from leaking into the caller's
        // pose stack.
        pose.pushPose();
        // Turn the machine to the block's facing around the form's center.
        pose.rotateAround(Axis.YP.rotationDegrees(180f - facing.toYRot()), width / 2f, 0f, width / 2f);
        // Only GIGA goes to the giga jar renderer. Every other form is drawn as the antigravity
        // reactor.
        if (form == JarForm.GIGA) {
            GigaJarRenderer.render(pose, buffers, baked, light, time, fill, charged, crew, detail, ambient);
        } else {
            int altarDy = ThaumaturgeCompat.infusionAltarOffsetAboveReactor(level, pos);
            // With an infusion altar high enough above, the bracers also take the light sampled higher up.
            int bracerLight = light;
            // Below an offset of 4 the bracers keep the machine light. At offset 4 the probe sits
            // 3 above the base. At offset 7 it sits 4 above, always at column (1, 1) of the form.
            if (altarDy >= 4) {
                LIGHT_PROBE.set(pos.getX() + 1, pos.getY()
                        + (altarDy == 4 ? 3 : altarDy - 3), pos.getZ() + 1);
                // The two samples are merged channel by channel, so bracerLight is never darker
                // than light in either channel.
                int upper = LevelRenderer.getLightCoords(level, LIGHT_PROBE);
                bracerLight = LightCoordsUtil.pack(
                        Math.max(LightCoordsUtil.block(light), LightCoordsUtil.block(upper)),
                        Math.max(LightCoordsUtil.sky(light), LightCoordsUtil.sky(upper)));
            }
            // The reactor draws inside the rotated pose, so its coordinates are local to the
            // facing.
            AntigravityReactorRenderer.render(pose, buffers, baked, ironGolem, light, bracerLight,
                    time, fill, charged, crew, detail, altarDy);
        }
        pose.popPose();
    }

    /**
     * The brightest light around the machine: the ring around its two lower layers and the layer
     * above inside its footprint, skipping solid blocks.
     */
    static int machineLight(Level level, BlockPos pos, int width) {
        // Two ring layers, y 0 and 1, cover the cells one block outside the footprint. Layer y 2
        // covers the cells inside it. For width 3 that is 16 cells per ring layer plus 9 above, 41
        // probes in all. Block and sky are maximised separately, so the result can mix block light
        // from one cell with sky light from another.
        int block = 0;
        int sky = 0;
        for (int y = 0; y <= 2; y++) {
            for (int x = -1; x <= width; x++) {
                for (int z = -1; z <= width; z++) {
                    boolean inside = x >= 0 && x < width && z >= 0 && z < width;
                    // Lower layers skip the footprint cells and the top layer skips the cells
                    // outside it; that is what turns the cube into rings plus a cap.
                    if (y < 2 ? inside : !inside) {
                        continue;
                    }
                    LIGHT_PROBE.set(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
                    // Solid-render blocks are left out of the maximum. If every probed cell is
                    // solid, the result is a packed 0, 0.
                    if (level.getBlockState(LIGHT_PROBE).isSolidRender()) {
                        continue;
                    }
                    // This reads the packed light at the probe position. The probe is reused on
                    // the next iteration, so nothing keeps a reference to it.
                    int c = LevelRenderer.getLightCoords(level, LIGHT_PROBE);
                    block = Math.max(block, LightCoordsUtil.block(c));
                    sky = Math.max(sky, LightCoordsUtil.sky(c));
                }
            }
        }
        return LightCoordsUtil.pack(block, sky);
    }

    /**
     * The cache key is the brass sprite object itself, compared with !=. A newly stitched block
     * atlas hands out new sprite instances, which forces all fifteen meshes to rebake at once.
     */
    private static Meshes meshes() {
        TextureAtlasSprite mark = PixelMesh.sprite(MachineParts.BRASS);
        if (meshes == null || meshes.atlasMark() != mark) {
            // The arguments follow the record's component order, so each lambda lands in the field
            // of the same position. The near and far variants come from passing true and false to
            // the same bakeStatic.
            meshes = new Meshes(
                    mark,
                    BerBuffers.bake((vc, pose) -> GigaJarRenderer.bakeStatic(vc, pose, true)),
                    BerBuffers.bake((vc, pose) -> GigaJarRenderer.bakeStatic(vc, pose, false)),
                    BerBuffers.bake((vc, pose) -> AntigravityReactorRenderer.bakeStatic(vc, pose, true)),
                    BerBuffers.bake((vc, pose) -> AntigravityReactorRenderer.bakeStatic(vc, pose, false)),
                    BerBuffers.bake(AntigravityReactorRenderer::bakeRunes),
                    BerBuffers.bake((vc, pose) -> {
                        // This is the collar: a copper ring of 24 segments at radius 12.4, plus 16
                        // tinted teeth reaching from 13.2 to 14.6, just outside it.
                        ring(vc, pose, 12.4f, 1.6f, 1.2f, 24, MachineParts.COPPER, 0xffffffff, 0);
                        teeth(vc, pose, 16, 13.2f, 14.6f, 0.8f, 0.6f, MachineParts.COPPER, 0xffd89070);
                    }),
                    BerBuffers.bake((vc, pose) -> {
                        // This is the low ring: 28 brass segments at radius 17.0, plus 14 copper
                        // teeth from 15.0 to 16.2, which point inward of the ring.
                        ring(vc, pose, 17.0f, 1.8f, 1.8f, 28, MachineParts.BRASS, 0xffffffff, 0);
                        teeth(vc, pose, 14, 15.0f, 16.2f, 0.9f, 1.1f, MachineParts.COPPER, 0xffffffff);
                    }),
                    BerBuffers.bake((vc, pose) ->
                            ring(vc, pose, 20.0f, 2.0f, 2.4f, 32, MachineParts.FRAME, 0xffffffff, 0)),
                    BerBuffers.bake((vc, pose) ->
                            runeRing(vc, pose, 20.0f, 2.5f, 32)),
                    BerBuffers.bake((vc, pose) -> {
                        ring(vc, pose, 16.4f, 1.7f, 2.0f, 28, MachineParts.BRASS, MachineParts.LIGHT_BRASS, 0);
                        teeth(vc, pose, 20, 14.7f, 15.6f, 0.6f, 0.7f, MachineParts.BRASS, 0xffffffff);
                        // Ice studs on every third tooth, alternating in depth.
                        for (int i = 0; i < 20; i += 3) {
                            // There are 20 teeth at 18° steps, so i = 0, 3, ..., 18 places seven
                            // studs on matching tooth angles. Even i ends at depth 2.2 and odd i
                            // at 3.2.
                            pose.pushPose();
                            pose.mulPose(Axis.ZP.rotationDegrees(i * 18f));
                            PixelMesh.box(vc, pose.last(), -0.3f, 16.1f, 1.0f, 0.3f, 16.7f, 2.2f + i % 2,
                                    MachineParts.ICE, 0xffffffff, 0);
                            pose.popPose();
                        }
                    }),
                    // The level ring with fewer segments.
                    BerBuffers.bake((vc, pose) ->
                            ring(vc, pose, 16.4f, 1.7f, 2.0f, 16, MachineParts.BRASS, MachineParts.LIGHT_BRASS, 0)),
                    BerBuffers.bake((vc, pose) ->
                            ring(vc, pose, 13.4f, 1.0f, 1.2f, 24, MachineParts.COPPER, 0xffffffff, 0)),
                    BerBuffers.bake((vc, pose) ->
                            ball(vc, pose.last(), 1.0f, MachineParts.CRYO, 0xffffffff, 0)),
                    BerBuffers.bake((vc, pose) ->
                            ball(vc, pose.last(), 1.0f, MachineParts.ICE, 0xffffffff, 0)));
        }
        return meshes;
    }

    /** The translucent type on the block atlas: emissive unless a shader pack is active. */
    static RenderType clearType(boolean shaderPack) {
        // Both types draw translucent geometry on the block atlas. Only the choice between the
        // plain and emissive variants depends on the flag.
        return shaderPack
                ? RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)
                : RenderTypes.entityTranslucentEmissive(TextureAtlas.LOCATION_BLOCKS);
    }

    /** Snow packed into the four corners, with optional icicles hanging below it. */
    static void cornerSnow(VertexConsumer vc, PoseStack.Pose p, float size, float y, boolean icicles, int light) {
        // Each pad is 4.8 square and 0.9 tall, inset 0.1 into its 5-unit corner cell. For size 16
        // the pads start at 0 and 11. Below a size of about 9.8 the pads would overlap.
        for (float[] c : new float[][]{{0, 0}, {size - 5f, 0}, {0, size - 5f}, {size - 5f, size - 5f}}) {
            PixelMesh.box(vc, p, c[0] + 0.1f, y, c[1] + 0.1f, c[0] + 4.9f, y + 0.9f, c[1] + 4.9f,
                    MachineParts.SNOW, 0xffffffff, light);
        }
        if (!icicles) {
            return;
        }
        for (float[] i : new float[][]{
                {0.8f, 0.2f, 1.8f}, {3.2f, 0.2f, 1.2f}, {size - 3f, 0.2f, 2.0f},
                {size - 1.2f, 2.0f, 1.3f}, {0.2f, size - 2.4f, 1.6f}, {size - 2f, size - 0.8f, 1.8f}}) {
            // Each icicle is a 0.6 square column hanging from y down by its third value, so {0.8,
            // 0.2, 1.8} spans y - 1.8 to y.
            PixelMesh.box(vc, p, i[0], y - i[2], i[1], i[0] + 0.6f, y, i[1] + 0.6f, MachineParts.ICE, 0xffffffff, light);
        }
    }

    /** A ladder: two side rails and brass rungs. */
    static void ladder(VertexConsumer vc, PoseStack.Pose p, float x, float y0, float y1, float z0, float z1, int light) {
        PixelMesh.box(vc, p, x, y0, z0, x + 1f, y1, z0 + 0.7f, MachineParts.DARK, 0xffffffff, light);
        PixelMesh.box(vc, p, x, y0, z1 - 0.7f, x + 1f, y1, z1, MachineParts.DARK, 0xffffffff, light);
        // Rungs start 1.4 above y0 and repeat every 2.6 while below y1. For y0 0 and y1 8 they sit
        // at 1.4, 4.0 and 6.6. Each rung is inset 0.4 from both rail outer faces, so it overlaps
        // the 0.7 rails.
        for (float y = y0 + 1.4f; y < y1; y += 2.6f) {
            PixelMesh.box(vc, p, x + 0.2f, y, z0 + 0.4f, x + 0.8f, y + 0.5f, z1 - 0.4f,
                    MachineParts.BRASS, 0xffffffff, light);
        }
    }

    /**
     * A catwalk: a grate deck with a railing on the edge away from the strut anchor, and braces
     * from the railing posts to the anchor.
     */
    static void catwalk(VertexConsumer vc, PoseStack pose, float x0, float x1, float z0, float z1,
            float y, float strutX, float strutY, int light) {
        PoseStack.Pose p = pose.last();
        PixelMesh.box(vc, p, x0, y, z0, x1, y + 0.5f, z1, GRATE, 0xff6e6a66, light);
        // The railing goes on the edge opposite the strut. With x0 0, x1 6 and strutX -2, the
        // strut is left of the center at 3, so the edge is x1 = 6.
        boolean right = strutX < (x0 + x1) / 2f;
        float edge = right ? x1 : x0;
        PixelMesh.box(vc, p, edge - 0.3f, y - 0.4f, z0 - 0.2f, edge + 0.3f, y + 0.6f, z1 + 0.2f,
                MachineParts.BRASS, MachineParts.DIM_BRASS, light);
        // Two posts stand 0.4 in from each z end. Each gets a brace from the deck edge at height y
        // to the strut anchor at the same z.
        for (float z : new float[]{z0 + 0.4f, z1 - 0.4f}) {
            PixelMesh.box(vc, p, edge - 0.25f, y + 0.5f, z - 0.25f, edge + 0.25f, y + 4.4f, z + 0.25f,
                    MachineParts.BRASS, 0xffffffff, light);
            PixelMesh.limb(vc, pose, edge, y, z, strutX, strutY, z, 0.6f, MachineParts.BRASS, light);
        }
        // The top rail spans y + 4.2 to y + 4.7, overlapping the post tops at y + 4.4 so no gap
        // shows.
        PixelMesh.box(vc, p, edge - 0.25f, y + 4.2f, z0, edge + 0.25f, y + 4.7f, z1,
                MachineParts.BRASS, MachineParts.LIGHT_BRASS, light);
    }

    /** A ring of box teeth around the Z axis. */
    private static void teeth(VertexConsumer vc, PoseStack pose, int count, float r0, float r1,
            float halfWide, float halfDeep, Identifier tex, int color) {
        // Each tooth is rotated i * 360 / count around Z and extends radially along local Y from
        // r0 to r1. With light 0, the lighting has to come from wherever the baked mesh is later
        // drawn.
        for (int i = 0; i < count; i++) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(i * 360f / count));
            PixelMesh.box(vc, pose.last(), -halfWide, r0, -halfDeep, halfWide, r1, halfDeep, tex, color, 0);
            pose.popPose();
        }
    }

    /** A ring of box segments around the Z axis. */
    private static void ring(VertexConsumer vc, PoseStack pose, float radius, float thick, float width,
            int segments, Identifier tex, int color, int light) {
        // Each segment slightly longer than its share of the circumference so neighbours overlap.
        float half = radius * (float) Math.PI / segments + 0.1f;
        // Each half-length is the arc share plus 0.1. For radius 20 and 32 segments that is about
        // 1.963 + 0.1 = 2.063, so each box is about 4.13 long against an arc of about 3.93.
        for (int i = 0; i < segments; i++) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(i * 360f / segments));
            PixelMesh.box(vc, pose.last(), -half, radius - thick / 2f, -width / 2f,
                    half, radius + thick / 2f, width / 2f, tex, color, light);
            pose.popPose();
        }
    }

    /** Rune plates on both Z faces of a ring, on every second segment. */
    private static void runeRing(VertexConsumer vc, PoseStack pose, float radius, float faceZ, int segments) {
        // Plates go on even segments only. 32 segments give 16 angles with two faces each, 32
        // plates. With faceZ 2.5 they center at ±1.4, just outside the ±1.2 faces of the 2.4-wide
        // outer ring.
        for (int i = 0; i < segments; i += 2) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(i * 360f / segments));
            for (float z : new float[]{-faceZ / 2f - 0.15f, faceZ / 2f + 0.15f}) {
                PixelMesh.box(vc, pose.last(), -1.3f, radius - 0.7f, z - 0.04f,
                        1.3f, radius + 0.7f, z + 0.04f, MachineParts.RUNES_WIDE, 0xffffffff, 0);
            }
            pose.popPose();
        }
    }

    /**
     * The sphere has 10 latitude bands from the south pole to the north pole and 20 sides around
     * Y, 200 quads in all. Each quad maps to one quarter-by-quarter tile of the sprite, repeating
     * every four bands and sides.
     */
    private static void ball(VertexConsumer vc, PoseStack.Pose p, float radius, Identifier tex, int color, int light) {
        TextureAtlasSprite s = PixelMesh.sprite(tex);
        int bands = 10;
        int sides = 20;
        for (int b = 0; b < bands; b++) {
            // Band 0 starts at -π/2, where r0 is 0, and band 9 ends at π/2, so the first and last
            // bands close to a point.
            float a0 = -(float) Math.PI / 2f + (float) Math.PI * b / bands;
            float a1 = -(float) Math.PI / 2f + (float) Math.PI * (b + 1) / bands;
            float y0 = radius * Mth.sin(a0);
            float y1 = radius * Mth.sin(a1);
            float r0 = radius * Mth.cos(a0);
            float r1 = radius * Mth.cos(a1);
            // b % 4 cycles through 0, 1, 2, 3, so v0 walks 0, 0.25, 0.5, 0.75 of the sprite.
            float v0 = s.getV(b % 4 / 4f);
            float v1 = s.getV((b % 4 + 1) / 4f);
            for (int i = 0; i < sides; i++) {
                float t0 = 2f * (float) Math.PI * i / sides;
                float t1 = 2f * (float) Math.PI * (i + 1) / sides;
                float u0 = s.getU(i % 4 / 4f);
                float u1 = s.getU((i % 4 + 1) / 4f);
                float c0 = Mth.cos(t0);
                float s0 = Mth.sin(t0);
                float c1 = Mth.cos(t1);
                float s1 = Mth.sin(t1);
                // Every quad uses an upward normal.
                PixelMesh.quad(vc, p,
                        r1 * c0, y1, r1 * s0, r1 * c1, y1, r1 * s1, r0 * c1, y0, r0 * s1, r0 * c0, y0, r0 * s0,
                        u0, v0, u1, v1, color, light, 0f, 1f, 0f);
            }
        }
    }

}
