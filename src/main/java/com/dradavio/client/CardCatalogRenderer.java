/*
 * Draws a formed card catalog every frame in its facing, using sixteenth-of-a-block coordinates
 * for PixelMesh geometry, as the /16 conversions show. render stops early unless the block is
 * formed. Otherwise it derives the shared animation inputs: wrapped game time, eased drawer
 * openness, drum rotation and card fill. It then applies the facing through Quads.faceModel, draws
 * the cached baked cabinet, builds the 20 drawers quad by quad, and hands the same pose, buffer
 * and front light to the console, drum and golem helpers. Baked meshes sit in a static cache that
 * is rebuilt when the brass sprite instance changes.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.blocks.CardCatalogBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.dradavio.init.ModItems;
import com.dradavio.system.CatalogStructure;
import com.google.common.base.Suppliers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Consumer;
import java.util.function.Supplier;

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
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Renders the formed card catalog: the baked cabinet, the 20 animated drawers,
 * the console with its fill gauge and levers, the spool drums with their gear,
 * and the two copper golems standing on side pedestals.
 */
public class CardCatalogRenderer extends LegacyBer<CardCatalogBlockEntity> {

    /**
     * Texture ids visible to the package; those drawn here are either resolved to sprites with
     * PixelMesh.sprite or passed by id to box and fitWall.
     */
    static final Identifier RUST = PixelMesh.modBlock("resonator_body");
    static final Identifier BRASS = PixelMesh.modBlock("sat_brass");
    static final Identifier BRONZE = PixelMesh.modBlock("sat_bronze");
    static final Identifier DARK = PixelMesh.modBlock("sat_dark");
    static final Identifier FROST_PIPE = PixelMesh.modBlock("resonator_pipe");
    static final Identifier PIPE = PixelMesh.mcBlock("copper_block");
    static final Identifier ICE = PixelMesh.modBlock("sat_ice");
    static final Identifier CARD = PixelMesh.modBlock("encoder_cards");
    static final Identifier VINE = PixelMesh.mcBlock("vine");
    static final Identifier SCREEN = PixelMesh.modBlock("catalog_screen");
    static final Identifier DRAWER = PixelMesh.modBlock("catalog_drawer");
    static final Identifier DRUM = PixelMesh.modBlock("catalog_drum");

    /** Copper plinths the side golems stand on, one texture per oxidation stage. */
    private static final Identifier[] PEDESTAL = {
            PixelMesh.mcBlock("copper_block"),
            PixelMesh.mcBlock("exposed_copper"),
            PixelMesh.mcBlock("weathered_copper"),
            PixelMesh.mcBlock("oxidized_copper")};
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Four columns of five; drawerX divides the index by 5, so DRAWER_COL_X must hold DRAWERS / 5
     * entries.
     */
    public static final int DRAWERS = 20;
    /**
     * Drawer front size in pixels; with the 4.92 row pitch this leaves a 0.52 gap between rows.
     */
    private static final float DRAWER_W = 7.4f, DRAWER_H = 4.4f;
    /**
     * Inner face of a closed drawer front; sliding out subtracts from this, so drawers move toward
     * negative z, the same side as FWD_NORTH.
     */
    private static final float DRAWER_CLOSED_Z = 0.6f;
    /** X position of each drawer column. */
    private static final float[] DRAWER_COL_X = {-13.6f, -5.8f, 14.4f, 22.2f};

    /** X span {x0, x1} of each spool drum. */
    private static final float[][] DRUM_X = {
            {-11.6f, -3.6f}, {-2.2f, 6.2f}, {7.6f, 15.6f}, {17.0f, 27.6f}};

    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);
    private static final Vector3f FWD_NORTH = new Vector3f(0f, 0f, -1f);
    /**
     * Mutable scratch vector shared by every golem draw; it is overwritten just before each
     * CopperGolemPuppet.render call.
     */
    private static final Vector3f SCRATCH_POS = new Vector3f();
    /**
     * Memoized so the stack is built on first use, when the item registry entry can be resolved,
     * and is then reused every frame.
     */
    private static final Supplier<ItemStack> PUNCH_CARD =
            Suppliers.memoize(() -> new ItemStack(ModItems.COPPER_PUNCH_CARD.get()));

    public CardCatalogRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public AABB getRenderBoundingBox(CardCatalogBlockEntity be) {
        // Culling box: the controller block merged with every structure cell, then grown by 1.5
        // blocks so geometry outside the cells stays inside it. Without FACING the cells can't be
        // placed, so only the single block is used.
        BlockPos pos = be.getBlockPos();
        BlockState s = be.getBlockState();
        if (!s.hasProperty(CardCatalogBlock.FACING)) {
            return new AABB(pos);
        }
        Direction f = s.getValue(CardCatalogBlock.FACING);
        AABB box = new AABB(pos);
        for (int i = 0; i < CatalogStructure.CELLS.length; i++) {
            box = box.minmax(new AABB(CatalogStructure.cellPos(pos, f, i)));
        }
        return box.inflate(1.5);
    }

    public int getViewDistance() {
        // In blocks, so the catalog stays visible well beyond the default block entity range.
        return 96;
    }

    /** Drawer grid: five drawers per column, i sweeps bottom-to-top, left column first. */
    static float drawerX(int i) {
        // Example: i = 7 gives column 7 / 5 = 1 (x = -5.8) and row 7 % 5 = 2, so drawerY = 3.6 + 2
        // * 4.92 = 13.44. Indices outside 0..19 run past DRAWER_COL_X.
        return DRAWER_COL_X[i / 5];
    }

    static float drawerY(int i) {
        return 3.6f + (i % 5) * 4.92f;
    }

    @Override
    public void render(CardCatalogBlockEntity be, float pt, PoseStack pose, MultiBufferSource buf,
                       int light, int overlay) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        if (level == null || !state.hasProperty(CardCatalogBlock.FORMED)
                || !state.getValue(CardCatalogBlock.FORMED)) return;
        Direction facing = state.getValue(CardCatalogBlock.FACING);
        // The modulo keeps float precision in the sine phases; it makes every animation jump once
        // each 72000 ticks.
        float time = level.getGameTime() % 72000 + pt;
        // Light from the block in front, with block light floored at 6.
        int frontLight = LightCoordsUtil.pack(Math.max(LightCoordsUtil.block(
                LevelRenderer.getLightCoords(level, be.getBlockPos().relative(facing))), 6),
                LightCoordsUtil.sky(LevelRenderer.getLightCoords(level, be.getBlockPos().relative(facing))));
        // Smoothstep eases the interpolated openness, so drawers, levers and golems accelerate in
        // and out of motion.
        float open = PixelMesh.smoothstep(
                Mth.lerp(pt, be.drawersPrev, be.drawers));
        VertexConsumer vc;
        float drums = Mth.lerp(pt, be.drumsPrev, be.drums);
        // cap is at least 1 so the division can't hit zero, and zero capacity is forced to an
        // empty gauge. Example: 30 cards of 40 gives 0.75, and overfilled stores clamp to 1.
        int cap = Math.max(1, be.clientCapacity());
        float fill = be.clientCapacity() == 0
                ? 0f : Math.min(1f, (float) be.clientCards() / cap);

        Meshes baked = meshes();

        // Baked meshes and immediate boxes share this one cutout type on the block atlas.
        RenderType solid = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        pose.pushPose();
        Quads.faceModel(pose, facing);
        PoseStack.Pose p = pose.last();
        baked.cabinet().draw(buf, solid, p, frontLight, 0);
        // Fetched once after the cabinet draw and reused for the drawers, console and pedestals.
        vc = buf.getBuffer(solid);
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);

        // ---- 20 drawers: slide out in a staggered wave while open; while idle
        // one drawer every 70 ticks briefly pokes out and back.
        int idleD = (int) (time / 70f % DRAWERS);
        float idlePh = (time % 70f) / 70f;
        long drawerSeed = be.getBlockPos().asLong();
        TextureAtlasSprite rust = PixelMesh.sprite(RUST);
        TextureAtlasSprite card = PixelMesh.sprite(CARD);
        for (int i = 0; i < DRAWERS; i++) {
            float x = drawerX(i);
            float yy = drawerY(i);
            // wave runs from 0 to 1, with each drawer offset by 2.3 radians. The position seed
            // shifts the phase so neighbouring catalogs differ; asLong can be negative, so the
            // modulo ranges from -6 to 6.
            float wave = 0.5f + 0.5f * Mth.sin(time * 0.07f + i * 2.3f + drawerSeed % 7);
            // Fully open drawers stick out between 1.2 and 5.8 pixels. The idle poke is half a
            // sine hump that peaks at 3.2 when idlePh is 0.25 and is only applied in the first
            // half of the slot.
            float out = open * (1.2f + 4.6f * wave * wave);
            if (i == (idleD * 7 + 3) % DRAWERS && idlePh < 0.5f)
                out = Math.max(out, 3.2f * Mth.sin(idlePh * 2 * Mth.PI));
            float closedZ = DRAWER_CLOSED_Z - out;
            // Below this offset the tray would sit hidden behind the front, so only the front is
            // drawn.
            if (out > 0.05f) {
                // Tray floor and side walls, visible once the drawer is out.
                PixelMesh.box(vc, p, x + 0.2f, yy + 0.2f, closedZ,
                        x + DRAWER_W - 0.2f, yy + 0.5f, DRAWER_CLOSED_Z, rust, 0xFF8A6A58, frontLight);
                PixelMesh.box(vc, p, x + 0.2f, yy + 0.5f, closedZ,
                        x + 0.65f, yy + DRAWER_H - 0.3f, DRAWER_CLOSED_Z, rust, 0xFFB09080, frontLight);
                PixelMesh.box(vc, p, x + DRAWER_W - 0.65f, yy + 0.5f, closedZ,
                        x + DRAWER_W - 0.2f, yy + DRAWER_H - 0.3f, DRAWER_CLOSED_Z, rust, 0xFFB09080, frontLight);
                // Folders with tabs and a sheet riding the tray.
                if (out > 0.15f) {
                    float folderZ = closedZ + 0.45f;
                    // Folders start 0.45 behind the front and repeat every 0.72 while they start
                    // before z 0.5, so the count grows with extension. Example: out 3.2 gives
                    // closedZ -2.6 and folders at -2.15, -1.43, -0.71 and 0.01, which is four
                    // folders.
                    for (int fc = 0; folderZ < 0.5f; fc++, folderZ += 0.72f) {
                        int tone = ((fc + i) % 2 == 0) ? 0xFFE8D6B8 : 0xFFDEC29E;
                        PixelMesh.box(vc, p, x + 0.75f, yy + 0.5f, folderZ,
                                x + DRAWER_W - 0.75f, yy + DRAWER_H - 0.45f, folderZ + 0.12f,
                                card, tone, frontLight);
                        // The tab cycles left, centre and right, offset per drawer so adjacent
                        // drawers don't line up.
                        int tabPos = (fc + i * 2) % 3;
                        float tabX = switch (tabPos) {
                            case 0 -> x + 0.9f;
                            case 1 -> x + (DRAWER_W - 1.9f) / 2f;
                            default -> x + DRAWER_W - 0.9f - 1.9f;
                        };
                        int sheaf = ((fc + i) % 2 == 0) ? 0xFFCCA265 : 0xFFBF9456;
                        PixelMesh.box(vc, p, tabX, yy + DRAWER_H - 0.45f, folderZ,
                                tabX + 1.9f, yy + DRAWER_H - 0.45f + 0.48f,
                                folderZ + 0.12f, brass, sheaf, frontLight);
                        float zs = folderZ + 0.18f;
                        // A sheet is drawn only if its whole 0.36 depth fits in front of z 0.5.
                        if (zs + 0.36f < 0.5f) {
                            // Height varies over four steps, from 0.15 to 0.39.
                            float rise = 0.15f + 0.08f * ((fc * 5 + i * 3) % 4);
                            PixelMesh.box(vc, p, x + 0.9f, yy + 0.5f, zs,
                                    x + DRAWER_W - 0.9f, yy + DRAWER_H - 0.55f + rise,
                                    zs + 0.36f, card, 0xFFF5EEDB, frontLight);
                        }
                    }
                }
            }
            // Drawer front.
            PixelMesh.box(vc, p, x, yy, closedZ - 0.4f,
                    x + DRAWER_W, yy + DRAWER_H, closedZ, rust, WHITE, frontLight);
            // The face texture sits 0.02 in front of the 0.4-deep front box so the two don't
            // z-fight.
            PixelMesh.fitWall(vc, p, x, yy, x + DRAWER_W, yy + DRAWER_H,
                    closedZ - 0.42f, DRAWER, WHITE, frontLight);
        }

        renderConsoleAndLevers(vc, pose, p, frontLight, time, open, fill, brass);
        renderDrumsAndGear(pose, buf, solid, baked, frontLight, time, open, drums);
        renderSidePedestalsAndGolems(be, vc, pose, p, buf, frontLight, time, open);
        pose.popPose();
    }

    private static void renderConsoleAndLevers(VertexConsumer vc, PoseStack pose, PoseStack.Pose p, int light,
                                               float time, float open, float fill, TextureAtlasSprite brass) {
        // Screens are drawn full-bright.
        PixelMesh.fitWall(vc, p, 3.4f, 17.1f, 12.6f, 26.9f, -0.5f, SCREEN, WHITE, 0xF000F0);
        TextureAtlasSprite scr = PixelMesh.sprite(SCREEN);
        // A second screen on the back face at z 33.3 with a +z normal; 0xF000F0 is full packed
        // block and sky light.
        PixelMesh.quad(vc, p, 2.2f, 18.6f, 33.3f, 10.2f, 18.6f, 33.3f, 10.2f, 26.6f, 33.3f, 2.2f, 26.6f, 33.3f,
                scr.getU0(), scr.getV0(), scr.getU1(), scr.getV1(), WHITE, 0xF000F0, 0f, 0f, 1f);
        renderCryoSightTubeGauge(vc, p, light, fill, brass);
        // Three levers; the outer two and the middle one flip opposite ways when the drawers open.
        for (int k = 0; k < 3; k++) {
            float lx = 5.4f + k * 2.6f;
            // The middle lever's sign is +1 and the outer levers' sign is -1. Passing half
            // openness flips all three, and a ±4 degree sine sways them. Example when closed:
            // lever 0 leans -25 - 28 = -53 degrees plus sway.
            float tilt = (k == 1 ? 1 : -1) * 28f * (open > 0.5f ? -1 : 1) + 4f * Mth.sin(time * 0.05f + k);
            pose.pushPose();
            // Pivot in block units, 8.6 pixels up, just in front of the cabinet face; the boxes
            // below are in pixel units about this pivot.
            pose.translate(lx / 16f, 0.5375f, -0.0125f);
            pose.mulPose(Axis.XP.rotationDegrees(-25f + tilt));
            PixelMesh.box(vc, pose.last(), -0.35f, 0f, -0.35f, 0.35f, 4.6f, 0.35f, brass, 0xFFB0B0B0, light);
            PixelMesh.box(vc, pose.last(), -0.75f, 4.4f, -0.75f, 0.75f, 5.9f, 0.75f, brass,
                    k == 1 ? 0xFFC8432F : 0xFFFFE6A0, light);
            pose.popPose();
        }
    }

    /** Horizontal sight tube whose full-bright liquid shows the card fill level. */
    private static void renderCryoSightTubeGauge(VertexConsumer vc, PoseStack.Pose p, int light, float fill,
                                                 TextureAtlasSprite brass) {
        TextureAtlasSprite ice = PixelMesh.sprite(ICE);
        PixelMesh.box(vc, p, 4.72f, 14.48f, -0.46f, 11.28f, 15.32f, -0.38f, DARK, 0xFF14222B, light);
        PixelMesh.box(vc, p, 4.74f, 14.36f, -0.56f, 11.26f, 14.46f, -0.42f, ice, 0xFF9ACCE0, light);
        PixelMesh.box(vc, p, 4.74f, 15.34f, -0.56f, 11.26f, 15.44f, -0.42f, ice, 0xFFBCE8F4, light);
        PixelMesh.box(vc, p, 4.25f, 14.32f, -0.6f, 4.75f, 15.48f, -0.36f, brass, 0xFFE8D8BC, light);
        PixelMesh.box(vc, p, 11.25f, 14.32f, -0.6f, 11.75f, 15.48f, -0.36f, brass, 0xFFE8D8BC, light);
        if (fill > 0f) {
            // The liquid grows from 4.77 to 11.23 at full fill, staying inside the brass end caps
            // at 4.75 and 11.25. The fill > 0 check skips a zero-width box.
            float fx = 4.77f + 6.46f * fill;
            PixelMesh.box(vc, p, 4.77f, 14.56f, -0.54f, fx, 15.24f, -0.48f, ice, 0xFFC4EEFA, 0xF000F0);
        }
    }

    private static void renderDrumsAndGear(PoseStack pose, MultiBufferSource buf, RenderType solid, Meshes baked,
                                           int light, float time, float open, float drums) {
        // Each drum turns at its own rate, the last one fastest.
        for (int d = 0; d < DRUM_X.length; d++) {
            // The divisor falls from 3.4 for drum 0 to 1 for drum 3, and d * 17 staggers the
            // resting angles. Example at drums = 1: drum 0 is about 13.2 degrees and drum 3 is 45
            // + 51 = 96.
            float angle = drums * 45f / (1f + (3 - d) * 0.8f) + d * 17f;
            pose.pushPose();
            // Every drum turns about one shared axis, 2.2625 blocks up and 0.3375 blocks deep.
            pose.translate(0f, 2.2625f, 0.3375f);
            pose.mulPose(Axis.XP.rotationDegrees(angle));
            baked.drums()[d].draw(buf, solid, pose.last(), light, 0);
            pose.popPose();
        }
        // Gear turns with the drums and drifts slowly while the drawers are closed.
        pose.pushPose();
        pose.translate(1.85f, 2.2625f, 0.3375f);
        // The gear turns 1.6 times the base drum rate in the opposite direction. Only while
        // openness is 0.1 or less does it also drift 0.2 degrees per tick.
        pose.mulPose(Axis.XP.rotationDegrees(-drums * 45f * 1.6f - time * (open > 0.1f ? 0f : 0.2f)));
        baked.gear().draw(buf, solid, pose.last(), light, 0);
        pose.popPose();
    }

    private static void renderSidePedestalsAndGolems(CardCatalogBlockEntity be, VertexConsumer vc, PoseStack pose,
                                                     PoseStack.Pose p, MultiBufferSource buf, int light,
                                                     float time, float open) {
        for (int k = 0; k < 2; k++) {
            boolean right = k == 1;
            // Clamped so any oxidation value indexes one of the four PEDESTAL textures.
            int ox = Math.max(0, Math.min(3, be.golemOxidation(k)));
            // Each pedestal is about one block wide beside the cabinet, with its inner edge set in
            // 0.02 pixels.
            float px0 = right ? 32.02f : -32f;
            float px1 = right ? 48f : -16.02f;
            PixelMesh.box(vc, p, px0, 0.02f, 0.5f, px1, 5.6f, 15.5f, PEDESTAL[ox], WHITE, light);
        }
        // Every pedestal quad goes into vc before the golem calls fetch their own buffers from
        // buf.
        for (int k = 0; k < 2; k++) {
            renderSideGolem(be, pose, buf, light, time, open, k);
        }
    }

    /** A golem on its pedestal holding a punch card, waving it while the drawers are open. */
    private static void renderSideGolem(CardCatalogBlockEntity be, PoseStack pose, MultiBufferSource buf, int light,
                                        float time, float open, int k) {
        boolean right = k == 1;
        int ox = be.golemOxidation(k);
        float cx = right ? 40.5f : -24.5f;
        float cz = 7.5f;
        float breathe = Mth.sin(time * 0.06f + k * 2f) * 0.02f;
        // While open, the arm lift scales with openness between 0.1 and 0.6; while closed it idles
        // within ±0.08.
        float wave = open > 0.05f ? open * (0.35f + 0.25f * Mth.sin(time * 0.25f + k))
                : 0.08f * Mth.sin(time * 0.03f + k);
        float look = open > 0.05f ? open * 0.35f : 0.15f * Mth.sin(time * 0.012f + k * 3f);
        float scale = 1.15f + breathe;
        // Runs inside the puppet's hand transform; it shrinks the card, lays it flat and tilts it
        // outward on each side before drawing it as a fixed-display item.
        Consumer<PoseStack> holdCard = hp -> {
            hp.scale(0.38f, 0.38f, 0.38f);
            hp.mulPose(Axis.XP.rotationDegrees(90f));
            hp.mulPose(Axis.ZP.rotationDegrees(right ? -15f : 15f));
            hp.translate(0f, 0.15f, 0f);
            BerBuffers.item(buf, PUNCH_CARD.get(), ItemDisplayContext.FIXED, light, hp, be.getLevel(), 0);
        };
        // Mirrored arm sets: the right golem puts the waving value and card callback in the first
        // arm's slots, the left golem in the second's, and look flips sign.
        CopperGolemPuppet.Arms arms = right
                ? new CopperGolemPuppet.Arms(-0.65f - wave, 0.1f, -1.3f, -0.05f, look, holdCard, null)
                : new CopperGolemPuppet.Arms(-1.3f, 0.05f, -0.65f - wave, -0.1f, -look, null, holdCard);
        // Converted to block units; y 0.375 is 6 pixels, just above the pedestal top at 5.6.
        SCRATCH_POS.set(cx / 16f, 0.375f, cz / 16f);
        CopperGolemPuppet.render(pose, buf, light, SCRATCH_POS, FWD_NORTH, UP, scale,
                new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0f), ox, null, arms);
    }

    /** Baked meshes plus the sprite they were baked against. */
    private record Meshes(TextureAtlasSprite atlasMark, BerBuffers.Baked cabinet, BerBuffers.Baked[] drums, BerBuffers.Baked gear) {}

    /**
     * One cache shared by every catalog renderer instance.
     */
    private static Meshes meshes;

    /** Lazily bakes the cabinet, each drum at its own span and the gear; rebakes when the atlas changes. */
    private static Meshes meshes() {
        // Compared by identity, so an atlas reload that produces a new sprite object triggers a
        // rebake against the new UVs.
        TextureAtlasSprite mark = PixelMesh.sprite(BRASS);
        if (meshes == null || meshes.atlasMark() != mark) {
            BerBuffers.Baked[] drums = new BerBuffers.Baked[DRUM_X.length];
            for (int d = 0; d < DRUM_X.length; d++) {
                // Each drum is inset 0.2 per side so adjacent drums don't touch; the copies are
                // final so the bake lambda can capture them.
                final float x0 = DRUM_X[d][0] + 0.2f;
                final float x1 = DRUM_X[d][1] - 0.2f;
                drums[d] = BerBuffers.bake((vc, p) -> CatalogCabinetMesh.bakeDrum(vc, p, x0, x1));
            }
            meshes = new Meshes(mark, BerBuffers.bake(CatalogCabinetMesh::bakeCabinet), drums, BerBuffers.bake(CatalogCabinetMesh::bakeGear));
        }
        return meshes;
    }
}
