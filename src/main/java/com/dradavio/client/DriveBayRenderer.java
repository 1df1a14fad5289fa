/*
 * Draws the front of a two-by-two copper drive bay: shelved cassettes with tinted labels, fill
 * tubes and spinning reels and tape, saloon doors with walking golems, a pulsing rune overlay, and
 * two hinged glass doors. render checks visibility and camera distance, turns the pose to the
 * block's facing through Quads.faceModel, then passes one PoseStack.Pose to helpers that write
 * quads in model pixels. vertex, front and spun mirror x as (16 - x) and scale by 1/16 before
 * applying the pose matrix. Closed doors are baked once into a static field, and cassette meshes
 * are baked onto the block entity, keyed by its cache epoch, the detail flag and the current brass
 * sprite. Reels, tape, golems and swinging doors are rebuilt every frame from the game time.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CopperDriveBayBlockEntity;
import com.dradavio.blocks.CopperDriveBayBlock;
import com.dradavio.blocks.GolemProperties;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.dradavio.client.render.Sprites;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class DriveBayRenderer extends LegacyBer<CopperDriveBayBlockEntity> {

    /**
     * One cached bake of the cassette geometry. staticMeshes compares epoch, detail and atlasMark
     * to decide whether it is still current, and renderCassettes draws the three meshes with
     * different textures and light.
     */
    private record StaticMeshes(int epoch, boolean detail, TextureAtlasSprite atlasMark,
                                BerBuffers.Baked fronts, BerBuffers.Baked bodiesAndTubes,
                                BerBuffers.Baked litFluid) {
    }

    /**
     * Both doors baked fully closed, at angle 0. atlasMark is the brass sprite seen at bake time,
     * compared by identity to notice that the atlas now hands out a different sprite.
     */
    private record DoorMeshes(TextureAtlasSprite atlasMark, BerBuffers.Baked brass, BerBuffers.Baked glass) {
    }

    /**
     * Null until first use and after clearBaked; one instance is shared by every drive bay.
     */
    private static DoorMeshes doorMeshes;

    /**
     * Bakes the doors again when the cache is empty or Sprites.block(SAT_BRASS) returns a
     * different sprite object than before. Only the brass sprite is checked; the glass sprites are
     * looked up while baking, and the light is baked as 0.
     */
    private static DoorMeshes closedDoorMeshes() {
        TextureAtlasSprite mark = Sprites.block(SAT_BRASS);
        if (doorMeshes == null || doorMeshes.atlasMark() != mark) {
            BerBuffers.Baked brass = BerBuffers.bake((vc, pose) -> {
                PoseStack.Pose p = pose.last();
                // Display door: hinge at x 7.5, 16 px wide, opening toward +x. The gauge door
                // below hinges at 29.5, is 4 px wide and opens toward -x.
                doorBrass(vc, p, 7.5f, 16f, 1.0F, mark, 0, 0);
                doorBrass(vc, p, 29.5f, 4f, -1.0F, mark, 0, 0);
            });
            BerBuffers.Baked glass = BerBuffers.bake((vc, pose) -> {
                PoseStack.Pose p = pose.last();
                TextureAtlas atlas = Sprites.blocks();
                doorGlass(vc, p, 7.5f, 16f, 1.0F, atlas.getSprite(GLASS_DISPLAY), 0, 0);
                doorGlass(vc, p, 29.5f, 4f, -1.0F, atlas.getSprite(GLASS_GAUGE), 0, 0);
            });
            doorMeshes = new DoorMeshes(mark, brass, glass);
        }
        return doorMeshes;
    }

    /**
     * Drops the door bake so the next closed-door frame rebuilds it; the per-block cassette cache
     * held on each block entity is left as it is.
     */
    public static void clearBaked() {
        doorMeshes = null;
    }

    private static final Identifier CASSETTE = entityTex("bay_cassette");
    private static final Identifier REEL = entityTex("bay_reel");
    private static final Identifier TAPE = entityTex("bay_tape");
    private static final Identifier TAPE_GLOW = entityTex("bay_tape_glow");
    private static final Identifier WHITE = entityTex("bay_white");
    private static final Identifier RUNES = entityTex("bay_runes_glow");

    private static final Identifier GLASS_DISPLAY = PixelMesh.modBlock("cab_glass_d");
    private static final Identifier GLASS_GAUGE = PixelMesh.modBlock("cab_glass_g");
    private static final Identifier SAT_BRASS = PixelMesh.modBlock("sat_brass");

    private static Identifier entityTex(String name) {
        return Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/" + name + ".png");
    }

    /**
     * Because x is mirrored, a golem moving toward larger pixel x moves toward -x in block units,
     * so FWD_RIGHT points along -x.
     */
    private static final Vector3f UP = new Vector3f(0, 1, 0);
    private static final Vector3f FWD_RIGHT = new Vector3f(-1, 0, 0);
    private static final Vector3f FWD_LEFT = new Vector3f(1, 0, 0);
    /**
     * Scratch position, overwritten for each golem just before it is passed to
     * CopperGolemPuppet.render.
     */
    private static final Vector3f GOLEM_AT = new Vector3f();

    // per-tier label tints for item and fluid cassettes
    private static final int[] ITEM_LABEL = {
            0xFFD9803A, 0xFF9AA4B4, 0xFFF0C850, 0xFF55E6E0, 0xFFA070FF
    };
    /**
     * Both tables hold five tints and are indexed directly by a slot's tier.
     */
    private static final int[] FLUID_LABEL = {
            0xFF7AC8FF, 0xFFC4ECFF, 0xFF3E7CE6, 0xFF2A50B8, 0xFFD070FF
    };
    private static final int TUBE_GLASS = 0xFF142228;
    private static final int TUBE_BRASS = 0xFFC8922E;
    /**
     * Fill colours chosen by tubeColor: cyan below 65%, amber up to 85%, crimson above.
     */
    private static final int TUBE_FROST_CYAN = 0xFF6EF0FF;
    private static final int TUBE_FROST_AMBER = 0xFFFFC458;
    private static final int TUBE_FROST_CRIMSON = 0xFFFF5244;
    private static final int CASSETTE_SIDE_TINT = 0xFF7C3A1E;
    private static final int SALOON_BRASS = 0xFFB8862B;
    private static final int SALOON_PANEL = 0xFF6A4A1A;

    /**
     * Lengths below are model pixels (16 per block) before the x mirror. The two cassette columns
     * start at x 8 and 16, and each cassette is 7 by 4, which leaves a 1 px gap between columns.
     */
    private static final float COL0 = 8;
    private static final float COL1 = 16;
    private static final float CASSETTE_W = 7;
    private static final float CASSETTE_H = 4;
    /**
     * Cassette faces sit 3.6 px behind the z 0 front plane. Smaller z is nearer the viewer, so
     * overlays sit at Z_FRONT minus small steps.
     */
    private static final float Z_FRONT = 3.6f;
    private static final float Z_BACK = 12.5f;
    /**
     * Reel hubs sit 2.08 px below the cassette top and 1.85 and 5.15 px in from its left edge.
     */
    private static final float REEL_R = 1.12f;
    private static final float REEL_DY = 2.08f;
    private static final float REEL_X0 = 1.85f;
    private static final float REEL_X1 = 5.15f;

    private static final float SHELF_TOP = 28;
    private static final float SHELF_PITCH = 4.8f;
    private static final float SHELF_FLOOR_OFFSET = 0.5f;

    /**
     * Saloon door hinge x and the two hinge depths. Each leaf is 1.75 px long, so closed leaves
     * hinged at z 2.5 and 6.0 meet at 4.25.
     */
    private static final float DOOR_X = 15.5f;
    private static final float DOOR_H = 3.4f;
    private static final float DOOR_Z0 = 2.5f;
    private static final float DOOR_Z1 = 6.0f;

    /**
     * Shelf rows that carry a walking golem; index i in this array is also that golem's index for
     * golemX.
     */
    private static final int[] GOLEM_ROWS = {0, 2, 4};

    /**
     * Glass door plane depth and vertical span. GLASS_Y1 equals SHELF_TOP, which doorGlass uses as
     * the pane's top.
     */
    private static final float GLASS_Z = 0.8f;
    private static final float GLASS_Y0 = 4;
    private static final float GLASS_Y1 = 28;

    /**
     * Squared distance of 22 blocks; closer than this, the detailed parts are drawn.
     */
    private static final double DETAIL_SIGHT_SQ = 22.0 * 22.0;

    public DriveBayRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Distance in blocks up to which the bay is drawn.
     */
    public int getViewDistance() {
        return 48;
    }

    /**
     * Covers the block and the block one step right and one up, so the two-by-two front is kept
     * when only the neighbour is in view. The box gets 0.25 blocks of slack on every side.
     */
    @Override
    public AABB getRenderBoundingBox(CopperDriveBayBlockEntity be) {
        BlockPos p = be.getBlockPos();
        BlockState state = be.getBlockState();
        // Without FACING the right neighbour can't be found, so only the own block is used.
        if (!state.hasProperty(CopperDriveBayBlock.FACING)) {
            return new AABB(p);
        }
        Direction right = CopperDriveBayBlock.rightOf(state.getValue(CopperDriveBayBlock.FACING));
        return new AABB(p).minmax(new AABB(p.relative(right).above())).inflate(0.25);
    }

    /**
     * Row 0 gives 28 - 4.8 + 0.5 = 23.7, and row 4 gives 28 - 24 + 0.5 = 4.5.
     */
    private static float shelfBottomY(int row) {
        return SHELF_TOP - SHELF_PITCH * (row + 1) + SHELF_FLOOR_OFFSET;
    }

    /**
     * Even slots go in the left column and odd slots in the right; slot / 2 gives the row.
     */
    private static float slotX(int slot) {
        return slot % 2 == 0 ? COL0 : COL1;
    }

    @Override
    public void render(CopperDriveBayBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Nothing is drawn without a level or without a facing.
        if (be.getLevel() == null) {
            return;
        }
        BlockState state = be.getBlockState();
        if (!state.hasProperty(CopperDriveBayBlock.FACING)) {
            return;
        }
        Direction facing = state.getValue(CopperDriveBayBlock.FACING);
        // Skips the whole bay when both door values are shut and the front face is turned away
        // from the camera past the -0.15 margin. An open or moving door bypasses this check, since
        // it can swing into view.
        if (be.door <= 0.001f && be.doorPrev <= 0.001f
                && !MachineParts.isFaceVisible(pose, 0.5f + 0.5f * facing.getStepX(),
                1, 0.5f + 0.5f * facing.getStepZ(),
                facing.getStepX(), 0, facing.getStepZ(), -0.15)) {
            return;
        }
        Direction right = CopperDriveBayBlock.rightOf(facing);
        // Distance is measured at the middle of the two-block front, on the edge shared with the
        // right neighbour, one block up.
        double distSq = MachineParts.cameraDistSq(pose, 0.5f + 0.5f * right.getStepX(), 1,
                0.5f + 0.5f * right.getStepZ());
        boolean detail = distSq < DETAIL_SIGHT_SQ;
        boolean active = state.getValue(GolemProperties.ACTIVE);
        // Wrapping the game time keeps the float small enough that partialTick's fraction is not
        // lost to rounding.
        float time = be.getLevel().getGameTime() % 72000L + partialTick;

        pose.pushPose();
        // After faceModel the helpers work in the bay's model pixels; the popPose at the end must
        // pair with this push.
        Quads.faceModel(pose, facing);
        PoseStack.Pose p = pose.last();

        // The cassette meshes are skipped entirely while getMask() is zero.
        if (be.getMask() != 0) {
            renderCassettes(be, p, buffers, light, active, detail, time);
        }

        // Golems walk only when the bay is active and the mask is non-zero. At detail the saloon
        // doors are drawn either way, but they swing only while golems walk.
        boolean walking = active && be.getMask() != 0;
        if (detail) {
            renderSaloonDoors(p, buffers, light, walking, time);
            if (walking) {
                renderArchivistGolems(pose, buffers, light, time);
            }
        }
        if (active) {
            // pulse runs from 0.1 to 1.0, so alpha runs from 25 to 255. At sin 0, pulse is 0.55
            // and alpha is 140.
            float pulse = 0.55f + 0.45f * Mth.sin(time * 0.09f);
            int alpha = (int) (255 * pulse);
            // Runes cover the 32 by 32 px front just in front of z 0, at full brightness through
            // the eyes type.
            front(buffers.getBuffer(RenderTypes.eyes(RUNES)), p, 0, 0, 32, 32, -0.03f, 0, 0, 1, 1,
                    (alpha << 24) | 0x00FFFFFF, 0xF000F0);
        }

        // Door progress is interpolated between ticks and eased. At or below 0.001, the cached
        // closed bake replaces the live geometry.
        float ease = PixelMesh.smoothstep(Mth.lerp(partialTick, be.doorPrev, be.door));
        if (ease <= 0.001f) {
            DoorMeshes closed = closedDoorMeshes();
            closed.brass().draw(buffers, RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS), p, light, 0);
            closed.glass().draw(buffers, RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS), p, light, 0);
        } else {
            // At full ease the display door opens to 105 degrees and the gauge door to 100.
            renderGlassDoor(p, buffers, light, 7.5f, 16f, 1f, GLASS_DISPLAY, ease * 105f);
            renderGlassDoor(p, buffers, light, 29.5f, 4f, -1f, GLASS_GAUGE, ease * 100f);
        }
        pose.popPose();
    }

    /**
     * Example: 0.65 and 0.85 both give amber, and 0.86 gives crimson.
     */
    private static int tubeColor(float fill) {
        if (fill < 0.65f) return TUBE_FROST_CYAN;
        return fill <= 0.85f ? TUBE_FROST_AMBER : TUBE_FROST_CRIMSON;
    }

    // the baked meshes are cached on the block entity and rebuilt when its
    // cache epoch, the detail level or the block atlas changes
    private static StaticMeshes staticMeshes(CopperDriveBayBlockEntity be, boolean detail) {
        // clientTier, clientFluid and clientFill are read only while baking, so changes to them
        // appear only after clientCacheEpoch moves. A tier below 0 marks an empty slot, which
        // every mesh skips.
        TextureAtlasSprite mark = Sprites.block(SAT_BRASS);
        int epoch = be.clientCacheEpoch;
        if (be.clientBakedCache instanceof StaticMeshes m
                && m.epoch() == epoch && m.detail() == detail && m.atlasMark() == mark) {
            return m;
        }
        BerBuffers.Baked fronts = BerBuffers.bake((vc, pose) -> {
            PoseStack.Pose p = pose.last();
            for (int slot = 0; slot < CopperDriveBayBlockEntity.SLOTS; slot++) {
                if (be.clientTier[slot] < 0) continue;
                float x0 = slotX(slot);
                float x1 = x0 + CASSETTE_W;
                float y0 = shelfBottomY(slot / 2);
                float y1 = y0 + CASSETTE_H;
                // Each occupied slot gets the whole CASSETTE texture over its 7 by 4 face.
                front(vc, p, x0, y0, x1, y1, Z_FRONT, 0, 0, 1, 1, 0xFFFFFFFF, 0);
            }
        });
        BerBuffers.Baked bodiesAndTubes = BerBuffers.bake((vc, pose) -> {
            PoseStack.Pose p = pose.last();
            for (int slot = 0; slot < CopperDriveBayBlockEntity.SLOTS; slot++) {
                int tier = be.clientTier[slot];
                if (tier < 0) continue;
                float x0 = slotX(slot);
                float x1 = x0 + CASSETTE_W;
                float y0 = shelfBottomY(slot / 2);
                float y1 = y0 + CASSETTE_H;
                // Fluid cassettes take their tint from FLUID_LABEL and the others from ITEM_LABEL,
                // chosen by tier.
                int label = (be.clientFluid[slot] ? FLUID_LABEL : ITEM_LABEL)[tier];
                if (detail) {
                    // Cassette body sides run back to Z_BACK, and the two brass tube caps get 0.09
                    // px of depth; these are baked only when detail is set.
                    sides(vc, p, x0, y0, x1, y1, Z_FRONT, Z_BACK, CASSETTE_SIDE_TINT, 0);
                    sides(vc, p, x0 + 0.9f, y0 + 0.08f, x0 + 1.38f, y0 + 0.78f, Z_FRONT - 0.09f, Z_FRONT, TUBE_BRASS, 0);
                    sides(vc, p, x1 - 1.38f, y0 + 0.08f, x1 - 0.9f, y0 + 0.78f, Z_FRONT - 0.09f, Z_FRONT, TUBE_BRASS, 0);
                }
                // UV 0.5 samples one texel of WHITE, so the vertex colour alone sets the tint. The
                // label strip sits near the top and the tube glass near the bottom, and the caps
                // at x0+0.9..1.38 and x1-1.38..0.9 overlap the glass ends.
                front(vc, p, x0 + 0.5f, y1 - 0.82f, x1 - 0.5f, y1 - 0.24f, Z_FRONT - 0.03f, 0.5f, 0.5f, 0.5f, 0.5f, label, 0);
                front(vc, p, x0 + 1.35f, y0 + 0.14f, x1 - 1.35f, y0 + 0.72f, Z_FRONT - 0.03f, 0.5f, 0.5f, 0.5f, 0.5f, TUBE_GLASS, 0);
                front(vc, p, x0 + 0.9f, y0 + 0.08f, x0 + 1.38f, y0 + 0.78f, Z_FRONT - 0.09f, 0.5f, 0.5f, 0.5f, 0.5f, TUBE_BRASS, 0);
                front(vc, p, x1 - 1.38f, y0 + 0.08f, x1 - 0.9f, y0 + 0.78f, Z_FRONT - 0.09f, 0.5f, 0.5f, 0.5f, 0.5f, TUBE_BRASS, 0);
            }
        });
        BerBuffers.Baked litFluid = BerBuffers.bake((vc, pose) -> {
            PoseStack.Pose p = pose.last();
            for (int slot = 0; slot < CopperDriveBayBlockEntity.SLOTS; slot++) {
                if (be.clientTier[slot] < 0) continue;
                // Fill is clamped to 0..1, and an empty tube gets no quad.
                float fill = Mth.clamp(be.clientFill[slot], 0f, 1f);
                if (fill <= 0f) continue;
                float x0 = slotX(slot);
                float x1 = x0 + CASSETTE_W;
                float y0 = shelfBottomY(slot / 2);
                float colX0 = x0 + 1.4f;
                // The column starts at x0 + 1.4 and spans at most 4.2 px. A fill of 0.5 gives 2.1
                // px, and any positive fill is at least 0.08 px wide.
                float colW = Math.max(0.08f, (x1 - 1.4f - colX0) * fill);
                // At Z_FRONT - 0.06 the column lies over the tube glass (-0.03) and under the
                // brass caps (-0.09).
                front(vc, p, colX0, y0 + 0.21f, colX0 + colW, y0 + 0.65f,
                        Z_FRONT - 0.06f, 0.5f, 0.5f, 0.5f, 0.5f, tubeColor(fill), 0xF000F0);
            }
        });
        StaticMeshes built = new StaticMeshes(epoch, detail, mark, fronts, bodiesAndTubes, litFluid);
        // The bake is stored on the block entity, replacing any earlier one.
        be.clientBakedCache = built;
        return built;
    }

    private static void renderCassettes(CopperDriveBayBlockEntity be, PoseStack.Pose p,
                                        MultiBufferSource buffers, int light,
                                        boolean active, boolean detail, float time) {
        // Draw order: faces with CASSETTE, bodies and tubes with WHITE, then the fluid with WHITE
        // at full light.
        StaticMeshes meshes = staticMeshes(be, detail);
        meshes.fronts().draw(buffers, RenderTypes.entityCutout(CASSETTE), p, light, 0);
        RenderType whiteType = RenderTypes.entityCutout(WHITE);
        meshes.bodiesAndTubes().draw(buffers, whiteType, p, light, 0);
        // the fluid column is drawn full-bright
        meshes.litFluid().draw(buffers, whiteType, p, 0xF000F0, 0);

        // Tape and reels are rebuilt each frame and only at detail; the glow layer is added only
        // while active.
        if (detail) {
            renderTapeWindings(be, p, buffers.getBuffer(RenderTypes.entityCutout(TAPE)), light, active, time);
            if (active) {
                renderTapeGlow(be, p, buffers.getBuffer(RenderTypes.eyes(TAPE_GLOW)), time);
            }
            renderReels(be, p, buffers.getBuffer(RenderTypes.entityCutout(REEL)), light, active, time);
        }
    }

    // the wound tape — rewinds as the fill drops; like the reels, frozen while idle
    private static void renderTapeWindings(CopperDriveBayBlockEntity be, PoseStack.Pose p, VertexConsumer tape,
                                           int light, boolean active, float time) {
        for (int slot = 0; slot < CopperDriveBayBlockEntity.SLOTS; slot++) {
            if (be.clientTier[slot] < 0) continue;
            float x0 = slotX(slot);
            float cy = shelfBottomY(slot / 2) + CASSETTE_H - REEL_DY;
            float fill = be.clientFill[slot];
            // Each slot is offset 29 degrees from the previous one. While active, 7 degrees per
            // tick are added; idle reels hold their offset.
            float spin = active ? time * 7.0f + slot * 29.0f : slot * 29.0f;
            // The two windings' half-sizes always add up to 1.56 px: fill 0 gives 0.48 and 1.08,
            // and fill 1 gives 1.08 and 0.48. The right winding turns the opposite way.
            spun(tape, p, x0 + REEL_X0, cy, 0.48f + 0.6f * fill, Z_FRONT - 0.06f, spin, 0xFFFFFFFF, light);
            spun(tape, p, x0 + REEL_X1, cy, 1.08f - 0.6f * fill, Z_FRONT - 0.06f, -spin, 0xFFFFFFFF, light);
        }
    }

    // full-bright glow over the tape windings while active
    private static void renderTapeGlow(CopperDriveBayBlockEntity be, PoseStack.Pose p, VertexConsumer glow, float time) {
        for (int slot = 0; slot < CopperDriveBayBlockEntity.SLOTS; slot++) {
            if (be.clientTier[slot] < 0) continue;
            float x0 = slotX(slot);
            float cy = shelfBottomY(slot / 2) + CASSETTE_H - REEL_DY;
            float fill = be.clientFill[slot];
            // Same placement as the tape windings, but always spinning, at full brightness and
            // 0.02 px nearer the viewer.
            float spin = time * 7.0f + slot * 29.0f;
            spun(glow, p, x0 + REEL_X0, cy, 0.48f + 0.6f * fill, Z_FRONT - 0.08f, spin, 0xFFFFFFFF, 0xF000F0);
            spun(glow, p, x0 + REEL_X1, cy, 1.08f - 0.6f * fill, Z_FRONT - 0.08f, -spin, 0xFFFFFFFF, 0xF000F0);
        }
    }

    /**
     * Reel discs of fixed half-size REEL_R sit 0.05 px in front of the tape. The right reel turns
     * the opposite way at 1.1 times the angle, idle or not.
     */
    private static void renderReels(CopperDriveBayBlockEntity be, PoseStack.Pose p, VertexConsumer reel,
                                    int light, boolean active, float time) {
        for (int slot = 0; slot < CopperDriveBayBlockEntity.SLOTS; slot++) {
            if (be.clientTier[slot] < 0) continue;
            float x0 = slotX(slot);
            float cy = shelfBottomY(slot / 2) + CASSETTE_H - REEL_DY;
            float spin = active ? time * 7.0f + slot * 29.0f : slot * 29.0f;
            spun(reel, p, x0 + REEL_X0, cy, REEL_R, Z_FRONT - 0.11f, spin, 0xFFFFFFFF, light);
            spun(reel, p, x0 + REEL_X1, cy, REEL_R, Z_FRONT - 0.11f, -spin * 1.1f, 0xFFFFFFFF, light);
        }
    }

    /**
     * pos runs from 0 to 2 once every 2 / 0.0095, about 210.5 ticks. Folding it at 1 gives a
     * there-and-back path, which is eased by smoothstep and mapped to x = 9.2 + 13.6 * t, so t
     * from 0 to 1 covers 9.2 to 22.8. Each golem runs 0.37 behind the previous one in the cycle.
     */
    private static float golemX(int archivist, float time) {
        float pos = (time * 0.0095f + archivist * 0.37f) % 2.0f;
        float t = PixelMesh.smoothstep(pos < 1 ? pos : 2 - pos);
        return 9.2f + 13.6f * t;
    }

    private static void renderSaloonDoors(PoseStack.Pose p, MultiBufferSource buffers, int light,
                                          boolean walking, float time) {
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(WHITE));
        float half = 1.75f;
        for (int r = 0; r < 5; r++) {
            float yb = shelfBottomY(r);
            float open = 0;
            // Finds the golem on row r, if any. When not walking the loop body never runs, so the
            // doors stay shut.
            for (int i = 0; walking && i < GOLEM_ROWS.length; i++) {
                if (GOLEM_ROWS[i] == r) {
                    float dx = Math.abs(golemX(i, time) - DOOR_X);
                    // Fully open when the golem is within 1.2 px of the hinge line, closing
                    // linearly until shut at 2.8 px, then eased. Example: dx 2.0 gives 1 - 0.8 /
                    // 1.6 = 0.5 before smoothstep.
                    open = PixelMesh.smoothstep(Mth.clamp(1 - (dx - 1.2f) / 1.6f, 0, 1));
                }
            }
            float a = open * 80f * Mth.DEG_TO_RAD;
            float y0 = yb + 0.3f, y1 = yb + DOOR_H - 0.4f;
            for (int side = 0; side < 2; side++) {
                float hz = side == 0 ? DOOR_Z0 : DOOR_Z1;
                float dir = side == 0 ? 1 : -1;
                // Leaves swing toward +x by sin(a), while cos(a) pulls each tip back toward its
                // own hinge in z. At a = 0 both tips meet at z 4.25; at 80 degrees each tip is
                // about 0.3 px from its hinge depth.
                float tipX = DOOR_X + Mth.sin(a) * half;
                float tipZ = hz + dir * Mth.cos(a) * half;
                saloonLeaf(vc, p, DOOR_X, hz, tipX, tipZ, y0, y1, light);
            }
        }
    }

    /**
     * A brass leaf from hinge to tip, plus a darker panel from 20% to 80% of its length and 0.4 px
     * in from top and bottom. The panel is drawn twice, 0.03 px to either side in x, so it sits
     * off the brass plane on both faces.
     */
    private static void saloonLeaf(VertexConsumer vc, PoseStack.Pose p, float hx, float hz, float tx, float tz,
                                   float y0, float y1, int light) {
        verticalQuad(vc, p, hx, hz, tx, tz, y0, y1, SALOON_BRASS, light);
        float ix0 = hx + (tx - hx) * 0.2f, iz0 = hz + (tz - hz) * 0.2f;
        float ix1 = hx + (tx - hx) * 0.8f, iz1 = hz + (tz - hz) * 0.8f;
        verticalQuad(vc, p, ix0 - 0.03f, iz0, ix1 - 0.03f, iz1, y0 + 0.4f, y1 - 0.4f, SALOON_PANEL, light);
        verticalQuad(vc, p, ix0 + 0.03f, iz0, ix1 + 0.03f, iz1, y0 + 0.4f, y1 - 0.4f, SALOON_PANEL, light);
    }

    private static void renderArchivistGolems(PoseStack pose, MultiBufferSource buffers, int light, float time) {
        for (int i = 0; i < GOLEM_ROWS.length; i++) {
            // Repeats golemX's phase to find the walking direction: the first half of the cycle
            // heads toward larger pixel x.
            float pos = (time * 0.0095f + i * 0.37f) % 2.0f;
            boolean toRight = pos < 1;
            float x = golemX(i, time);
            float y = shelfBottomY(GOLEM_ROWS[i]);
            // Block units with x mirrored as in vertex, the shelf floor as y, and a fixed depth of
            // 0.18125 blocks.
            GOLEM_AT.set((16 - x) * 0.0625f, y * 0.0625f, 0.3625f * 0.5f);
            CopperGolemPuppet.render(pose, buffers, light, GOLEM_AT, toRight ? FWD_RIGHT : FWD_LEFT, UP,
                    0.23f * 0.5f, time * 0.42f + i * 2.0f, true, toRight, 0, i);
        }
    }

    /**
     * Live-angle counterpart of the closed bake: the brass frame goes through a cutout type and
     * the glass through a translucent type, both from the block atlas.
     */
    private static void renderGlassDoor(PoseStack.Pose p, MultiBufferSource buffers, int light,
                                        float hinge, float width, float dir, Identifier glassTex, float angle) {
        TextureAtlas atlas = Sprites.blocks();
        doorBrass(buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS)), p, hinge, width, dir,
                atlas.getSprite(SAT_BRASS), angle, light);
        doorGlass(buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)), p, hinge, width, dir,
                atlas.getSprite(glassTex), angle, light);
    }

    private static void doorBrass(VertexConsumer vc, PoseStack.Pose p, float hinge, float width, float dir,
                                  TextureAtlasSprite brass, float angle, int light) {
        float c = Mth.cos(angle * Mth.DEG_TO_RAD);
        float s = Mth.sin(angle * Mth.DEG_TO_RAD);
        // The frame width f is the smaller of 0.7 and 15% of the door width: 0.7 for the 16 px
        // door and 0.6 for the 4 px one.
        float f = Math.min(0.7f, width * 0.15f);
        // Each strip is drawn at t = -0.12 and +0.12, one on each face of a 0.24 px thick door:
        // top rail, bottom rail, hinge stile, free stile, and a middle rail at y 15.7..16.3.
        for (int side = -1; side <= 1; side += 2) {
            float t = side * 0.12f;
            doorStrip(vc, p, hinge, dir, c, s, 0, width, SHELF_TOP - f, SHELF_TOP, t, brass, light);
            doorStrip(vc, p, hinge, dir, c, s, 0, width, GLASS_Y0, GLASS_Y0 + f, t, brass, light);
            doorStrip(vc, p, hinge, dir, c, s, 0, f, GLASS_Y0, SHELF_TOP, t, brass, light);
            doorStrip(vc, p, hinge, dir, c, s, width - f, width, GLASS_Y0, SHELF_TOP, t, brass, light);
            doorStrip(vc, p, hinge, dir, c, s, f, width - f, 15.7f, 16.3f, t, brass, light);
        }
        // The handle sits near the free edge: h0 is 13.8 for width 16 and 2.2 for width 4. Two 4
        // px posts at t -0.9 and -0.5 and a 0.5 px bar at -0.7 stand off the door's outer face.
        float h0 = width - Math.min(2.2f, width * 0.45f);
        float h1 = h0 + 0.7f;
        doorStrip(vc, p, hinge, dir, c, s, h0, h1, 14, 18, -0.9f, brass, light);
        doorStrip(vc, p, hinge, dir, c, s, h0, h1, 14, 18, -0.5f, brass, light);
        doorStrip(vc, p, hinge, dir, c, s, h0, h1, 14, 14.5f, -0.7f, brass, light);
    }

    private static void doorGlass(VertexConsumer gv, PoseStack.Pose p, float hinge, float width, float dir,
                                  TextureAtlasSprite glass, float angle, int light) {
        float c = Mth.cos(angle * Mth.DEG_TO_RAD);
        float s = Mth.sin(angle * Mth.DEG_TO_RAD);
        float f = Math.min(0.7f, width * 0.15f);
        float d1 = width - f;
        // Pane corners are inset by f along the door and turned about the hinge as in doorStrip
        // with t = 0.
        float ax = hinge + dir * (f * c), az = GLASS_Z - f * s;
        float bx = hinge + dir * (d1 * c), bz = GLASS_Z - d1 * s;
        // UVs are inset by the same fractions, so the pane shows the middle of a texture that
        // spans the whole door, 24 px tall between GLASS_Y0 and GLASS_Y1.
        float u0 = glass.getU(f / width), u1 = glass.getU(1 - f / width);
        float v0 = glass.getV(f / (GLASS_Y1 - GLASS_Y0)), v1 = glass.getV(1 - f / (GLASS_Y1 - GLASS_Y0));
        // For dir < 0, point a lies at the larger x, so swapping keeps u0 on the lower-x edge, as
        // it is for dir > 0.
        if (dir < 0) {
            float tmp = u0;
            u0 = u1;
            u1 = tmp;
        }
        vertex(gv, p, ax, SHELF_TOP - f, az, u0, v0, 0xFFFFFFFF, light, 0, 0, -1);
        vertex(gv, p, bx, SHELF_TOP - f, bz, u1, v0, 0xFFFFFFFF, light, 0, 0, -1);
        vertex(gv, p, bx, GLASS_Y0 + f, bz, u1, v1, 0xFFFFFFFF, light, 0, 0, -1);
        vertex(gv, p, ax, GLASS_Y0 + f, az, u0, v1, 0xFFFFFFFF, light, 0, 0, -1);
    }

    private static void doorStrip(VertexConsumer vc, PoseStack.Pose p, float hinge, float dir, float c, float s,
                                  float d0, float d1, float y0, float y1, float t, TextureAtlasSprite sprite, int light) {
        // Turns about the hinge: a point d along the door and t off its plane lands at x = hinge +
        // dir*(d*c + t*s), z = GLASS_Z - d*s + t*c. At 0 degrees that is hinge + dir*d and GLASS_Z
        // + t; at 90 it is hinge + dir*t and GLASS_Z - d, with the door standing out toward the
        // viewer.
        float ax = hinge + dir * (d0 * c + t * s), az = GLASS_Z - d0 * s + t * c;
        float bx = hinge + dir * (d1 * c + t * s), bz = GLASS_Z - d1 * s + t * c;
        float u0 = sprite.getU(0);
        // UVs take one texel per pixel of strip length and height, capped at the full sprite, so
        // short strips aren't stretched.
        float u1 = sprite.getU(Math.min(1, (d1 - d0) / 16));
        float v0 = sprite.getV(0);
        float v1 = sprite.getV(Math.min(1, (y1 - y0) / 16));
        vertex(vc, p, ax, y1, az, u0, v0, 0xFFFFFFFF, light, 0, 0, -1);
        vertex(vc, p, bx, y1, bz, u1, v0, 0xFFFFFFFF, light, 0, 0, -1);
        vertex(vc, p, bx, y0, bz, u1, v1, 0xFFFFFFFF, light, 0, 0, -1);
        vertex(vc, p, ax, y0, az, u0, v1, 0xFFFFFFFF, light, 0, 0, -1);
    }

    // one vertex from model pixels (x mirrored) to block units, transformed by the pose
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float u, float v,
                               int color, int light, float nx, float ny, float nz) {
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        // Example: x 0 maps to 1.0, x 16 to 0, and x 32 to -1.0 in block units.
        float lx = (16 - x) * 0.0625f;
        float ly = y * 0.0625f;
        float lz = z * 0.0625f;
        // JOML matrices are column-major: the position is the pose matrix times (lx, ly, lz, 1),
        // and the normal is the normal matrix times (nx, ny, nz), written out per component.
        vc.addVertex(m.m00() * lx + m.m10() * ly + m.m20() * lz + m.m30(),
                m.m01() * lx + m.m11() * ly + m.m21() * lz + m.m31(),
                m.m02() * lx + m.m12() * ly + m.m22() * lz + m.m32(),
                color, u, v, OverlayTexture.NO_OVERLAY, light,
                nm.m00() * nx + nm.m10() * ny + nm.m20() * nz,
                nm.m01() * nx + nm.m11() * ny + nm.m21() * nz,
                nm.m02() * nx + nm.m12() * ny + nm.m22() * nz);
    }

    // an axis-aligned quad at depth z, facing -z, in model pixels
    private static void front(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float x1, float y1,
                              float z, float u0, float v0, float u1, float v1, int color, int light) {
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        // The normal is the model's -z axis put through the normal matrix, which is its third
        // column negated.
        float tnx = -nm.m20(), tny = -nm.m21(), tnz = -nm.m22();
        float lx0 = (16 - x0) * 0.0625f, lx1 = (16 - x1) * 0.0625f;
        float ly0 = y0 * 0.0625f, ly1 = y1 * 0.0625f;
        float lz = z * 0.0625f;
        int ov = OverlayTexture.NO_OVERLAY;
        // Corners run top-left, top-right, bottom-right, bottom-left in pixel x, with v0 on the
        // top edge.
        vc.addVertex(m.m00() * lx0 + m.m10() * ly1 + m.m20() * lz + m.m30(),
                m.m01() * lx0 + m.m11() * ly1 + m.m21() * lz + m.m31(),
                m.m02() * lx0 + m.m12() * ly1 + m.m22() * lz + m.m32(),
                color, u0, v0, ov, light, tnx, tny, tnz);
        vc.addVertex(m.m00() * lx1 + m.m10() * ly1 + m.m20() * lz + m.m30(),
                m.m01() * lx1 + m.m11() * ly1 + m.m21() * lz + m.m31(),
                m.m02() * lx1 + m.m12() * ly1 + m.m22() * lz + m.m32(),
                color, u1, v0, ov, light, tnx, tny, tnz);
        vc.addVertex(m.m00() * lx1 + m.m10() * ly0 + m.m20() * lz + m.m30(),
                m.m01() * lx1 + m.m11() * ly0 + m.m21() * lz + m.m31(),
                m.m02() * lx1 + m.m12() * ly0 + m.m22() * lz + m.m32(),
                color, u1, v1, ov, light, tnx, tny, tnz);
        vc.addVertex(m.m00() * lx0 + m.m10() * ly0 + m.m20() * lz + m.m30(),
                m.m01() * lx0 + m.m11() * ly0 + m.m21() * lz + m.m31(),
                m.m02() * lx0 + m.m12() * ly0 + m.m22() * lz + m.m32(),
                color, u0, v1, ov, light, tnx, tny, tnz);
    }

    // a textured quad spun about the quad's own centre, model-space
    private static void spun(VertexConsumer vc, PoseStack.Pose pose, float cx, float cy,
                            float half, float z, float angle, int color, int light) {
        // c and s already carry the half-size, so each unit-square corner (dx, dy) becomes (cx +
        // dx*c - dy*s, cy + dx*s + dy*c) before the x mirror. At angle 0 this gives the square cx
        // ± half, cy ± half.
        float c = Mth.cos(angle * Mth.DEG_TO_RAD) * half;
        float s = Mth.sin(angle * Mth.DEG_TO_RAD) * half;
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        float tnx = -nm.m20(), tny = -nm.m21(), tnz = -nm.m22();
        float lz = z * 0.0625f;
        int ov = OverlayTexture.NO_OVERLAY;
        float ax = (16 - (cx - c - s)) * 0.0625f, ay = (cy - s + c) * 0.0625f;
        float bx = (16 - (cx + c - s)) * 0.0625f, by = (cy + s + c) * 0.0625f;
        float dx = (16 - (cx + c + s)) * 0.0625f, dy = (cy + s - c) * 0.0625f;
        float ex = (16 - (cx - c + s)) * 0.0625f, ey = (cy - s - c) * 0.0625f;
        // UVs cover the whole texture, from 0 to 1 on both axes.
        vc.addVertex(m.m00() * ax + m.m10() * ay + m.m20() * lz + m.m30(),
                m.m01() * ax + m.m11() * ay + m.m21() * lz + m.m31(),
                m.m02() * ax + m.m12() * ay + m.m22() * lz + m.m32(),
                color, 0, 0, ov, light, tnx, tny, tnz);
        vc.addVertex(m.m00() * bx + m.m10() * by + m.m20() * lz + m.m30(),
                m.m01() * bx + m.m11() * by + m.m21() * lz + m.m31(),
                m.m02() * bx + m.m12() * by + m.m22() * lz + m.m32(),
                color, 1, 0, ov, light, tnx, tny, tnz);
        vc.addVertex(m.m00() * dx + m.m10() * dy + m.m20() * lz + m.m30(),
                m.m01() * dx + m.m11() * dy + m.m21() * lz + m.m31(),
                m.m02() * dx + m.m12() * dy + m.m22() * lz + m.m32(),
                color, 1, 1, ov, light, tnx, tny, tnz);
        vc.addVertex(m.m00() * ex + m.m10() * ey + m.m20() * lz + m.m30(),
                m.m01() * ex + m.m11() * ey + m.m21() * lz + m.m31(),
                m.m02() * ex + m.m12() * ey + m.m22() * lz + m.m32(),
                color, 0, 1, ov, light, tnx, tny, tnz);
    }

    // the four side faces (top, bottom, left, right) of a box spanning z0..z1,
    // flat-tinted
    private static void sides(VertexConsumer vc, PoseStack.Pose pose,
                              float x0, float y0, float x1, float y1, float z0, float z1,
                              int color, int light) {
        // Normals stay in unmirrored block axes. The face at x0 ends up at the larger block x
        // after mirroring, so it gets +1, and the face at x1 gets -1.
        vertex(vc, pose, x0, y1, z0, 0.5f, 0.5f, color, light, 0, 1, 0);
        vertex(vc, pose, x1, y1, z0, 0.5f, 0.5f, color, light, 0, 1, 0);
        vertex(vc, pose, x1, y1, z1, 0.5f, 0.5f, color, light, 0, 1, 0);
        vertex(vc, pose, x0, y1, z1, 0.5f, 0.5f, color, light, 0, 1, 0);

        vertex(vc, pose, x0, y0, z1, 0.5f, 0.5f, color, light, 0, -1, 0);
        vertex(vc, pose, x1, y0, z1, 0.5f, 0.5f, color, light, 0, -1, 0);
        vertex(vc, pose, x1, y0, z0, 0.5f, 0.5f, color, light, 0, -1, 0);
        vertex(vc, pose, x0, y0, z0, 0.5f, 0.5f, color, light, 0, -1, 0);

        vertex(vc, pose, x0, y1, z1, 0.5f, 0.5f, color, light, 1, 0, 0);
        vertex(vc, pose, x0, y1, z0, 0.5f, 0.5f, color, light, 1, 0, 0);
        vertex(vc, pose, x0, y0, z0, 0.5f, 0.5f, color, light, 1, 0, 0);
        vertex(vc, pose, x0, y0, z1, 0.5f, 0.5f, color, light, 1, 0, 0);

        vertex(vc, pose, x1, y1, z0, 0.5f, 0.5f, color, light, -1, 0, 0);
        vertex(vc, pose, x1, y1, z1, 0.5f, 0.5f, color, light, -1, 0, 0);
        vertex(vc, pose, x1, y0, z1, 0.5f, 0.5f, color, light, -1, 0, 0);
        vertex(vc, pose, x1, y0, z0, 0.5f, 0.5f, color, light, -1, 0, 0);
    }

    // a flat-tinted vertical quad between two points in the x/z plane
    private static void verticalQuad(VertexConsumer vc, PoseStack.Pose p, float x0, float z0, float x1, float z1,
                                     float y0, float y1, int color, int light) {
        // The normal is a fixed +x in block units, and UV 0.5 takes one texel, so the colour is
        // the tint.
        vertex(vc, p, x0, y1, z0, 0.5f, 0.5f, color, light, 1, 0, 0);
        vertex(vc, p, x1, y1, z1, 0.5f, 0.5f, color, light, 1, 0, 0);
        vertex(vc, p, x1, y0, z1, 0.5f, 0.5f, color, light, 1, 0, 0);
        vertex(vc, p, x0, y0, z0, 0.5f, 0.5f, color, light, 1, 0, 0);
    }
}
