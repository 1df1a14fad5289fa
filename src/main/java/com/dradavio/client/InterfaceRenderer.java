/*
 * Draws the animated parts of the block entity: a spinning turbine on each face and a swinging
 * pendulum on each of the four horizontal faces. Render first tests all six faces against the
 * current pose and drops any face whose neighbour renders solid, packing the survivors into a
 * bitmask indexed by Direction ordinal. Both drawing loops read that mask. The two meshes are
 * baked into shared static buffers and rebaked when the brass sprite or either model's quad list
 * changes identity, or after clearBaked. Animation values are interpolated between the block
 * entity's previous-tick and current-tick fields.
 */
package com.dradavio.client;

import com.dradavio.blockentity.InterfaceBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.Sprites;
import com.dradavio.client.render.StandaloneModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Spins a turbine on each visible face and rocks a pendulum on each of the four
 * side faces. Faces that are culled or sit against a solid neighbour are skipped.
 */
public class InterfaceRenderer extends LegacyBer<InterfaceBlockEntity> {
    public static final Identifier TURBINE = StandaloneModels.TURBINE;
    public static final Identifier PENDULUM = StandaloneModels.PENDULUM;

    /**
     * Cached because Direction.values() returns a fresh array copy on every call, and render loops
     * over it twice per frame.
     */
    private static final Direction[] DIRS = Direction.values();

    /** Pendulum pivot {x in 16ths, z in 16ths, Y rotation in degrees}. */
    private static final float[][] METRONOMES = {{13.15f, 0.42f, 0}, {2.85f, 15.58f, 180}, {0.42f, 2.85f, 90}, {15.58f, 13.15f, -90}};

    /**
     * Face each entry of {@link #METRONOMES} sits on; the pendulum is only drawn
     * when that face is visible.
     */
    private static final Direction[] METRONOME_DIRS = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    /**
     * Pivot height in 16ths, like the METRONOMES coordinates; SWING is the peak angle in degrees
     * at activity 1.
     */
    private static final float PIVOT_Y = 5.2f;
    private static final float SWING = 11f;
    /**
     * Shared by every render call so that no neighbour position is allocated per face; its value
     * only matters inside the getBlockState call that sets it.
     */
    private static final BlockPos.MutableBlockPos SCRATCH_POS = new BlockPos.MutableBlockPos();

    /**
     * The three mark fields are identity keys recording which sprite and quad lists the two baked
     * buffers were built from.
     */
    private record Meshes(TextureAtlasSprite atlasMark, List<BakedQuad> turbineMark, List<BakedQuad> pendulumMark,
                          BerBuffers.Baked turbine, BerBuffers.Baked pendulum) {}
    private static Meshes meshes;

    /**
     * Compares by reference, so a new sprite or quad list instance (for example after a resource
     * reload) triggers a rebake even when its contents are equal.
     */
    private static Meshes meshes() {
        TextureAtlasSprite atlasMark = Sprites.block(MachineParts.BRASS);
        List<BakedQuad> turbineQuads = StandaloneModels.quads(TURBINE);
        List<BakedQuad> pendulumQuads = StandaloneModels.quads(PENDULUM);
        if (meshes == null || meshes.atlasMark() != atlasMark || meshes.turbineMark() != turbineQuads
                || meshes.pendulumMark() != pendulumQuads) {
            meshes = new Meshes(atlasMark, turbineQuads, pendulumQuads,
                    BerBuffers.bake((vc, p) -> StandaloneModels.render(p.last(), vc, turbineQuads,
                            1f, 1f, 1f, 0, OverlayTexture.NO_OVERLAY)),
                    BerBuffers.bake((vc, p) -> StandaloneModels.render(p.last(), vc, pendulumQuads,
                            1f, 1f, 1f, 0, OverlayTexture.NO_OVERLAY)));
        }
        return meshes;
    }

    /**
     * Drops the cache; the next meshes() call bakes both buffers again.
     */
    public static void clearBaked() { meshes = null; }

    public InterfaceRenderer(BlockEntityRendererProvider.Context ctx) {}

    public int getViewDistance() {
        return 36;
    }

    @Override
    public void render(InterfaceBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource bufferSource, int light, int overlay) {
        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();
        // Bit d.ordinal() is set when face d should be drawn; NORTH has ordinal 2, so a visible
        // north face sets bit 4.
        int visible = 0;
        for (Direction d : DIRS) {
            // Tests the face's centre point; for EAST, with step (1,0,0), that is (1.0, 0.5, 0.5).
            if (!MachineParts.isFaceVisible(pose, 0.5f + 0.5f * d.getStepX(),
                    0.5f + 0.5f * d.getStepY(),
                    0.5f + 0.5f * d.getStepZ(), d, -0.05)) {
                continue;
            }
            // With no level there is no neighbour to check, so the face counts as visible.
            if (level == null || !level.getBlockState(SCRATCH_POS.setWithOffset(pos, d)).isSolidRender()) {
                visible |= 1 << d.ordinal();
            }
        }
        // Returning here means the mesh cache is not touched when no face shows.
        if (visible == 0) return;
        Meshes baked = meshes();
        RenderType cutout = Sheets.cutoutBlockSheet();

        // partialTick 0 yields the previous-tick value and 1 the current one, which keeps motion
        // smooth between ticks.
        float spin = Mth.lerp(partialTick, be.spinPrev, be.spin);
        float activity = Mth.lerp(partialTick, be.activityPrev, be.activity);
        float phase = Mth.lerp(partialTick, be.phasePrev, be.phase);

        // Turbines on opposite faces spin in opposite directions.
        for (Direction d : DIRS) {
            if ((visible & 1 << d.ordinal()) == 0) continue;
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            // Rotates about the block centre so the turbine faces d; NORTH takes no rotation, so
            // it matches the model's own orientation.
            switch (d) {
                case SOUTH -> pose.mulPose(Axis.YP.rotationDegrees(180));
                case EAST -> pose.mulPose(Axis.YP.rotationDegrees(-90));
                case WEST -> pose.mulPose(Axis.YP.rotationDegrees(90));
                case UP -> pose.mulPose(Axis.XP.rotationDegrees(90));
                case DOWN -> pose.mulPose(Axis.XP.rotationDegrees(-90));
                default -> {}
            }
            // Opposite faces differ in ordinal parity (DOWN 0/UP 1, NORTH 2/SOUTH 3, WEST 4/EAST
            // 5), and the sign of the spin follows that parity.
            pose.mulPose(Axis.ZP.rotationDegrees(d.ordinal() % 2 == 0 ? spin : -spin));
            // Moves the origin back to the block corner so the model's 0..1 coordinates line up
            // with the block.
            pose.translate(-0.5, -0.5, -0.5);
            baked.turbine().draw(bufferSource, cutout, pose.last(), light, 0);
            pose.popPose();
        }

        // Pendulums swing with the activity, each a quarter period after the last.
        for (int i = 0; i < METRONOMES.length; i++) {
            if ((visible & 1 << METRONOME_DIRS[i].ordinal()) == 0) continue;
            float[] m = METRONOMES[i];
            // Each pendulum lags the previous one by π/2. With activity 0.5, i = 1 and phase 0,
            // the swing is 11 × 0.5 × sin(π/2) = 5.5 degrees.
            float swing = SWING * activity * Mth.sin(phase + i * Mth.HALF_PI);
            pose.pushPose();
            // For entry 0 the pivot is (13.15/16, 5.2/16, 0.42/16), about (0.822, 0.325, 0.026) in
            // block units. The model is then yawed by m[2] and swung about its local Z axis.
            pose.translate(m[0] / 16, PIVOT_Y / 16, m[1] / 16);
            pose.mulPose(Axis.YP.rotationDegrees(m[2]));
            pose.mulPose(Axis.ZP.rotationDegrees(swing));
            // Shifts the model so that its x/z centre lies on the pivot while its y origin stays
            // at pivot height.
            pose.translate(-0.5, 0, -0.5);
            baked.pendulum().draw(bufferSource, cutout, pose.last(), light, 0);
            pose.popPose();
        }
    }
}
