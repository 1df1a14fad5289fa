/*
 * Draws the calculator's animated machinery: on two opposite sides, counting drums and pinions,
 * plus four side gears at each end, all turned from one shared angle, along with the Foreman and
 * the displayed item, which rise above the block as spin increases. render reads interpolated spin
 * values from the block entity and picks a light level from the neighbouring blocks. It then
 * advances a per-block-entity angle kept in a weak map and draws lazily baked drum and gear
 * meshes. Every call reuses the static scratch vector and position. clearBaked drops both the
 * baked meshes and the stored angles.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CryoCalculatorBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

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
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * CryoCalculator: spinning counting drums and ticking calculator wheels,
 * plus the Foreman from {@link SnowCrew} and the displayed item floating
 * above the block.
 */
public class CryoCalculatorRenderer extends LegacyBer<CryoCalculatorBlockEntity> {

    private static final Identifier DRUM_BRASS = PixelMesh.modBlock("calc_drum_brass");
    private static final Identifier GEAR_COPPER = PixelMesh.modBlock("calc_gear_copper");
    private static final Identifier BRASS = PixelMesh.modBlock("calc_brass");
    private static final Identifier IRON = PixelMesh.modBlock("calc_iron");
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Positions are in sixteenths of a block; renderClockwork multiplies them by 0.0625. DRUM_Y
     * gives three drum heights and DRUM_Z the two sides.
     */
    private static final float[] DRUM_Y = {4.5f, 6.65f, 8.8f};
    private static final float[] DRUM_Z = {3.1f, 12.9f};
    /**
     * Multiplies the shared angle per drum, and a negative ratio reverses direction: at angle 100,
     * the drums sit at 100°, -65° and 40°.
     */
    private static final float[] DRUM_RATIO = {1.0f, -0.65f, 0.40f};
    private static final float[] PINION_X = {3.55f, 12.45f};
    private static final float[] PINION_Y = {5.58f, 7.72f};
    private static final float[] SIDE_X = {2.72f, 13.28f};

    /**
     * atlasMark is the brass sprite seen at bake time; meshes() compares it by identity to detect
     * that the atlas changed.
     */
    private record Meshes(
            TextureAtlasSprite atlasMark,
            BerBuffers.Baked countingDrum,
            BerBuffers.Baked sideGear) {
    }

    /**
     * lastTick starts at Long.MIN_VALUE to mean "not yet seen", so the first frame records the
     * tick without moving the angle.
     */
    private static final class ClockworkState {
        long lastTick = Long.MIN_VALUE;
        float angle;
    }

    /**
     * PROJ is written in render, read by SnowCrew and then used to place the item; LIGHT_POS is
     * overwritten for each neighbour in bayLight.
     */
    private static final Vector3f PROJ = new Vector3f();
    private static final BlockPos.MutableBlockPos LIGHT_POS = new BlockPos.MutableBlockPos();
    /**
     * Weak keys let a block entity's state disappear once nothing else refers to it.
     */
    private static final Map<CryoCalculatorBlockEntity, ClockworkState> CLOCKWORK = new WeakHashMap<>();
    private static Meshes meshes;

    public CryoCalculatorRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Besides forcing a rebake, this resets every drum angle to zero.
     */
    public static void clearBaked() {
        meshes = null;
        CLOCKWORK.clear();
    }

    /**
     * A different sprite object for the brass texture rebakes both meshes together.
     */
    private static Meshes meshes() {
        TextureAtlasSprite mark = PixelMesh.sprite(BRASS);
        if (meshes == null || meshes.atlasMark() != mark) {
            meshes = new Meshes(mark,
                    BerBuffers.bake(CryoCalculatorRenderer::bakeCountingDrum),
                    BerBuffers.bake(CryoCalculatorRenderer::bakeSideGear));
        }
        return meshes;
    }

    /**
     * Bakes the drum centred on the origin along X: an iron axle, two brass end rings and eight
     * ribs spaced 45° around X.
     */
    private static void bakeCountingDrum(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite drum = PixelMesh.sprite(DRUM_BRASS);
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        PixelMesh.box(vc, pose.last(), -3.5f, -0.22f, -0.22f, 3.5f, 0.22f, 0.22f, iron, WHITE, 0);
        PixelMesh.box(vc, pose.last(), -2.95f, -0.82f, -0.82f, -2.65f, 0.82f, 0.82f, brass, WHITE, 0);
        PixelMesh.box(vc, pose.last(), 2.65f, -0.82f, -0.82f, 2.95f, 0.82f, 0.82f, brass, WHITE, 0);
        for (int i = 0; i < 8; i++) {
            // Odd ribs are pulled in by 0.025 at each end, so rib 0 spans -2.64..2.64 and rib 1
            // spans -2.615..2.615.
            float dx = i % 2 == 0 ? 0.0f : 0.025f;
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(i * 45.0f));
            PixelMesh.box(vc, pose.last(), -2.64f + dx, 0.34f, -0.32f, 2.64f - dx, 0.66f, 0.32f, drum, WHITE, 0);
            PixelMesh.box(vc, pose.last(), -2.48f + dx, 0.66f, -0.15f, 2.48f - dx, 0.86f, 0.15f, drum, WHITE, 0);
            pose.popPose();
        }
    }

    /**
     * Stacks iron, brass and copper discs around X and adds eight teeth at 45° steps; even teeth
     * span -0.22..0.22 and odd teeth -0.19..0.19.
     */
    private static void bakeSideGear(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite copper = PixelMesh.sprite(GEAR_COPPER);
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        PixelMesh.box(vc, pose.last(), -0.42f, -0.20f, -0.20f, 0.42f, 0.20f, 0.20f, iron, WHITE, 0);
        PixelMesh.box(vc, pose.last(), -0.34f, -0.36f, -0.36f, 0.34f, 0.36f, 0.36f, brass, WHITE, 0);
        PixelMesh.box(vc, pose.last(), -0.24f, -0.76f, -0.76f, 0.24f, 0.76f, 0.76f, copper, WHITE, 0);
        for (int tooth = 0; tooth < 8; tooth++) {
            float tx = tooth % 2 == 0 ? 0.02f : 0.05f;
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(tooth * 45.0f));
            PixelMesh.box(vc, pose.last(), -0.24f + tx, 0.74f, -0.17f,
                    0.24f - tx, 1.06f, 0.17f, copper, WHITE, 0);
            pose.popPose();
        }
    }

    @Override
    public AABB getRenderBoundingBox(CryoCalculatorBlockEntity be) {
        // Reaches 1.4 above the block cell, to 2.4, covering the floating point, which peaks at
        // 1.0 + 0.78 + 0.03 = 1.81.
        return new AABB(be.getBlockPos()).expandTowards(0, 1.4, 0);
    }

    public int getViewDistance() {
        return 48;
    }

    @Override
    public void render(CryoCalculatorBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        if (level == null) return;
        long gameTime = level.getGameTime();
        // Wrapping at 72000 keeps the float small enough that the partial-tick fraction still
        // registers.
        float time = gameTime % 72000L + partialTick;
        float spin = Mth.lerp(partialTick, be.spinPrev, be.spin);
        float foreman = Mth.lerp(partialTick, be.foremanPrev, be.foreman);
        // The Foreman is lit from the block above, while the machinery uses bayLight.
        int topLight = LevelRenderer.getLightCoords(level, be.getBlockPos().above());

        // Light the machinery with the brightest light around the block,
        // never darker than a small floor that rises while spinning.
        int bayLight = bayLight(level, be.getBlockPos(), spin);
        // Must run before renderClockwork, which draws at the angle this returns.
        float drumAngle = advanceClockwork(be, gameTime, partialTick, spin);
        renderClockwork(pose, buffers, bayLight, drumAngle);

        // The Foreman and the displayed item rise with the spin
        // (and vanish when it stops).
        float appear = PixelMesh.smoothstep(spin);
        // Bobs ±0.03 blocks, with a period of about 63 ticks (2π / 0.1).
        float bob = Mth.sin(time * 0.1f) * 0.03f;
        // When appear is 0, the point sits at 1.0 + bob; at full spin it sits at 1.78 + bob.
        PROJ.set(0.5f, 1.0f + 0.78f * appear + bob, 0.5f);
        SnowCrew.render(pose, buffers, topLight, time, be.getBlockPos().asLong(), 1.0f, spin, foreman, PROJ);

        ItemStack s = be.clientDisplayItem();
        // Below 0.005 the item would be scaled to almost nothing, so it is skipped.
        if (!s.isEmpty() && appear > 0.005f) {
            // Block items get 0.50 and other items 0.42, times appear; at appear 0.5, a block item
            // draws at 0.25.
            float si = (s.getItem() instanceof BlockItem ? 0.50f : 0.42f) * appear;
            pose.pushPose();
            pose.translate(PROJ.x, PROJ.y, PROJ.z);
            // 3° per tick gives a full turn every 120 ticks.
            pose.mulPose(Axis.YP.rotationDegrees(time * 3.0f));
            pose.scale(si, si, si);
            BerBuffers.item(buffers, s, ItemDisplayContext.FIXED, LightTexture.FULL_BRIGHT, pose, level, 0);
            pose.popPose();
        }
    }

    private static float advanceClockwork(CryoCalculatorBlockEntity be, long gameTime,
                                          float partialTick, float spin) {
        // Ranges from 0.25° per tick at rest to 4.75° at spin 1, so the clockwork always creeps.
        float speed = 0.25f + 4.5f * spin;
        ClockworkState state = CLOCKWORK.computeIfAbsent(be, k -> new ClockworkState());
        if (state.lastTick == Long.MIN_VALUE) {
            state.lastTick = gameTime;
        } else if (gameTime != state.lastTick) {
            // If game time goes backwards, dt is negative and only lastTick is reset. A 10-tick
            // gap at spin 0.5 adds 2.5 × 4 = 10°.
            long dt = gameTime - state.lastTick;
            if (dt > 0) {
                // Catch up at most four ticks after a gap. Wrapped at 7200 degrees, where every
                // drum and gear ratio completes whole turns.
                state.angle = (state.angle + speed * Math.min(4, dt)) % 7200.0f;
            }
            state.lastTick = gameTime;
        }
        // The partial-tick share is added to the returned value only and never stored, so it is
        // not counted twice.
        return state.angle + speed * partialTick;
    }

    private static void renderClockwork(PoseStack pose, MultiBufferSource buffers, int light,
                                        float angle) {
        Meshes shapes = meshes();
        RenderType cutout = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        // Side 0 turns forward and side 1 is mirrored with dir = -1, so the two faces run opposite
        // ways.
        for (int side = 0; side < DRUM_Z.length; side++) {
            float dir = side == 0 ? 1.0f : -1.0f;
            float z = DRUM_Z[side];
            for (int i = 0; i < DRUM_Y.length; i++) {
                pose.pushPose();
                pose.translate(0.5f, DRUM_Y[i] * 0.0625f, z * 0.0625f);
                pose.mulPose(Axis.XP.rotationDegrees(angle * DRUM_RATIO[i] * dir));
                shapes.countingDrum().draw(buffers, cutout, pose.last(), light, 0);
                pose.popPose();
            }
            for (int px = 0; px < PINION_X.length; px++) {
                for (int py = 0; py < PINION_Y.length; py++) {
                    // Pinions alternate in a checkerboard: (0,0) and (1,1) turn at +1.25, while
                    // (0,1) and (1,0) turn at -1.25 with a 22.5° offset, half of the 45° tooth
                    // spacing.
                    float gearDir = (px + py) % 2 == 0 ? 1.25f : -1.25f;
                    float phaseOffset = (px + py) % 2 == 0 ? 0.0f : 22.5f;
                    pose.pushPose();
                    pose.translate(PINION_X[px] * 0.0625f, PINION_Y[py] * 0.0625f, z * 0.0625f);
                    pose.scale(0.85f, 0.85f, 0.85f);
                    pose.mulPose(Axis.XP.rotationDegrees(angle * gearDir + phaseOffset));
                    shapes.sideGear().draw(buffers, cutout, pose.last(), light, 0);
                    pose.popPose();
                }
            }
        }
        // At each end, large gears (scale 1.0, ratio 1.1) and small gears (scale 0.8, ratio 1.4)
        // sit on a 2×2 grid; gears of the same size face each other diagonally and turn in
        // opposite directions.
        for (int sx = 0; sx < SIDE_X.length; sx++) {
            float x = SIDE_X[sx];
            drawSideGear(pose, buffers, cutout, shapes.sideGear(), light, x, 5.0f, 5.6f, 1.0f, angle * 1.1f);
            drawSideGear(pose, buffers, cutout, shapes.sideGear(), light, x, 10.0f, 10.4f, 1.0f, -angle * 1.1f + 22.5f);
            drawSideGear(pose, buffers, cutout, shapes.sideGear(), light, x, 5.0f, 10.4f, 0.8f, angle * 1.4f + 22.5f);
            drawSideGear(pose, buffers, cutout, shapes.sideGear(), light, x, 10.0f, 5.6f, 0.8f, -angle * 1.4f);
        }
    }

    /**
     * Push and pop leave the caller's pose unchanged after each gear.
     */
    private static void drawSideGear(PoseStack pose, MultiBufferSource buffers, RenderType cutout,
                                     BerBuffers.Baked gear, int light, float x, float y, float z,
                                     float scale, float deg) {
        pose.pushPose();
        pose.translate(x * 0.0625f, y * 0.0625f, z * 0.0625f);
        pose.scale(scale, scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(deg));
        gear.draw(buffers, cutout, pose.last(), light, 0);
        pose.popPose();
    }

    /**
     * The block-light floor is 5 at rest and 8 once spin exceeds 0.05. Block and sky light each
     * take the maximum over the six neighbours, so neighbours with (12,0) and (3,15) give
     * pack(12,15).
     */
    private static int bayLight(Level level, BlockPos pos, float spin) {
        int block = spin > 0.05f ? 8 : 5;
        int sky = 0;
        for (Direction face : Direction.values()) {
            LIGHT_POS.setWithOffset(pos, face);
            int coords = LevelRenderer.getLightCoords(level, LIGHT_POS);
            block = Math.max(block, LightCoordsUtil.block(coords));
            sky = Math.max(sky, LightCoordsUtil.sky(coords));
        }
        return LightCoordsUtil.pack(block, sky);
    }
}
