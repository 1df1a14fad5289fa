/*
 * Draws a pipe block entity's terminal plugs or warehouse docks with their decorations, an
 * optional heat lamp with a digit readout, a crystal load strip, a snowman and a swaying flag arm,
 * and the runners of nearby active pipes. Fixed geometry is baked once into a PipeMeshes record,
 * indexed by density and by direction or lamp axis, and is rebuilt only when the brass sprite or
 * the plug model's quad list changes identity or after clearBaked. shouldRender culls by distance
 * and content, then render draws plugs or docks, then the lamp, then runners. Lamp details share
 * one static scratch pose, so the digits and the strip must be drawn before it is reset for the
 * snowman and the arm.
 */
package com.dradavio.client;

import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.blocks.GolemProperties;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.dradavio.client.render.Sprites;
import com.dradavio.client.render.StandaloneModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Block entity renderer for the Snow Pipe: terminal plugs, warehouse docks and
 * their decorations, the heat lamp with its load readout, and the flowing
 * runners.
 */
public class SnowPipeRenderer extends LegacyBer<PipeBlockEntity> {

    /**
     * Public aliases of the standalone model ids; PLUG_BASIC's quad list also serves as one of the
     * cache keys checked in pipeMeshes.
     */
    public static final Identifier PLUG_BASIC = StandaloneModels.PLUG_BASIC;
    public static final Identifier PLUG_DENSE = StandaloneModels.PLUG_DENSE;
    public static final Identifier DOCK_BASIC = StandaloneModels.DOCK_BASIC;
    public static final Identifier DOCK_DENSE = StandaloneModels.DOCK_DENSE;

    // ---- textures ----
    /**
     * Flap counter digits 0-9, laid out left to right across the texture.
     */
    private static final Identifier PIPE_FLAP_DIGITS = Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/pipe_flap_digits.png");
    /**
     * Sprites for the lamp details, fetched through PixelMesh.sprite or passed as identifiers
     * straight to PixelMesh.box.
     */
    private static final Identifier TALLY_CRYSTAL = PixelMesh.modBlock("pipe_tally_crystal");

    private static final Identifier TALLY_LANTERN = PixelMesh.modBlock("pipe_tally_lantern");
    private static final Identifier TALLY_SNOW   = PixelMesh.modBlock("pipe_tally_snow");

    private static final Identifier TALLY_DARK   = PixelMesh.modBlock("pipe_tally_dark");
    private static final Identifier TALLY_SCARF  = PixelMesh.modBlock("pipe_tally_scarf");
    private static final Identifier TALLY_CARROT = PixelMesh.modBlock("pipe_tally_carrot");
    private static final Identifier TALLY_WALNUT = PixelMesh.modBlock("pipe_tally_walnut");
    private static final Identifier TALLY_BRASS  = PixelMesh.modBlock("pipe_tally_brass");
    private static final Identifier TALLY_FLAG   = PixelMesh.modBlock("pipe_tally_flag");

    // Crystal load-strip colours.
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * ARGB tints: CRYSTAL_DIM marks the unfilled part of the strip, and the other three are picked
     * by fill ratio in renderCrystalLoadStrip.
     */
    private static final int CRYSTAL_DIM     = 0xFF283642;
    private static final int CRYSTAL_CYAN    = 0xFF6EF0FF;
    private static final int CRYSTAL_AMBER   = 0xFFFFC458;
    private static final int CRYSTAL_CRIMSON = 0xFFFF5244;

    // Direction order DOWN, UP, NORTH, SOUTH, WEST, EAST; bit i of a terminal
    // mask stands for DIRS[i].
    static final Direction[] DIRS = Direction.values();

    // Quarter turn for X-axis lamps and the flag arm's yaw.
    private static final org.joml.Quaternionf ROT_LAMP_X = com.mojang.math.Axis.YP.rotationDegrees(-90f);
    /**
     * Applied at the arm's hub before the load-driven pitch, so the arm swings in a plane turned
     * 48 degrees from the lamp face.
     */
    private static final org.joml.Quaternionf ROT_FLAG_YAW = com.mojang.math.Axis.YP.rotationDegrees(-48f);

    // Scratch pose reused for the lamp's detail parts.
    private static final com.mojang.blaze3d.vertex.PoseStack LAMP_POSE = new com.mojang.blaze3d.vertex.PoseStack();

    /**
     * Squared cutoffs compared against squared camera distances, so no square root is taken; for
     * example 28 * 28 = 784 hides warehouse decorations beyond 28 blocks.
     */
    private static final double WAREHOUSE_DECOR_SIGHT_SQ = 28.0 * 28.0;
    private static final double LAMP_DETAIL_SIGHT_SQ = 28.0 * 28.0;
    /**
     * Shared by shouldRender and render, so a pipe kept visible for its terminals or lamp still
     * skips runners past 32 blocks.
     */
    private static final double RUNNER_SIGHT_SQ = 32.0 * 32.0;
    private static final double VIEW_SIGHT_SQ = 48.0 * 48.0; // view distance 48

    /**
     * Lazily built cache, null until first use and again after clearBaked.
     */
    private static PipeMeshes pipeMeshes;

    /** Geometry tessellated once per orientation, reused every frame. */
    private record PipeMeshes(TextureAtlasSprite atlasMark, java.util.List<BakedQuad> modelMark,
                              BerBuffers.Baked[][] plugs, BerBuffers.Baked[][] docks,
                              BerBuffers.Baked[][] warehouseDecor,
                              BerBuffers.Baked[][] warehouseWarm,
                              BerBuffers.Baked[][] lamps,
                              BerBuffers.Baked[][] lampWarm,
                              // [dense][axisX]; wide variants for three-digit
                              // loads.
                              BerBuffers.Baked[][] lampsWide,
                              BerBuffers.Baked[][] lampWarmWide,
                              BerBuffers.Baked snowman, BerBuffers.Baked flagArm) {
    }

    /**
     * Returns the cached meshes, rebuilding them when the current brass sprite or plug quad list
     * is a different object from the one recorded. A new object there follows a reload of atlases
     * or models, and the old baked buffers would then point at stale UVs. The comparison is by
     * reference, so an equal but new list still causes a rebuild.
     */
    private static PipeMeshes pipeMeshes() {
        TextureAtlasSprite atlasMark = Sprites.block(MachineParts.BRASS);
        java.util.List<BakedQuad> modelMark = StandaloneModels.quads(PLUG_BASIC);
        if (pipeMeshes == null || pipeMeshes.atlasMark() != atlasMark || pipeMeshes.modelMark() != modelMark) {
            // Per-face arrays are [density][direction ordinal] with 2 × 6 slots; the lamp arrays
            // below are [density][axis] with 2 × 2 slots.
            BerBuffers.Baked[][] plugs = new BerBuffers.Baked[2][DIRS.length];
            BerBuffers.Baked[][] docks = new BerBuffers.Baked[2][DIRS.length];
            BerBuffers.Baked[][] warehouseDecor = new BerBuffers.Baked[2][DIRS.length];
            BerBuffers.Baked[][] warehouseWarm = new BerBuffers.Baked[2][DIRS.length];
            BerBuffers.Baked[][] lamps = new BerBuffers.Baked[2][2];
            BerBuffers.Baked[][] lampWarm = new BerBuffers.Baked[2][2];
            BerBuffers.Baked[][] lampsWide = new BerBuffers.Baked[2][2];
            BerBuffers.Baked[][] lampWarmWide = new BerBuffers.Baked[2][2];
            // d = 0 builds the basic variants and d = 1 the dense ones, matching the dIdx used at
            // draw time.
            for (int d = 0; d < 2; d++) {
                boolean dense = d == 1;
                Identifier plugId = dense ? PLUG_DENSE : PLUG_BASIC;
                Identifier dockId = dense ? DOCK_DENSE : DOCK_BASIC;
                // Wide lamp models are used for three-digit loads.
                Identifier lampId = dense ? StandaloneModels.LAMP_DENSE : StandaloneModels.LAMP_BASIC;
                Identifier lampWideId = dense ? StandaloneModels.LAMP_DENSE_WIDE : StandaloneModels.LAMP_BASIC_WIDE;
                // Each direction gets its own bake; dir is captured as a final local so every
                // lambda keeps its own face.
                for (int i = 0; i < DIRS.length; i++) {
                    final Direction dir = DIRS[i];
                    plugs[d][i] = BerBuffers.bake((vc, p) -> {
                        Quads.orient(p, dir);
                        StandaloneModels.render(p.last(), vc, plugId, 1f, 1f, 1f, 0, OverlayTexture.NO_OVERLAY);
                    });
                    docks[d][i] = BerBuffers.bake((vc, p) -> {
                        Quads.orient(p, dir);
                        StandaloneModels.render(p.last(), vc, dockId, 1f, 1f, 1f, 0, OverlayTexture.NO_OVERLAY);
                    });
                    // UP and DOWN leave warehouseDecor and warehouseWarm null;
                    // renderPlugsAndWarehouses tests warehouseDecor for null before drawing either
                    // array.
                    if (dir.getAxis().isHorizontal()) {
                        warehouseDecor[d][i] = BerBuffers.bake((vc, p) -> {
                            Quads.orient(p, dir);
                            PipeWarehouseRenderer.bakeDecorations(p, vc, dense, false);
                        });
                        // The warm pass bakes the same decorations with the last flag true; it is
                        // drawn at full brightness, unlike the plain pass.
                        warehouseWarm[d][i] = BerBuffers.bake((vc, p) -> {
                            Quads.orient(p, dir);
                            PipeWarehouseRenderer.bakeDecorations(p, vc, dense, true);
                        });
                    }
                }
                // ax = 0 is the Z-axis lamp, left as modelled, and ax = 1 the X-axis lamp, turned
                // a quarter turn by orientLampPose.
                for (int ax = 0; ax < 2; ax++) {
                    final boolean axisX = ax == 1;
                    lamps[d][ax] = BerBuffers.bake((vc, p) -> {
                        orientLampPose(p, axisX);
                        StandaloneModels.render(p.last(), vc, lampId, 1f, 1f, 1f, 0, OverlayTexture.NO_OVERLAY);
                    });
                    // The lantern cores are baked apart from the shell so they can be drawn at
                    // 0xF000F0 while the shell takes world light.
                    lampWarm[d][ax] = BerBuffers.bake((vc, p) -> {
                        orientLampPose(p, axisX);
                        bakeLanternCores(p.last(), vc, dense, false);
                    });
                    lampsWide[d][ax] = BerBuffers.bake((vc, p) -> {
                        orientLampPose(p, axisX);
                        StandaloneModels.render(p.last(), vc, lampWideId, 1f, 1f, 1f, 0, OverlayTexture.NO_OVERLAY);
                    });
                    lampWarmWide[d][ax] = BerBuffers.bake((vc, p) -> {
                        orientLampPose(p, axisX);
                        bakeLanternCores(p.last(), vc, dense, true);
                    });
                }
            }
            // A single snowman and arm are baked at their own origins; orientation, position and
            // the arm's pitch are applied through the pose at draw time.
            BerBuffers.Baked snowman = BerBuffers.bake(SnowPipeRenderer::bakeCupolaSnowman);
            BerBuffers.Baked flagArm = BerBuffers.bake(SnowPipeRenderer::bakeSemaphoreArm);
            // The sprite and quad list are stored with the meshes so the next call can detect a
            // reload.
            pipeMeshes = new PipeMeshes(atlasMark, modelMark, plugs, docks, warehouseDecor,
                    warehouseWarm, lamps, lampWarm, lampsWide, lampWarmWide, snowman, flagArm);
        }
        return pipeMeshes;
    }

    /**
     * Turns X-axis lamps a quarter turn about the block centre when baking.
     */
    private static void orientLampPose(PoseStack p, boolean axisX) {
        // Translating to the centre, rotating, then translating back keeps the turned model inside
        // the same block cell.
        if (axisX) {
            p.translate(0.5f, 0.5f, 0.5f);
            p.mulPose(ROT_LAMP_X);
            p.translate(-0.5f, -0.5f, -0.5f);
        }
    }

    /**
     * Same transform for isolated parts under the lamp's current render pose.
     */
    private static void orientLampPose(PoseStack.Pose p, boolean axisX) {
        // The normal matrix gets only the rotation, since translations do not change normals;
        // without it, lighting on X-axis parts would face the wrong way.
        if (axisX) {
            p.pose().translate(0.5f, 0.5f, 0.5f).rotate(ROT_LAMP_X).translate(-0.5f, -0.5f, -0.5f);
            p.normal().rotate(ROT_LAMP_X);
        }
    }

    /**
     * The two lanterns as fullbright four-sided boxes, moved apart for wide
     * lamps.
     */
    private static void bakeLanternCores(PoseStack.Pose p, VertexConsumer vc, boolean dense, boolean wide) {
        // The lamp sits further out on dense pipes (bx 15.35 against 13.25); renderHeatLamp uses
        // the same offsets for every detail part.
        float bx = dense ? 15.35f : 13.25f;
        float dz = wide ? 1.6f : 0f;
        TextureAtlasSprite s = PixelMesh.sprite(TALLY_LANTERN);
        // Every face is emitted with full light 0xF000F0, so the cores glow whatever the world
        // light.
        float u0 = s.getU0(), v0 = s.getV0(), u1 = s.getU1(), v1 = s.getV1();
        float x0 = bx + 0.98f, x1 = bx + 1.78f;
        float y0 = 5.18f, y1 = 6.22f;
        // side -1 builds the near lantern and +1 the far one; a wide lamp pushes each outward by
        // 1.6, so the far box moves from 12.08–12.96 to 13.68–14.56.
        for (int side : new int[]{-1, 1}) {
            float z0 = side > 0 ? 12.08f + dz : 3.04f - dz;
            // Both ends are inset by 0.08, making the narrow far box 12.16 to 12.88.
            z0 += 0.08f;
            float z1 = side > 0 ? 12.96f + dz : 3.92f - dz;
            z1 -= 0.08f;
            // 4-quad box: +X, -X, -Z and +Z sides.
            PixelMesh.quad(vc, p,
                    x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, u0, v0, u1, v1, WHITE, 0xF000F0, 1f, 0f, 0f);
            PixelMesh.quad(vc, p,
                    x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, u0, v0, u1, v1, WHITE, 0xF000F0, -1f, 0f, 0f);
            PixelMesh.quad(vc, p,
                    x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, u0, v0, u1, v1, WHITE, 0xF000F0, 0f, 0f, -1f);
            PixelMesh.quad(vc, p,
                    x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, u0, v0, u1, v1, WHITE, 0xF000F0, 0f, 0f, 1f);
        }
    }

    /**
     * The cupola snowman, facing +X.
     */
    private static void bakeCupolaSnowman(VertexConsumer vc, PoseStack pose) {
        // Built in block units around the origin, with the face details (buttons, eyes, nose) on
        // the +X side; renderHeatLamp moves it into place.
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite snow = PixelMesh.sprite(TALLY_SNOW);
        TextureAtlasSprite dark = PixelMesh.sprite(TALLY_DARK);
        TextureAtlasSprite scarf = PixelMesh.sprite(TALLY_SCARF);
        // lower ball
        PixelMesh.box(vc, p, -0.45f, 0.00f, -0.45f, 0.45f, 0.64f, 0.45f, snow, WHITE, 0);
        PixelMesh.box(vc, p, -0.40f, 0.64f, -0.40f, 0.40f, 1.16f, 0.40f, snow, WHITE, 0); // upper ball
        PixelMesh.box(vc, p, 0.40f, 0.78f, -0.05f, 0.44f, 0.88f, 0.05f, dark, WHITE, 0); // button 1
        PixelMesh.box(vc, p, 0.40f, 0.96f, -0.05f, 0.44f, 1.06f, 0.05f, dark, WHITE, 0); // button 2
        PixelMesh.box(vc, p, -0.43f, 1.16f, -0.43f, 0.43f, 1.36f, 0.43f, scarf, WHITE, 0); // scarf
        PixelMesh.box(vc, p, 0.40f, 0.78f, 0.10f, 0.48f, 1.16f, 0.34f, scarf, WHITE, 0); // scarf tail
        PixelMesh.box(vc, p, -0.38f, 1.36f, -0.38f, 0.38f, 2.06f, 0.38f, snow, WHITE, 0); // head
        // coal eyes
        PixelMesh.box(vc, p, 0.38f, 1.74f, -0.24f, 0.42f, 1.86f, -0.12f, dark, WHITE, 0);
        PixelMesh.box(vc, p, 0.38f, 1.74f, 0.12f, 0.42f, 1.86f, 0.24f, dark, WHITE, 0);
        // carrot nose
        PixelMesh.box(vc, p, 0.38f, 1.60f, -0.06f, 0.72f, 1.72f, 0.06f, TALLY_CARROT, WHITE, 0);
        // top hat: brim, band and crown
        PixelMesh.box(vc, p, -0.48f, 2.06f, -0.48f, 0.48f, 2.18f, 0.48f, dark, WHITE, 0); // brim
        PixelMesh.box(vc, p, -0.36f, 2.18f, -0.36f, 0.36f, 2.30f, 0.36f, scarf, WHITE, 0);  // band
        PixelMesh.box(vc, p, -0.36f, 2.30f, -0.36f, 0.36f, 2.68f, 0.36f, dark, WHITE, 0);   // crown
        PixelMesh.box(vc, p, -0.08f, 0.66f, 0.40f, 0.12f, 1.12f, 0.58f, TALLY_WALNUT, WHITE, 0); // walnut stick
    }

    /**
     * The semaphore arm: walnut pole, brass mast and a double-sided flag.
     */
    private static void bakeSemaphoreArm(VertexConsumer vc, PoseStack pose) {
        // Built around its pivot at the origin, with the pole running toward -Z, so the pitch
        // about X at draw time raises or lowers the flag end.
        PoseStack.Pose p = pose.last();
        // pivot hub on the lamp face, pole sticking out toward -Z
        PixelMesh.box(vc, p, -0.07f, -0.22f, -0.46f, 0.07f, -0.04f, 0.00f, TALLY_WALNUT, WHITE, 0);
        PixelMesh.box(vc, p, -0.06f, -0.24f, -0.62f, 0.06f, -0.08f, -0.46f, TALLY_WALNUT, WHITE, 0);
        // brass mast
        PixelMesh.box(vc, p, -0.05f, -0.24f, -0.71f, 0.05f, 0.60f, -0.61f, TALLY_BRASS, WHITE, 0);
        // flag off the mast - double-sided quads, faces +X and -X (YZ plane).
        TextureAtlasSprite flag = PixelMesh.sprite(TALLY_FLAG);
        // The two quads sit 0.04 apart with opposite normals; the back quad swaps u0 and u1 to
        // match its reversed vertex order.
        float u0 = flag.getU0(), v0 = flag.getV0(), u1 = flag.getU1(), v1 = flag.getV1();
        // The flag runs from the mast at z -0.68 out to -1.26, 0.58 long and 0.46 tall.
        float fz1 = -0.68f, fz0 = -1.26f, fy0 = 0.12f, fy1 = 0.58f; // flag span
        PixelMesh.quad(vc, p,
                0.02f, fy0, fz1, 0.02f, fy0, fz0, 0.02f, fy1, fz0, 0.02f, fy1, fz1, u0, v0, u1, v1, WHITE, 0, 1f, 0f, 0f);
        PixelMesh.quad(vc, p,
                -0.02f, fy0, fz0, -0.02f, fy0, fz1, -0.02f, fy1, fz1, -0.02f, fy1, fz0, u1, v0, u0, v1, WHITE, 0, -1f, 0f, 0f);
    }

    /**
     * Holds no per-instance state; the meshes and the scratch pose are static.
     */
    public SnowPipeRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Kept equal to the 48 blocks of VIEW_SIGHT_SQ.
     */
    public int getViewDistance() {
        return 48;
    }

    /**
     * Nothing is drawn beyond 48 blocks. Pipes with terminals or a lamp always
     * draw inside that; others only when active within 32 blocks and a runner
     * may visit them.
     */
    @Override
    public boolean shouldRender(PipeBlockEntity be, Vec3 cameraPosition) {
        // Without a level there is nothing to look up, so the pipe is culled.
        Level level = be.getLevel();
        if (level == null) {
            return false;
        }
        BlockPos pos = be.getBlockPos();
        // The distance is measured to the block centre and stays squared for comparison.
        double distSq = cameraPosition.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (distSq > VIEW_SIGHT_SQ) {
            return false;
        }
        BlockState state = be.getBlockState();
        // Terminals or a lamp always draw; otherwise only a nearby active pipe
        // with a runner to show.
        if (be.cachedTerminalMask(state) != 0 || be.cachedHasLamp(state)) {
            return true;
        }
        // Written as a negated greater-than, so exactly 32 blocks (distSq 1024) still passes.
        // ACTIVE is checked with hasProperty first because getValue on a missing property throws.
        return !(distSq > RUNNER_SIGHT_SQ)
                && state.hasProperty(GolemProperties.ACTIVE)
                && state.getValue(GolemProperties.ACTIVE)
                && PipeRunners.mayVisit(level, pos, level.getGameTime());
    }

    /**
     * Drops the baked meshes so the next pipeMeshes call rebakes everything.
     */
    public static void clearBaked() {
        pipeMeshes = null;
    }

    /**
     * Clears the helper renderers' caches only; the baked meshes stay until clearBaked.
     */
    public static void clearCaches() {
        PipeWarehouseRenderer.clearCache();
        PipeRunnerRenderer.clearCache();
    }

    /**
     * The BE's cached terminal mask; bit i stands for DIRS[i].
     */
    static int terminalMask(PipeBlockEntity be, BlockState state) {
        return be.cachedTerminalMask(state);
    }

    /** The terminal directions, in DIRS order. */
    public static List<Direction> getTerminalDirections(PipeBlockEntity be, BlockState state) {
        // For example mask 0b001100 sets bits 2 and 3 and yields [NORTH, SOUTH]; the initial
        // capacity of 2 does not limit the count.
        int mask = terminalMask(be, state);
        List<Direction> terminals = new ArrayList<>(2);
        for (int i = 0; i < DIRS.length; i++) {
            if ((mask & (1 << i)) != 0) {
                terminals.add(DIRS[i]);
            }
        }
        return terminals;
    }

    /**
     * Whether the terminal on {@code dir} faces a warehouse container.
     */
    public static boolean isWarehouse(Level level, BlockPos pos, Direction dir) {
        return PipeWarehouseRenderer.isWarehouse(level, pos, dir);
    }

    @Override
    public void render(PipeBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        if (level == null) {
            return;
        }
        BlockState state = be.getBlockState();
        // The pose is camera-relative, so this is the squared distance from the camera to the
        // block centre.
        double distSq = MachineParts.cameraDistSq(pose, 0.5f, 0.5f, 0.5f);

        // 1) terminal plugs / warehouse docks + decorations.
        renderPlugsAndWarehouses(be, state, pose, buffers, light, distSq);

        // 2) the heat lamp: baked shell, load readout, snowman and flag arm.
        if (be.cachedHasLamp(state)) {
            // Lamp parts are drawn at any range shouldRender allows; renderHeatLamp itself trims
            // the detail.
            renderHeatLamp(be, level, state, partialTick, pose, buffers, light, distSq);
        }

        // 3) the flowing runners, close range and active pipes only.
        if (distSq > RUNNER_SIGHT_SQ) {
            return;
        }
        if (!state.hasProperty(GolemProperties.ACTIVE) || !state.getValue(GolemProperties.ACTIVE)) {
            return;
        }
        // Only reached for pipes within 32 blocks whose ACTIVE property is true.
        PipeRunnerRenderer.renderRunner(level, be.getBlockPos(), state, partialTick, pose, buffers, light);
    }

    private static void renderPlugsAndWarehouses(PipeBlockEntity be, BlockState state, PoseStack pose,
                                                 MultiBufferSource buffers, int light, double distSq) {
        // Pipes without terminals return before pipeMeshes, so they never trigger a bake.
        int mask = be.cachedTerminalMask(state);
        if (mask == 0) {
            return;
        }
        // Dense pipes select row 1 of every per-face array.
        int dIdx = be.cachedDense(state) ? 1 : 0;
        PipeMeshes meshes = pipeMeshes();
        // All plugs, docks and decorations go through the cutout block sheet that holds their
        // atlas sprites.
        RenderType cutout = Sheets.cutoutBlockSheet();
        PoseStack.Pose current = pose.last();
        BlockPos pos = be.getBlockPos();
        boolean nearDecor = distSq < WAREHOUSE_DECOR_SIGHT_SQ;

        for (int i = 0; i < DIRS.length; i++) {
            if ((mask & (1 << i)) == 0) {
                continue;
            }
            Direction d = DIRS[i];
            // The warehouse test runs per face on every frame, so a container placed or removed
            // swaps plug and dock at once.
            boolean warehouse = be.getLevel() != null
                    && PipeWarehouseRenderer.isWarehouse(be.getLevel(), pos, d);
            if (warehouse) {
                // Dock on every warehouse face; decorations only up close.
                meshes.docks()[dIdx][i].draw(buffers, cutout, current, light, 0);
                // Docks are drawn on every warehouse face; the null check skips decorations on UP
                // and DOWN, where none were baked.
                if (nearDecor && meshes.warehouseDecor()[dIdx][i] != null) {
                    meshes.warehouseDecor()[dIdx][i].draw(buffers, cutout, current, light, 0);
                    // The warm layer ignores world light and stays lit at 0xF000F0.
                    meshes.warehouseWarm()[dIdx][i].draw(buffers, cutout, current, 0xF000F0, 0);
                }
            } else {
                // Faces without a warehouse get a plain plug.
                meshes.plugs()[dIdx][i].draw(buffers, cutout, current, light, 0);
            }
        }
    }

    private static void renderHeatLamp(PipeBlockEntity be, Level level, BlockState state, float partialTick,
                                       PoseStack pose, MultiBufferSource buffers, int light, double distSq) {
        // Lamp meshes are picked by density and axis.
        boolean dense = be.cachedDense(state);
        int dIdx = dense ? 1 : 0;
        boolean axisX = be.cachedLampAxisX(state);
        int axIdx = axisX ? 1 : 0;

        // Load is clamped to 0..999; three-digit loads use the wide lamp.
        int load = Math.min(999, Math.max(0, be.lampLoad()));
        // For example a load of 100 or more switches to the wide shell, the wide lantern cores,
        // three digits and the longer strip.
        boolean wide = load >= 100;
        PipeMeshes meshes = pipeMeshes();
        PoseStack.Pose basePose = pose.last();
        RenderType cutout = Sheets.cutoutBlockSheet();

        // Shell at world light, lantern cores fullbright.
        ((wide ? meshes.lampsWide() : meshes.lamps())[dIdx][axIdx]).draw(buffers, cutout, basePose, light, 0);
        ((wide ? meshes.lampWarmWide() : meshes.lampWarm())[dIdx][axIdx]).draw(buffers, cutout, basePose, 0xF000F0, 0);

        // Beyond detail range only the shell is drawn.
        if (distSq >= LAMP_DETAIL_SIGHT_SQ) {
            return;
        }

        // X-axis lamps copy the base pose into the scratch pose and turn it, leaving basePose
        // untouched; Z-axis lamps use basePose directly.
        PoseStack.Pose localPose = basePose;
        if (axisX) {
            localPose = LAMP_POSE.last();
            localPose.set(basePose);
            orientLampPose(localPose, true);
        }
        // Same offset as bakeLanternCores, keeping the details aligned with the baked shell.
        float bx = dense ? 15.35f : 13.25f;

        // Fill ratio of the crystal strip; zero when the pipe is inactive.
        boolean active = state.hasProperty(GolemProperties.ACTIVE) && state.getValue(GolemProperties.ACTIVE);
        // Capacity is floored at 1 to avoid dividing by zero; load 30 with capacity 40 gives ratio
        // 0.75.
        int cap = Math.max(1, be.lampCapacity());
        // Inactive or empty lamps get ratio 0, which also fixes the flag at its rest angle.
        float ratio = (active && load > 0) ? Mth.clamp((float) load / cap, 0f, 1f) : 0f;

        // Digits and strip only when the lamp's front face is towards the camera.
        if (MachineParts.isFaceVisible(pose, 0.5f, 0.5f, 0.5f, axisX ? Direction.SOUTH : Direction.EAST, -0.35)) {
            // Digits show while active or holding load; the strip is drawn whenever the face is
            // visible, dim when empty.
            if (active || load > 0) {
                // Block light is raised to at least 8 while sky light is kept, so the digits stay
                // readable in the dark.
                int digitLight = net.minecraft.util.LightCoordsUtil.pack(Math.max(net.minecraft.util.LightCoordsUtil.block(light), 8),
                        net.minecraft.util.LightCoordsUtil.sky(light));
                VertexConsumer digits = buffers.getBuffer(net.minecraft.client.renderer.rendertype.RenderTypes.entityCutout(PIPE_FLAP_DIGITS));
                if (wide) {
                    // Wide lamps place hundreds, tens and units at z 11.15, 8.0 and 4.85; load 472
                    // shows 4, 7, 2.
                    flapDigit(localPose, digits, load / 100, bx + 3.08f, 7.5f, 11.15f, 2.48f, 3.42f, digitLight);
                    flapDigit(localPose, digits, (load / 10) % 10, bx + 3.08f, 7.5f, 8.0f, 2.48f, 3.42f, digitLight);
                    flapDigit(localPose, digits, load % 10, bx + 3.08f, 7.5f, 4.85f, 2.48f, 3.42f, digitLight);
                } else {
                    // Narrow lamps show two digits with a leading zero: load 5 shows 0 then 5,
                    // load 47 shows 4 then 7.
                    flapDigit(localPose, digits, load / 10, bx + 3.08f, 7.5f, 9.55f, 2.48f, 3.42f, digitLight);
                    flapDigit(localPose, digits, load % 10, bx + 3.08f, 7.5f, 6.45f, 2.48f, 3.42f, digitLight);
                }
            }
            // Inactive lamps pass load 0, so the strip goes dim even when the load is kept.
            renderCrystalLoadStrip(localPose, buffers.getBuffer(cutout), bx, active ? load : 0, ratio, wide, light);
        }

        // Snowman, then the flag arm, pitched by load and swaying while active.
        PoseStack.Pose bodyPose = LAMP_POSE.last();
        bodyPose.set(basePose);
        orientLampPose(bodyPose, axisX);
        // bx is scaled by 0.0625 to block units, placing the snowman on the lamp beside the
        // readout.
        bodyPose.pose().translate((bx + 1.80f) * 0.0625f, 0.6775f, 0.5f);
        meshes.snowman().draw(buffers, cutout, bodyPose, light, 0);
        // Inactive lamps hold the flag still at -8 degrees.
        float wave = 0f;
        float flagAngle = -8f;
        if (active) {
            // Game time wraps at 24000 and adds partialTick for smooth motion; the position seed
            // puts neighbouring pipes out of phase.
            float time = (level.getGameTime() % 24000L) + partialTick;
            BlockPos pos = be.getBlockPos();
            float seed = pos.getX() * 1.7f + pos.getY() * 2.3f + pos.getZ() * 3.1f;
            // Loaded lamps sway by 5.5 to 11 degrees, idle active ones by 2.5; at ratio 0.5 the
            // base angle is lerp(0.5, 2, 28) = 15 with ±8.25 sway.
            wave = Mth.sin(time * 0.16f + seed) * (load > 0 ? (5.5f + 5.5f * ratio) : 2.5f);
            flagAngle = Mth.lerp(ratio, 2.0f, 28f) + wave;
        }
        org.joml.Quaternionf pitch = com.mojang.math.Axis.XP.rotationDegrees(flagAngle);
        // Reset from basePose because the snowman translation is still in the scratch pose.
        bodyPose.set(basePose);
        orientLampPose(bodyPose, axisX);
        // Pivot at the arm's hub, yawed then pitched.
        bodyPose.pose().translate((bx + 1.95f) * 0.0625f, 0.74125f, 0.47f).rotate(ROT_FLAG_YAW).rotate(pitch);
        // The normal takes the same yaw and pitch so the arm is lit along its swing.
        bodyPose.normal().rotate(ROT_FLAG_YAW).rotate(pitch);
        meshes.flagArm().draw(buffers, cutout, bodyPose, light, 0);
    }

    /** Draws one digit from the flap texture as a +X-facing quad; other values draw nothing. */
    private static void flapDigit(PoseStack.Pose p, VertexConsumer vc, int digit, float x, float cy, float cz,
                                  float w, float h, int light) {
        // Guards only the digit range; with the load clamped to 0..999 every computed digit is 0
        // to 9.
        if (digit < 0 || digit > 9) {
            return;
        }
        // The ten digits share the texture width: digit 7 uses u 0.7 to 0.8 and the full height.
        float u0 = digit / 10f;
        float u1 = (digit + 1) / 10f;
        // The quad is centred on (cy, cz), with w running along Z and h along Y.
        float hw = w * 0.5f;
        float hh = h * 0.5f;
        PixelMesh.quad(vc, p,
                x, cy - hh, cz + hw, x, cy - hh, cz - hw, x, cy + hh, cz - hw, x, cy + hh, cz + hw,
                u0, 0f, u1, 1f, WHITE, light, 1f, 0f, 0f);
    }

    /** The crystal load strip: the lit part grows from z1 and changes colour with the ratio; the rest stays dim. */
    private static void renderCrystalLoadStrip(PoseStack.Pose p, VertexConsumer vc, float bx, int load, float ratio,
                                               boolean wide, int light) {
        TextureAtlasSprite crystal = PixelMesh.sprite(TALLY_CRYSTAL);
        // Wide lamps get a longer strip: 8.48 units against 5.28.
        float z0 = wide ? 3.76f : 5.36f;
        float z1 = wide ? 12.24f : 10.64f;
        // An empty strip is a single dim box at world light.
        if (load <= 0) {
            PixelMesh.box(vc, p, bx + 2.88f, 3.78f, z0, bx + 3.10f, 4.44f, z1, crystal, CRYSTAL_DIM, light);
            return;
        }
        // The lit part is at least 0.32 long so small loads show; narrow at ratio 0.25 gives 1.32,
        // so splitZ is 9.32.
        float filledW = Math.max(0.32f, (z1 - z0) * ratio);
        float splitZ = z1 - filledW;
        // Cyan below 50%, amber up to 85%, crimson above.
        int color = ratio < 0.50f ? CRYSTAL_CYAN
                : ratio <= 0.85f ? CRYSTAL_AMBER : CRYSTAL_CRIMSON;
        // The lit part is fullbright and slightly thicker (3.14 against 3.06) than the dim
        // remainder.
        PixelMesh.box(vc, p, bx + 2.88f, 3.78f, splitZ, bx + 3.14f, 4.44f, z1, crystal, color, 0xF000F0);
        // The dim remainder is skipped once the lit part comes within 0.02 of z0.
        if (splitZ > z0 + 0.02f) {
            PixelMesh.box(vc, p, bx + 2.88f, 3.80f, z0, bx + 3.06f, 4.42f, splitZ, crystal, CRYSTAL_DIM, light);
        }
    }

    /** Draw the given block scaled to {@code size}, centred at (x, y, z). */
    static void renderBlockBox(PoseStack pose, MultiBufferSource buffers, BlockState state,
                               double x, double y, double z, float size, int light) {
        // Uniform scaling delegates to the per-axis overload.
        renderBlockBox(pose, buffers, state, x, y, z, size, size, size, light);
    }

    /** Draw the given block scaled to (sx, sy, sz), centred at (x, y, z). */
    static void renderBlockBox(PoseStack pose, MultiBufferSource buffers, BlockState state,
                               double x, double y, double z, float sx, float sy, float sz, int light) {
        // Push and pop leave the caller's pose unchanged; the last translate centres the unit
        // block on (x, y, z) so scaling acts about its middle.
        pose.pushPose();
        pose.translate(x, y, z);
        pose.scale(sx, sy, sz);
        pose.translate(-0.5, -0.5, -0.5);
        BerBuffers.block(buffers, state, pose, light);
        pose.popPose();
    }
}
