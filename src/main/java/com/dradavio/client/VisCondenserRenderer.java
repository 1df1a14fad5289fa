/*
 * Draws the vis condenser each frame from its root section, in 16px-grid pixel units. render reads
 * the block entity's work, phase and needle values, interpolated between ticks, plus its status
 * flags. It draws feed pipes to neighbouring cryo jars in world axes, then turns the pose to the
 * block's facing. After that it layers cached baked meshes (plinth, condenser frame, two rings,
 * balcony) with boxes rebuilt every frame (runes, manometer, bead, vortex, golem, canopy). Static
 * scratch objects are overwritten on every call, so calls must not overlap.
 */
package com.dradavio.client;

import com.dradavio.blockentity.VisCondenserBlockEntity;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.VisCondenserBlock;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Vis condenser (16px grid): brick-and-brass plinth with a rune sight-tube, vis manometer,
 * armillary rings and a vortex core under a glass canopy, a balcony with an attending
 * copper golem, plus feed pipes to adjacent cryo jars. */
public class VisCondenserRenderer extends LegacyBer<VisCondenserBlockEntity> {

    /**
     * White texture tinted by vertex colour for every glowing part; glowing parts pair it with the
     * packed full-bright light 0xF000F0 instead of world light.
     */
    private static final Identifier GLOW = PixelMesh.mcBlock("white_concrete");
    /**
     * Used only for the vis rod's grip.
     */
    private static final Identifier OAK = PixelMesh.mcBlock("dark_oak_planks");

    // Frame pillar origins (16px grid) and icicle (position, length) pairs along the eaves.
    private static final float[][] FRAME_CORNERS = {
        {1.8F, 1.8F}, {13.0F, 1.8F}, {1.8F, 13.0F}, {13.0F, 13.0F}};
    /**
     * bakeCondenser hangs each pair on two eaves: the full length on the front eave and 0.8 of it
     * on the side eave.
     */
    private static final float[][] ICICLES = {
        {2.0F, 1.8F}, {5.2F, 1.1F}, {8.4F, 2.2F}, {11.6F, 1.4F}, {13.6F, 1.9F}};

    /**
     * Dial centre on the plinth face at z = 0; the slightly negative Z puts dial parts just
     * outside the brass panel, which spans z 0 to 0.7.
     */
    private static final float DIAL_CX = 8.0F, DIAL_CY = 9.4F, DIAL_Z = -0.05F;

    // Attending golem position, forward and up vectors.
    private static final Vector3f GOLEM_POS = new Vector3f(-0.19375F, 1.1F, 0.425F);
    /**
     * Passed with GOLEM_POS and UP to CopperGolemPuppet.render, in the balcony's pose, so it turns
     * with the balcony.
     */
    private static final Vector3f FWD_GOLEM = new Vector3f(0.74F, 0.0F, -0.67F);
    private static final Vector3f UP = new Vector3f(0.0F, 1.0F, 0.0F);

    /**
     * Shared scratch objects reused on each call instead of allocating. SIDE_PROBE's value is
     * valid only until the next sideClear call, and SCRATCH_POSE holds the balcony pose only
     * during renderBalconyAndGolem.
     */
    private static final BlockPos.MutableBlockPos SIDE_PROBE = new BlockPos.MutableBlockPos();
    private static final Quaternionf SCRATCH_QUAT = new Quaternionf();
    private static final PoseStack SCRATCH_POSE = new PoseStack();
    // Beyond 42 blocks skip balcony and golem entirely.
    private static final double CREW_SIGHT_SQ = 42.0D * 42.0D;

    /**
     * Ties the baked buffers to the brass sprite instance they were baked against, so meshes() can
     * tell when they are stale.
     */
    private record Meshes(TextureAtlasSprite atlasMark, BerBuffers.Baked plinth, BerBuffers.Baked condenser,
                          BerBuffers.Baked outerRing, BerBuffers.Baked innerRing, BerBuffers.Baked balcony) {}

    /**
     * Lazily built cache shared by all condensers.
     */
    private static Meshes meshes;

    /**
     * Rebuilds all five meshes when the cache is empty or the brass sprite lookup returns a
     * different instance (compared by reference); otherwise it returns the cached set. The two
     * rings differ only in radius (4.1 vs 3.05 px) and thickness (0.72 vs 0.58 px).
     */
    private static Meshes meshes() {
        TextureAtlasSprite mark = PixelMesh.sprite(MachineParts.BRASS);
        if (meshes == null || meshes.atlasMark() != mark) {
            meshes = new Meshes(mark,
                BerBuffers.bake(VisCondenserRenderer::bakePlinth),
                BerBuffers.bake(VisCondenserRenderer::bakeCondenser),
                BerBuffers.bake((vc, p) -> bakeArmillaryRing(vc, p, 4.1F, 0.72F)),
                BerBuffers.bake((vc, p) -> bakeArmillaryRing(vc, p, 3.05F, 0.58F)),
                BerBuffers.bake(VisCondenserRenderer::bakeBalcony));
        }
        return meshes;
    }

    public VisCondenserRenderer(BlockEntityRendererProvider.Context context) {
        super();
    }

    @Override
    public AABB getRenderBoundingBox(VisCondenserBlockEntity be) {
        // Machine footprint (jar pipes and balcony reach over the neighbouring blocks).
        BlockPos p = be.getBlockPos();
        // Extends 1.1 blocks past each horizontal side and 2.5 blocks up. Example: a jar pipe
        // reaches 8 + 17.4 = 25.4 px, about 1.59 blocks from the origin corner, inside the 2.1
        // limit. The pipe top at 34.2 px, about 2.14 blocks, stays under 2.5.
        return new AABB(p.getX() - 1.1D, p.getY(), p.getZ() - 1.1D,
            p.getX() + 2.1D, p.getY() + 2.5D, p.getZ() + 2.1D);
    }

    /**
     * Range of 96 blocks; the balcony and golem are cut off sooner, at 42 blocks, inside render.
     */
    public int getViewDistance() {
        return 96;
    }

    @Override
    public void render(VisCondenserBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // Skips drawing when there is no level, when the state no longer has FACING, or when this
        // is not the root section. Every other section is left to the root's draw.
        if (level == null || !state.hasProperty(VisCondenserBlock.FACING)
            || state.getValue(VisCondenserBlock.SECTION) != 0) {
            return; // Only the root section draws the machine.
        }

        BlockPos pos = be.getBlockPos();
        // Lower parts (plinth, runes, manometer, balcony) use light one block above the origin;
        // the condenser, rings, canopy and jar pipes use light two blocks above.
        int light = LevelRenderer.getLightCoords(level, pos.above());
        int lightTop = LevelRenderer.getLightCoords(level, pos.above(2));
        // Each animated value blends from its previous-tick to its current-tick value by
        // partialTick, so motion stays smooth between ticks.
        float work = Mth.lerp(partialTick, be.workPrev, be.work);
        float phase = Mth.lerp(partialTick, be.phasePrev, be.phase);
        float needle = Mth.lerp(partialTick, be.needlePrev, be.needle);
        // The position offset (floorMod keeps it in 0..58 even for negative longs; e.g. asLong 100
        // gives 41) desynchronises neighbouring machines. Wrapping at 72000 ticks keeps the float
        // small, so sine arguments stay precise.
        float time = (level.getGameTime() + Math.floorMod(pos.asLong(), 59L)) % 72000L + partialTick;
        int status = be.clientStatus;
        // Danger wins over every other state in all animations below: either the low-vis working
        // status or the separate warning flag turns it on.
        boolean danger = status == VisCondenserBlockEntity.STATUS_LOW_VIS_WORKING || be.clientLowVisWarning;
        boolean floorPaused = status == VisCondenserBlockEntity.STATUS_FLOOR_PAUSED;

        Meshes baked = meshes();
        // One cutout buffer on the block atlas serves all solid boxes; baked meshes receive the
        // same render type so they land in it too.
        RenderType solid = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        VertexConsumer vc = buffers.getBuffer(solid);

        // Feed pipes to horizontally adjacent cryo jars, drawn before the facing rotation.
        renderJarPipes(vc, pose.last(), level, pos, lightTop);

        Direction facing = state.getValue(VisCondenserBlock.FACING);
        // Squared distance from the camera to a point above the block centre, measured before the
        // facing rotation and compared with 42² = 1764.
        boolean showCrew = MachineParts.cameraDistSq(pose, 0.5F, 1.4F, 0.5F) < CREW_SIGHT_SQ;

        // Turn the balcony and golem toward an open side.
        float golemTurn = showCrew ? balconyTurn(level, pos, facing) : 0.0F;
        // Pushed because the facing rotation and everything drawn under it must not leak into the
        // caller's pose; popped at the end of render.
        pose.pushPose();
        Quads.faceModel(pose, facing);
        PoseStack.Pose p = pose.last();

        // Baked geometry carries light 0; the real light goes in at draw time, lower light for the
        // plinth and upper light for the condenser.
        baked.plinth().draw(buffers, solid, p, light, 0);
        baked.condenser().draw(buffers, solid, p, lightTop, 0);

        // Rune sight-tube: red pulse on danger, amber when paused, cyan-violet sweep when running.
        renderRunes(vc, p, status, danger, floorPaused, work, time, light, showCrew);

        renderManometer(vc, pose, needle, be.clientThreshold, be.clientMode, be.clientBase,
            be.clientLowVisPercent, danger, light);
        renderArmillary(vc, buffers, solid, baked, pose, phase, work, danger, time, lightTop);
        renderVortex(vc, pose, phase, work, danger, floorPaused, time);

        if (showCrew) {
            renderBalconyAndGolem(baked, solid, pose, buffers, golemTurn, light, work, phase,
                time, status, danger, floorPaused);
        }

        // Glass canopy over the vortex.
        VertexConsumer tv = buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        // Translucent pass drawn after the solid parts. The box sits 0.04 px inside the frame
        // rings (15–16 px and 25.6–26.6 px) so its faces do not coincide with theirs. The tint's
        // alpha byte is 0x84.
        PixelMesh.box(tv, p, 2.8F, 16.04F, 2.8F, 13.2F, 25.56F, 13.2F,
            MachineParts.GLASS, 0x84E8F2FF, lightTop);

        // Matches the pushPose before the facing rotation.
        pose.popPose();
    }

    /** Yaw (degrees) for balcony and golem: the first clear side among left, right and
     * back of the facing; 0 if none is clear. */
    private static float balconyTurn(Level level, BlockPos pos, Direction facing) {
        // Checks in a fixed order: left (counter-clockwise) gives 0°, right gives 180°, back gives
        // 90°. When no side is clear the result is also 0°, the same as a clear left side.
        if (sideClear(level, pos, facing.getCounterClockWise())) return 0.0F;
        if (sideClear(level, pos, facing.getClockWise())) return 180.0F;
        if (sideClear(level, pos, facing.getOpposite())) return 90.0F;
        return 0.0F;
    }

    private static boolean sideClear(Level level, BlockPos pos, Direction side) {
        // Probes one block up, level with the balcony, on the neighbouring column. Only the
        // horizontal step of the direction is used.
        BlockPos probe = SIDE_PROBE.set(pos.getX() + side.getStepX(), pos.getY() + 1,
            pos.getZ() + side.getStepZ());
        // Any block with an empty collision shape counts as clear, not only air.
        return level.getBlockState(probe).getCollisionShape(level, probe).isEmpty();
    }

    private static void renderRunes(VertexConsumer vc, PoseStack.Pose p, int status, boolean danger,
                                    boolean floorPaused, float work, float time, int light,
                                    boolean showCrew) {
        // Rune colour by state: danger pulses red at brightness 0.1 to 1.0 (0.55 ± 0.45); paused
        // pulses amber at 0.4 to 0.9. Working blends two colours, and idle uses a fixed dim grey
        // that is not full-bright.
        int runeColor;
        boolean fullBright = true;
        if (danger) {
            float pulse = 0.55F + 0.45F * Mth.sin(time * 0.45F);
            runeColor = PixelMesh.scaledRgb(0xFF2838, pulse);
        } else if (floorPaused) {
            float pulse = 0.65F + 0.25F * Mth.sin(time * 0.08F);
            runeColor = PixelMesh.scaledRgb(0xF5A82E, pulse);
        } else if (status == VisCondenserBlockEntity.STATUS_WORKING) {
            // bias sweeps 0..1 and moves red from 0x56 to 0xA8 and green from 0xE8 to 0x78 with
            // blue fixed. At bias 0 the base colour is 0x56E8FF. It is then scaled by a pulse
            // between 0.72 and 1.0.
            float bias = 0.5F + 0.5F * Mth.sin(time * 0.09F);
            int r = (int) Mth.lerp(bias, 0x56, 0xA8);
            int g = (int) Mth.lerp(bias, 0xE8, 0x78);
            int b = 0xFF;
            float pulse = 0.72F + 0.28F * (0.5F + 0.5F * Mth.sin(time * 0.16F));
            // Packs ARGB by hand from the separately scaled channels. Since pulse ≤ 1, each
            // channel stays within 0..0xFF and cannot spill into its neighbour.
            runeColor = 0xFF000000 | ((int) (r * pulse) << 16) | ((int) (g * pulse) << 8) | (int) (b * pulse);
        } else {
            runeColor = 0xFF3E4A52;
            fullBright = false;
        }
        // Flow speed along the tube: fastest in danger (2.4 per tick), slow when paused (0.25).
        // When working it grows with work: at work 1 the factor is 1.1 + 0.35 = 1.45, at work 0 it
        // is 0.35.
        float flowPhase = danger ? time * 2.4F
            : floorPaused ? time * 0.25F
            : work * time * 1.1F + time * 0.35F;
        MachineParts.plinthSightTube(vc, p, 2.0F, 2.3F, 14.0F, 4.9F, 0.6F,
            runeColor, fullBright, flowPhase, 0.0F, light, showCrew);
    }

    /**
     * Dial angles follow one rule: 0° points straight up and positive angles move toward −x, since
     * x = centre − sin·r and y = centre + cos·r. The gauge spans −135° (empty) to +135° (full), a
     * 270° sweep.
     */
    private static void renderManometer(VertexConsumer vc, PoseStack pose, float needleFrac,
                                        int threshold, int mode, int base, int lowVisPercent,
                                        boolean danger, int light) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);

        // Recessed dial disc on the brass panel.
        PixelMesh.box(vc, p, 5.25F, DIAL_CY - 2.75F, DIAL_Z + 0.02F, 10.75F, 12.15F, DIAL_Z + 0.35F,
            glowSprite, 0xFFEFE3C2, light);

        // Red arc over the low-vis share of the dial.
        int lowPct = Mth.clamp(lowVisPercent, 0, 100);
        // The red arc starts at the empty end and covers the clamped low-vis share. Example: 50%
        // gives a 135° span, steps = round(16.875) + 1 = 18, so dots land about 7.9° apart. 0%
        // draws nothing.
        if (lowPct > 0) {
            int redCol = danger ? 0xFFFF2424 : 0xFFC82828;
            // In danger the arc glows at full brightness; otherwise it takes world light.
            int redLight = danger ? 0xF000F0 : light;
            float spanDeg = 270.0F * (lowPct / 100.0F);
            // At least two steps, so the divisor steps − 1 is never zero.
            int steps = Math.max(2, Math.round(spanDeg / 8.0F) + 1);
            for (int i = 0; i < steps; i++) {
                float deg = -135.0F + (spanDeg * i / (steps - 1));
                float rad = deg * Mth.DEG_TO_RAD;
                float sx = DIAL_CX - Mth.sin(rad) * 2.15F;
                float sy = DIAL_CY + Mth.cos(rad) * 2.15F;
                PixelMesh.box(vc, p, sx - 0.32F, sy - 0.32F, DIAL_Z - 0.08F,
                    sx + 0.32F, sy + 0.32F, DIAL_Z + 0.02F, glowSprite, redCol, redLight);
            }
        }
        // Ticks every 45° from -90° to 135°.
        for (int deg = -90; deg <= 135; deg += 45) {
            float rad = deg * Mth.DEG_TO_RAD;
            float sx = DIAL_CX - Mth.sin(rad) * 2.2F;
            float sy = DIAL_CY + Mth.cos(rad) * 2.2F;
            PixelMesh.box(vc, p, sx - 0.22F, sy - 0.22F, DIAL_Z - 0.06F,
                sx + 0.22F, sy + 0.22F, DIAL_Z + 0.02F, MachineParts.DARK, 0xFFFFFFFF, light);
        }

        // Floor pointer: threshold as a percent (mode 0) or as a share of base.
        float floorRatio = mode == VisCondenserBlockEntity.MODE_PERCENT
            ? Mth.clamp(threshold / 100.0F, 0.0F, 1.0F)
            : Mth.clamp(threshold / (float) Math.max(1, base), 0.0F, 1.0F);
        float floorRad = (-135.0F + floorRatio * 270.0F) * Mth.DEG_TO_RAD;
        float fx = DIAL_CX - Mth.sin(floorRad) * 2.3F;
        float fy = DIAL_CY + Mth.cos(floorRad) * 2.3F;
        // The floor marker is always full-bright, so the setting stays readable in the dark.
        PixelMesh.box(vc, p, fx - 0.34F, fy - 0.34F, DIAL_Z - 0.14F, fx + 0.34F, fy + 0.34F,
            DIAL_Z - 0.01F, MachineParts.BRASS, 0xFFF5E2B8, 0xF000F0);

        // Needle: swings -135° to +135° about the dial centre, a dark shaft with a glowing tip.
        float angle = -135.0F + Mth.clamp(needleFrac, 0.0F, 1.0F) * 270.0F;
        pose.pushPose();
        // Moves to the dial centre in block units (pixels ÷ 16), a bit in front of the dial face.
        // Rotating about +Z turns +y to (−sin, cos), the same convention as the dial marks, so the
        // tip lands on their arc.
        pose.translate(0.5F, DIAL_CY / 16.0F, (DIAL_Z - 0.18F) / 16.0F);
        pose.mulPose(Axis.ZP.rotationDegrees(angle));
        PoseStack.Pose np = pose.last();
        // The shaft runs from −0.45 to 2.35 px along local +y, so it pivots near its base. The
        // glowing tip covers 1.5 to 2.45 px.
        PixelMesh.box(vc, np, -0.22F, -0.45F, -0.05F, 0.22F, 2.35F, 0.08F, MachineParts.DARK, 0xFF281812, light);
        PixelMesh.box(vc, np, -0.14F, 1.50F, -0.08F, 0.14F, 2.45F, 0.05F, glowSprite,
            danger ? 0xFFFF3838 : 0xFFE8B040, 0xF000F0);
        pose.popPose();

        // Brass pivot cap at the dial centre.
        PixelMesh.box(vc, p, 7.55F, 8.95F, DIAL_Z - 0.28F, 8.45F, DIAL_CY + 0.45F, DIAL_Z - 0.05F,
            MachineParts.BRASS, 0xFFF5E2B8, light);
    }

    /**
     * Rings and bead turn about a common point 31.8 px up, above the finial (30 px). spin adds the
     * machine phase (24° per unit) to a steady 0.45° per tick.
     */
    private static void renderArmillary(VertexConsumer vc, MultiBufferSource buffers,
                                        RenderType solid, Meshes baked, PoseStack pose, float phase,
                                        float work, boolean danger, float time, int lightTop) {
        float spin = phase * 24.0F + time * 0.45F;
        float cx = 8.0F / 16.0F, cy = 31.8F / 16.0F, cz = 8.0F / 16.0F;

        // Two brass rings, counter-rotating.
        pose.pushPose();
        pose.translate(cx, cy, cz);
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        // The outer ring yaws with spin and tilts 18° ± 5° as it slowly rocks.
        pose.mulPose(Axis.XP.rotationDegrees(18.0F + 5.0F * Mth.sin(time * 0.04F)));
        baked.outerRing().draw(buffers, solid, pose.last(), lightTop, 0);
        pose.popPose();

        pose.pushPose();
        pose.translate(cx, cy, cz);
        // The inner ring turns the other way at 0.7× the speed, then tumbles about its X axis at
        // 1.45× spin. mulPose applies in local axes, so this order fixes the resulting motion.
        pose.mulPose(Axis.YP.rotationDegrees(-spin * 0.7F));
        pose.mulPose(Axis.ZP.rotationDegrees(90.0F));
        pose.mulPose(Axis.XP.rotationDegrees(spin * 1.45F));
        baked.innerRing().draw(buffers, solid, pose.last(), lightTop, 0);
        pose.popPose();

        // Central glowing bead.
        pose.pushPose();
        pose.translate(cx, cy, cz);
        pose.mulPose(Axis.YP.rotationDegrees(time * 2.2F));
        pose.mulPose(Axis.XP.rotationDegrees(45.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(45.0F));
        // Brightness between 0.3 and 1.0, pulsing faster in danger. When not in danger the tint
        // changes once work passes 0.05, the threshold this class uses everywhere for "working".
        float pulse = 0.65F + 0.35F * Mth.sin(time * (danger ? 0.5F : 0.14F));
        int beadColor = danger ? PixelMesh.scaledRgb(0xFF4090, pulse)
            : PixelMesh.scaledRgb(work > 0.05F ? 0xB892FF : 0x7AC8E0, pulse);
        PixelMesh.box(vc, pose.last(), -0.95F, -0.95F, -0.95F, 0.95F, 0.95F, 0.95F,
            PixelMesh.sprite(GLOW), beadColor, 0xF000F0);
        pose.popPose();
    }

    private static void renderVortex(VertexConsumer vc, PoseStack pose, float phase, float work,
                                     boolean danger, boolean floorPaused, float time) {
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        // Core brightness: working pulses between 0.5 and 1.0, paused is 0.42, idle is 0.22.
        // Colours for core and wisps follow the same danger > paused > normal order.
        float glowScale = work > 0.05F ? 0.75F + 0.25F * Mth.sin(time * 0.2F)
            : floorPaused ? 0.42F : 0.22F;
        int coreRgb = danger ? 0xE83878 : floorPaused ? 0xD89840 : 0x6AF0FF;
        int outerRgb = danger ? 0xAA20C8 : floorPaused ? 0xA86E28 : 0x9E6BFF;

        // Core: a tilted glowing cube.
        pose.pushPose();
        // The core bobs 0.45 px around 20.8 px height and spins with both phase and time.
        pose.translate(8.0F / 16.0F, (20.8F + 0.45F * Mth.sin(time * 0.1F)) / 16.0F, 8.0F / 16.0F);
        pose.mulPose(Axis.YP.rotationDegrees(phase * 30.0F + time * 1.2F));
        pose.mulPose(Axis.ZP.rotationDegrees(35.0F));
        pose.mulPose(Axis.XP.rotationDegrees(35.0F));
        PixelMesh.box(vc, pose.last(), -1.55F, -1.55F, -1.55F, 1.55F, 1.55F, 1.55F,
            glowSprite, PixelMesh.scaledRgb(coreRgb, glowScale), 0xF000F0);
        pose.popPose();

        // Vortex wisps drifting up through the glass canopy.
        int wisps = work > 0.05F ? 10 : 5;
        for (int i = 0; i < wisps; i++) {
            float cycle = (time * (work > 0.05F ? 0.032F : 0.010F) + i / (float) wisps) % 1.0F;
            // Each wisp rises from 16.9 to 24.7 px, inside the canopy (16.04–25.56 px). Its orbit
            // radius is 0.75 px at both ends and 3.4 px midway. Even at mid-height with the
            // largest size (3.4 + 0.58 ≈ 4.0 px) it stays within the canopy's 5.2 px half-width.
            float y = Mth.lerp(cycle, 16.9F, 24.7F);
            float r = 2.65F * Mth.sin(cycle * Mth.PI) + 0.75F;
            // Two full turns per rise, offset per wisp by 1.7 rad and shifted by phase;
            // even-numbered wisps take the outer colour and odd ones the core colour.
            float a = cycle * Mth.TWO_PI * 2.0F + phase * 1.4F + i * 1.7F;
            float wx = 8.0F + Mth.cos(a) * r;
            float wz = 8.0F + Mth.sin(a) * r;
            float sz = (0.36F + 0.22F * Mth.sin(cycle * Mth.PI)) * (work > 0.05F ? 1.0F : 0.75F);
            int col = PixelMesh.scaledRgb((i & 1) == 0 ? outerRgb : coreRgb,
                glowScale * (0.65F + 0.35F * Mth.sin(cycle * Mth.PI)));
            PixelMesh.box(vc, pose.last(), wx - sz, y - sz, wz - sz,
                wx + sz, y + sz, wz + sz, glowSprite, col, 0xF000F0);
        }
    }

    private static void renderBalconyAndGolem(Meshes baked, RenderType solid, PoseStack pose,
                                              MultiBufferSource buffers, float golemTurn, int light,
                                              float work, float phase, float time, int status,
                                              boolean danger, boolean floorPaused) {
        // Balcony and golem use a copy of the machine pose, turned about the block centre.
        PoseStack.Pose bp = SCRATCH_POSE.last();
        // PoseStack.Pose.set copies both matrices, so turning bp leaves the machine pose
        // untouched.
        bp.set(pose.last());
        if (golemTurn != 0.0F) {
            SCRATCH_QUAT.rotationY(golemTurn * Mth.DEG_TO_RAD);
            // Rotates about the block centre (0.5 block on each axis). The normal matrix is turned
            // too, so shading stays correct after the turn.
            bp.pose().rotateAround(SCRATCH_QUAT, 0.5F, 0.5F, 0.5F);
            bp.normal().rotate(SCRATCH_QUAT);
        }
        baked.balcony().draw(buffers, solid, bp, light, 0);

        // Arm and head pose by machine state.
        float rightX, rightZ, leftX, leftZ, headYaw, bow;
        // Arm and head values by state, with danger first: danger trembles on the clock at time ×
        // 0.75. Working motion follows the machine phase, so the golem sweeps in step with the
        // rings. Paused and idle are near-still poses with slow head motion.
        if (danger) {
            float tremble = time * 0.75F;
            rightX = -1.95F + 0.42F * Mth.sin(tremble); rightZ = 0.35F + 0.32F * Mth.cos(tremble * 1.2F);
            leftX = -1.25F + 0.22F * Mth.sin(tremble * 0.9F); leftZ = -0.30F;
            headYaw = 0.32F * Mth.sin(tremble * 0.6F); bow = 0.14F;
        } else if (work > 0.05F) {
            float sweep = phase * 0.9F;
            rightX = -1.85F + 0.34F * Mth.sin(sweep); rightZ = 0.30F + 0.28F * Mth.cos(sweep * 0.75F);
            leftX = -0.68F + 0.14F * Mth.sin(sweep * 0.5F); leftZ = -0.18F;
            headYaw = 0.18F * Mth.cos(sweep * 0.75F); bow = 0.12F;
        } else if (floorPaused) {
            // Paused: arms lowered, head turned aside.
            rightX = -0.42F; rightZ = 0.14F;
            leftX = -0.22F; leftZ = -0.10F;
            headYaw = 0.58F + 0.16F * Mth.sin(time * 0.045F); bow = 0.04F;
        } else {
            rightX = -0.55F; rightZ = 0.12F;
            leftX = -0.25F; leftZ = -0.10F;
            headYaw = 0.20F * Mth.sin(time * 0.025F); bow = 0.02F;
        }

        // The first callback draws the vis rod in whatever pose the puppet gives that hand.
        CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(
            rightX, rightZ, leftX, leftZ, headYaw,
            wp -> renderVisRod(wp, buffers, light, work, danger, time),
            null);

        // The puppet draws through SCRATCH_POSE, whose top pose is the already turned bp. The head
        // callback adds goggles.
        CopperGolemPuppet.render(SCRATCH_POSE, buffers, light, GOLEM_POS, FWD_GOLEM, UP, 0.43F,
            new CopperGolemPuppet.Anim(time * 0.1F, false, false, bow), 1, null, arms,
            hp -> renderThaumometerGoggles(hp, buffers, light, danger, floorPaused, time));

        // Vis motes drifting over the balcony while working or in danger.
        if (work > 0.05F || danger) {
            VertexConsumer vc = buffers.getBuffer(solid);
            TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
            int count = danger ? 4 : 3;
            for (int i = 0; i < count; i++) {
                // Danger cycles faster (0.09 vs 0.055 per tick) and adds a fourth mote.
                float t2 = (time * (danger ? 0.09F : 0.055F) + i / (float) count) % 1.0F;
                float wx = Mth.lerp(t2, -1.6F, 4.2F);
                float wy = Mth.lerp(t2, 22.8F, 24.4F) + 0.85F * Mth.sin(t2 * Mth.PI + i);
                float wz = 7.4F + 0.9F * Mth.cos(time * 0.2F + i * 2.1F);
                float sz = danger ? 0.34F : 0.30F;
                int col = danger ? ((i & 1) == 0 ? 0xFFFF3878 : 0xFFC048FF)
                    : ((i & 1) == 0 ? 0xFFC088FF : 0xFF64F4FF);
                PixelMesh.box(vc, bp, wx - sz, wy - sz, wz - sz, wx + sz, wy + sz, wz + sz,
                    glowSprite, col, 0xF000F0);
            }
        }
    }

    /** Goggles on the golem's head: a dark strap, brass eyepiece housings and lenses
     * coloured by the machine state. */
    private static void renderThaumometerGoggles(PoseStack pose, MultiBufferSource buffers, int light,
                                                 boolean danger, boolean floorPaused, float time) {
        // Coordinates are pixels in the head pose supplied by CopperGolemPuppet; the left lens
        // changes colour with state, and the right lens flickers at brightness 0.7 to 1.0.
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite brassSprite = PixelMesh.sprite(MachineParts.BRASS);
        TextureAtlasSprite darkSprite = PixelMesh.sprite(MachineParts.DARK);
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);

        // Dark strap: both sides and the back.
        PixelMesh.box(vc, p, -4.35F, -3.55F, -5.05F, -4.12F, -2.25F, 5.25F, darkSprite, 0xFF6A482A, light);
        PixelMesh.box(vc, p,  4.12F, -3.55F, -5.05F,  4.35F, -2.25F, 5.25F, darkSprite, 0xFF6A482A, light);
        PixelMesh.box(vc, p, -4.35F, -3.55F,  5.12F,  4.35F, -2.25F, 5.38F, darkSprite, 0xFF6A482A, light);

        // Brass bridge and left eyepiece housing.
        PixelMesh.box(vc, p, -1.10F, -3.35F, -5.65F, 1.10F, -2.45F, -5.12F, brassSprite, 0xFFF5E2B8, light);
        PixelMesh.box(vc, p,  0.95F, -4.05F, -6.05F, 3.85F, -1.55F, -5.12F, brassSprite, 0xFFE6C068, light);

        // Left lens.
        int leftLens = danger ? 0xFFFF4878 : (floorPaused ? 0xFFF5B840 : 0xFF5CF6FF);
        PixelMesh.box(vc, p, 1.38F, -3.62F, -6.22F, 3.42F, -1.98F, -5.92F, glowSprite, leftLens, 0xF000F0);

        // Right eyepiece: housing, protruding tube and a flickering lens.
        PixelMesh.box(vc, p, -3.85F, -4.05F, -6.05F, -0.95F, -1.55F, -5.12F, brassSprite, 0xFFE6C068, light);
        PixelMesh.box(vc, p, -3.55F, -3.80F, -6.55F, -1.25F, -1.80F, -6.02F, brassSprite, 0xFFF5E2B8, light);
        // Right-lens brightness runs from 0.7 to 1.0 whatever the state; only its tint changes in
        // danger.
        float flicker = 0.85F + 0.15F * Mth.sin(time * 0.25F);
        int rightLens = danger ? PixelMesh.scaledRgb(0xD848FF, flicker)
            : PixelMesh.scaledRgb(0xFFC848, flicker);
        PixelMesh.box(vc, p, -3.15F, -3.45F, -6.70F, -1.65F, -2.15F, -6.45F, glowSprite, rightLens, 0xF000F0);
    }

    /** Vis rod held in the golem's hand: oak grip, copper shaft, brass bands and a glowing
     * tip toward -z. */
    private static void renderVisRod(PoseStack pose, MultiBufferSource buffers, int light,
                                     float work, boolean danger, float time) {
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose p = pose.last();
        // Shaft end in pixels. The far brass band (−9.9 to −9.1) overlaps it, and the glowing tip
        // starts exactly where that band ends (−9.9).
        float rod = 9.8F;
        PixelMesh.box(vc, p, -0.60F, -0.60F, -1.60F,
            0.60F, 0.60F, 1.80F, OAK, 0xFFFFFFFF, light);
        PixelMesh.box(vc, p, -0.45F, -0.45F, -rod,
            0.45F, 0.45F, -1.60F, MachineParts.COPPER, 0xFFF0B888, light);
        PixelMesh.box(vc, p, -0.78F, -0.78F, -7.20F,
            0.78F, 0.78F, -6.30F, MachineParts.BRASS, 0xFFF5E2B8, light);
        PixelMesh.box(vc, p, -0.88F, -0.88F, -9.90F,
            0.88F, 0.88F, -9.10F, MachineParts.BRASS, 0xFFF5E2B8, light);
        // The tip pulses faster in danger; otherwise its tint shows whether work exceeds 0.05.
        float pulse = 0.72F + 0.28F * Mth.sin(time * (danger ? 0.55F : 0.18F));
        int tipCol = danger ? PixelMesh.scaledRgb(0xFF3888, pulse)
            : PixelMesh.scaledRgb(work > 0.05F ? 0xC884FF : 0x8E74B8, pulse);
        PixelMesh.box(vc, p, -0.95F, -0.95F, -11.90F,
            0.95F, 0.95F, -9.90F, PixelMesh.sprite(GLOW), tipCol, 0xF000F0);
    }

    /**
     * Baked once into the shared cache with light 0. Layers from the bottom: dark slab 0–2 px,
     * inset brick body 2–13.4 px, dark cap 13.4–15 px; 1.6 px brass pillars fill the corners.
     */
    private static void bakePlinth(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        PixelMesh.box(vc, p, 0F, 0F, 0F, 16F, 2F, 16F, MachineParts.DARK, 0xFFFFFFFF, 0);
        // Brick body under a dark cap.
        PixelMesh.box(vc, p, 0.6F, 2F, 0.6F, 15.4F, 13.4F, 15.4F, MachineParts.BRICK, 0xFFC89A8A, 0);
        PixelMesh.box(vc, p, 0.2F, 13.4F, 0.2F, 15.8F, 15F, 15.8F, MachineParts.DARK, 0xFFFFFFFF, 0);

        // Four brass corner pillars.
        for (float[] c : new float[][]{{0.3F, 0.3F}, {14.1F, 0.3F}, {0.3F, 14.1F}, {14.1F, 14.1F}}) {
            PixelMesh.box(vc, p, c[0], 2F, c[1], c[0] + 1.6F, 13.4F, c[1] + 1.6F, MachineParts.BRASS, 0xFFD8B878, 0);
        }

        // Brass dial panel with a raised frame, flanked by two copper plates.
        PixelMesh.box(vc, p, 4.65F, 6.0499997F, 0.0F, 11.35F, 12.75F, 0.7F, MachineParts.BRASS, 0xFFE6C472, 0);
        float mx0 = 4.95F, my0 = 6.3499994F, mx1 = 11.05F, my1 = 12.12F;
        PixelMesh.box(vc, p, mx0, my0, -0.15F, mx1, my0 + 0.33F, 0.10F, MachineParts.BRASS, 0xFFF5E2B8, 0);
        PixelMesh.box(vc, p, mx0, my1, -0.15F, mx1, my1 + 0.33F, 0.10F, MachineParts.BRASS, 0xFFF5E2B8, 0);
        PixelMesh.box(vc, p, mx0, my0 + 0.33F, -0.15F, mx0 + 0.33F, my1, 0.10F, MachineParts.BRASS, 0xFFF5E2B8, 0);
        PixelMesh.box(vc, p, mx1 - 0.33F, my0 + 0.33F, -0.15F, mx1, my1, 0.10F, MachineParts.BRASS, 0xFFF5E2B8, 0);
        // Copper plates sit either side of the panel, symmetric about x = 8 (2.2–3.6 and
        // 12.4–13.8).
        PixelMesh.box(vc, p, 2.2F, 7.6F, 0.1F, 3.6F, 11.2F, 0.8F, MachineParts.COPPER, 0xFFFFFFFF, 0);
        PixelMesh.box(vc, p, 12.4F, 7.6F, 0.1F, 13.8F, 11.2F, 0.8F, MachineParts.COPPER, 0xFFFFFFFF, 0);
    }

    /**
     * Frame rings at 15–16 px and 25.6–26.6 px bracket the canopy drawn in render. The 1.2 px
     * pillars at 1.8 and 13.0 end at 14.2 px, inside the rings' 14.6 px edge. The brass cap, snow
     * layer and finial stack from 26.6 up to 30 px.
     */
    private static void bakeCondenser(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        // Lower and upper frame rings joined by corner pillars.
        PixelMesh.box(vc, p, 1.4F, 15F, 1.4F, 14.6F, 16F, 14.6F, MachineParts.FRAME, 0xFFFFFFFF, 0);
        PixelMesh.box(vc, p, 1.4F, 25.6F, 1.4F, 14.6F, 26.6F, 14.6F, MachineParts.FRAME, 0xFFFFFFFF, 0);
        for (float[] c : FRAME_CORNERS) {
            PixelMesh.box(vc, p, c[0], 16F, c[1], c[0] + 1.2F, 25.6F, c[1] + 1.2F, MachineParts.FRAME, 0xFFFFFFFF, 0);
        }
        // Brass cap under a snow layer.
        PixelMesh.box(vc, p, 1.8F, 26.6F, 1.8F, 14.2F, 27.6F, 14.2F, MachineParts.BRASS, 0xFFE0BC70, 0);
        PixelMesh.box(vc, p, 1.0F, 27.6F, 1.0F, 15.0F, 28.8F, 15.0F, MachineParts.SNOW, 0xFFFFFFFF, 0);
        for (float[] i : ICICLES) {
            // Icicles hanging along two eaves.
            PixelMesh.box(vc, p, i[0], 27.6F - i[1], 0.8F, i[0] + 0.65F, 27.6F, 1.45F, MachineParts.ICE, 0xFFFFFFFF, 0);
            PixelMesh.box(vc, p, 0.8F, 27.6F - i[1] * 0.8F, i[0], 1.45F, 27.6F, i[0] + 0.65F, MachineParts.ICE, 0xFFFFFFFF, 0);
        }
        // Brass finial with an ice top.
        PixelMesh.box(vc, p, 6.8F, 28.8F, 6.8F, 9.2F, 29.8F, 9.2F, MachineParts.BRASS, 0xFFFFFFFF, 0);
        PixelMesh.box(vc, p, 6.4F, 29.4F, 6.4F, 9.6F, 30F, 9.6F, MachineParts.ICE, 0xFFFFFFFF, 0);
    }

    /** Flat ring in the local XY plane (origin centre), as 12 segments with four brass
     * nodes. */
    private static void bakeArmillaryRing(VertexConsumer vc, PoseStack pose, float radius, float thickness) {
        // Twelve straight segments of 30° each, joined end to end around the circle; limb takes
        // the whole PoseStack rather than a single Pose.
        int segs = 12;
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            PixelMesh.limb(vc, pose,
                Mth.cos(a0) * radius, Mth.sin(a0) * radius, 0.0F,
                Mth.cos(a1) * radius, Mth.sin(a1) * radius, 0.0F,
                thickness, MachineParts.BRASS, 0);
        }
        PoseStack.Pose p = pose.last();
        // Nodes at 0°, 90°, 180° and 270° are cubes of half-size 0.72 × thickness; for the outer
        // ring that is 0.72 × 0.72 ≈ 0.52 px.
        float r = thickness * 0.72F;
        for (int i = 0; i < 4; i++) {
            float a = i * Mth.HALF_PI;
            float cx = Mth.cos(a) * radius;
            float cy = Mth.sin(a) * radius;
            PixelMesh.box(vc, p, cx - r, cy - r, -r, cx + r, cy + r, r, MachineParts.BRASS, 0xFFF5E2B8, 0);
        }
    }

    /**
     * The balcony hangs off the x = 0 side of the model: the floor runs from x −5.2 to 1.4 px at
     * 17.6 px height. balconyTurn's rotation moves it to another side.
     */
    private static void bakeBalcony(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        // Balcony floor.
        MachineParts.platform(vc, pose, -5.2F, 1.4F, 17.6F, 3.6F, 10.2F, 13.8F, 0.4F, 0);
        // Two brass rail posts and a top rail on the outer side.
        float railY = 17.6F, top = 20F;
        // Posts at z 3.5 and 9.6 on the outer edge carry a top rail that ends at 20 px.
        for (float z : new float[]{3.5F, 9.6F}) {
            PixelMesh.box(vc, p, -5.3F, railY, z, -4.6F, top, z + 0.7F, MachineParts.BRASS, 0xFFF5E2B8, 0);
        }
        PixelMesh.box(vc, p, -5.2F, top - 0.5F, 3.6F, -4.7F, top, 10.2F, MachineParts.BRASS, 0xFFE8C878, 0);
    }

    /** Brass feed pipes from the root block to each adjacent cryo jar's lower half. */
    private static void renderJarPipes(VertexConsumer vc, PoseStack.Pose p, Level level,
                                       BlockPos base, int light) {
        // Runs in world axes with the unrotated pose, so each pipe points at the real neighbour.
        // Only a jar's lower half gets a pipe, so a two-block jar gets one pipe.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos cursor = base.mutable().move(d);
            BlockState jar = level.getBlockState(cursor);
            // HALF is read only after the instanceof check confirms the block is a cryo jar.
            if (!(jar.getBlock() instanceof CryoJarBlock)
                || jar.getValue(CryoJarBlock.HALF) != DoubleBlockHalf.LOWER) {
                continue;
            }
            // Brass riser, overhead run out toward the jar, and its top rail.
            float y0 = 25.8F, yMid = 27.6F, yHi = 34.2F;
            // Two overlapping risers rise from 25.8 px. The overhead run reaches 17.4 px from the
            // centre, 9.4 px into the neighbour and past its centre at 16 px. The fitting spans
            // 14.8–17.2 px over that centre, from 31.4 up to y0 + 8.2 = 34.0 px.
            pipeRun(vc, p, d, 5.8F, 8.2F, 0.95F, y0, yMid, MachineParts.BRASS, 0xFFFFFFFF, light);
            pipeRun(vc, p, d, 6.2F, 8.2F, 0.95F, y0, yHi, MachineParts.BRASS, 0xFFFFFFFF, light);
            pipeRun(vc, p, d, 6.2F, 17.4F, 1.0F, 32.4F, yHi, MachineParts.BRASS, 0xFFE8C878, light);
            // Ice sleeve on the overhead run.
            pipeRun(vc, p, d, 10.6F, 12.2F, 1.3F, 32.1F, yHi + 0.3F, MachineParts.ICE, 0xFFFFFFFF, light);
            // Fitting above the jar.
            pipeRun(vc, p, d, 14.8F, 17.2F, 1.2F, 31.4F, y0 + 8.2F, MachineParts.BRASS, 0xFFFFFFFF, light);
        }
    }

    /**
     * Builds a box along direction d with its span mirrored for negative directions so min stays
     * below max. Example: EAST with u 6.2–17.4 gives x 14.2–25.4; WEST gives x −9.4–1.8. The span
     * goes on X or Z by the axis of d, centred on 8 across it.
     */
    private static void pipeRun(VertexConsumer vc, PoseStack.Pose p, Direction d, float u0, float u1,
                                float halfW, float y0, float y1, Identifier tex, int tint, int light) {
        // u0..u1 along d from the block centre, halfW across it (pixels).
        float a0 = 8.0F + (d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? u0 : -u1);
        float a1 = 8.0F + (d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? u1 : -u0);
        if (d.getAxis() == Direction.Axis.X) {
            PixelMesh.box(vc, p, a0, y0, 8.0F - halfW, a1, y1, 8.0F + halfW, tex, tint, light);
        } else {
            PixelMesh.box(vc, p, 8.0F - halfW, y0, a0, 8.0F + halfW, y1, a1, tex, tint, light);
        }
    }
}
