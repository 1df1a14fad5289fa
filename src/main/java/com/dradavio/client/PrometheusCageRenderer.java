/*
 * Draws a two-block cage machine from its lower half: a baked static frame, a tier-tinted base
 * glow, pipes toward adjacent cryo jars, two copper guard golems on pedestals, a chained spirit,
 * lightning arcs, sparks and translucent bars. Both entry points, submit and render, funnel into
 * renderCage. Submit sets up pooled buffers and may hand the spirit and the glass to the submit
 * collector. Render has no collector, so it always draws the fallback spirit and the glass at
 * once. The helpers share static scratch vectors, quaternions, matrices and block probes, so each
 * helper must finish with a scratch object before another helper writes to it.
 */
package com.dradavio.client;

import com.dradavio.blockentity.PrometheusCageBlockEntity;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.PrometheusCageBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.dradavio.integration.occultism.OccultismClientCompat;
import com.dradavio.integration.occultism.OccultismCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Prometheus Cage: a tier-driven spirit chained inside the cage, flanked by
 * two guard golems holding lightning rods that arc into the spirit while the
 * machine works.
 */
public class PrometheusCageRenderer extends LegacyBer<PrometheusCageBlockEntity> {

    /**
     * Texture ids for the baked frame, glow strip, bars and cap; BASE_TEX also serves as the cache
     * key in meshes().
     */
    private static final Identifier BASE_TEX = PixelMesh.modBlock("prometheus_cage_base");
    private static final Identifier BASE_GLOW_TEX = PixelMesh.modBlock("prometheus_cage_base_glow");
    private static final Identifier BARS_TEX = PixelMesh.modBlock("prometheus_cage_bars");
    private static final Identifier CAP_TEX = PixelMesh.modBlock("prometheus_cage_cap");
    /**
     * Plain block texture used as the glow sprite for rod tips, rings, wisps, arcs and sparks; the
     * tint passed with it sets the colour.
     */
    private static final Identifier GLOW = PixelMesh.mcBlock("white_concrete");
    /**
     * Entity texture for the spirit chains, bound as its own render type in renderSpiritChains
     * rather than taken from the block atlas.
     */
    private static final Identifier SPIRIT_CHAIN = Identifier.fromNamespaceAndPath(
            "golem_logix", "textures/entity/spirit_chain.png");

    /**
     * Indexed directly by tier id 1 to 4, so slot 0 is null; callers only read it after checking
     * the tier is in 1..4.
     */
    private static final Identifier[] SPIRIT_TEX = {null,
            Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/spirit_foliot.png"),
            Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/spirit_djinni.png"),
            Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/spirit_afrit.png"),
            Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/spirit_marid.png")};

    /**
     * Shared up vector, read but never written in this class. It is the up axis for the guard
     * puppets and for the basis in computeRodTip.
     */
    private static final Vector3f UP = new Vector3f(0, 1, 0);
    /**
     * Guard model scale, used both when the puppet is drawn and when computeRodTip rebuilds its
     * arm transform; the two must agree or the arcs miss the rod tips.
     */
    private static final float GUARD_SCALE = 0.42f;
    /**
     * Rod tilt about X in degrees, applied in renderLightningRod and again in computeRodTip, so it
     * drives both the drawn rod and the arc start point.
     */
    private static final float ROD_TILT_DEG = 82.0f;
    /**
     * Rod-local Z of the arc start in pixels, lying inside the glowing tip box that spans -6.6 to
     * -5.3 along the rod.
     */
    private static final float ROD_TIP_Z = -6.0f;

    /** Guard stations beside the cage, standing on the side pedestals. */
    private static final Vector3f GUARD_POS_RIGHT = new Vector3f(-2.6f / 16.0f, 3.6f / 16.0f, 4.4f / 16.0f);
    /**
     * Stations are in block units (pixels divided by 16) in the facing-rotated frame; the left one
     * sits 2.6 pixels past the cage's far edge, mirroring the right one.
     */
    private static final Vector3f GUARD_POS_LEFT = new Vector3f(18.6f / 16.0f, 3.6f / 16.0f, 4.4f / 16.0f);

    /** Front-corner fallback stations when the side blocks are solid. */
    private static final Vector3f FRONT_POS_RIGHT = new Vector3f(1.8f / 16.0f, 3.6f / 16.0f, -2.4f / 16.0f);
    /**
     * Blocked-side stations move in toward the cage, to 1.8 and 14.2 pixels across and 2.4 pixels
     * in front of the front face.
     */
    private static final Vector3f FRONT_POS_LEFT = new Vector3f(14.2f / 16.0f, 3.6f / 16.0f, -2.4f / 16.0f);

    /** Squared-distance gate for the entire guard set. */
    private static final double CREW_SIGHT_SQ = 44.0 * 44.0;

    /**
     * Reused mutable positions that avoid one allocation per probe; each value is only valid until
     * the next set call.
     */
    private static final BlockPos.MutableBlockPos JAR_PROBE = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos SIDE_PROBE = new BlockPos.MutableBlockPos();

    /**
     * Scratch objects shared by several helpers; for example SCRATCH_QUAT is written by
     * computeRodTip, renderChain and coloredLimb, and SCRATCH_LIMB by both line helpers.
     */
    private static final Quaternionf SCRATCH_QUAT = new Quaternionf();
    private static final Vector3f SCRATCH_LIMB = new Vector3f();
    private static final Vector3f SCRATCH_FWD = new Vector3f();
    /**
     * Two separate tip outputs are needed because both rod tips are computed before either arc is
     * drawn; one shared vector would be overwritten by the second call.
     */
    private static final Vector3f SCRATCH_TIP_R = new Vector3f();
    private static final Vector3f SCRATCH_TIP_L = new Vector3f();
    private static final Vector3f SCRATCH_BASIS_F = new Vector3f();
    private static final Vector3f SCRATCH_BASIS_U = new Vector3f();
    private static final Vector3f SCRATCH_BASIS_X = new Vector3f();
    private static final Matrix3f SCRATCH_BASIS_MAT = new Matrix3f();
    private static final Matrix4f SCRATCH_TIP_MAT = new Matrix4f();
    private static final Quaternionf SCRATCH_ARM_QUAT = new Quaternionf();
    /**
     * Private pose stack whose top entry is overwritten per segment to build a rotated frame
     * without pushing onto the caller's stack.
     */
    private static final PoseStack SCRATCH_LIMB_POSE = new PoseStack();

    /**
     * Baked static geometry with the atlas sprite that was current when it was baked; a different
     * sprite instance means the bake is stale.
     */
    private record Meshes(TextureAtlasSprite atlasMark, BerBuffers.Baked cageFrame,
                          BerBuffers.Baked sidePedestalRight, BerBuffers.Baked sidePedestalLeft) {
    }

    /**
     * Lazily built and shared by every renderer instance; only meshes() reads or replaces it.
     */
    private static Meshes meshes;

    /**
     * Rebakes all three meshes the first time and whenever the sprite looked up for BASE_TEX is
     * not the same object as the recorded one. Identity, not equality, is compared, so any new
     * sprite instance triggers a rebake.
     */
    private static Meshes meshes() {
        TextureAtlasSprite mark = PixelMesh.sprite(BASE_TEX);
        if (meshes == null || meshes.atlasMark() != mark) {
            meshes = new Meshes(mark,
                    BerBuffers.bake(PrometheusCageRenderer::bakeCageFrame),
                    BerBuffers.bake(PrometheusCageRenderer::bakeSidePedestalRight),
                    BerBuffers.bake(PrometheusCageRenderer::bakeSidePedestalLeft));
        }
        return meshes;
    }

    /**
     * The context is not kept; all state is static or comes from the block entity.
     */
    public PrometheusCageRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public AABB getRenderBoundingBox(PrometheusCageBlockEntity be) {
        // The box reaches 0.8 blocks past each horizontal edge to cover the side pedestals and
        // guards. It is 2.3 blocks tall to cover the cap at 32.4 pixels and the jar pipes up to
        // 34.3 pixels.
        BlockPos p = be.getBlockPos();
        return new AABB(p.getX() - 0.8, p.getY(), p.getZ() - 0.8,
                p.getX() + 1.8, p.getY() + 2.3, p.getZ() + 1.8);
    }

    /**
     * View distance is 96 blocks, while the guard set is dropped beyond 44 blocks by
     * CREW_SIGHT_SQ.
     */
    public int getViewDistance() { return 96; }

    @Override
    public void submit(LegacyBer.State<PrometheusCageBlockEntity> state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        // A block entity without a level is skipped before any buffer is acquired.
        if (state.blockEntity == null || state.blockEntity.getLevel() == null) return;
        if (camera != null && camera.initialized && camera.pos != null) {
            // The camera position is stored in the shared LegacyBer field only when the render
            // state is initialized; otherwise the last stored value stays in place.
            LegacyBer.camera = camera.pos;
        }
        // The finally block flushes and releases the pooled buffers even if drawing throws.
        BerBuffers buffers = BerBuffers.acquire(collector);
        try { renderCage(state.blockEntity, state.partialTick, poseStack, buffers, collector, camera); }
        finally { buffers.flushAndRelease(); }
    }

    @Override
    public void render(PrometheusCageBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // This path passes no collector or camera, so the real spirit and the ordered glass
        // submission are never used here.
        renderCage(be, partialTick, pose, buffers, null, null);
    }

    private void renderCage(PrometheusCageBlockEntity be, float partialTick, PoseStack pose,
                            MultiBufferSource buffers, @Nullable SubmitNodeCollector collector,
                            @Nullable CameraRenderState camera) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // Only the lower half draws, so the two-block cage is rendered once; a state missing
        // either property draws nothing.
        if (level == null || !state.hasProperty(PrometheusCageBlock.FACING) || !state.hasProperty(PrometheusCageBlock.HALF)
                || state.getValue(PrometheusCageBlock.HALF) != DoubleBlockHalf.LOWER) return;

        BlockPos pos = be.getBlockPos();
        // Light is sampled at the base, middle and top block heights and used for the parts at
        // those heights.
        int lightLow = LevelRenderer.getLightCoords(level, pos);
        int lightMid = LevelRenderer.getLightCoords(level, pos.above());
        int lightTop = LevelRenderer.getLightCoords(level, pos.above(2));
        // Work and phase are interpolated between the previous and current tick values for smooth
        // motion between ticks.
        float work = Mth.lerp(partialTick, be.workPrev, be.work);
        float phase = Mth.lerp(partialTick, be.phasePrev, be.phase);
        // A per-position offset from 0 to 70 desyncs neighbouring cages. Wrapping at 72000 keeps
        // the float small enough to stay precise. For example, game time 72005 with offset 3 gives
        // 72008 % 72000 = 8, plus partialTick.
        float time = (level.getGameTime() + Math.floorMod(pos.asLong(), 71L)) % 72000L + partialTick;
        int tierId = be.clientTierId;
        // The machine still counts as working while the interpolated work value stays above 0.05,
        // so effects fade with work instead of cutting off on the flag.
        boolean working = be.clientWorking || work > 0.05f;

        Direction facing = state.getValue(PrometheusCageBlock.FACING);
        Meshes baked = meshes();

        // One cutout render type over the block atlas serves the frame, pedestals, pipes and glow
        // parts.
        RenderType solid = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        VertexConsumer vc = buffers.getBuffer(solid);
        // Pipes are drawn before the facing transform because they follow world directions toward
        // each jar, not the cage's facing.
        renderJarPipes(vc, pose.last(), level, pos, lightTop);

        // Counter-clockwise of facing is the right side and clockwise is the left; each answer
        // picks a pedestal style and a guard station.
        boolean rightClear = isSideClear(level, pos, facing.getCounterClockWise());
        boolean leftClear = isSideClear(level, pos, facing.getClockWise());
        // Distance is measured from the cage centre one block up, and the squared value is
        // compared so no square root is needed.
        boolean showCrew = MachineParts.cameraDistSq(pose, 0.5f, 1.0f, 0.5f) < CREW_SIGHT_SQ;

        pose.pushPose();
        // Everything between this push and the pop below is drawn in the facing-rotated frame.
        Quads.faceModel(pose, facing);
        PoseStack.Pose p = pose.last();

        // The baked frame gets the middle-block light and no overlay.
        baked.cageFrame().draw(buffers, solid, p, lightMid, 0);
        renderBaseGlow(vc, p, tierId, working, time, lightLow);

        if (showCrew) renderGuardGolems(baked, solid, pose, buffers, rightClear, leftClear,
                lightLow, working, work, phase, time);

        // Tier ids outside 1..4 draw no spirit, chains or lightning, which also keeps the
        // SPIRIT_TEX lookup in range.
        if (tierId >= 1 && tierId <= 4) {
            renderSpiritChains(pose, buffers, tierId, working, time, lightMid);
            // A working spirit is drawn at full packed brightness; an idle one uses the
            // middle-block light.
            int spiritLight = working ? 0x00F000F0 : lightMid;
            // The real spirit is only tried with a collector and camera, and only when the other
            // mod is loaded. If that submission reports false, the built-in fallback model is
            // drawn instead.
            boolean submittedReal = collector != null && camera != null
                    && OccultismCompat.isLoaded()
                    && OccultismClientCompat.submitSpirit(tierId, level, working, time, partialTick,
                    spiritLight, pose, collector, camera);
            if (!submittedReal) renderFallbackSpirit(pose, buffers, tierId, working, phase, time);
        }
        if (working && tierId >= 1 && tierId <= 4)
            renderLightningAndSparks(pose, buffers, rightClear, leftClear, tierId, work, phase, time);

        // With a collector the glass is submitted at order 1 with its own pose callback; without
        // one it is drawn at once with the current pose. In both cases the translucent glass and
        // bars are drawn after the solid parts.
        if (collector != null) collector.order(1).submitCustomGeometry(pose,
                RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS),
                (glassPose, glassVc) -> drawCageGlassAndBars(glassVc, glassPose, lightMid));
        else drawCageGlassAndBars(buffers.getBuffer(
                RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)), p, lightMid);
        pose.popPose();
    }

    /**
     * A side counts as clear when the neighbour beside the lower half has an empty collision
     * shape, so non-colliding blocks such as air leave room for the side pedestal.
     */
    private static boolean isSideClear(Level level, BlockPos pos, Direction dir) {
        SIDE_PROBE.set(pos.getX() + dir.getStepX(), pos.getY(), pos.getZ() + dir.getStepZ());
        return level.getBlockState(SIDE_PROBE).getCollisionShape(level, SIDE_PROBE).isEmpty();
    }

    /**
     * With a tier, the tier colour is scaled by a pulse and drawn at full brightness; without one,
     * a fixed tint is drawn with the world light.
     */
    private static void renderBaseGlow(VertexConsumer vc, PoseStack.Pose p, int tierId,
                                       boolean working, float time, int light) {
        int baseTint;
        int targetLight = light;
        if (tierId > 0) {
            int tierRgb = switch (tierId) {
                case 1 -> 0x48F078;
                case 2 -> 0x38E8FF;
                case 3 -> 0xFF6828;
                default -> 0xC878FF;
            };
            // The working pulse swings between 0.44 and 1.0; idle uses a steady 0.45.
            float pulse = working ? 0.72f + 0.28f * Mth.sin(time * 0.22f) : 0.45f;
            baseTint = PixelMesh.scaledRgb(tierRgb, pulse);
            targetLight = 0x00F000F0;
        } else baseTint = 0xFF284850;
        PixelMesh.fitWall(vc, p, 1f, 1f, 15f, 4.5f, 0.45f, BASE_GLOW_TEX, baseTint, targetLight);
        TextureAtlasSprite glowSprite = PixelMesh.sprite(BASE_GLOW_TEX);
        // An extra quad sits at z 15.55, just outside the base block's face at 15.5, so it does
        // not z-fight that face. Its normal is +Z and it uses the full glow sprite.
        PixelMesh.quad(vc, p, 1f, 1f, 15.55f, 15f, 1f, 15.55f, 15f, 4.5f, 15.55f,
                1f, 4.5f, 15.55f, glowSprite.getU0(), glowSprite.getV0(), glowSprite.getU1(), glowSprite.getV1(),
                baseTint, targetLight, 0f, 0f, 1f);
    }

    private static void renderGuardGolems(Meshes baked, RenderType solid, PoseStack pose,
                                          MultiBufferSource buffers, boolean rightClear, boolean leftClear,
                                          int light, boolean working, float work, float phase, float time) {
        VertexConsumer vc = buffers.getBuffer(solid);
        PoseStack.Pose p = pose.last();

        // A clear side uses the baked pedestal outside the block. A blocked side gets a smaller
        // stand in front of the cage, drawn unbaked with the current light.
        if (rightClear) baked.sidePedestalRight().draw(buffers, solid, p, light, 0);
        else {
            PixelMesh.box(vc, p, 0.2f, 0f, -4.4f, 4.2f, 3.6f, 0.2f, MachineParts.DARK, 0xFFFFFFFF, light);
            PixelMesh.box(vc, p, 0.0f, 3.2f, -4.6f, 4.4f, 3.7f, 0.2f, MachineParts.BRASS, 0xFFF5E2B8, light);
        }
        if (leftClear) baked.sidePedestalLeft().draw(buffers, solid, p, light, 0);
        else {
            PixelMesh.box(vc, p, 11.8f, 0f, -4.4f, 15.8f, 3.6f, 0.2f, MachineParts.DARK, 0xFFFFFFFF, light);
            PixelMesh.box(vc, p, 11.6f, 3.2f, -4.6f, 16.0f, 3.7f, 0.2f, MachineParts.BRASS, 0xFFF5E2B8, light);
        }

        // The right guard holds the rod in its right hand only at its side station, while the left
        // guard uses its right hand only at the front station. The 1.9 phase offset keeps the two
        // guards out of step.
        renderSingleGuard(pose, buffers, light, working, work, phase, time, 0f,
                rightClear ? GUARD_POS_RIGHT : FRONT_POS_RIGHT, rightClear);
        renderSingleGuard(pose, buffers, light, working, work, phase, time, 1.9f,
                leftClear ? GUARD_POS_LEFT : FRONT_POS_LEFT, !leftClear);
    }

    /**
     * Gives the horizontal unit direction from a station to the block centre at (0.5, 0.5),
     * falling back to +Z when the station is at the centre. For example, the right station
     * (-0.1625, 0.275) gives (0.6625, 0, 0.225) before normalizing.
     */
    private static void guardForward(Vector3f pos, Vector3f out) {
        out.set(0.5f - pos.x, 0.0f, 0.5f - pos.z);
        if (out.lengthSquared() < 1.0e-6f) out.set(0, 0, 1);
        else out.normalize();
    }

    /**
     * Returns the rod arm's X rotation in radians: about -2.10 while working, wobbling with phase,
     * and about -1.18 when idle, wobbling slowly with time.
     */
    private static float guardCastX(boolean working, float phase, float time, float phaseOffset) {
        return working
                ? -2.10f + 0.05f * Mth.sin(phase * 1.4f + phaseOffset)
                : -1.18f + 0.04f * Mth.sin(time * 0.05f + phaseOffset);
    }

    /**
     * The forward body bow scales with work, up to 0.08 at full work, with a fixed 0.02 at rest.
     */
    private static float guardBow(boolean working, float work) {
        return working ? 0.08f * work : 0.02f;
    }

    private static void renderSingleGuard(PoseStack pose, MultiBufferSource buffers, int light,
                                          boolean working, float work, float phase, float time,
                                          float phaseOffset, Vector3f pos, boolean useRightHand) {
        // The forward vector is written into shared scratch and must stay unchanged until the
        // puppet render below has used it.
        guardForward(pos, SCRATCH_FWD);
        float castX = guardCastX(working, phase, time, phaseOffset);
        // Only the rod hand takes the cast rotation; the other hand hangs at a small fixed angle.
        // The Z values differ in sign per side to splay the arms.
        float offX = working ? -0.25f : -0.22f;
        float rx = useRightHand ? castX : offX;
        float lx = useRightHand ? offX : castX;
        float rz = useRightHand ? 0.12f : 0.14f;
        float lz = useRightHand ? -0.14f : -0.12f;
        float bow = guardBow(working, work);

        // The rod is passed as a callback on the holding hand's pose; the rod's pulse time is
        // offset by four times the guard's phase offset.
        Consumer<PoseStack> rod = (hp) -> renderLightningRod(hp, buffers, light, working, time + phaseOffset * 4f);
        CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(rx, rz, lx, lz, 0f,
                useRightHand ? rod : null, useRightHand ? null : rod);

        CopperGolemPuppet.render(pose, buffers, light, pos, SCRATCH_FWD, UP, GUARD_SCALE,
                new CopperGolemPuppet.Anim(time * 0.07f + phaseOffset, false, false, bow),
                1, null, arms);
    }

    /**
     * The rod is tilted about X and built along -Z in pixels: grip, copper shaft, two brass
     * collars and a glowing tip. The tip is full-bright only while working.
     */
    private static void renderLightningRod(PoseStack pose, MultiBufferSource buffers, int light,
                                           boolean working, float time) {
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        pose.pushPose();
        pose.mulPose(Axis.XP.rotationDegrees(ROD_TILT_DEG));
        PoseStack.Pose p = pose.last();
        PixelMesh.box(vc, p, -0.52f, -0.52f, -1.2f, 0.52f, 0.52f, 1.4f, MachineParts.DARK, 0xFFFFFFFF, light);
        PixelMesh.box(vc, p, -0.42f, -0.42f, -5.4f, 0.42f, 0.42f, -1.2f, MachineParts.COPPER, 0xFFF2BC88, light);
        PixelMesh.box(vc, p, -0.78f, -0.78f, -3.5f, 0.78f, 0.78f, -2.8f, MachineParts.BRASS, 0xFFF5E2B8, light);
        PixelMesh.box(vc, p, -0.86f, -0.86f, -5.3f, 0.86f, 0.86f, -4.6f, MachineParts.BRASS, 0xFFF5E2B8, light);
        float pulse = working ? 0.72f + 0.28f * Mth.sin(time * 0.65f) : 0.35f;
        int tipCol = working
                ? PixelMesh.scaledRgb(0x64F8FF, pulse)
                : 0xFF3A7880;
        PixelMesh.box(vc, p, -0.92f, -0.92f, -6.6f, 0.92f, 0.92f, -5.3f, PixelMesh.sprite(GLOW),
                tipCol, working ? 0x00F000F0 : light);
        pose.popPose();
    }

    /**
     * Recomputes where the rod tip ends up, in pixel units of the facing frame. It builds the
     * guard's rotation from forward and up, then chains station, scale, flip, bow, shoulder
     * offset, arm rotation, hand offset and rod tilt. The result only lines up while these steps
     * match the transforms the rod is actually drawn under.
     */
    private static void computeRodTip(Vector3f pos, boolean rightArm, float bow,
                                      float armX, float armZ, Vector3f out) {
        guardForward(pos, SCRATCH_FWD);
        Vector3f f = SCRATCH_BASIS_F.set(SCRATCH_FWD).normalize();
        float dot = UP.dot(f);
        // Removes from UP its component along forward, giving an up axis at right angles to
        // forward; X is then their cross product.
        Vector3f u = SCRATCH_BASIS_U.set(UP.x - f.x * dot, UP.y - f.y * dot, UP.z - f.z * dot).normalize();
        Vector3f x = SCRATCH_BASIS_X.set(u).cross(f).normalize();
        // The three axes fill the matrix columns in the order X, up, forward, and the rotation
        // quaternion is read from that orthonormal matrix.
        SCRATCH_QUAT.setFromNormalized(SCRATCH_BASIS_MAT.set(
                x.x, x.y, x.z,
                u.x, u.y, u.z,
                f.x, f.y, f.z));
        SCRATCH_ARM_QUAT.rotationZYX(armZ, 0.0f, armX);
        // The 0.0625 factors turn pixel offsets into block units; the shoulder and hand offsets
        // flip sign for the left arm.
        SCRATCH_TIP_MAT.identity()
                .translate(pos)
                .rotate(SCRATCH_QUAT)
                .scale(GUARD_SCALE)
                .rotateX((float) Math.PI)
                .translate(0.0f, -0.3125f, 0.0f)
                .rotateX(bow * 0.35f)
                .translate((rightArm ? -4.0f : 4.0f) * 0.0625f, -0.375f, 0.0f)
                .rotate(SCRATCH_ARM_QUAT)
                .translate((rightArm ? -1.5f : 1.5f) * 0.0625f, 0.53125f, 0.0f)
                .rotateX((float) Math.toRadians(ROD_TILT_DEG));
        SCRATCH_TIP_MAT.transformPosition(0.0f, 0.0f, ROD_TIP_Z * 0.0625f, out);
        // The result is scaled back to pixels because drawLightningArc and coloredLimb take pixel
        // coordinates.
        out.mul(16.0f);
    }

    /**
     * Returns the spirit height in pixels: a tier base height plus a bob whose speed and size grow
     * while working. For example, tier 2 working at a sine peak gives 16.8 + 0.65 = 17.45; tier 3
     * bobs at 70 percent of the amplitude.
     */
    private static float spiritY(int tierId, boolean working, float time) {
        float bob = Mth.sin(time * (working ? 0.14f : 0.06f)) * (working ? 0.65f : 0.35f);
        return switch (tierId) {
            case 1 -> 16.5f + bob;
            case 2 -> 16.8f + bob;
            case 3 -> 16.6f + bob * 0.7f;
            default -> 17.2f + bob;
        };
    }

    private static void renderSpiritChains(PoseStack pose, MultiBufferSource buffers, int tierId,
                                            boolean working, float time, int light) {
        float spiritY = spiritY(tierId, working, time);
        VertexConsumer chainVc = buffers.getBuffer(RenderTypes.entityCutout(SPIRIT_CHAIN));
        // The upper chains run from near the cage top at 27.6 pixels down to points 2.4 pixels
        // above the spirit; tiers 3 and 4 add two chains from the base to 2.6 pixels below it.
        renderChain(chainVc, pose, 4.4f, 27.6f, 4.4f, 5.6f, spiritY + 2.4f, 7.6f, light);
        renderChain(chainVc, pose, 11.6f, 27.6f, 4.4f, 10.4f, spiritY + 2.4f, 7.6f, light);
        if (tierId >= 3) {
            renderChain(chainVc, pose, 4.6f, 5.6f, 11.4f, 5.8f, spiritY - 2.6f, 8.6f, light);
            renderChain(chainVc, pose, 11.4f, 5.6f, 11.4f, 10.2f, spiritY - 2.6f, 8.6f, light);
        }
    }

    /**
     * Only called with tier 1..4, so the texture is never the null slot. The spirit is centred in
     * the block at its bobbing height and swayed about Y, by up to 10 degrees for tier 1 and up to
     * 5 for the others.
     */
    private static void renderFallbackSpirit(PoseStack pose, MultiBufferSource buffers, int tierId,
                                             boolean working, float phase, float time) {
        Identifier tex = SPIRIT_TEX[tierId];
        float sway = Mth.sin(time * (working ? 0.11f : 0.045f)) * (tierId == 1 ? 10f : 5f);
        float spiritY = spiritY(tierId, working, time);
        VertexConsumer svc = buffers.getBuffer(RenderTypes.entityCutout(tex));
        pose.pushPose();
        pose.translate(0.5f, spiritY * 0.0625f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(sway));
        switch (tierId) {
            case 1 -> renderFoliot(svc, pose, working, time);
            case 2 -> renderDjinni(svc, buffers, pose, working, phase, time);
            case 3 -> renderAfrit(svc, buffers, pose, working, phase, time);
            default -> renderMarid(svc, buffers, pose, working, phase, time);
        }
        pose.popPose();
    }

    private static void renderFoliot(VertexConsumer vc, PoseStack pose, boolean working, float time) {
        pose.pushPose();
        // The foliot alone is pitched 22 degrees about X; the leg pieces on either side twitch in
        // opposite directions while working.
        pose.mulPose(Axis.XP.rotationDegrees(-22f));
        PoseStack.Pose p = pose.last();
        spiritBox(vc, p, -2.0f, -2.2f, -1.6f, 2.0f, 1.4f, 1.6f, 0xFF74F092);
        spiritBox(vc, p, -1.7f, 1.3f, -1.8f, 1.7f, 4.1f, 1.4f, 0xFF88FFAA);
        spiritFace(vc, p, -1.5f, 1.5f, 1.5f, 3.9f, -1.84f, 0xFFFFFFFF);
        spiritBox(vc, p, -2.1f, 3.6f, -0.8f, -1.3f, 5.5f, 0.2f, 0xFFD8FFE0);
        spiritBox(vc, p, 1.3f, 3.6f, -0.8f, 2.1f, 5.5f, 0.2f, 0xFFD8FFE0);
        spiritBox(vc, p, -2.9f, 2.1f, -0.4f, -1.7f, 3.1f, 0.4f, 0xFF5CE07A);
        spiritBox(vc, p, 1.7f, 2.1f, -0.4f, 2.9f, 3.1f, 0.4f, 0xFF5CE07A);
        float twitch = working ? Mth.sin(time * 0.45f) * 0.5f : 0.0f;
        spiritBox(vc, p, -3.0f, -1.8f + twitch, -1.0f, -2.0f, 1.2f + twitch, 0.2f, 0xFF68E888);
        spiritBox(vc, p, 2.0f, -1.8f - twitch, -1.0f, 3.0f, 1.2f - twitch, 0.2f, 0xFF68E888);
        spiritBox(vc, p, -1.6f, -4.4f, -0.8f, -0.4f, -2.1f, 0.6f, 0xFF4EC068);
        spiritBox(vc, p, 0.4f, -4.4f, -0.8f, 1.6f, -2.1f, 0.6f, 0xFF4EC068);
        pose.popPose();
    }

    private static void renderDjinni(VertexConsumer vc, MultiBufferSource buffers, PoseStack pose,
                                     boolean working, float phase, float time) {
        PoseStack.Pose p = pose.last();
        spiritBox(vc, p, -1.0f, -5.2f, -1.0f, 1.0f, -2.6f, 1.0f, 0xFF38B8E8);
        spiritBox(vc, p, -1.9f, -2.6f, -1.5f, 1.9f, -0.2f, 1.5f, 0xFF48D4F8);
        spiritBox(vc, p, -2.6f, -0.2f, -1.8f, 2.6f, 2.6f, 1.8f, 0xFF64EAFF);
        spiritBox(vc, p, -4.0f, 0.6f, -1.2f, -2.5f, 2.4f, 1.0f, 0xFF4CE0FF);
        spiritBox(vc, p, 2.5f, 0.6f, -1.2f, 4.0f, 2.4f, 1.0f, 0xFF4CE0FF);
        spiritBox(vc, p, -1.8f, 2.7f, -1.8f, 1.8f, 5.7f, 1.8f, 0xFF84F4FF);
        spiritFace(vc, p, -1.6f, 2.9f, 1.6f, 5.5f, -1.84f, 0xFFFFFFFF);
        spiritBox(vc, p, -2.6f, 5.2f, -0.6f, -1.5f, 7.6f, 0.8f, 0xFFD8FCFF);
        spiritBox(vc, p, 1.5f, 5.2f, -0.6f, 2.6f, 7.6f, 0.8f, 0xFFD8FCFF);

        // Every glow part is drawn through the block atlas buffer, separate from the spirit
        // texture buffer.
        VertexConsumer gvc = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        pose.pushPose();
        pose.translate(0f, -0.0625f, 0f);
        // The ring spins faster while working and also advances with machine phase; it is lowered
        // by one pixel and tilted 10 degrees.
        pose.mulPose(Axis.YP.rotationDegrees(time * (working ? 4.5f : 1.6f) + phase * 18f));
        pose.mulPose(Axis.XP.rotationDegrees(10f));
        PoseStack.Pose rp = pose.last();
        // Eight glow boxes are spaced 45 degrees apart at a 4.3 pixel radius, alternating between
        // two tints.
        for (int i = 0; i < 8; i++) {
            float a = i * (float) Math.PI * 2f / 8f;
            float rx = Mth.cos(a) * 4.3f, rz = Mth.sin(a) * 4.3f;
            int col = (i & 1) == 0 ? 0xFF4CEEFF : 0xFFE8D078;
            PixelMesh.box(gvc, rp, rx - 0.55f, -0.35f, rz - 0.55f, rx + 0.55f, 0.35f, rz + 0.55f,
                    glowSprite, col, 0x00F000F0);
        }
        pose.popPose();
    }

    private static void renderAfrit(VertexConsumer vc, MultiBufferSource buffers, PoseStack pose,
                                    boolean working, float phase, float time) {
        PoseStack.Pose p = pose.last();
        spiritBox(vc, p, -2.2f, -4.6f, -1.8f, 2.2f, -1.4f, 1.8f, 0xFFD83C18);
        spiritBox(vc, p, -3.5f, -1.4f, -2.3f, 3.5f, 2.6f, 2.3f, 0xFFFF5828);
        spiritBox(vc, p, -4.8f, 0.6f, -2.2f, -3.2f, 3.2f, 2.2f, 0xFFFF8830);
        spiritBox(vc, p, 3.2f, 0.6f, -2.2f, 4.8f, 3.2f, 2.2f, 0xFFFF8830);
        spiritBox(vc, p, -4.6f, -2.4f, -1.4f, -3.4f, 0.6f, 1.2f, 0xFFE04818);
        spiritBox(vc, p, 3.4f, -2.4f, -1.4f, 4.6f, 0.6f, 1.2f, 0xFFE04818);
        spiritBox(vc, p, -2.0f, 2.7f, -2.1f, 2.0f, 6.0f, 2.1f, 0xFFFF6E38);
        spiritFace(vc, p, -1.8f, 2.9f, 1.8f, 5.8f, -2.14f, 0xFFFFFFFF);
        spiritBox(vc, p, -3.5f, 5.2f, -1.2f, -1.9f, 7.8f, 0.6f, 0xFFFFB040);
        spiritBox(vc, p, 1.9f, 5.2f, -1.2f, 3.5f, 7.8f, 0.6f, 0xFFFFB040);
        spiritBox(vc, p, -4.2f, 6.8f, 0.0f, -3.0f, 8.6f, 1.4f, 0xFFFFD060);
        spiritBox(vc, p, 3.0f, 6.8f, 0.0f, 4.2f, 8.6f, 1.4f, 0xFFFFD060);

        VertexConsumer gvc = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        // One pulse value scales the chest glow, the wisp colours and the wisp sizes together.
        float pulse = 0.7f + 0.3f * Mth.sin(time * (working ? 0.38f : 0.14f));
        PixelMesh.box(gvc, p, -1.3f, -0.4f, -2.5f, 1.3f, 1.8f, -2.2f, glowSprite,
                PixelMesh.scaledRgb(0xFF4818, pulse), 0x00F000F0);
        int wisps = working ? 8 : 5;
        for (int i = 0; i < wisps; i++) {
            // Each wisp's progress u loops from 0 to 1 and wisps are evenly staggered. Along its
            // path a wisp rises from -4.5 to 6.5 pixels while its radius and size peak at
            // mid-path.
            float u = (time * (working ? 0.045f : 0.018f) + i / (float) wisps) % 1f;
            float a = u * (float) Math.PI * 2f + i * 1.4f + phase * 0.5f;
            float r = 4.2f + 0.8f * Mth.sin(u * (float) Math.PI);
            float fx = Mth.cos(a) * r, fz = Mth.sin(a) * r;
            float fy = Mth.lerp(u, -4.5f, 6.5f);
            float sz = (0.45f + 0.25f * Mth.sin(u * (float) Math.PI)) * pulse;
            int col = (i & 1) == 0 ? 0xFF3818 : 0xFFA828;
            col = PixelMesh.scaledRgb(col, pulse);
            PixelMesh.box(gvc, p, fx - sz, fy - sz, fz - sz, fx + sz, fy + sz, fz + sz,
                    glowSprite, col, 0x00F000F0);
        }
    }

    private static void renderMarid(VertexConsumer vc, MultiBufferSource buffers, PoseStack pose,
                                    boolean working, float phase, float time) {
        PoseStack.Pose p = pose.last();
        spiritBox(vc, p, -1.1f, -6.2f, -1.1f, 1.1f, -3.4f, 1.1f, 0xFF7058D8);
        spiritBox(vc, p, -2.1f, -3.4f, -1.6f, 2.1f, -0.2f, 1.6f, 0xFF9868F0);
        spiritBox(vc, p, -3.1f, -0.2f, -2.0f, 3.1f, 3.6f, 2.0f, 0xFFC084FF);
        spiritBox(vc, p, -4.4f, 1.4f, -1.6f, -3.0f, 3.8f, 1.6f, 0xFF60E8FF);
        spiritBox(vc, p, 3.0f, 1.4f, -1.6f, 4.4f, 3.8f, 1.6f, 0xFF60E8FF);
        spiritBox(vc, p, -4.2f, -1.4f, -1.2f, -3.1f, 1.4f, 1.0f, 0xFFB078FF);
        spiritBox(vc, p, 3.1f, -1.4f, -1.2f, 4.2f, 1.4f, 1.0f, 0xFFB078FF);
        spiritBox(vc, p, -2.0f, 3.7f, -2.0f, 2.0f, 7.1f, 2.0f, 0xFFD8A8FF);
        spiritFace(vc, p, -1.8f, 3.9f, 1.8f, 6.9f, -2.04f, 0xFFFFFFFF);
        spiritBox(vc, p, -3.4f, 6.4f, -0.4f, -2.0f, 9.8f, 1.2f, 0xFF84F4FF);
        spiritBox(vc, p, 2.0f, 6.4f, -0.4f, 3.4f, 9.8f, 1.2f, 0xFF84F4FF);

        VertexConsumer gvc = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        TextureAtlasSprite brassSprite = PixelMesh.sprite(MachineParts.BRASS);
        // The crown and gem are drawn at full brightness with the brass and glow sprites from the
        // atlas.
        PixelMesh.box(gvc, p, -2.2f, 7.1f, -2.2f, 2.2f, 7.8f, 2.2f, brassSprite, 0xFFF5E2B8, 0x00F000F0);
        PixelMesh.box(gvc, p, -0.5f, 7.8f, -2.3f, 0.5f, 9.0f, -1.5f, glowSprite, 0xFF60F8FF, 0x00F000F0);
        PixelMesh.box(gvc, p, -2.2f, 7.8f, -2.2f, -1.3f, 8.7f, -1.4f, brassSprite, 0xFFF5E2B8, 0x00F000F0);
        PixelMesh.box(gvc, p, 1.3f, 7.8f, -2.2f, 2.2f, 8.7f, -1.4f, brassSprite, 0xFFF5E2B8, 0x00F000F0);

        // Two tilted rings counter-rotate: eight boxes at 4.5 pixels tilted +22 degrees, and ten
        // at 5.6 pixels tilted -22 degrees turning at 0.85 of the speed in the other direction.
        float spin = time * (working ? 4.8f : 1.8f) + phase * 22f;
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(22f));
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        PoseStack.Pose r1 = pose.last();
        for (int i = 0; i < 8; i++) {
            float a = i * (float) Math.PI * 2f / 8f;
            float rx = Mth.cos(a) * 4.5f, rz = Mth.sin(a) * 4.5f;
            PixelMesh.box(gvc, r1, rx - 0.5f, -0.35f, rz - 0.5f, rx + 0.5f, 0.35f, rz + 0.5f,
                    glowSprite, 0xFF5CF6FF, 0x00F000F0);
        }
        pose.popPose();

        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(-22f));
        pose.mulPose(Axis.YP.rotationDegrees(-spin * 0.85f));
        PoseStack.Pose r2 = pose.last();
        for (int i = 0; i < 10; i++) {
            float a = i * (float) Math.PI * 2f / 10f;
            float rx = Mth.cos(a) * 5.6f, rz = Mth.sin(a) * 5.6f;
            int col = (i & 1) == 0 ? 0xFFD080FF : 0xFFFFE078;
            PixelMesh.box(gvc, r2, rx - 0.45f, -0.3f, rz - 0.45f, rx + 0.45f, 0.3f, rz + 0.45f,
                    glowSprite, col, 0x00F000F0);
        }
        pose.popPose();
    }

    /**
     * Converts pixel bounds to block units for Quads.box and passes the same UV bounds and full
     * brightness to every box.
     */
    private static void spiritBox(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                                  float x1, float y1, float z1, int tint) {
        Quads.box(vc, p, x0 * 0.0625f, y0 * 0.0625f, z0 * 0.0625f,
                x1 * 0.0625f, y1 * 0.0625f, z1 * 0.0625f, 0.30f, 0.38f, 0.70f, 0.76f, tint, 0x00F000F0);
    }

    /**
     * Draws the face as one quad facing -Z with the texture inset by 0.06 on each edge. Callers
     * place it about 0.04 pixels in front of the head's front face so the two do not z-fight.
     */
    private static void spiritFace(VertexConsumer vc, PoseStack.Pose p, float x0, float y0,
                                   float x1, float y1, float z, int tint) {
        PixelMesh.quad(vc, p, x1, y0, z, x0, y0, z, x0, y1, z, x1, y1, z,
                0.06f, 0.06f, 0.94f, 0.94f, tint, 0x00F000F0, 0f, 0f, -1f);
    }

    /**
     * Draws a chain as two crossed planes, each made of two back-to-back quads, 1.3 pixels wide
     * and running from the start point to the end. Zero-length chains are skipped before the
     * direction is normalized.
     */
    private static void renderChain(VertexConsumer vc, PoseStack pose, float fx, float fy, float fz,
                                    float tx, float ty, float tz, int light) {
        Vector3f d = SCRATCH_LIMB.set(tx - fx, ty - fy, tz - fz);
        float len = d.length();
        if (len < 1.0e-3f) return;
        d.div(len);
        // The rotation turns +Y onto the chain direction, so the quads below are built along local
        // Y from 0 to len.
        SCRATCH_QUAT.rotationTo(0, 1, 0, d.x, d.y, d.z);
        PoseStack.Pose lp = SCRATCH_LIMB_POSE.last();
        // The scratch pose is a copy of the caller's pose, so the translation and rotation below
        // leave the caller's stack unchanged.
        lp.set(pose.last());
        lp.pose().translate(fx * 0.0625f, fy * 0.0625f, fz * 0.0625f).rotate(SCRATCH_QUAT);
        lp.normal().rotate(SCRATCH_QUAT);
        float hw = 0.65f;
        // The texture repeats every 4 pixels of length, at least once. For example, a tier 1 chain
        // from (4.4, 27.6, 4.4) to (5.6, 18.9, 7.6) is about 9.35 pixels long, so V runs to about
        // 2.34.
        float vMax = Math.max(1f, len / 4f);
        PixelMesh.quad(vc, lp, -hw, 0, 0, hw, 0, 0, hw, len, 0, -hw, len, 0,
                0.375f, 0, 0.625f, vMax, 0xFFFFFFFF, light, 0f, 0f, 1f);
        PixelMesh.quad(vc, lp, hw, 0, 0, -hw, 0, 0, -hw, len, 0, hw, len, 0,
                0.375f, 0, 0.625f, vMax, 0xFFFFFFFF, light, 0f, 0f, -1f);
        PixelMesh.quad(vc, lp, 0, 0, -hw, 0, 0, hw, 0, len, hw, 0, len, -hw,
                0.375f, 0, 0.625f, vMax, 0xFFFFFFFF, light, -1f, 0f, 0f);
        PixelMesh.quad(vc, lp, 0, 0, hw, 0, 0, -hw, 0, len, -hw, 0, len, hw,
                0.375f, 0, 0.625f, vMax, 0xFFFFFFFF, light, 1f, 0f, 0f);
    }

    private static void renderLightningAndSparks(PoseStack pose, MultiBufferSource buffers,
                                                 boolean rightClear, boolean leftClear,
                                                 int tierId, float work, float phase, float time) {
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        // The arc target height uses its own base and bob, separate from spiritY().
        float chestBase = switch (tierId) {
            case 1 -> 14.5f;
            case 4 -> 16.0f;
            default -> 15.5f;
        };
        float spiritY = chestBase + Mth.sin(time * 0.14f) * 0.48f;

        float bow = guardBow(true, work);
        Vector3f rightPos = rightClear ? GUARD_POS_RIGHT : FRONT_POS_RIGHT;
        // The rod arm and its Z rotation are picked by the same rules renderSingleGuard uses for
        // the rod hand, so each arc leaves the hand that holds the rod.
        computeRodTip(rightPos, rightClear, bow,
                guardCastX(true, phase, time, 0f),
                rightClear ? 0.12f : -0.12f, SCRATCH_TIP_R);
        Vector3f leftPos = leftClear ? GUARD_POS_LEFT : FRONT_POS_LEFT;
        computeRodTip(leftPos, !leftClear, bow,
                guardCastX(true, phase, time, 1.9f),
                !leftClear ? 0.12f : -0.12f, SCRATCH_TIP_L);

        // The arc shape changes only when the integer part of time * 0.9 changes. The left arc's
        // seed is 17 higher so the two arcs never share a shape.
        int tickStep = (int) (time * 0.9f);
        drawLightningArc(vc, pose, SCRATCH_TIP_R.x, SCRATCH_TIP_R.y, SCRATCH_TIP_R.z,
                7.5f, spiritY, 8f, tickStep, glowSprite);
        drawLightningArc(vc, pose, SCRATCH_TIP_L.x, SCRATCH_TIP_L.y, SCRATCH_TIP_L.z,
                8.5f, spiritY, 8f, tickStep + 17, glowSprite);

        PoseStack.Pose p = pose.last();
        // Tiers 1 to 4 give 5 to 8 sparks, each on a rising spiral around the cage centre whose
        // radius goes from 1.6 pixels at the ends to 4.4 at mid-cycle.
        int sparkCount = 4 + tierId;
        for (int i = 0; i < sparkCount; i++) {
            float u = (time * 0.085f + i / (float) sparkCount) % 1f;
            float a = u * (float) Math.PI * 2f * 1.5f + i * 2.1f;
            float r = 1.6f + 2.8f * Mth.sin(u * (float) Math.PI);
            float sx = 8f + Mth.cos(a) * r;
            float sz = 8f + Mth.sin(a) * r;
            float sy = spiritY - 2.2f + u * 5.0f;
            float szBox = 0.28f + 0.18f * Mth.sin(u * (float) Math.PI);
            int col = (i & 1) == 0 ? 0xFF60F8FF : 0xFFB8FCFF;
            PixelMesh.box(vc, p, sx - szBox, sy - szBox, sz - szBox,
                    sx + szBox, sy + szBox, sz + szBox, glowSprite, col, 0x00F000F0);
        }
    }

    /**
     * Splits the arc into four segments and moves only the three inner joints, so it always ends
     * exactly on the target. Each joint offset comes from a byte hash of seed and index: X and Y
     * up to ±0.7 pixels, Z up to ±0.6. For example, seed 10 and joint 1 give hash 151 and offsets
     * of about -0.05, +0.14 and -0.52.
     */
    private static void drawLightningArc(VertexConsumer vc, PoseStack pose,
                                         float fx, float fy, float fz,
                                         float tx, float ty, float tz,
                                         int seed, TextureAtlasSprite glowSprite) {
        int segs = 4;
        float px = fx, py = fy, pz = fz;
        for (int i = 1; i <= segs; i++) {
            float t = i / (float) segs;
            float nx = Mth.lerp(t, fx, tx), ny = Mth.lerp(t, fy, ty), nz = Mth.lerp(t, fz, tz);
            if (i < segs) {
                int h = (seed * 31 + i * 97) & 0xFF;
                nx += ((h & 0xF) / 15f - 0.5f) * 1.4f;
                ny += (((h >> 4) & 0xF) / 15f - 0.5f) * 1.4f;
                nz += (((h * 7) & 0xF) / 15f - 0.5f) * 1.2f;
            }
            // Segments alternate between two tints; odd segments use the second.
            int col = (i & 1) == 0 ? 0xFFD8FCFF : 0xFF42E8FF;
            coloredLimb(vc, pose, px, py, pz, nx, ny, nz, 0.24f, glowSprite, col);
            px = nx; py = ny; pz = nz;
        }
    }

    /**
     * Draws a thin full-bright box of thickness t from one point to another. It reaches t/4 past
     * both ends so neighbouring arc segments overlap at their joints.
     */
    private static void coloredLimb(VertexConsumer vc, PoseStack pose, float fx, float fy, float fz,
                                    float tx, float ty, float tz, float t,
                                    TextureAtlasSprite sprite, int color) {
        Vector3f d = SCRATCH_LIMB.set(tx - fx, ty - fy, tz - fz);
        float len = d.length();
        if (len < 1.0e-3f) return;
        d.div(len);
        SCRATCH_QUAT.rotationTo(0, 1, 0, d.x, d.y, d.z);
        PoseStack.Pose lp = SCRATCH_LIMB_POSE.last();
        lp.set(pose.last());
        lp.pose().translate(fx * 0.0625f, fy * 0.0625f, fz * 0.0625f).rotate(SCRATCH_QUAT);
        lp.normal().rotate(SCRATCH_QUAT);
        PixelMesh.box(vc, lp, -t / 2f, -t / 4f, -t / 2f, t / 2f, len + t / 4f, t / 2f,
                sprite, color, 0x00F000F0);
    }

    /**
     * Draws four outward-facing walls from 5.5 to 28 pixels high, inset 2.2 pixels on each side,
     * with the whole bars sprite on each wall and no top or bottom.
     */
    private static void drawCageGlassAndBars(VertexConsumer tv, PoseStack.Pose p, int light) {
        TextureAtlasSprite s = PixelMesh.sprite(BARS_TEX);
        float u0 = s.getU0(), v0 = s.getV0(), u1 = s.getU1(), v1 = s.getV1();
        float x0 = 2.2f, x1 = 13.8f, z0 = 2.2f, z1 = 13.8f, y0 = 5.5f, y1 = 28f;
        int col = 0xFFFFFFFF;
        PixelMesh.quad(tv, p, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, u0, v0, u1, v1, col, light, 0f, 0f, -1f);
        PixelMesh.quad(tv, p, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, u0, v0, u1, v1, col, light, 0f, 0f, 1f);
        PixelMesh.quad(tv, p, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, u0, v0, u1, v1, col, light, -1f, 0f, 0f);
        PixelMesh.quad(tv, p, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, u0, v0, u1, v1, col, light, 1f, 0f, 0f);
    }

    // Static meshes, baked once with lightmap 0 and redrawn with the current light.

    private static void bakeCageFrame(VertexConsumer vc, PoseStack pose) {
        // All coordinates here are pixels in the facing frame; the frame reaches 32.4 pixels, the
        // top of the finial, above the upper block.
        PoseStack.Pose p = pose.last();
        // Base slab, base block and brass trim.
        PixelMesh.box(vc, p, 0, 0, 0, 16, 1.5f, 16, MachineParts.DARK, 0xFFFFFFFF, 0);
        PixelMesh.box(vc, p, 0.5f, 1.5f, 0.5f, 15.5f, 4.5f, 15.5f, BASE_TEX, 0xFFFFFFFF, 0);
        PixelMesh.box(vc, p, 1.2f, 4.5f, 1.2f, 14.8f, 5.5f, 14.8f, MachineParts.BRASS, 0xFFE6C270, 0);
        // Corner posts with brass collars.
        float[][] corners = {{1.5f, 1.5f}, {13.3f, 1.5f}, {1.5f, 13.3f}, {13.3f, 13.3f}};
        // Posts are 1.2 pixels square and run up through the upper block; each collar sits at 15.6
        // to 16.6 pixels, across the seam between the two blocks.
        for (float[] c : corners) {
            PixelMesh.box(vc, p, c[0], 5.5f, c[1], c[0] + 1.2f, 28f, c[1] + 1.2f, MachineParts.DARK, 0xFFFFFFFF, 0);
            PixelMesh.box(vc, p, c[0] - 0.1f, 15.6f, c[1] - 0.1f, c[0] + 1.3f, 16.6f, c[1] + 1.3f, MachineParts.BRASS, 0xFFF5E2B8, 0);
        }
        // Top cap — brass ring, cap block and finial.
        PixelMesh.box(vc, p, 1f, 28f, 1f, 15f, 29f, 15f, MachineParts.BRASS, 0xFFE6C270, 0);
        PixelMesh.box(vc, p, 0.8f, 29f, 0.8f, 15.2f, 31.2f, 15.2f, CAP_TEX, 0xFFFFFFFF, 0);
        PixelMesh.box(vc, p, 3f, 31.2f, 3f, 13f, 32f, 13f, MachineParts.DARK, 0xFFFFFFFF, 0);
        PixelMesh.box(vc, p, 6.5f, 31.5f, 6.5f, 9.5f, 32.4f, 9.5f, MachineParts.BRASS, 0xFFF5E2B8, 0);
    }

    /** Pedestal for the right guard when the right side is clear. */
    private static void bakeSidePedestalRight(VertexConsumer vc, PoseStack pose) {
        // The pedestal reaches 4.8 pixels past the cage's low-X edge, under GUARD_POS_RIGHT.
        PoseStack.Pose p = pose.last();
        PixelMesh.box(vc, p, -4.8f, 0f, 2.2f, 0f, 3.6f, 6.6f, MachineParts.DARK, 0xFFFFFFFF, 0);
        PixelMesh.box(vc, p, -5.0f, 3.1f, 2.0f, 0.2f, 3.7f, 6.8f, MachineParts.BRASS, 0xFFF5E2B8, 0);
    }

    /** Pedestal for the left guard when the left side is clear. */
    private static void bakeSidePedestalLeft(VertexConsumer vc, PoseStack pose) {
        // The mirror of the right pedestal, reaching 4.8 pixels past the high-X edge under
        // GUARD_POS_LEFT.
        PoseStack.Pose p = pose.last();
        PixelMesh.box(vc, p, 16f, 0f, 2.2f, 20.8f, 3.6f, 6.6f, MachineParts.DARK, 0xFFFFFFFF, 0);
        PixelMesh.box(vc, p, 15.8f, 3.1f, 2.0f, 21.0f, 3.7f, 6.8f, MachineParts.BRASS, 0xFFF5E2B8, 0);
    }

    /** Pipes running from the cage top toward each horizontally adjacent cryo jar
     *  whose lower half sits beside the cage. */
    private static void renderJarPipes(VertexConsumer vc, PoseStack.Pose p,
                                       Level level, BlockPos base, int light) {
        // Each horizontal neighbour is checked at the cage's own height, so a jar counts only when
        // its lower half is level with the cage's lower half.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            JAR_PROBE.set(base.getX() + d.getStepX(), base.getY(), base.getZ() + d.getStepZ());
            BlockState s = level.getBlockState(JAR_PROBE);
            // The instanceof test runs first, so the HALF property is only read from cryo jar
            // states.
            if (!(s.getBlock() instanceof CryoJarBlock)
                    || s.getValue(CryoJarBlock.HALF) != DoubleBlockHalf.LOWER) continue;
            // Four runs per jar at different heights, widths and textures, given as distances from
            // the block centre toward the jar.
            pipeRun(vc, p, d, 6.2f, 8.2f, 0.95f, 29f, 34f, MachineParts.BRASS, 0xFFFFFFFF, light);
            pipeRun(vc, p, d, 6.2f, 17.4f, 1.0f, 32.2f, 34f, MachineParts.BRASS, 0xFFE8C878, light);
            pipeRun(vc, p, d, 10.6f, 12.2f, 1.3f, 31.9f, 34.3f, MachineParts.ICE, 0xFFFFFFFF, light);
            pipeRun(vc, p, d, 14.8f, 17.2f, 1.2f, 31.4f, 33.8f, MachineParts.BRASS, 0xFFFFFFFF, light);
        }
    }

    private static void pipeRun(VertexConsumer vc, PoseStack.Pose p, Direction d,
                                float u0, float u1, float halfW, float y0, float y1,
                                Identifier tex, int tint, int light) {
        // Maps the centre distances u0..u1 onto pixel coordinates along the axis, swapping and
        // negating them for negative directions so a0 stays below a1. For example, west with
        // 6.2..8.2 gives -0.2..1.8, and east gives 14.2..16.2.
        float a0 = 8f + (d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? u0 : -u1);
        float a1 = 8f + (d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? u1 : -u0);
        // The run lies along the direction's axis and is centred on the block across the other
        // horizontal axis.
        if (d.getAxis() == Direction.Axis.X) {
            PixelMesh.box(vc, p, a0, y0, 8f - halfW, a1, y1, 8f + halfW, tex, tint, light);
        } else {
            PixelMesh.box(vc, p, 8f - halfW, y0, a0, 8f + halfW, y1, a1, tex, tint, light);
        }
    }
}
