package com.dradavio.client;

import com.dradavio.blockentity.OuijaBoardBlockEntity;
import com.dradavio.blocks.OuijaBoardBlock;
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
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Ouija board renderer: the baked board body, glow overlays tinted by the working
 * state, the planchette moving between rune waypoints with the input item on it,
 * and a small crew of puppets (two copper golems and a snowman) working the board.
 *
 * Coordinate frame: board-local px (16 px per block), placed by {@link Quads#faceModel}
 * using the block's FACING.
 */
public class OuijaBoardRenderer extends LegacyBer<OuijaBoardBlockEntity> {
    private static final Identifier TOP_TEX = PixelMesh.modBlock("ouija_board_top");
    private static final Identifier TOP_GLOW_TEX = PixelMesh.modBlock("ouija_board_top_glow");
    private static final Identifier SIDE_TEX = PixelMesh.modBlock("ouija_board_side");
    private static final Identifier SIDE_GLOW_TEX = PixelMesh.modBlock("ouija_board_side_glow");
    private static final Identifier PLANCHETTE_TEX = PixelMesh.modBlock("ouija_planchette");
    private static final Identifier GLOW = PixelMesh.mcBlock("white_concrete");

    private static final Vector3f UP = new Vector3f(0, 1, 0);

    /* ===== static: the baked body — rebuilt when the top sprite changes ===== */

    private record Meshes(TextureAtlasSprite atlasMark, BerBuffers.Baked board) {}
    /**
     * This cache is shared by every board. It is rebuilt lazily by meshes() and is only touched
     * from the render thread.
     */
    private static Meshes meshes;

    private static Meshes meshes() {
        TextureAtlasSprite mark = PixelMesh.sprite(TOP_TEX);
        // Comparing the sprite by identity detects an atlas rebuild, such as a resource reload.
        // After a reload the old baked buffers would point at stale UVs, so they are rebaked.
        if (meshes == null || meshes.atlasMark() != mark) {
            meshes = new Meshes(mark, BerBuffers.bake(OuijaBoardRenderer::bakeBoard));
        }
        return meshes;
    }

    /* ===== séance cycle ===== */

    /** Ticks per full cycle through the four rune waypoints. */
    private static final float RITUAL_CYCLE_TICKS = 120f;

    // (x, z) of the four rune waypoints in board-local px, visited in order.
    private static final float[][] RUNE_WAYPOINTS = {
            {5.8f, 6.0f}, {10.2f, 6.0f}, {10.0f, 10.0f}, {6.0f, 10.0f}
    };

    /* ===== crew ===== */

    private static final double CREW_SIGHT_SQ = 40.0 * 40.0;

    /**
     * These scratch vectors are shared and reused by each puppet in turn. Each value must be
     * consumed by its render call before the next puppet overwrites it.
     */
    private static final Vector3f SCRATCH_FWD = new Vector3f();
    private static final Vector3f SCRATCH_POS = new Vector3f();

    // Snowman rest hand positions, kept static so the idle pose allocates nothing.
    private static final Vector3f SNOW_REST_L = new Vector3f(7.5f, 8f, 3.5f);
    private static final Vector3f SNOW_REST_R = new Vector3f(-7.5f, 8f, 3.5f);

    public OuijaBoardRenderer(BlockEntityRendererProvider.Context context) {}

    /** Generous bounds: the puppets reach past the block edges. */
    @Override
    public AABB getRenderBoundingBox(OuijaBoardBlockEntity be) {
        BlockPos p = be.getBlockPos();
        return new AABB(p.getX() - 0.15, p.getY(), p.getZ() - 0.15,
                p.getX() + 1.15, p.getY() + 1.25, p.getZ() + 1.15);
    }

    public int getViewDistance() {
        return 80;
    }

    @Override
    public void render(OuijaBoardBlockEntity be, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        if (level == null || !state.hasProperty(OuijaBoardBlock.FACING)) return;

        BlockPos pos = be.getBlockPos();
        int light = LevelRenderer.getLightCoords(level, pos.above());
        float work = Mth.lerp(partialTicks, be.workPrev, be.work);
        // Per-board gameTime phase offset: paired boards don't pulse in lockstep.
        float time = ((level.getGameTime() + Math.floorMod(pos.asLong(), 53L)) % 72000L) + partialTicks;
        boolean working = be.clientWorking || work > 0.05f;
        Direction facing = state.getValue(OuijaBoardBlock.FACING);

        Meshes baked = meshes();
        RenderType solid = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        VertexConsumer vc = buffers.getBuffer(solid);

        pose.pushPose();

        Quads.faceModel(pose, facing); // board-local px -> block-local blocks

        PoseStack.Pose p = pose.last();
        // The baked body is drawn with overlay 0. The packedOverlay value passed in is not applied
        // to any part of this renderer.
        baked.board().draw(buffers, solid, p, light, 0);
        renderGlowOverlays(vc, p, working, be.clientFireCharges > 0, time, light);

        // each segment of the cycle: pause at a rune, then ease to the next one
        float segTicks = 30f;
        // With 30-tick segments a 120-tick cycle gives cyclePos in [0, 4). The integer part picks
        // the waypoint and the fraction is the progress within that segment. For example, time 75
        // gives cyclePos 2.5, so seg is 2 and localT is 0.5.
        float cyclePos = (time % RITUAL_CYCLE_TICKS) / segTicks;
        // The & 3 keeps seg within the four waypoints even if time goes past 72000 plus
        // partialTicks. nextSeg wraps from 3 back to 0 so the path closes into a loop.
        int seg = (int) cyclePos & 3;
        int nextSeg = (seg + 1) & 3;
        float localT = cyclePos - (int) cyclePos;
        // moveT is computed even when the board is not working. That way the waypoint lerp still
        // has a target while work decays to zero after working turns off.
        boolean isMoving = working && localT > 0.3f;
        float moveT = 0f;
        // The first 30% of each segment is a pause at the rune. The other 70% is remapped to u in
        // [0, 1] and eased. For example, localT 0.65 gives u 0.5 and moveT 0.5.
        if (localT > 0.3f) {
            float u = (localT - 0.3f) / 0.7f;
            moveT = u * u * (3f - 2f * u); // smoothstep ease
        }
        // stepPhase covers 4π over one drift, which gives two full step cycles. It stays 0 while
        // paused or idle, so the puppets hold a neutral stride.
        float stepPhase = isMoving ? moveT * Mth.TWO_PI * 2f : 0f; // two steps per drift

        float px, pz, planchetteYaw;
        // This checks the work threshold 0.01 as well as working, so the planchette keeps easing
        // back to the center while work fades. Below 0.01 it snaps to the idle wobble, which is
        // only a tiny jump.
        if (working || work > 0.01f) {
            float cx = Mth.lerp(moveT, RUNE_WAYPOINTS[seg][0], RUNE_WAYPOINTS[nextSeg][0]);
            float cz = Mth.lerp(moveT, RUNE_WAYPOINTS[seg][1], RUNE_WAYPOINTS[nextSeg][1]);
            // Ease the idle-center -> target lerp by work.
            px = Mth.lerp(work, 8f, cx);
            pz = Mth.lerp(work, 8f, cz);
            // Ease the sweep too, so the swirl winds down on the center when work stops.
            planchetteYaw = work * Mth.cos(time / RITUAL_CYCLE_TICKS * Mth.TWO_PI) * 14f;
        } else {
            // Idle: planchette rests at the center with a slow yaw wobble.
            px = 8f;
            pz = 8f;
            // The idle yaw swings ±3 degrees. Working yaw swings up to ±14 degrees scaled by work,
            // so the switch at the threshold is small.
            planchetteYaw = Mth.sin(time * 0.03f) * 3f;
        }
        renderPlanchette(vc, pose, px, pz, planchetteYaw, light);
        ItemStack input = be.clientInputStack;
        if (!input.isEmpty()) {
            renderBoardItem(pose, buffers, level, input, px, pz, planchetteYaw, light);
        }

        // The crew is drawn only within 40 blocks of the camera, measured from a point above the
        // board's middle. The board itself still draws out to the view distance.
        if (MachineParts.cameraDistSq(pose, 0.5f, 0.7f, 0.5f) < CREW_SIGHT_SQ) {
            renderCrew(pose, buffers, light, px, pz, working, work, isMoving, stepPhase, time);
        }

        pose.popPose();
    }

    /* ===== parts ===== */

    /**
     * Glow masks on the top face and the skirt, tinted and pulsed by the working
     * state; full-bright while working or holding fire charges.
     */
    private static void renderGlowOverlays(VertexConsumer vc, PoseStack.Pose p,
                                           boolean working, boolean hasFire,
                                           float time, int light) {
        float pulse = working ? 0.68f + 0.32f * Mth.sin(time * 0.24f)
                : hasFire ? 0.38f + 0.14f * Mth.sin(time * 0.07f) : 0.2f;
        int col = working ? PixelMesh.scaledRgb(0x64F8FF, pulse) // séance cyan
                : PixelMesh.scaledRgb(0x38A8C8, pulse);           // dormant
        // 0xF000F0 is the packed full-bright light value. The overlays ignore world light while
        // working or holding fire charges.
        int glowLight = (working || hasFire) ? 0xF000F0 : light;

        // top face: the full-board sigil tiles
        TextureAtlasSprite topGlow = PixelMesh.sprite(TOP_GLOW_TEX);
        // The glow top sits at 0.626875, which is 1/32 px above the baked top face at 0.625, so
        // the two layers don't z-fight.
        Quads.top(vc, p, 0.5f / 16f, 0.5f / 16f, 15.5f / 16f, 15.5f / 16f,
                0.626875f,
                topGlow.getU0(), topGlow.getV0(), topGlow.getU1(), topGlow.getV1(),
                col, glowLight);

        // skirt: only the bottom band of the perimeter carvings.
        // Slightly outset per side so it never z-fights the base
        TextureAtlasSprite sg = PixelMesh.sprite(SIDE_GLOW_TEX);
        float u0 = sg.getU(1f / 16f);
        float u1 = sg.getU(15f / 16f);
        // The skirt samples the bottom 3/16 of the side-glow sprite, from 0.8125 to 1. This
        // matches the 0 to 3 px height of the base slab.
        float v0 = sg.getV(0.8125f);
        float v1 = sg.getV(1f);
        // d is the outset in px. Each skirt quad sits 0.04 px outside the base face it covers, and
        // the pedestal band sits outside the pedestal.
        float d = 0.04f;
        // north
        PixelMesh.quad(vc, p, 15, 0, 1 - d, 1, 0, 1 - d, 1, 3, 1 - d, 15, 3, 1 - d, u0, v0, u1, v1,
                col, glowLight, 0, 0, -1);
        // south
        PixelMesh.quad(vc, p, 1, 0, 15 + d, 15, 0, 15 + d, 15, 3, 15 + d, 1, 3, 15 + d, u0, v0, u1, v1,
                col, glowLight, 0, 0, 1);
        // west
        PixelMesh.quad(vc, p, 1 - d, 0, 1, 1 - d, 0, 15, 1 - d, 3, 15, 1 - d, 3, 1, u0, v0, u1, v1,
                col, glowLight, -1, 0, 0);
        // east
        PixelMesh.quad(vc, p, 15 + d, 0, 15, 15 + d, 0, 1, 15 + d, 3, 1, 15 + d, 3, 15, u0, v0, u1, v1,
                col, glowLight, 1, 0, 0);

        // pedestal band on the front and back faces
        float pu0 = sg.getU(3f / 16f);
        float pu1 = sg.getU(13f / 16f);
        // The pedestal band samples v from 0.5 to 0.8125, which is 5/16. This matches the 3 to 8
        // px pedestal height.
        float pv0 = sg.getV(0.5f);
        float pv1 = sg.getV(0.8125f);
        PixelMesh.quad(vc, p, 13, 3, 3 - d, 3, 3, 3 - d, 3, 8, 3 - d, 13, 8, 3 - d, pu0, pv0, pu1, pv1,
                col, glowLight, 0, 0, -1);
        PixelMesh.quad(vc, p, 3, 3, 13 + d, 13, 3, 13 + d, 13, 8, 13 + d, 3, 8, 13 + d, pu0, pv0, pu1, pv1,
                col, glowLight, 0, 0, 1);

        // fire pool on the ledge top, shown while working or holding fire charges
        if (working || hasFire) {
            TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
            float sz = working ? 0.36f + 0.08f * Mth.sin(time * 0.3f) : 0.25f;
            int fire = PixelMesh.scaledRgb(working ? 0x5CEEFF : 0x2898C0, pulse);
            // The fire pool box sits just above the ledge top at 10 px. Its half-size sz pulses
            // between 0.28 and 0.44 px while working.
            PixelMesh.box(vc, p, 8 - sz, 10.01f, 8 - sz, 8 + sz, 10.09f, 8 + sz,
                    glowSprite, fire, 0xF000F0);
        }
    }

    /** Planchette at (px, pz) on the board top, turned by yawDeg. */
    private static void renderPlanchette(VertexConsumer vc, PoseStack pose, float px, float pz,
                                         float yawDeg, int light) {
        TextureAtlasSprite s = PixelMesh.sprite(PLANCHETTE_TEX);
        pose.pushPose();
        // 0.6325 sits above both the board top at 0.625 and its glow layer. The tinted under-layer
        // is drawn 0.05 px lower so it shows as a rim beneath the top layer.
        pose.translate(px / 16f, 0.6325f, pz / 16f);
        pose.mulPose(Axis.YP.rotationDegrees(yawDeg));
        float r = 2.15f / 16f;
        // tinted lower layer + untinted top layer
        Quads.top(vc, pose.last(), -r, -r, r, r, -0.05f / 16f, s.getU0(), s.getV0(), s.getU1(), s.getV1(),
                0xFF6E4E34, light);
        Quads.top(vc, pose.last(), -r, -r, r, r, 0f, s.getU0(), s.getV0(), s.getU1(), s.getV1(),
                0xFFFFFFFF, light);
        pose.popPose();
    }

    /** The input item riding on the planchette: blocks stand upright, other items lie flat. */
    private static void renderBoardItem(PoseStack pose, MultiBufferSource buffers, Level level,
                                        ItemStack input, float px, float pz, float planchetteYaw,
                                        int light) {
        boolean isBlock = input.getItem() instanceof BlockItem;
        pose.pushPose();
        if (isBlock) {
            // Block items sit higher, about 1.93 px above the planchette, to clear their upright
            // scaled model. Flat items sit just above it, laid down by the 90-degree X turn.
            pose.translate(px / 16f, 0.753125f, pz / 16f);
            pose.mulPose(Axis.YP.rotationDegrees(planchetteYaw));
            pose.scale(0.24f, 0.24f, 0.24f);
        } else {
            pose.translate(px / 16f, 0.638125f, pz / 16f);
            pose.mulPose(Axis.YP.rotationDegrees(planchetteYaw));
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            pose.scale(0.28f, 0.28f, 0.28f);
        }
        BerBuffers.item(buffers, input, ItemDisplayContext.FIXED, light, pose, level, 0);
        pose.popPose();
    }

    /* ===== the crew ===== */

    private static void renderCrew(PoseStack pose, MultiBufferSource buffers, int light,
                                   float px, float pz, boolean working, float work,
                                   boolean isMoving, float stepPhase, float time) {
        // Spread the cluster out when idle; it draws in toward the planchette as work rises.
        float clusterScale = Mth.lerp(work, 1.32f, 1.0f);

        // first copper guide — clamped on the table
        float c1x = Mth.clamp(px - 2.75f * clusterScale, 2.35f, 13.65f);
        float c1z = Mth.clamp(pz + 1.65f * clusterScale, 2.35f, 13.65f);
        renderCopperGuide(pose, buffers, light, c1x, c1z, px, pz, working, work, isMoving, stepPhase, 0f, time);

        // second copper guide, stepping in opposite phase
        float c2x = Mth.clamp(px + 0.35f * clusterScale, 2.35f, 13.65f);
        float c2z = Mth.clamp(pz + 3.15f * clusterScale, 2.35f, 13.65f);
        // The π offset puts the second guide's stride and arm push exactly opposite the first
        // guide's.
        renderCopperGuide(pose, buffers, light, c2x, c2z, px, pz, working, work, isMoving, stepPhase, Mth.PI, time);

        // snowman helper, facing the planchette
        float sx = Mth.clamp(px + 2.95f * clusterScale, 2.35f, 13.65f);
        float sz = Mth.clamp(pz - 0.95f * clusterScale, 2.35f, 13.65f);
        SCRATCH_POS.set(sx / 16f, 0.625f, sz / 16f);
        // The snowman yaw comes from atan2(x, z), so it is in degrees about Y with 0 facing +Z. No
        // normalisation is needed, because a zero vector just gives 0.
        SCRATCH_FWD.set(px - sx, 0f, pz - sz);
        float snowYaw = (float) Math.toDegrees(Math.atan2(SCRATCH_FWD.x, SCRATCH_FWD.z));

        SnowmanPuppet.Pose snowPose;
        if (working) {
            // Reaches with alternating hands and bobs while the planchette moves.
            float reach = isMoving ? Mth.sin(stepPhase) * 0.6f : 0f;
            float bob = isMoving ? Math.abs(Mth.sin(stepPhase)) * 0.45f : 0f;
            float squash = isMoving ? 0.04f * Math.abs(Mth.sin(stepPhase)) : 0f;
            // New vectors are made each frame while working because the hand positions change. The
            // idle pose reuses the static rest vectors.
            Vector3f lh = new Vector3f(3f, 8.2f + reach * 0.5f, 13f + reach * 0.6f);
            Vector3f rh = new Vector3f(-3f, 8.2f - reach * 0.5f, 13f - reach * 0.6f);
            snowPose = new SnowmanPuppet.Pose(bob, squash, 0f, 18f, lh, rh);
        } else {
            float idle = Mth.sin(time * 0.04f);
            snowPose = new SnowmanPuppet.Pose(0f, 0f, idle * 6f, 6f, SNOW_REST_L, SNOW_REST_R);
        }
        SnowmanPuppet.render(pose, buffers, light, SCRATCH_POS, snowYaw, 0.24f,
                SnowmanPuppet.Head.SNOW, snowPose, null,
                hp -> renderOtherworldGoggles(hp, buffers, light,
                        3.5f, -3.5f, 3.5f, -4.6f));
    }

    /**
     * One copper golem guide facing the planchette. stepOffset shifts its step
     * cycle so the pair steps alternately.
     */
    private static void renderCopperGuide(PoseStack pose, MultiBufferSource buffers, int light,
                                          float gx, float gz, float px, float pz,
                                          boolean working, float work, boolean isMoving, float stepPhase, float stepOffset, float time) {
        SCRATCH_POS.set(gx / 16f, 0.625f, gz / 16f);
        SCRATCH_FWD.set(px - gx, 0f, pz - gz);
        // If a guide is clamped onto the planchette position, the facing vector would be near zero
        // and normalize() would produce NaN. In that case it falls back to facing -Z.
        if (SCRATCH_FWD.lengthSquared() < 1.0e-4f) SCRATCH_FWD.set(0f, 0f, -1f);
        else SCRATCH_FWD.normalize();

        CopperGolemPuppet.Arms arms;
        float bow;
        if (working) {
            // Both hands reach toward the planchette, pushing alternately while stepping.
            float push = isMoving ? Mth.sin(stepPhase + stepOffset) : 0f;
            arms = new CopperGolemPuppet.Arms(
                    -1.08f + 0.10f * push, 0.10f,
                    -1.08f - 0.10f * push, -0.10f, 0f);
            bow = 0.26f * work;
        } else {
            // Idle: arms lowered with a slow sway, slight bow.
            float idle = Mth.sin(time * 0.04f + stepOffset);
            arms = new CopperGolemPuppet.Arms(-0.40f, 0.12f, -0.40f, -0.12f, 0.08f * idle);
            bow = 0.03f;
        }

        CopperGolemPuppet.render(pose, buffers, light, SCRATCH_POS, SCRATCH_FWD, UP, 0.3f,
                new CopperGolemPuppet.Anim(stepPhase + stepOffset, working && isMoving,
                        false, bow),
                0, null, arms,
                hp -> renderOtherworldGoggles(hp, buffers, light,
                        4.0f, -5.0f, 5.0f, -2.95f));
    }

    /**
     * Goggles in head-local px: leather straps around the head, brass rims and
     * bridge on the face, and two full-bright lenses.
     */
    private static void renderOtherworldGoggles(PoseStack pose, MultiBufferSource buffers,
                                                int light, float halfW, float frontZ,
                                                float backZ, float eyeY) {
        VertexConsumer vc = buffers.getBuffer(
                RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        int leather = 0xFF5A2A14;  // leather straps
        int rimTint = 0xFFF2C858;  // brass
        int lensTint = 0xFFD868FF; // lens glow
        // straps: left, right, and a rear loop
        float strapX = halfW + 0.24f;
        float strapBackZ = backZ + 0.24f;
        float strapTop = eyeY - 0.42f;
        float strapBot = eyeY + 0.42f;
        PixelMesh.box(vc, p, -strapX, strapTop, frontZ - 0.08f,
                -halfW + 0.05f, strapBot, strapBackZ, glowSprite, leather, light);
        PixelMesh.box(vc, p, halfW - 0.05f, strapTop, frontZ - 0.08f,
                strapX, strapBot, strapBackZ, glowSprite, leather, light);
        PixelMesh.box(vc, p, -strapX, strapTop, backZ - 0.05f,
                strapX, strapBot, strapBackZ, glowSprite, leather, light);
        // side rims
        PixelMesh.box(vc, p, -strapX - 0.08f, strapTop - 0.12f, -0.5f,
                -strapX + 0.06f, strapBot + 0.12f, 0.5f, MachineParts.BRASS, rimTint, light);
        PixelMesh.box(vc, p, strapX - 0.06f, strapTop - 0.12f, -0.5f,
                strapX + 0.08f, strapBot + 0.12f, 0.5f, MachineParts.BRASS, rimTint, light);
        // center bridge + face-plate rims
        float rimOuterX = halfW - 0.2f;
        float rimInnerX = 0.55f;
        float rimTop = eyeY - 0.95f;
        float rimBot = eyeY + 0.95f;
        float rimZ0 = frontZ - 0.7f;
        float rimZ1 = frontZ + 0.08f;
        PixelMesh.box(vc, p, -rimInnerX, eyeY - 0.35f, rimZ0 + 0.1f,
                rimInnerX, eyeY + 0.35f, rimZ1, MachineParts.BRASS, rimTint, light);
        for (int side = -1; side <= 1; side += 2) {
            float x0 = side < 0 ? -rimOuterX : rimInnerX;
            float x1 = side < 0 ? -rimInnerX : rimOuterX;
            PixelMesh.box(vc, p, x0, rimTop, rimZ0, x1, rimBot, rimZ1, MachineParts.BRASS, rimTint, light);
            // glowing lens, set slightly proud of the rim face
            PixelMesh.box(vc, p, x0 + 0.34f, rimTop + 0.34f, rimZ0 - 0.1f,
                    x1 - 0.34f, rimBot - 0.34f, rimZ0 + 0.05f,
                    glowSprite, lensTint, 0xF000F0);
        }
    }

    /* ===== baked geometry (pixel coords; Quads handles wall placement) ===== */

    private static void bakeBoard(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite side = PixelMesh.sprite(SIDE_TEX);
        // Base slab, pedestal and top ledge; side faces sample the carved side texture.
        sideBox(vc, p, 1f, 0f, 1f, 15f, 3f, 15f, side);
        sideBox(vc, p, 3f, 3f, 3f, 13f, 8f, 13f, side); // pedestal
        sideBox(vc, p, 0.5f, 8f, 0.5f, 15.5f, 9.95f, 15.5f, side); // top ledge
        // board top face
        TextureAtlasSprite topSprite = PixelMesh.sprite(TOP_TEX);
        Quads.top(vc, p, 0.5f / 16f, 0.5f / 16f, 15.5f / 16f, 15.5f / 16f, 0.625f,
                topSprite.getU0(), topSprite.getV0(), topSprite.getU1(), topSprite.getV1(), 0xFFFFFFFF, 0);
        // Brass corner brackets around the ledge.
        float[][] corners = {{0.25f, 0.25f}, {13.75f, 0.25f}, {0.25f, 13.75f}, {13.75f, 13.75f}};
        for (float[] c : corners) {
            PixelMesh.box(vc, p, c[0], 7.75f, c[1], c[0] + 2f, 10.25f, c[1] + 2f,
                    MachineParts.BRASS, 0xFFF5E2B8, 0);
        }
    }

    /**
     * Cuboid with the four side faces from the side texture and dark top and
     * bottom caps.
     */
    private static void sideBox(VertexConsumer vc, PoseStack.Pose p,
                                float x0, float y0, float z0, float x1, float y1, float z1,
                                TextureAtlasSprite side) {
        // U follows the face's own x or z extent. Different-sized boxes therefore show the part of
        // the texture that matches their position.
        float u0 = side.getU(x0 / 16f);
        float u1 = side.getU(x1 / 16f);
        float uz0 = side.getU(z0 / 16f);
        float uz1 = side.getU(z1 / 16f);
        // V is flipped because texture v grows downward while y grows upward. A face from y0 to y1
        // samples the matching band of the side texture, so stacked boxes line up with the
        // carvings.
        float v0 = side.getV(1f - y1 / 16f);
        float v1 = side.getV(1f - y0 / 16f);
        int white = 0xFFFFFFFF;
        PixelMesh.quad(vc, p, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0,
                u0, v0, u1, v1, white, 0, 0, 0, -1); // north
        PixelMesh.quad(vc, p, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1,
                u0, v0, u1, v1, white, 0, 0, 0, 1); // south
        PixelMesh.quad(vc, p, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0,
                uz0, v0, uz1, v1, white, 0, -1, 0, 0); // west
        PixelMesh.quad(vc, p, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1,
                uz0, v0, uz1, v1, white, 0, 1, 0, 0); // east
        // Top and bottom caps use the dark sprite.
        TextureAtlasSprite dark = PixelMesh.sprite(MachineParts.DARK);
        float du0 = dark.getU0(), dv0 = dark.getV0(), du1 = dark.getU1(), dv1 = dark.getV1();
        PixelMesh.quad(vc, p, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0,
                du0, dv0, du1, dv1, white, 0, 0, 1, 0);
        PixelMesh.quad(vc, p, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1,
                du0, dv0, du1, dv1, white, 0, 0, -1, 0);
    }
}
