/*
 * Draws a telegraph multiblock each frame in two layers: a static body baked once into a cached
 * buffer, and animated props redrawn every frame from block-entity state. render interpolates the
 * wake level and derives a per-position tick. From those it works out whether the key is held and
 * how strong the crystal flash is, then applies the facing transform once. Under that transform it
 * draws the baked body, the dynamic props, the copper golem at the desk and the snowman on the
 * pavilion stage. Geometry is written in pixel units while pose translations are in blocks, so
 * translate(-0.5, 0, 1.5) lands on the mast axis at pixel (-8, 24). The baked mesh is rebuilt
 * whenever looking up the brass sprite returns a different object.
 */
package com.dradavio.client;

import com.dradavio.blockentity.TelegraphBlockEntity;
import com.dradavio.blocks.TelegraphBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Telegraph multiblock rendered as a baked mesh plus animated parts: a copper golem
 * works the Morse key on the desk, cyan pulses rise up the mast while keying, and a
 * snowman performs in the pavilion on top.
 */
public class TelegraphRenderer extends LegacyBer<TelegraphBlockEntity> {

    /**
     * Texture identifiers, resolved to atlas sprites through PixelMesh; the baked body keeps the
     * UVs current when bakeBody ran, so a sprite change only reaches it after meshes() rebakes.
     */
    private static final Identifier RUST = PixelMesh.mcBlock("exposed_copper");
    private static final Identifier VERDIGRIS = PixelMesh.mcBlock("weathered_copper");
    private static final Identifier CUT = PixelMesh.mcBlock("exposed_cut_copper");
    private static final Identifier COPPER = PixelMesh.mcBlock("copper_block");
    private static final Identifier BRASS = PixelMesh.modBlock("sat_brass");
    private static final Identifier DARK = PixelMesh.modBlock("sat_dark");
    private static final Identifier ICE = PixelMesh.modBlock("sat_ice");
    private static final Identifier GAUGE = PixelMesh.modBlock("monitor_gauge");
    private static final Identifier DIAL = PixelMesh.modBlock("resonator_dial");
    private static final Identifier CRYSTAL = PixelMesh.modBlock("core_crystal");
    private static final Identifier GEM = PixelMesh.modBlock("sat_crystal");
    private static final Identifier WHITE = PixelMesh.mcBlock("white_concrete");
    private static final Identifier PANEL = PixelMesh.modBlock("telegraph_panel");
    private static final Identifier BAND = PixelMesh.modBlock("telegraph_band");
    private static final Identifier DARK_OAK = PixelMesh.mcBlock("dark_oak_planks");
    private static final Identifier WALNUT = PixelMesh.modBlock("mainframe_walnut");
    private static final Identifier RED_WOOL = PixelMesh.mcBlock("red_wool");
    private static final Identifier CRYO_COIL = PixelMesh.modBlock("telegraph_cryo_coil");
    private static final Identifier MIRROR_PORTAL = PixelMesh.modBlock("telegraph_mirror_portal");
    private static final Identifier GIMBAL_RUNES = PixelMesh.modBlock("telegraph_gimbal_runes");

    /**
     * Warm tint paired with the rust texture on the main base body.
     */
    private static final int RUST_TINT = 0xFFB07A62;
    /**
     * Opaque white vertex colour, used wherever a texture should show its own colours.
     */
    private static final int OPAQUE_WHITE = 0xFFFFFFFF;
    /** tan(22.5°): apothem helpers for the octagonal pavilion silhouette. */
    private static final float TAN_22_5 = 0.41421357f;

    /**
     * Length of the pulse window in ticks: renderMorsePulses looks back this many ticks for key
     * presses, and a pulse takes this long to climb the mast.
     */
    private static final float PULSE_TICKS = 16f;
    /** Mast plan-position in the local frame (rear of the base). */
    private static final float MAST_X = -8f, MAST_Z = 24f;
    /**
     * Vertical extent of the mast in pixels; renderMorsePulses uses the same 16 and 17 (MAST_TOP -
     * MAST_BOTTOM) as literals.
     */
    private static final float MAST_BOTTOM = 16f, MAST_TOP = 33f;
    /** Key column on the desk; stage floor Y. */
    private static final float KEY_X = 12.9f, KEY_Z = 9.5f, STAGE_FLOOR_Y = 35.5f;
    /** Mirror placement on the stage. */
    private static final float MIRROR_DX = 1.4f, MIRROR_Y = 41.3f, MIRROR_DZ = 2.2f, MIRROR_YAW = -138f;
    /** Snowman operator placement on the stage. */
    private static final float SNOW_DX = -3.0f, SNOW_DZ = -1.8f, SNOW_SCALE = 0.26f;
    /**
     * Snowman facing: atan2(4.4, 4.0) is about 47.7 degrees.
     */
    private static final float SNOW_YAW = (float) Math.toDegrees(Math.atan2(4.4f, 4.0));
    /**
     * Min-x/min-z corners of the four 2×2 brass corner posts; -16.5 and 14.5 put each post 0.5
     * pixel outside the body, which runs from x -16 to 16 and z 0 to 32.
     */
    private static final float[][] BASE_CORNERS = {{-16.5f, -0.5f}, {14.5f, -0.5f}, {-16.5f, 30.5f}, {14.5f, 30.5f}};
    /**
     * Front-edge icicles as {x, length}; bakeBase hangs each length down from y 14.6 and adds a
     * thinner 0.8-pixel tip below it.
     */
    private static final float[][] BASE_ICICLES = {{-13f, 2.4f}, {-9.5f, 1.4f}, {-4f, 3.2f}, {1.5f, 1.8f}, {6f, 2.8f}, {12f, 1.2f}};
    /** Side wall panel spans, grouped as {wall yaw, wall depth} followed by the spans on that wall. */
    private static final float[][][] SIDE_PANELS = {
            {{90f, -16.06f}, {-21.4f, -14.6f}},
            {{-90f, -16.06f}, {16.6f, 22.8f}, {23.6f, 29.8f}},
            {{180f, -32.06f}, {-14.4f, -8.2f}, {-6.6f, -0.4f}, {0.4f, 6.6f}, {8.2f, 14.4f}},
    };
    /**
     * Band strips as {wall yaw, plane depth, start x, end x} in the wall's local x before the yaw
     * turns it, so the 90° wall's -32..0 covers the whole side depth z 32..0.
     */
    private static final float[][] BAND_WALLS = {
            {0f, -0.06f, -16f, 16f},
            {90f, -16.06f, -32f, 0f},
            {-90f, -16.06f, 0f, 32f},
            {180f, -32.06f, -16f, 16f},
    };
    /**
     * Offsets from the mast axis of the four 2-pixel brass posts, giving posts at -6.5..-4.5 and
     * 4.5..6.5, symmetric about the axis.
     */
    private static final float[][] MAST_POSTS = {{-6.5f, -6.5f}, {4.5f, -6.5f}, {-6.5f, 4.5f}, {4.5f, 4.5f}};
    /**
     * Lantern offsets from the pavilion axis; bakePavilionStage uses them inside its translated
     * frame and renderPavilionGlows adds MAST_X/MAST_Z, so baked frames and glow boxes coincide.
     */
    private static final float[][] LANTERN_CORNERS = {{-4.9f, -4.9f}, {4.9f, -4.9f}, {-4.9f, 4.9f}, {4.9f, 4.9f}};
    /**
     * Heights of the five brass rings on each coil column, 2.3 pixels apart, all between the lower
     * cap (top 17.18) and the upper cap (bottom 29.32).
     */
    private static final float[] COIL_RINGS = {18.4f, 20.7f, 23.0f, 25.3f, 27.6f};
    /**
     * Icicle length for each of the eight pavilion sides, indexed by the side number k.
     */
    private static final float[] STAGE_ICICLES = {2.2f, 1.4f, 2.5f, 1.6f, 2.3f, 1.5f, 2.1f, 1.7f};

    /** Copper golem operator position at the desk. */
    private static final Vector3f OPERATOR_POS = new Vector3f(0.59375f, 0.9375f, 0.71875f);
    /**
     * Snowman anchor in blocks: pixel (-11, 35.5, 22.2) divided by 16, which is MAST_X + SNOW_DX,
     * STAGE_FLOOR_Y and MAST_Z + SNOW_DZ.
     */
    private static final Vector3f SNOW_POS = new Vector3f(-0.6875f, 2.21875f, 1.3875f);
    /**
     * Facing and up vectors handed to CopperGolemPuppet for the desk operator.
     */
    private static final Vector3f FWD_NORTH = new Vector3f(0f, 0f, -1f);
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);

    /**
     * Shared scratch arm targets: renderSnowman resets them from the rest pose on every call and
     * passes these same objects inside SnowmanPuppet.Pose. That pose is therefore only valid until
     * the next call, and the method must not run on two threads at once.
     */
    private static final Vector3f SNOW_L = new Vector3f(), SNOW_R = new Vector3f();
    private static final Vector3f TARGET_L = new Vector3f(), TARGET_R = new Vector3f();

    /**
     * One bake together with the brass sprite that was current when it was built; the sprite
     * serves as the cache key.
     */
    private record Meshes(TextureAtlasSprite atlasMark, BerBuffers.Baked body) {}

    /**
     * Single cached bake shared by every telegraph this renderer draws.
     */
    private static Meshes meshes;

    /**
     * Rebakes when nothing is cached yet or when the BRASS lookup yields a different sprite object
     * than the stored one; the check is an identity comparison, not equals.
     */
    private static Meshes meshes() {
        var mark = PixelMesh.sprite(BRASS);
        if (meshes == null || meshes.atlasMark() != mark)
            meshes = new Meshes(mark, BerBuffers.bake(TelegraphRenderer::bakeBody));
        return meshes;
    }

    public TelegraphRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public AABB getRenderBoundingBox(TelegraphBlockEntity be) {
        BlockPos pos = be.getBlockPos();
        BlockState s = be.getBlockState();
        // Without FACING the part positions cannot be computed, so only the block itself is used.
        if (!s.hasProperty(TelegraphBlock.FACING)) return new AABB(pos);
        Direction f = s.getValue(TelegraphBlock.FACING);
        AABB box = new AABB(pos);
        // Unions the block boxes of every multiblock part position.
        for (var p : TelegraphBlock.Part.values())
            box = box.minmax(new AABB(TelegraphBlock.partPos(pos, f, p)));
        // Grows the union by 0.55 on all sides and 0.85 more upward, so geometry that overhangs
        // its blocks is not culled.
        return box.inflate(0.55).expandTowards(0, 0.85, 0);
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public void render(TelegraphBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // Nothing is drawn while the entity has no level or its state lacks FACING.
        if (level == null || !state.hasProperty(TelegraphBlock.FACING)) return;

        Direction facing = state.getValue(TelegraphBlock.FACING);
        BlockPos pos = be.getBlockPos();
        // Desk parts are lit from the block above the controller, stage parts from the DISH part's
        // position; both get a block-light floor of 5.
        int light = clampMinLight(LevelRenderer.getLightCoords(level, pos.above()));
        int stageLight = clampMinLight(LevelRenderer.getLightCoords(level, TelegraphBlock.partPos(pos, facing, TelegraphBlock.Part.DISH)));
        // Wake is interpolated between ticks; the thresholds below (0.05 active, 0.95 fully awake)
        // apply to this smoothed value.
        float wake = Mth.lerp(partialTick, be.wakePrev, be.wake);
        // floorMod gives each position a fixed offset of 0 to 96 ticks, so neighbouring telegraphs
        // key and animate out of step.
        long baseTick = level.getGameTime() + Math.floorMod(pos.asLong(), 97L);
        // Animation time wraps every 72000 ticks to keep float precision; sine-driven motions jump
        // once at the wrap.
        float time = baseTick % 72000L + partialTick;
        // The key only reads as pressed when the machine is almost fully awake.
        boolean down = wake > 0.95f && TelegraphBlockEntity.keyDown(baseTick);
        // Flash is sampled at the position within one CYCLE and scaled by wake, so it fades out as
        // the machine sleeps.
        float flash = TelegraphBlockEntity.crystalFlash(Math.floorMod(baseTick, TelegraphBlockEntity.CYCLE) + partialTick) * wake;
        var baked = meshes();

        // Opaque geometry uses the block atlas with the cutout entity type; the baked body and the
        // dynamic props share this buffer.
        RenderType solid = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        pose.pushPose();
        // The facing transform is pushed once so baked and dynamic geometry share one local frame;
        // popPose at the end undoes it.
        Quads.faceModel(pose, facing);
        var p = pose.last();
        // Baked vertices were written with light 0; the live light is supplied here, and overlay
        // is fixed at 0.
        baked.body().draw(buffers, solid, p, light, 0);

        var vc = buffers.getBuffer(solid);
        renderDynamicParts(vc, pose, buffers, p, light, stageLight, wake, flash, down, baseTick, partialTick, time);
        // The puppets take the PoseStack rather than one pose so they can push their own
        // transforms.
        renderOperator(pose, buffers, light, wake, down, time);
        renderSnowman(pose, buffers, stageLight, wake, flash, time);

        pose.popPose();
    }

    /**
     * Raises only the block-light channel to at least 5 and keeps sky light; e.g. block 2, sky 9
     * becomes block 5, sky 9, while block 12 stays 12.
     */
    private static int clampMinLight(int light) {
        return LightCoordsUtil.pack(Math.max(LightCoordsUtil.block(light), 5), LightCoordsUtil.sky(light));
    }

    /**
     * Draws every animated prop except the puppets into the shared cutout buffer; only the
     * mirror's drifting rings fetch a second, translucent buffer.
     */
    private static void renderDynamicParts(VertexConsumer vc, PoseStack pose, MultiBufferSource buffers,
                                           PoseStack.Pose p, int light, int stageLight, float wake,
                                           float flash, boolean down, long baseTick, float partialTick, float time) {
        var whiteSprite = PixelMesh.sprite(WHITE);
        renderRunePanel(vc, p, light, wake, time);
        renderCryoCoils(vc, p, light, wake, flash, time);
        renderCrystals(vc, pose, stageLight, wake, flash, time);
        renderDeskLampAndKey(vc, pose, p, whiteSprite, light, wake, down);
        renderPavilionGlows(vc, pose, whiteSprite, stageLight, wake, flash, time);
        // Pulses only run once the machine is fully awake, the same range in which the key can go
        // down.
        if (wake >= 0.95f)
            renderMorsePulses(vc, p, whiteSprite, baseTick, partialTick);
        renderMirrorPortal(vc, pose, buffers, whiteSprite, stageLight, wake, flash, time);
    }

    private static void renderRunePanel(VertexConsumer vc, PoseStack.Pose p, int light,
                                        float wake, float time) {
        // Glow is 0.35 asleep and breathes between 0.675 and 1.0 fully awake; at glow 1 the colour
        // is RGB (64, 240, 232).
        float glow = 0.35f + 0.65f * wake * (0.75f + 0.25f * Mth.sin(time * 0.15f));
        int rune = 0xFF000000 | ((int) (64 * glow) << 16) | ((int) (240 * glow) << 8) | (int) (232 * glow);
        // The strip sits on the front wall at depth -0.06 inside the brass frame from bakeBase; 15
        // << 20 | 15 << 4 is packed full brightness (sky 15, block 15), used once wake passes
        // 0.05.
        PixelMesh.fitWall(vc, p, -14f, 2.5f, -2f, 8.5f, -0.06f,
                MachineParts.RUNES_WIDE, rune, wake > 0.05f ? 15 << 20 | 15 << 4 : light);
    }

    private static void renderCryoCoils(VertexConsumer vc, PoseStack.Pose p, int light,
                                        float wake, float flash, float time) {
        boolean active = wake > 0.05f;
        // At wake 1 without flash the brightness swings around 0.87 by ±0.06, and flash adds up to
        // 0.13; asleep the coils use a fixed grey-blue and world light instead.
        float pulse = 0.42f + 0.45f * wake + 0.13f * flash + 0.06f * wake * Mth.sin(time * 0.18f);
        int colTint = active
                ? PixelMesh.rgb(0.30f + 0.55f * pulse, 0.92f * pulse + 0.08f, 1f)
                : 0xFF5A889A;
        int colLight = active ? 15 << 20 | 15 << 4 : light;
        var coilSprite = PixelMesh.sprite(CRYO_COIL);
        for (float side : new float[]{-1f, 1f}) {
            // Columns at x -15.6 and -0.4, the centres of the baked coil columns; y 17.2..29.3
            // fills the gap between the baked brass caps and sits inside the 1.24-pixel rings.
            float cx = MAST_X + side * 7.6f;
            PixelMesh.box(vc, p, cx - 1f, 17.2f, 23f, cx + 1f, 29.3f, 25f,
                    coilSprite, colTint, colLight);
        }
    }

    private static void renderCrystals(VertexConsumer vc, PoseStack pose, int stageLight,
                                       float wake, float flash, float time) {
        // Brightness is 0.62 asleep and 0.85 fully awake, and flash pushes it up to the clamp at
        // 1; the extra flash term on green tints the peaks.
        float b = Math.min(1f, 0.62f + 0.23f * wake + 0.40f * flash);
        int crystal = PixelMesh.rgb(b, Math.min(1f, b * 0.90f + 0.25f * flash), b);
        var gemSprite = PixelMesh.sprite(GEM);
        pose.pushPose();
        // (-0.5, 1.5, 1.5) blocks is pixel (-8, 24, 24): on the mast axis at mid-height.
        pose.translate(-0.5f, 1.5f, 1.5f);
        // Spin is scaled by wake, so a sleeping crystal holds still at 45 degrees; the flash term
        // adds a quick jump in angle.
        pose.mulPose(Axis.YP.rotationDegrees(45f + (time * 0.4f + 2.0f * flash) * wake));
        var gp = pose.last();
        // Three nested boxes, each narrower and taller than the last, form a stepped crystal that
        // is full-bright whatever the wake.
        PixelMesh.box(vc, gp, -2f, -2.5f, -2f, 2f, 2.5f, 2f, gemSprite, crystal, 15 << 20 | 15 << 4);
        PixelMesh.box(vc, gp, -1.4f, -4.5f, -1.4f, 1.4f, 4.5f, 1.4f, gemSprite, crystal, 15 << 20 | 15 << 4);
        PixelMesh.box(vc, gp, -0.7f, -6.3f, -0.7f, 0.7f, 6.3f, 0.7f, gemSprite, crystal, 15 << 20 | 15 << 4);
        pose.popPose();

        // Crystal finial on the pavilion roof.
        boolean active = wake > 0.05f;
        // The finial is drawn in the unrotated frame, so it uses MAST_X and centres z on 24
        // directly; its base at 55.32 starts just inside the top brass slab (54.88..55.4), so no
        // gap shows.
        int finialTint = active
                ? PixelMesh.rgb(0.55f + 0.45f * flash, 0.92f + 0.08f * flash, 1f)
                : 0xFF7BB8CC;
        int finialLight = active ? 15 << 20 | 15 << 4 : stageLight;
        var crystalSprite = PixelMesh.sprite(CRYSTAL);
        PixelMesh.box(vc, pose.last(), MAST_X - 0.65f, 55.32f, 23.35f,
                MAST_X + 0.65f, 58.5f, 24.65f, crystalSprite, finialTint, finialLight);
        PixelMesh.box(vc, pose.last(), MAST_X - 1.35f, 55.32f, 23.65f,
                MAST_X - 0.68f, 57.1f, 24.35f, crystalSprite, finialTint, finialLight);
        PixelMesh.box(vc, pose.last(), MAST_X + 0.68f, 55.32f, 23.65f,
                MAST_X + 1.35f, 57.1f, 24.35f, crystalSprite, finialTint, finialLight);
    }

    private static void renderPavilionGlows(VertexConsumer vc, PoseStack pose,
                                            TextureAtlasSprite whiteSprite, int stageLight,
                                            float wake, float flash, float time) {
        var p = pose.last();
        for (int i = 0; i < LANTERN_CORNERS.length; i++) {
            float[] c = LANTERN_CORNERS[i];
            // Each lantern flickers between 0.76 and 1.0, with its phase shifted 1.7 radians per
            // index, and stays full-bright.
            float flicker = 0.88f + 0.12f * Mth.sin(time * 0.22f + i * 1.7f);
            int amber = PixelMesh.rgb(1f * flicker, 0.78f * flicker, 0.34f * flicker);
            float lx = MAST_X + c[0], lz = MAST_Z + c[1];
            // Glow box y 45.87..47.48 fits between the baked lantern plates at 45.85 and 47.50.
            PixelMesh.box(vc, p, lx - 0.46f, 45.87f, lz - 0.46f,
                    lx + 0.46f, 47.48f, lz + 0.46f,
                    whiteSprite, amber, 15 << 20 | 15 << 4);
        }
    }

    private static void renderMirrorPortal(VertexConsumer vc, PoseStack pose, MultiBufferSource buffers,
                                           TextureAtlasSprite whiteSprite, int stageLight,
                                           float wake, float flash, float time) {
        boolean active = wake > 0.05f;
        var portalSprite = PixelMesh.sprite(MIRROR_PORTAL);
        var runeSprite = PixelMesh.sprite(GIMBAL_RUNES);

        pose.pushPose();
        // Same point as the baked gimbal: pavilion offset (-0.5, 0, 1.5) plus gimbal offset
        // (0.0875, 2.58125, 0.1375), i.e. pixel (-6.6, 41.3, 26.2).
        pose.translate(-0.4125f, 2.58125f, 1.6375f);
        pose.mulPose(Axis.YP.rotationDegrees(MIRROR_YAW));

        // Rune ring quad behind the portal, drawn on both sides.
        int runeColor = active ? PixelMesh.rgb(0.65f + 0.35f * flash, 0.95f, 1f) : 0xFF6B7B85;
        int runeLight = active ? 15 << 20 | 15 << 4 : stageLight;
        var mp = pose.last();
        // Half-size 4.85 at depth ±0.34 puts the rune ring just outside the portal's planes
        // (±0.20) on both sides.
        doubleSidedSpriteQuad(vc, mp, 4.85f, 0.34f, runeSprite, runeColor, runeLight);

        // Portal quad rotates locally in its screen plane.
        int portalColor = active
                ? PixelMesh.rgb(0.75f + 0.25f * wake + 0.18f * flash, 0.88f + 0.12f * wake, 1f)
                : PixelMesh.rgb(0.30f, 0.44f, 0.56f);
        int portalLight = active ? 15 << 20 | 15 << 4 : stageLight;
        pose.pushPose();
        // The portal spins 0.8 degrees per tick at full wake and stops when asleep.
        pose.mulPose(Axis.ZP.rotationDegrees(time * 0.8f * wake));
        doubleSidedSpriteQuad(vc, pose.last(), 3.72f, 0.20f, portalSprite, portalColor, portalLight);
        pose.popPose();

        // Three staggered rings drift along +Z and expand outward.
        if (active) {
            var tvc = buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
            float speed = 0.045f;
            for (int r = 0; r < 3; r++) {
                // Each ring's phase runs from 0 to 1 every 1/0.045 ≈ 22 ticks, offset by a third
                // so the three rings stay evenly spaced.
                float phase = (time * speed + 0.025f * flash + r / 3f) % 1f;
                // As phase goes 0→1 a ring moves from z 0.55 to 4.1 and grows from radius 1.25 to
                // 3.2, with alpha following sin(phase·π). E.g. at phase 0.5, wake 1 and no flash:
                // z 2.325, radius 2.225, alpha 0.54, stored as 137.
                float zOff = 0.55f + phase * 3.55f;
                float radius = 1.25f + phase * 1.95f;
                float alpha = Mth.sin(phase * Mth.PI) * 0.72f * wake * (0.75f + 0.25f * flash);
                // Near-invisible rings at the ends of their travel are skipped.
                if (alpha <= 0.02f) continue;
                int a = (int) (Mth.clamp(alpha, 0f, 1f) * 255);
                int ringColor = a << 24 | 0x55 << 16 | 0xF2 << 8 | 0xFF;
                float halfSeg = radius * 0.268f; // radius * tan(15deg)
                // Twelve segments at 30° steps; half-width radius·tan 15° makes neighbours meet at
                // their ends, forming a regular 12-gon.
                for (int s = 0; s < 12; s++) {
                    pose.pushPose();
                    pose.mulPose(Axis.ZP.rotationDegrees(s * 30f));
                    PixelMesh.box(tvc, pose.last(), -halfSeg, radius - 0.11f, zOff - 0.05f,
                            halfSeg, radius + 0.11f, zOff + 0.05f,
                            whiteSprite, ringColor, 15 << 20 | 15 << 4);
                    pose.popPose();
                }
            }
        }

        pose.popPose();
    }

    /**
     * Writes two quads of side 2·halfSize: the front at +zOffset facing +Z, and the back at
     * -zOffset facing -Z with its x corners swapped. Each is then visible from its own side under
     * face culling, and the texture is not mirrored when seen from behind.
     */
    private static void doubleSidedSpriteQuad(VertexConsumer vc, PoseStack.Pose p, float halfSize,
                                              float zOffset, TextureAtlasSprite s, int color, int light) {
        float u0 = s.getU0(), u1 = s.getU1(), v0 = s.getV0(), v1 = s.getV1();
        PixelMesh.quad(vc, p,
                -halfSize, -halfSize, zOffset,
                halfSize, -halfSize, zOffset,
                halfSize, halfSize, zOffset,
                -halfSize, halfSize, zOffset,
                u0, v0, u1, v1, color, light, 0f, 0f, 1f);
        PixelMesh.quad(vc, p,
                halfSize, -halfSize, -zOffset,
                -halfSize, -halfSize, -zOffset,
                -halfSize, halfSize, -zOffset,
                halfSize, halfSize, -zOffset,
                u0, v0, u1, v1, color, light, 0f, 0f, -1f);
    }

    private static void renderDeskLampAndKey(VertexConsumer vc, PoseStack pose, PoseStack.Pose p,
                                             TextureAtlasSprite whiteSprite, int light,
                                             float wake, boolean down) {
        // The bulb is bright yellow and full-bright while keyed, dim amber when awake and dark
        // brown when asleep; its top at 19.2 meets the bottom of the baked verdigris shade.
        int bulb = down ? 0xFFFFE08A : wake > 0.05f ? 0xFF8A7440 : 0xFF4A4030;
        PixelMesh.box(vc, p, -6f, 17.6f, 2.3f, -3f, 19.2f, 4.7f, whiteSprite, bulb,
                down ? 15 << 20 | 15 << 4 : light);
        if (down) {
            // While keyed, a thin full-bright patch lies 0.05 above the y-15 deck below the lamp.
            PixelMesh.box(vc, p, -7f, 15.05f, 1.3f, -2f, 15.15f, 5.7f,
                    whiteSprite, 0xFF8A7A4A, 15 << 20 | 15 << 4);
        }

        pose.pushPose();
        // Pivot at pixel (12.9, 16.2, 4.6) above the baked key base; pressing tilts the lever 6
        // degrees about X.
        pose.translate(0.80625f, 1.0125f, 0.2875f);
        pose.mulPose(Axis.XP.rotationDegrees(down ? 6f : 0f));
        var kp = pose.last();
        // The lever runs z -0.8..5.2 from the pivot, and the dark knob caps its far end at z
        // 4.2..5.6.
        PixelMesh.box(vc, kp, -0.35f, -0.2f, -0.8f, 0.35f, 0.3f, 5.2f, BRASS, 0xFFF0D080, light);
        PixelMesh.box(vc, kp, -0.8f, 0.3f, 4.2000003f, 0.8f, 0.9f, 5.6f, DARK, OPAQUE_WHITE, light);
        pose.popPose();
    }

    private static void renderMorsePulses(VertexConsumer vc, PoseStack.Pose p,
                                          TextureAtlasSprite whiteSprite, long baseTick, float partialTick) {
        // Each key press within the last PULSE_TICKS ticks rises up the mast and fades with age.
        for (int k = 0; k < PULSE_TICKS; k++) {
            // Checks each of the last 16 ticks; a press at baseTick - k is drawn at age k +
            // partialTick, so pulses move smoothly between ticks.
            long s = baseTick - k;
            if (!TelegraphBlockEntity.keyPressed(s)) continue;
            float t = (k + partialTick) / PULSE_TICKS;
            if (t < 0f || t > 1f) continue;
            // E.g. k 4 with partialTick 0.5: t 0.28125, y ≈ 20.78, fade ≈ 0.86; pulses dim to half
            // brightness at the top.
            float y = 16f + t * 17f; // from mast bottom to mast top
            float fade = 1f - t * 0.5f;
            int c = PixelMesh.rgb(0.35f * fade, 0.95f * fade, 1f * fade);
            // x -9.1..-6.9 centres on MAST_X, and z 16.1..17.3 wraps the dark strip baked on the
            // mast front (z 16.5..16.8), so pulses travel along it.
            PixelMesh.box(vc, p, -9.1f, y, 16.1f, -6.9f, y + 2.4f, 17.3f,
                    whiteSprite, c, 15 << 20 | 15 << 4);
        }
    }

    private static void renderOperator(PoseStack pose, MultiBufferSource buffers, int light,
                                       float wake, boolean down, float time) {
        // A pressed key lowers the puppet's last Anim value by 0.02.
        float bob = down ? -0.02f : 0f;
        CopperGolemPuppet.Arms arms;
        // Awake, the arms differ only in the first value between pressed (-0.66) and raised
        // (-0.95), with a slow small sway in the last; asleep they use a wider, slower sway.
        if (wake > 0.05f) {
            arms = new CopperGolemPuppet.Arms(down ? -0.66f : -0.95f, 0.05f,
                    -0.25f, -0.1f, 0.12f * Mth.sin(time * 0.03f));
        } else {
            arms = new CopperGolemPuppet.Arms(0.1f, 0.12f, -0.15f, -0.08f, 0.6f * Mth.sin(time * 0.02f));
        }
        CopperGolemPuppet.render(pose, buffers, light, OPERATOR_POS, FWD_NORTH, UP, 0.58f,
                new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.12f + bob),
                1, null, arms);
    }

    private static void renderSnowman(PoseStack pose, MultiBufferSource buffers,
                                      int stageLight, float wake, float flash, float time) {
        // Smoothstep of the clamped wake gives a 0..1 blend; every animated value below is lerped
        // from idle towards the performance by it.
        float blend = PixelMesh.smoothstep(Mth.clamp(wake, 0f, 1f));
        // Idle state: slow head sway, arms at rest.
        float idleYaw = 4f * Mth.sin(time * 0.025f);
        float idlePitch = 2f + 2f * Mth.sin(time * 0.04f);
        float bob = 0f, squash = 0f, headYaw = idleYaw, headPitch = idlePitch;
        SNOW_L.set(SnowmanPuppet.REST_LEFT);
        SNOW_R.set(SnowmanPuppet.REST_RIGHT);

        if (blend > 0.005f) {
            // Four-beat performance cycle that only runs while the telegraph is awake.
            float cycle = (time / 160f) % 1f;
            // Math.min keeps phase at 3 if float rounding makes cycle * 4 reach 4.
            int phase = Math.min(3, (int) (cycle * 4f));
            float local = cycle * 4f - phase;
            // Hop is a rectified sine in 0..1, and squash is largest when hop is lowest.
            float hop = Math.abs(Mth.sin(time * 0.24f));
            float activeBob = 1.1f * hop + 1.4f * flash;
            float activeSquash = 0.06f * (1f - hop);
            float activeYaw, activePitch;
            switch (phase) {
                case 0 -> { // open welcome: palms lift outward, head bows
                    float open = PixelMesh.smoothstep(Mth.sin(local * Mth.PI));
                    TARGET_L.set(12.5f, 22f + 2f * open, 6.5f);
                    TARGET_R.set(-12.5f, 22f + 2f * open, 6.5f);
                    activeYaw = 10f * Mth.sin(time * 0.12f);
                    activePitch = -10f;
                }
                case 1 -> { // right arm raised and waving
                    float wave = Mth.sin(time * 0.45f);
                    TARGET_L.set(9.5f, 14f, 3.5f);
                    TARGET_R.set(-8.5f + 3f * wave, 28f, 4.5f + 1.5f * wave);
                    activeYaw = -12f;
                    activePitch = -14f;
                }
                case 2 -> { // clapping beats, boosted by the crystal flash
                    // Push ranges from 0 to 1.35 with two claps per phase; flash adds up to 0.35
                    // and also deepens the squash.
                    float push = 0.5f + 0.5f * Mth.sin(local * Mth.TWO_PI * 2f) + 0.35f * flash;
                    TARGET_L.set(4.2f, 19.5f, 10.5f + 2.8f * push);
                    TARGET_R.set(-4.2f, 19.5f, 10.5f + 2.8f * push);
                    activeYaw = 4f * Mth.sin(time * 0.2f);
                    activePitch = -6f + 6f * push;
                    activeSquash += 0.05f * push;
                }
                default -> { // head sweeps while arms alternate
                    float alt = Mth.sin(local * Mth.TWO_PI);
                    TARGET_L.set(8.5f, 21f + 5f * alt, 7f);
                    TARGET_R.set(-8.5f, 21f - 5f * alt, 7f);
                    activeYaw = 18f * Mth.sin(local * Mth.TWO_PI);
                    activePitch = -12f;
                }
            }
            // Blend the idle state into the performance state as wake rises.
            bob = Mth.lerp(blend, 0f, activeBob);
            squash = Mth.lerp(blend, 0f, activeSquash);
            headYaw = Mth.lerp(blend, idleYaw, activeYaw);
            headPitch = Mth.lerp(blend, idlePitch, activePitch);
            // Vectors lerp in place from the rest targets set above.
            SNOW_L.lerp(TARGET_L, blend);
            SNOW_R.lerp(TARGET_R, blend);
        }

        // Hat and scarf come from a callback that SnowmanPuppet invokes with its own PoseStack.
        var snowPose = new SnowmanPuppet.Pose(bob, squash, headYaw, headPitch, SNOW_L, SNOW_R);
        SnowmanPuppet.render(pose, buffers, stageLight, SNOW_POS, SNOW_YAW, SNOW_SCALE,
                SnowmanPuppet.Head.SNOW, snowPose, null, p -> renderSnowmanHatAndScarf(p, buffers, stageLight));
    }

    /**
     * Draws with the pose the puppet hands in and fetches the cutout buffer itself, since the
     * callback receives no VertexConsumer; hat parts sit at negative y, the scarf near y 0.
     */
    private static void renderSnowmanHatAndScarf(PoseStack pose, MultiBufferSource buffers, int light) {
        var vc = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        var p = pose.last();
        // Dark top hat with brim and brass band.
        PixelMesh.box(vc, p, -5.2f, -8.8f, -5.2f, 5.2f, -8.1f, 5.2f, DARK, 0xFF22252A, light);
        PixelMesh.box(vc, p, -3.6f, -12.8f, -3.6f, 3.6f, -8.45f, 3.6f, DARK, 0xFF1A1C20, light);
        PixelMesh.box(vc, p, -3.85f, -9.9f, -3.85f, 3.85f, -8.95f, 3.85f, BRASS, 0xFFE6C068, light);
        // Red scarf with a hanging tail.
        PixelMesh.box(vc, p, -4.45f, -0.95f, -4.45f, 4.45f, 0.25f, 4.45f, RED_WOOL, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, 1.5f, 0.35f, -5.35f, 3.1f, 3.4f, -4.55f, RED_WOOL, OPAQUE_WHITE, light);
    }

    /**
     * Builds the static mesh with light 0, since live light comes at draw time; the four parts
     * write into one consumer and share one PoseStack, so each must leave it balanced.
     */
    private static void bakeBody(VertexConsumer vc, PoseStack pose) {
        var p = pose.last();
        int light = 0;
        bakeBase(vc, pose, p, light);
        bakeMast(vc, pose, p, light);
        bakeDeskAndKeyBase(vc, pose, p, light);
        bakePavilionStage(vc, pose, light);
    }

    private static void bakeBase(VertexConsumer vc, PoseStack pose, PoseStack.Pose p, int light) {
        // Dark plinth 0.3 wider than the body on each side, the rust body, then a cut-copper top
        // ending at the deck height y 15 that later parts stand on.
        PixelMesh.box(vc, p, -16.3f, 0f, -0.3f, 16.3f, 1.6f, 32.3f, DARK, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, -16f, 1.6f, 0f, 16f, 13f, 32f, RUST, RUST_TINT, light);
        PixelMesh.box(vc, p, -15.6f, 13f, 0.4f, 15.6f, 15f, 31.6f, CUT, 0xFFA87460, light);
        for (float[] c : BASE_CORNERS)
            PixelMesh.box(vc, p, c[0], 0f, c[1], c[0] + 2f, 15.4f, c[1] + 2f, BRASS, OPAQUE_WHITE, light);

        // Brass belt at y 9.5..10.5, then an ice rim along all four top edges, overlapping at the
        // corners.
        PixelMesh.box(vc, p, -16.2f, 9.5f, -0.2f, 16.2f, 10.5f, 32.2f, BRASS, 0xFFD8C090, light);
        PixelMesh.box(vc, p, -16.2f, 14.6f, -0.4f, 16.2f, 15.6f, 1.0f, ICE, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, -16.2f, 14.6f, 31.0f, 16.2f, 15.6f, 32.4f, ICE, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, -16.4f, 14.6f, -0.4f, -15.0f, 15.6f, 32.4f, ICE, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, 15.0f, 14.6f, -0.4f, 16.4f, 15.6f, 32.4f, ICE, OPAQUE_WHITE, light);
        // E.g. {-4, 3.2}: main icicle y 11.4..14.6 and tip y 10.6..11.4, both just in front of the
        // front face at z 0.
        for (float[] i : BASE_ICICLES) {
            PixelMesh.box(vc, p, i[0], 14.6f - i[1], -0.6f, i[0] + 0.8f, 14.6f, 0.2f, ICE, OPAQUE_WHITE, light);
            PixelMesh.box(vc, p, i[0] + 0.2f, 14.6f - i[1] - 0.8f, -0.4f, i[0] + 0.6f, 14.6f - i[1], 0f, ICE, OPAQUE_WHITE, light);
        }

        // Front fittings sit at depth -0.06, just outside the face z 0, so they do not z-fight
        // with it.
        PixelMesh.fitWall(vc, p, 2f, 5f, 7f, 10f, -0.06f, GAUGE, OPAQUE_WHITE, light);
        PixelMesh.fitWall(vc, p, 9f, 5f, 14f, 10f, -0.06f, GAUGE, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, 4f, 2f, -0.8f, 6f, 3.6f, 0f, DARK, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, 10.5f, 2f, -0.8f, 12.5f, 3.6f, 0f, BRASS, 0xFFE0C070, light);

        // Four brass bars frame x -14.6..-1.4, y 2..9; renderRunePanel fills the inside (-14..-2,
        // 2.5..8.5).
        PixelMesh.box(vc, p, -14.6f, 2f, -0.5f, -1.4f, 2.5f, 0f, BRASS, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, -14.6f, 8.5f, -0.5f, -1.4f, 9f, 0f, BRASS, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, -14.6f, 2.5f, -0.5f, -14f, 8.5f, 0f, BRASS, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, -2f, 2.5f, -0.5f, -1.4f, 8.5f, 0f, BRASS, OPAQUE_WHITE, light);

        pose.pushPose();
        // Rotating 90° about Y maps the plane z -16.06 to x -16.06 and local x to world z = -x, so
        // the dial's -14..-6 covers z 6..14 and the gauge's -28..-22 covers z 22..28; -90° maps
        // local x straight to z on the other side.
        pose.mulPose(Axis.YP.rotationDegrees(90f));
        PixelMesh.fitWall(vc, pose.last(), -14f, 3f, -6f, 11f, -16.06f, DIAL, OPAQUE_WHITE, light);
        PixelMesh.fitWall(vc, pose.last(), -28f, 4f, -22f, 10f, -16.06f, GAUGE, OPAQUE_WHITE, light);
        pose.popPose();
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-90f));
        PixelMesh.fitWall(vc, pose.last(), 6f, 3f, 14f, 11f, -16.06f, DIAL, OPAQUE_WHITE, light);
        pose.popPose();

        // SIDE_PANELS fills the remaining gaps on the same walls, e.g. the 90° span -21.4..-14.6
        // lands at z 14.6..21.4, between the dial and the gauge.
        for (float[][] wall : SIDE_PANELS) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(wall[0][0]));
            for (int i = 1; i < wall.length; i++)
                PixelMesh.fitWall(vc, pose.last(), wall[i][0], 2.6f, wall[i][1], 8.9f, wall[0][1], PANEL, OPAQUE_WHITE, light);
            pose.popPose();
        }
        for (float[] w : BAND_WALLS) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(w[0]));
            // Tiles 8 pixels at a time and clips the last tile to the wall end; the -0.5 margin
            // stops a sliver tile when x lands just short of the end. E.g. the front wall -16..16
            // gets tiles at -16, -8, 0 and 8.
            for (float x = w[2]; x < w[3] - 0.5f; x += 8f)
                PixelMesh.fitWall(vc, pose.last(), x, 10.7f, Math.min(x + 8f, w[3]), 12.7f, w[1], BAND, OPAQUE_WHITE, light);
            pose.popPose();
        }

        // L-shaped copper run on the deck: from where the key base ends (z 8.4) along x ≈ 14.3,
        // then across z 18.8..19.8 to x -8, the mast axis.
        PixelMesh.box(vc, p, 13.9f, 15f, 8.4f, 14.7f, 15.7f, 19.8f, COPPER, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, -8f, 15f, 18.8f, 13.9f, 15.7f, 19.8f, COPPER, OPAQUE_WHITE, light);
    }

    private static void bakeMast(VertexConsumer vc, PoseStack pose, PoseStack.Pose p, int light) {
        float cx = MAST_X, cz = MAST_Z;
        // Dark 14×14 footing centred on the mast axis at y 15..17, under the four posts that rise
        // to MAST_TOP - 2 = 31.
        PixelMesh.box(vc, p, cx - 7f, MAST_BOTTOM - 1f, cz - 7f, cx + 7f, MAST_BOTTOM + 1f, cz + 7f, DARK, OPAQUE_WHITE, light);
        for (float[] c : MAST_POSTS)
            PixelMesh.box(vc, p, cx + c[0], MAST_BOTTOM + 1f, cz + c[1], cx + c[0] + 2f, MAST_TOP - 2f, cz + c[1] + 2f, BRASS, OPAQUE_WHITE, light);

        // Copper rungs on the front posts, then the two coil columns.
        for (float y = 19f; y < MAST_TOP - 3f; y += 1.6f) {
            // Rungs sit at y 19, 20.6, 22.2, 23.8, 25.4, 27.0 and 28.6; the next step, 30.2, fails
            // y < 30.
            PixelMesh.box(vc, p, cx - 7.1f, y, cz - 7.1f, cx - 3.9f, y + 0.9f, cz - 3.9f, COPPER, OPAQUE_WHITE, light);
            PixelMesh.box(vc, p, cx + 3.9f, y, cz - 7.1f, cx + 7.1f, y + 0.9f, cz - 3.9f, COPPER, OPAQUE_WHITE, light);
        }
        for (float side : new float[]{-1f, 1f}) {
            // Coil columns at x -15.6 and -0.4, each with a brass cap at both ends and five rings;
            // renderCryoCoils fills the core between the caps.
            float colX = cx + side * 7.6f;
            PixelMesh.box(vc, p, colX - 1.3f, MAST_BOTTOM - 0.28f, cz - 1.3f,
                    colX + 1.3f, MAST_BOTTOM + 1.18f, cz + 1.3f, BRASS, OPAQUE_WHITE, light);
            PixelMesh.box(vc, p, colX - 1.3f, 29.32f, cz - 1.3f,
                    colX + 1.3f, 31f, cz + 1.3f, BRASS, OPAQUE_WHITE, light);
            for (float ry : COIL_RINGS) {
                PixelMesh.box(vc, p, colX - 1.24f, ry, cz - 1.24f,
                        colX + 1.24f, ry + 0.65f, cz + 1.24f, BRASS, 0xFFE6C884, light);
            }
        }
        for (float side : new float[]{-5.5f, 5.5f}) {
            // Two crossing limbs per side form an X brace; the second is shifted 0.04 in z so they
            // do not z-fight where they cross.
            PixelMesh.limb(vc, pose, cx - 5.5f, MAST_BOTTOM + 2f, cz + side, cx + 5.5f, MAST_BOTTOM + 14f, cz + side, 0.75f, BRASS, light);
            PixelMesh.limb(vc, pose, cx + 5.5f, MAST_BOTTOM + 2f, cz + side + 0.04f, cx - 5.5f, MAST_BOTTOM + 14f, cz + side + 0.04f, 0.75f, BRASS, light);
        }
        PixelMesh.box(vc, p, cx - 0.85f, 23.15f, cz - 5.85f, cx + 0.85f, 24.85f, cz - 5.2f, BRASS, 0xFFF0D288, light);

        // Brass collar then ice cap finish the mast at MAST_TOP = 33, just below the pavilion
        // floor slab at 33.05.
        PixelMesh.box(vc, p, cx - 7.2f, MAST_TOP - 2f, cz - 7.2f, cx + 7.2f, MAST_TOP - 0.5f, cz + 7.2f, BRASS, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, cx - 7.4f, MAST_TOP - 0.8f, cz - 7.4f, cx + 7.4f, MAST_TOP, cz + 7.4f, ICE, OPAQUE_WHITE, light);
        // Dark vertical strip on the mast front from y 16 to 31, the track that renderMorsePulses
        // draws its pulses around.
        PixelMesh.box(vc, p, cx - 0.4f, MAST_BOTTOM, cz - 7.5f, cx + 0.4f, MAST_TOP - 2f, cz - 7.2f, DARK, 0xFF5A8898, light);
    }

    private static void bakeDeskAndKeyBase(VertexConsumer vc, PoseStack pose, PoseStack.Pose p, int light) {
        // Lamp base, upright stem to y 19.6, a short bent arm, then the verdigris shade; the live
        // bulb is drawn under the shade by renderDeskLampAndKey.
        PixelMesh.box(vc, p, -6.5f, 15f, 3f, -2.5f, 15.7f, 7f, BRASS, OPAQUE_WHITE, light);
        PixelMesh.limb(vc, pose, -4.5f, 15.6f, 6f, -4.5f, 19.6f, 6f, 0.7f, BRASS, light);
        // Lamp arm bend and shade.
        PixelMesh.limb(vc, pose, -4.5f, 19.6f, 6f, -4.5f, 20.2f, 4.2f, 0.6f, BRASS, light);
        PixelMesh.box(vc, p, -7.5f, 19.2f, 1.8f, -1.5f, 20.6f, 5.2f, VERDIGRIS, OPAQUE_WHITE, light);

        // Dark oak block with a pale sheet on top and a small dark block beside it, all resting on
        // the y-15 deck.
        PixelMesh.box(vc, p, -14f, 15f, 2.5f, -9f, 16.2f, 8.5f, DARK_OAK, 0xFF8A5A3A, light);
        PixelMesh.box(vc, p, -13.6f, 16.2f, 2.9f, -9.4f, 16.4f, 8.1f, WHITE, 0xFFE8DCC0, light);
        PixelMesh.box(vc, p, -12.5f, 15f, 10f, -10.5f, 17f, 12f, DARK, OPAQUE_WHITE, light);

        // Key base plate and brass posts under the lever that renderDeskLampAndKey draws at x
        // 12.9.
        PixelMesh.box(vc, p, 11.2f, 15f, 2.8f, 14.599999f, 15.6f, 8.4f, DARK, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, 11.9f, 15.6f, 3.9f, 13.9f, 16.4f, 5.3f, BRASS, OPAQUE_WHITE, light);
        PixelMesh.box(vc, p, 12.5f, 15.6f, 7.4f, 13.299999f, 15.7f, 8.2f, BRASS, OPAQUE_WHITE, light);
    }

    private static void bakePavilionStage(VertexConsumer vc, PoseStack pose, int light) {
        // Octagonal pavilion centred on the mast top.
        pose.pushPose();
        // (-0.5, 0, 1.5) blocks is pixel (-8, 24) = (MAST_X, MAST_Z), so everything until the
        // matching pop is centred on the mast axis.
        pose.translate(-0.5f, 0f, 1.5f);
        // Floor stack up to y 35.5 (STAGE_FLOOR_Y), then roof tiers from 48.97 whose apothem
        // shrinks from 8.55 to 2.35 towards the peak at 55.4.
        bakeOctagonSlab(vc, pose, 33.05f, 35.1f, 8.4f, VERDIGRIS, OPAQUE_WHITE, light);
        bakeOctagonSlab(vc, pose, 33.55f, 34.35f, 8.55f, BRASS, 0xFFE0C078, light);
        bakeOctagonSlab(vc, pose, 35.12f, 35.5f, 7.65f, WALNUT, OPAQUE_WHITE, light);
        bakeOctagonSlab(vc, pose, 48.97f, 49.85f, 8.55f, BRASS, 0xFFE0C27A, light);
        bakeOctagonSlab(vc, pose, 49.88f, 51.6f, 7.95f, VERDIGRIS, OPAQUE_WHITE, light);
        bakeOctagonSlab(vc, pose, 51.62f, 53.35f, 5.75f, VERDIGRIS, OPAQUE_WHITE, light);
        bakeOctagonSlab(vc, pose, 53.37f, 54.85f, 3.55f, VERDIGRIS, OPAQUE_WHITE, light);
        bakeOctagonSlab(vc, pose, 54.88f, 55.4f, 2.35f, BRASS, 0xFFE6C884, light);

        // Columns stand on the octagon corners at apothem 7.45, a half-side colS = 7.45·tan 22.5°
        // ≈ 3.09 along the edge; eaveS equals 8.55·tan 22.5°, the corner of the 8.55 eave slab
        // where each rafter starts.
        float colAp = 7.45f;
        float colS = colAp * TAN_22_5;
        float eaveS = 3.541526f;
        // Each pass rotates by k·45° and builds one side facing local +Z.
        for (int k = 0; k < 8; k++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(k * 45f));
            var rp = pose.last();

            PixelMesh.box(vc, rp, -2.75f, 35.14f, 7.72f, 2.75f, 35.68f, 8.65f, ICE, OPAQUE_WHITE, light);
            float icicleLen = STAGE_ICICLES[k];
            // Two icicles hang from the floor edge, the second 0.72 as long; e.g. k 0 with length
            // 2.2 reaches down to y 30.85 and 31.466.
            PixelMesh.box(vc, rp, -1.6f, 33.05f - icicleLen, 7.8f, -0.8f, 33.15f, 8.45f, ICE, OPAQUE_WHITE, light);
            PixelMesh.box(vc, rp, 0.9f, 33.05f - icicleLen * 0.72f, 7.85f, 1.5f, 33.15f, 8.4f, ICE, OPAQUE_WHITE, light);

            PixelMesh.box(vc, rp, colS - 0.58f, 35.12f, colAp - 0.58f, colS + 0.58f, 36.15f, colAp + 0.58f, BRASS, OPAQUE_WHITE, light);
            PixelMesh.box(vc, rp, colS - 0.40f, 36.15f, colAp - 0.40f, colS + 0.40f, 48.05f, colAp + 0.40f, BRASS, OPAQUE_WHITE, light);
            PixelMesh.box(vc, rp, colS - 0.58f, 48.05f, colAp - 0.58f, colS + 0.58f, 48.95f, colAp + 0.58f, BRASS, OPAQUE_WHITE, light);

            // Railings go on sides k 0, 1, 2, 6 and 7; the three sides k 3..5 face -Z, towards the
            // base front, and stay open.
            if (k <= 2 || k >= 6) {
                PixelMesh.box(vc, rp, -2.52f, 35.55f, colAp - 0.24f, 2.52f, 36.00f, colAp + 0.24f, BRASS, OPAQUE_WHITE, light);
                PixelMesh.box(vc, rp, -2.52f, 38.15f, colAp - 0.28f, 2.52f, 38.65f, colAp + 0.28f, BRASS, 0xFFEAD08C, light);
                PixelMesh.box(vc, rp, -1.85f, 36.00f, colAp - 0.16f, -1.55f, 38.15f, colAp + 0.16f, BRASS, OPAQUE_WHITE, light);
                PixelMesh.box(vc, rp, 1.55f, 36.00f, colAp - 0.16f, 1.85f, 38.15f, colAp + 0.16f, BRASS, OPAQUE_WHITE, light);
                PixelMesh.box(vc, rp, -0.16f, 36.10f, colAp - 0.16f, 0.16f, 38.05f, colAp + 0.16f, BRASS, 0xFFF2D694, light);
                PixelMesh.box(vc, rp, -0.95f, 36.92f, colAp - 0.19f, 0.95f, 37.24f, colAp + 0.19f, BRASS, 0xFFF2D694, light);
                // Crossed limbs shifted ±0.03 in z, so they do not z-fight, form the railing's X.
                PixelMesh.limb(vc, pose, -0.72f, 36.36f, colAp + 0.03f, 0.72f, 37.80f, colAp + 0.03f, 0.28f, BRASS, light);
                PixelMesh.limb(vc, pose, -0.72f, 37.80f, colAp - 0.03f, 0.72f, 36.36f, colAp - 0.03f, 0.28f, BRASS, light);
            }

            PixelMesh.box(vc, rp, -2.85f, 49.60f, 7.9f, 2.85f, 50.35f, 8.85f, ICE, OPAQUE_WHITE, light);
            PixelMesh.box(vc, rp, colS - 0.35f, 47.05f, 8.20f, colS + 0.35f, 49.10f, 8.75f, ICE, OPAQUE_WHITE, light);
            PixelMesh.box(vc, rp, -0.45f, 47.55f, 8.25f, 0.25f, 49.10f, 8.70f, ICE, OPAQUE_WHITE, light);
            PixelMesh.box(vc, rp, -2.2f, 51.62f, 5.95f, 2.2f, 52.05f, 7.65f, ICE, OPAQUE_WHITE, light);
            PixelMesh.box(vc, rp, -1.5f, 53.37f, 3.75f, 1.5f, 53.75f, 5.45f, ICE, OPAQUE_WHITE, light);
            // Rafter from the eave corner up to the peak, with a short brass spike above the top
            // slab.
            PixelMesh.limb(vc, pose, eaveS, 49.85f, 8.55f, 0.95f, 55.15f, 2.30f, 0.65f, BRASS, light);
            PixelMesh.box(vc, rp, 0.60f, 55.40f, 1.65f, 1.05f, 56.45f, 2.10f, BRASS, 0xFFEED08A, light);
            pose.popPose();
        }

        // Lantern frames in the unrotated pavilion frame: hanger up to the roof underside, top and
        // bottom plates and four corner bars; the glow core comes from renderPavilionGlows.
        for (float[] c : LANTERN_CORNERS) {
            float lx = c[0], lz = c[1];
            var lp = pose.last();
            PixelMesh.box(vc, lp, lx - 0.16f, 47.90f, lz - 0.16f, lx + 0.16f, 49.10f, lz + 0.16f, DARK, OPAQUE_WHITE, light);
            PixelMesh.box(vc, lp, lx - 0.72f, 47.50f, lz - 0.72f, lx + 0.72f, 47.90f, lz + 0.72f, BRASS, OPAQUE_WHITE, light);
            PixelMesh.box(vc, lp, lx - 0.72f, 45.50f, lz - 0.72f, lx + 0.72f, 45.85f, lz + 0.72f, BRASS, OPAQUE_WHITE, light);
            for (float sx : new float[]{-0.52f, 0.52f})
                for (float sz : new float[]{-0.52f, 0.52f})
                    PixelMesh.box(vc, lp, lx + sx - 0.11f, 45.85f, lz + sz - 0.11f,
                            lx + sx + 0.11f, 47.50f, lz + sz + 0.11f, BRASS, OPAQUE_WHITE, light);
        }

        pose.pushPose();
        // Brass gimbal holding the mirror portal.
        pose.translate(0.0875f, 2.58125f, 0.1375f);
        // With the pavilion offset this gives the same frame and yaw as renderMirrorPortal, so the
        // animated portal sits inside this gimbal.
        pose.mulPose(Axis.YP.rotationDegrees(MIRROR_YAW));
        float gy = 0f, gz = 0f;
        var gp = pose.last();
        PixelMesh.box(vc, gp, -2.2f, gy - 5.8f, gz - 1.0f, 2.2f, gy - 5.3f, gz + 1.0f, BRASS, OPAQUE_WHITE, light);
        PixelMesh.limb(vc, pose, -1.8f, gy - 5.4f, gz, -5.6f, gy - 0.5f, gz, 0.65f, BRASS, light);
        PixelMesh.limb(vc, pose, 1.8f, gy - 5.4f, gz, 5.6f, gy - 0.5f, gz, 0.65f, BRASS, light);
        PixelMesh.box(vc, gp, -5.95f, gy - 0.6f, gz - 0.6f, -5.15f, gy + 0.6f, gz + 0.6f, BRASS, 0xFFEED08A, light);
        PixelMesh.box(vc, gp, 5.15f, gy - 0.6f, gz - 0.6f, 5.95f, gy + 0.6f, gz + 0.6f, BRASS, 0xFFEED08A, light);
        // Twelve ring segments at 30° steps; at this radius they overlap their neighbours
        // slightly, so alternating depths 0.48/0.45 keep overlapping faces apart. Segments 0, 3, 6
        // and 9 also get a nub.
        for (int i = 0; i < 12; i++) {
            float tz = i % 2 == 0 ? 0.48f : 0.45f;
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(i * 30f));
            PixelMesh.box(vc, pose.last(), -1.36f, gy + 4.72f, gz - tz, 1.36f, gy + 5.36f, gz + tz, BRASS, OPAQUE_WHITE, light);
            if (i % 3 == 0)
                PixelMesh.box(vc, pose.last(), -0.45f, gy + 5.36f, gz - 0.58f, 0.45f, gy + 5.82f, gz + 0.58f, BRASS, 0xFFF2D288, light);
            pose.popPose();
        }
        // Pops the gimbal frame and then the pavilion translation, balancing both pushes.
        pose.popPose();
        pose.popPose();
    }

    /**
     * Builds a closed octagonal prism of apothem r from y0 to y1: top and bottom caps via octFace
     * and eight side quads, each the +Z side rotated by k·45°, with half-side s = r·tan 22.5°.
     */
    private static void bakeOctagonSlab(VertexConsumer vc, PoseStack pose, float y0, float y1, float r,
                                        Identifier tex, int color, int light) {
        var spr = PixelMesh.sprite(tex);
        var p = pose.last();
        float s = r * TAN_22_5;
        octFace(vc, p, y1, r, s, spr, color, light, true);
        octFace(vc, p, y0, r, s, spr, color, light, false);
        for (int k = 0; k < 8; k++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(k * 45f));
            // Side UVs use the centre band 0.5 ± s/(2r) of the sprite, which is 0.293..0.707 for
            // any r, and take height/16 from the bottom up, capped at the full height; e.g. 2.05
            // tall uses v 0.872..1.
            float u0 = spr.getU(0.5f - s / (2f * r)), u1 = spr.getU(0.5f + s / (2f * r));
            float v0 = spr.getV(1f - Math.min(1f, (y1 - y0) / 16f)), v1 = spr.getV(1f);
            PixelMesh.quad(vc, pose.last(),
                    -s, y0, r, s, y0, r, s, y1, r, -s, y1, r,
                    u0, v0, u1, v1, color, light, 0f, 0f, 1f);
            pose.popPose();
        }
    }

    /**
     * Splits the octagon into three quads: a full-width band for |z| ≤ s and trapezoids for the -z
     * and +z ends; the last four numbers of each call are the x and z bounds used for UVs.
     */
    private static void octFace(VertexConsumer vc, PoseStack.Pose p, float y, float r, float s,
                                TextureAtlasSprite spr, int color, int light, boolean top) {
        float ny = top ? 1f : -1f;
        octQuad(vc, p, y, r, spr, color, light, ny, top, -r, s, r, s, r, -s, -r, -s, -r, r, -s, s);
        octQuad(vc, p, y, r, spr, color, light, ny, top, -r, -s, r, -s, s, -r, -s, -r, -r, r, -r, -s);
        octQuad(vc, p, y, r, spr, color, light, ny, top, -s, r, s, r, r, s, -r, s, -r, r, s, r);
    }

    /**
     * Maps x and z in -r..r linearly onto the sprite's 0..1 range, so the three pieces share one
     * continuous texture; the bottom face reverses vertex order so its winding matches the -Y
     * normal.
     */
    private static void octQuad(VertexConsumer vc, PoseStack.Pose p, float y, float r,
                                TextureAtlasSprite spr, int color, int light,
                                float ny, boolean top,
                                float x0, float z0, float x1, float z1, float x2, float z2, float x3, float z3,
                                float uMinX, float uMaxX, float vMinZ, float vMaxZ) {
        float u0 = spr.getU(0.5f + uMinX / (2f * r)), u1 = spr.getU(0.5f + uMaxX / (2f * r));
        float v0 = spr.getV(0.5f + vMinZ / (2f * r)), v1 = spr.getV(0.5f + vMaxZ / (2f * r));
        if (top)
            PixelMesh.quad(vc, p, x0, y, z0, x1, y, z1, x2, y, z2, x3, y, z3, u0, v0, u1, v1, color, light, 0f, ny, 0f);
        else
            PixelMesh.quad(vc, p, x3, y, z3, x2, y, z2, x1, y, z1, x0, y, z0, u0, v0, u1, v1, color, light, 0f, ny, 0f);
    }
}
