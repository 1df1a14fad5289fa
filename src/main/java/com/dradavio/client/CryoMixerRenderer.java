package com.dradavio.client;

import com.dradavio.blockentity.CryoMixerBlockEntity;
import com.dradavio.blocks.CryoMixerBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Renderer for the cryo mixer: a brick-and-brass base with two side wings,
 * a water flask and a cryo flask with fill levels, a spinning gear, glowing
 * spiral rings, an output tray and a copper golem puppet on a side bracket.
 */
public class CryoMixerRenderer extends LegacyBer<CryoMixerBlockEntity> {
    private static final Identifier WATER = PixelMesh.mcBlock("water_still");
    private static final Identifier GLOW = PixelMesh.mcBlock("white_concrete");
    private static final Identifier ICE_BLOCK = PixelMesh.mcBlock("ice");
    private static final Identifier SNOW_BLOCK = PixelMesh.mcBlock("snow");

    private static final int[] SPIRAL_COLORS = {0x5CE6F8, 0x7A5CFF, 0xC03CB0};

    private static final float FLASK_BOTTOM = 17.06f;
    private static final float FLASK_TOP = 27.4f;
    // Centre X (px) of the water and cryo flasks.
    private static final float WATER_X = 12.1f;
    private static final float CRYO_X = 3.9f;
    private static final float FLASK_Z = 8.0f;
    // Side wings (px X ranges).
    private static final float[][] SIDE_WINGS = {{1.00f, 5.40f}, {10.60f, 15.00f}};
    private static final float[] FLASK_CENTERS_X = {WATER_X, CRYO_X};
    /** Position of the golem puppet relative to the block, in blocks. */
    private static final Vector3f GOLEM_POS =
            new Vector3f(-2.1f / 16f, 6.6f / 16f, 3.5f / 16f);

    /**
     * Lower block: base, side wings, central frame, gauge and output tray.
     */
    private static void bakeLower(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        // Vertices are baked with light 0 because the baked buffers are reused across blocks; the
        // real packed light is supplied per draw call, lower with the light above the block and
        // upper with the light two blocks up.
        int light = 0; // baked relative; draw applies packed light
        // Dark plinth, brick body and dark rim.
        PixelMesh.box(vc, p, 0.4f, 0.0f, 0.4f, 15.6f, 1.4f, 15.6f, MachineParts.DARK, 0xff_ffffff, light);
        PixelMesh.box(vc, p, 1.0f, 1.4f, 1.0f, 15.0f, 5.0f, 15.0f, MachineParts.BRICK, MachineParts.BRICK_TINT, light);
        PixelMesh.box(vc, p, 0.8f, 5.0f, 0.8f, 15.2f, 6.0f, 15.2f, MachineParts.DARK, 0xff_ffffff, light);
        // Side wings: brass casing, bands, snow cap and icicles.
        for (float[] s : SIDE_WINGS) {
            PixelMesh.box(vc, p, s[0], 6.0f, 1.6f, s[1], 15.0f, 14.4f, MachineParts.BRASS, 0xff_d8b880, light);
            for (float y = 6.8f; y < 14.4f; y += 1.5f) {
                PixelMesh.box(vc, p, s[0] - 0.4f, y, 1.2f, s[1] + 0.4f, y + 0.6f, 14.8f, MachineParts.BRASS, 0xff_ffffff, light);
            }
            PixelMesh.box(vc, p, s[0] - 0.3f, 15.0f, 1.3f, s[1] + 0.3f, 15.8f, 14.7f, MachineParts.SNOW, 0xff_ffffff, light);
            // Icicles as {x, length}.
            for (float[] i : new float[][]{{s[0] + 0.4f, 1.4f}, {s[0] + 2.4f, 0.8f}, {s[1] - 1.2f, 1.8f}}) {
                PixelMesh.box(vc, p, i[0], 15.0f - i[1], 1.0f, i[0] + 0.6f, 15.0f, 1.6f, MachineParts.ICE, 0xff_ffffff, light);
            }
        }
        // Central frame and its cap.
        PixelMesh.box(vc, p, 5.4f, 6.0f, 2.2f, 10.6f, 16.0f, 13.8f, MachineParts.FRAME, 0xff_ffffff, light);
        PixelMesh.box(vc, p, 5.2f, 15.4f, 2.0f, 10.8f, 16.2f, 14.0f, MachineParts.FRAME, 0xff_b8d8c8, light);
        // Gauge, flask stand and output tray.
        PixelMesh.fitWall(vc, p, 6.0f, 11.2f, 10.0f, 14.6f, 1.8f, MachineParts.GAUGE, 0xff_ffffff, light);
        PixelMesh.box(vc, p, 6.8f, 16.2f, 6.8f, 9.2f, 17.0f, 9.2f, MachineParts.BRASS, 0xff_e8c878, light);
        PixelMesh.box(vc, p, 9.4f, 5.4f, -1.6f, 15.4f, 6.2f, 2.4f, MachineParts.BRASS, 0xff_d8b880, light);
        // Tray rim.
        PixelMesh.box(vc, p, 9.4f, 6.2f, -1.6f, 15.4f, 7.2f, -1.0f, MachineParts.BRASS, 0xff_ffffff, light);
        PixelMesh.box(vc, p, 9.4f, 6.2f, -1.0f, 10.0f, 7.2f, 2.4f, MachineParts.BRASS, 0xff_ffffff, light);
        PixelMesh.box(vc, p, 14.8f, 6.2f, -1.0f, 15.4f, 7.2f, 2.4f, MachineParts.BRASS, 0xff_ffffff, light);
    }

    /** Upper block: flask collars, snow caps and the copper pipes over the flasks. */
    private static void bakeUpper(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        int light = 0;
        // Brass collar under each flask.
        for (float cx : FLASK_CENTERS_X) {
            PixelMesh.box(vc, p, cx - 3.1f, 15.8f, 4.4f, cx + 3.1f, 17.0f, 11.6f,
                    MachineParts.BRASS, 0xff_d8b880, light);
            // Snow cap on top of the flask, with icicles hanging off the front.
            PixelMesh.box(vc, p, cx - 3.2f, 27.44f, 4.3f, cx + 3.2f, 28.6f, 11.7f,
                    MachineParts.SNOW, 0xff_ffffff, light);
            for (float[] i : new float[][]{{cx - 2.8f, 1.6f}, {cx - 0.6f, 0.9f}, {cx + 1.6f, 1.3f}}) {
                PixelMesh.box(vc, p, i[0], 27.44f - i[1], 4.1f, i[0] + 0.6f, 27.44f, 4.7f, MachineParts.ICE, 0xff_ffffff, light);
            }
            // Copper stub above each cap.
            PixelMesh.box(vc, p, cx - 0.6f, 28.6f, 7.4f, cx + 0.6f, 29.0f, 8.6f, MachineParts.COPPER, 0xff_ffffff, light);
        }
        // Copper crossbar over both flasks, the central pipe and its brass cap.
        PixelMesh.box(vc, p, 3.3000002f, 29.0f, 7.4f, 12.700001f, 30.2f, 8.6f, MachineParts.COPPER, 0xff_ffffff, light);
        PixelMesh.box(vc, p, 7.4f, 17.0f, 7.4f, 8.6f, 29.0f, 8.6f, MachineParts.COPPER, 0xff_ffffff, light);
        PixelMesh.box(vc, p, 7.0f, 29.4f, 6.9f, 9.0f, 30.8f, 9.1f, MachineParts.BRASS, 0xff_e8c878, light);
    }

    private record Meshes(TextureAtlasSprite atlasMark, BerBuffers.Baked lower,
                          BerBuffers.Baked upper, BerBuffers.Baked gear) {}

    private static Meshes meshes;

    private static Meshes meshes() {
        TextureAtlasSprite mark = PixelMesh.sprite(MachineParts.BRASS);
        // The cache is rebuilt whenever the sprite looked up for BRASS is no longer the same
        // object as the one stored, so a reloaded block atlas invalidates all three baked meshes
        // together; until the first call, meshes is null and baking always runs.
        if (meshes == null || meshes.atlasMark() != mark) {
            // Gear: brass disc, hub stud and eight teeth, baked about its hub
            // so drawing it only needs a Z spin.
            meshes = new Meshes(mark,
                    BerBuffers.bake(CryoMixerRenderer::bakeLower),
                    BerBuffers.bake(CryoMixerRenderer::bakeUpper),
                    BerBuffers.bake((vc, gearPose) -> {
                        PoseStack.Pose gp = gearPose.last();
                        PixelMesh.box(vc, gp, -1.6f, -1.6f, -0.30f, 1.6f, 1.6f, 0.30f, MachineParts.BRASS, 0xff_e8c878, 0);
                        PixelMesh.box(vc, gp, -0.5f, -0.5f, -0.6f, 0.5f, 0.5f, 0.0f, MachineParts.BRASS, 0xff_8a6a30, 0);
                        // Teeth around the rim so the rotation reads.
                        for (int i = 0; i < 8; i++) {
                            float a = i * (float) (Math.PI * 2) / 8f;
                            float tx = Mth.cos(a) * 2.1f;
                            float ty = Mth.sin(a) * 2.1f;
                            PixelMesh.box(vc, gp, tx - 0.45f, ty - 0.45f, -0.25f, tx + 0.45f, ty + 0.45f, 0.25f,
                                    MachineParts.BRASS, 0xff_d8b880, 0);
                        }
                    }));
        }
        return meshes;
    }

    public CryoMixerRenderer(BlockEntityRendererProvider.Context context) {
        
    }

    public int getViewDistance() {
        return 48;
    }

    @Override
    public AABB getRenderBoundingBox(CryoMixerBlockEntity be) {
        BlockPos p = be.getBlockPos();
        return new AABB(p.getX() - 0.6, p.getY(), p.getZ() - 0.6,
                p.getX() + 1.6, p.getY() + 2.1, p.getZ() + 1.6);
    }

    @Override
    public void render(CryoMixerBlockEntity be, float partialTick, PoseStack pose,
                         MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // Rendering is skipped without a level or when the state lacks FACING, since light lookups
        // and model orientation both need them.
        if (level == null || !state.hasProperty(CryoMixerBlock.FACING)) {
            return;
        }
        BlockPos pos = be.getBlockPos();
        int light = LevelRenderer.getLightCoords(level, pos.above());
        int lightTop = LevelRenderer.getLightCoords(level, pos.above(2));
        float work = Mth.lerp(partialTick, be.workPrev, be.work);
        float water = Mth.lerp(partialTick, be.waterPrev, be.waterLevel);
        float cryo = Mth.lerp(partialTick, be.cryoPrev, be.cryoLevel);
        float phase = Mth.lerp(partialTick, be.phasePrev, be.phase);

        Direction facing = state.getValue(CryoMixerBlock.FACING);
        // The final argument, 2, is passed as-is to golemTurn; its meaning is set by MachineParts.
        float golemTurn = MachineParts.golemTurn(level, pos, facing, 2);

        Meshes baked = meshes();
        RenderType solid = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);

        pose.pushPose();
        Quads.faceModel(pose, facing);
        PoseStack.Pose p = pose.last();
        // Lower and upper meshes share one pose but take different light, since the model spans
        // two blocks in height (Y reaches past 16 px, up to about 30.8 px).
        baked.lower().draw(buffers, solid, p, light, 0);
        baked.upper().draw(buffers, solid, p, lightTop, 0);
        // Gear: spin about its hub at (8, 8.6, 1.6) px with a bare Z turn.
        pose.pushPose();
        // The gear was baked centred on its hub, so translating to the hub first makes the Z
        // rotation spin it in place; popping afterwards keeps the spin off everything drawn later.
        pose.translate(0.5f, 8.6f / 16f, 1.6f / 16f);
        // At 40 degrees per unit of phase, a phase of 9 gives one full turn.
        pose.mulPose(Axis.ZP.rotationDegrees(phase * 40f));
        baked.gear().draw(buffers, solid, pose.last(), light, 0);
        pose.popPose();

        VertexConsumer vc = buffers.getBuffer(solid);
        // Sight tube brightens with the work level.
        float glow = 0.25f + 0.75f * work * (0.8f + 0.2f * Mth.sin(phase * 0.9f));
        // Each channel is scaled by glow, which stays between about 0.05 and 1.0 for work in 0..1;
        // at glow 1 the colour is (80, 240, 232), and at idle glow 0.25 it is (20, 60, 58). The
        // casts truncate rather than round.
        int wellInk = 0xff_000000 | ((int) (80 * glow) << 16) | ((int) (240 * glow) << 8) | (int) (232 * glow);
        // Tube detail only within 36 blocks of the camera.
        boolean showTubeDetail = MachineParts.cameraDistSq(pose, 0.5f, 0.5f, 0.5f) < 36.0 * 36.0;
        // Taking game time modulo 72000 keeps the float from growing without bound and losing
        // precision, at the cost of a jump in the tube animation once per wrap.
        float tubePhase = phase * 4.5f + ((level.getGameTime() % 72000L + partialTick) * 0.35f);
        MachineParts.plinthSightTube(vc, p, 1.6f, 1.7f, 14.4f, 4.5f, 1.0f, wellInk,
            work > 0.05f, tubePhase, 0f, light, showTubeDetail);
        renderTrayOutput(vc, p, be.clientTray(), light);

        renderSpiral(vc, pose, cryo, phase, work);
        renderGolemBracket(vc, pose, buffers, golemTurn, light, work, phase);
        renderFluidsAndGlass(p, buffers, water, cryo, lightTop);

        pose.popPose();
    }

    /** Stacks up to three ice (negative tray) or snow (positive tray) cubes in the output tray. */
    private static void renderTrayOutput(VertexConsumer vc, PoseStack.Pose p, int tray, int light) {
        if (tray == 0) {
            return;
        }
        TextureAtlasSprite cubeSprite = PixelMesh.sprite(tray < 0 ? ICE_BLOCK : SNOW_BLOCK);
        // The sign of tray picks ice or snow and its magnitude the cube count, capped at three, so
        // a tray of -5 draws three ice cubes.
        int cubes = Math.min(3, Math.abs(tray));
        for (int i = 0; i < cubes; i++) {
            float x0 = 10.3f + i * 1.5f;
            // The middle cube sits 0.3 px higher and odd cubes shift 0.6 px in Z so the stack
            // looks loosely piled.
            float y0 = 6.2f + (i == 1 ? 0.3f : 0f);
            PixelMesh.box(vc, p, x0, y0, -0.6f + (i % 2) * 0.6f,
                    x0 + 2.2f, y0 + 2.2f, 1.6f + (i % 2) * 0.6f,
                    cubeSprite, 0xff_ffffff, light);
        }
    }

    /**
     * The copper bracket with its pulley and platform, and a copper golem
     * puppet standing on it, all turned by {@code golemTurn}.
     */
    private static void renderGolemBracket(VertexConsumer vc, PoseStack pose,
                                           MultiBufferSource buffers, float golemTurn, int light,
                                           float work, float phase) {
        // The pulley only turns while working.
        float carve = work > 0.05f ? phase * 30f : 0f;
        pose.pushPose();
        // The whole bracket and puppet turn about the block centre, so golemTurn rotates them
        // around the machine rather than around the bracket's own origin.
        pose.rotateAround(Axis.YP.rotationDegrees(golemTurn), 0.5f, 0.5f, 0.5f);
        PixelMesh.box(vc, pose.last(), 0.2f, 6.4f, 3.0f, 1.2f, 14.6f, 4.0f, MachineParts.COPPER, 0xff_ffffff, light);
        MachineParts.wheelX(vc, pose, -0.2f, 10.4f, 3.5f, 2.0f, carve, light);
        // Platform the golem stands on.
        MachineParts.platform(vc, pose, -3.8f, 1.0f, 6.0f, 1.6f, 5.4f, 1.4f, 0.40f, light);
        // Arms reach forward and bob while working, rest lower while idle.
        float armForward = work > 0.05f ? -1.10f + 0.12f * Mth.sin(phase * 0.8f) : -0.85f;
        CopperGolemPuppet.Arms deskArms = new CopperGolemPuppet.Arms(armForward, 0.20f, armForward, -0.20f,
                0.15f * Mth.sin(phase * 0.05f));
        CopperGolemPuppet.render(pose, buffers, light,
                GOLEM_POS, CryoMixerRenderer.FWD_EAST, CryoMixerRenderer.UP,
                0.36f,
                new CopperGolemPuppet.Anim(phase * 0.5f, false, false, 0.08f),
                1, null, deskArms);
        pose.popPose();
    }

    /** Translucent water/cryo fluid columns and the flask glass. */
    private static void renderFluidsAndGlass(PoseStack.Pose p, MultiBufferSource buffers,
                                             float water, float cryo, int lightTop) {
        VertexConsumer tv = buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        float span = 10.14f;
        if (water > 0.01f) {
            // The fluid top rises from 17.16 px by up to span (10.14 px), reaching 27.3 px at a
            // full level; levels above 1 are clamped, and levels at or below 0.01 draw nothing.
            float top = 17.16f + span * Math.min(1f, water);
            PixelMesh.box(tv, p, 9.700001f, 17.16f, 5.1f, 14.5f, top, 10.9f, WATER, 0xd0_386ec8, lightTop);
        }
        if (cryo > 0.01f) {
            float top = 17.16f + span * Math.min(1f, cryo);
            // The cryo fluid uses full-bright light instead of lightTop so it glows regardless of
            // surroundings.
            PixelMesh.box(tv, p, 1.5f, 17.16f, 5.1f, 6.3f, top, 10.9f, MachineParts.CRYO, 0xc8_ffffff,
                    LightTexture.FULL_BRIGHT);
        }
        TextureAtlasSprite glassSprite = PixelMesh.sprite(MachineParts.GLASS);
        // Glass shells around both flasks.
        PixelMesh.box(tv, p, 9.3f, FLASK_BOTTOM, 4.7f, 14.900001f, FLASK_TOP, 11.3f, glassSprite, 0x90_e8f8ff, lightTop);
        PixelMesh.box(tv, p, 1.1000001f, FLASK_BOTTOM, 4.7f, 6.7f, FLASK_TOP, 11.3f, glassSprite, 0x90_e8f8ff, lightTop);
    }

    // Puppet facing and up directions.
    private static final Vector3f FWD_EAST =
            new Vector3f(1, 0, 0);
    private static final Vector3f UP =
            new Vector3f(0, 1, 0);

    /** Glowing rings of eight cubes stacked in the cryo flask, shown up to its fill level. */
    private static void renderSpiral(VertexConsumer vc, PoseStack pose, float level, float phase, float work) {
        // The visible spiral height follows the cryo level: empty gives 17.36 px, full gives 26.7
        // px. Rings start 2.2 px above the flask bottom, 3 px apart, so at most
        // SPIRAL_COLORS.length rings show and a ring is dropped once it would rise above the fill.
        float top = FLASK_BOTTOM + 0.3f + 9.34f * Math.min(1f, level);
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        for (int k = 0; k < SPIRAL_COLORS.length; k++) {
            float y = FLASK_BOTTOM + 2.2f + k * 3.0f;
            if (y > top) {
                break;
            }
            // Each ring's pulse is offset by k * 1.3 radians so the rings brighten in turn; beat
            // stays in 0.2..1.0.
            float beat = 0.6f + 0.4f * Mth.sin(phase * 1.4f - k * 1.3f);
            // Power is at least 0.35 so rings stay visible at idle, and reaches 1.0 at full work
            // and peak beat.
            float power = 0.35f + 0.65f * (0.3f + 0.7f * work) * beat;
            int col = PixelMesh.scaledRgb(SPIRAL_COLORS[k], power);
            pose.pushPose();
            pose.translate(CRYO_X / 16f, y / 16f, 0.5f);
            // Each ring is turned an extra 40 degrees per index so the rings do not line up.
            pose.mulPose(Axis.YP.rotationDegrees(phase * 30f + k * 40f));
            PoseStack.Pose rp = pose.last();
            for (int i = 0; i < 8; i++) {
                float a = i * (float) (Math.PI * 2) / 8f;
                float bx = Mth.cos(a) * 1.7f;
                float bz = Mth.sin(a) * 1.7f;
                // The eight cubes climb 0.9 px over one ring, which makes each ring a short helix
                // rather than a flat circle.
                float dy = i / 8f * 0.9f;
                PixelMesh.box(vc, rp, bx - 0.4f, dy - 0.3f, bz - 0.4f, bx + 0.4f, dy + 0.3f, bz + 0.4f,
                        glowSprite, col, LightTexture.FULL_BRIGHT);
            }
            pose.popPose();
        }
    }
}
