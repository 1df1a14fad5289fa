/*
 * Draws the hoist terminal's animated machinery each frame from the block entity's game time, its
 * last order time and its list of recent items. On first use, or when the brass sprite object
 * changes, the static mesh parts are baked once into a cached Meshes record. After that each
 * render only positions those meshes with pose pushes and rotations. Every push is paired with a
 * pop, and all parts are drawn inside the space set up by Quads.faceModel for the facing. The
 * order animation and the idle motion both feed one set of angle and height values that drive the
 * pulley, cage, chain, winch, lever, dial and golem together.
 */
package com.dradavio.client;

import com.dradavio.blockentity.TerminalBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Block-entity renderer for the hoist terminal: a pulley, a hoist cage hanging on a chain,
 * a winch drum, a lever, a tilted console with a dial and a window of recent items, and a
 * Copper Golem operator. Placing an order pulls the lever and raises the cage.
 */
public final class HoistTerminalRenderer {

    // --- Textures.
    private static final Identifier COPPER = PixelMesh.modBlock("hoist_copper_clean");
    /**
     * Each texture Identifier is turned into an atlas sprite inside the bakers, so a sprite is
     * looked up only while baking.
     */
    private static final Identifier WALNUT = PixelMesh.modBlock("hoist_walnut");
    private static final Identifier BRASS = PixelMesh.modBlock("hoist_brass_clean");
    private static final Identifier IRON = PixelMesh.modBlock("hoist_iron");
    private static final Identifier CHAIN = PixelMesh.modBlock("hoist_chain");
    private static final Identifier GEM_ON = PixelMesh.modBlock("hoist_gem_on");
    private static final Identifier GEM_OFF = PixelMesh.modBlock("hoist_gem_off");

    // --- Palette.
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Colour is packed as ARGB with full alpha.
     */
    private static final int CYAN_FRAME_COLOR = 0xFF54E8FF;
    private static final int INACTIVE_ITEM_TINT = 0xFF889498;

    // --- Length of the order animation in ticks.
    private static final float ORDER_ANIM_TICKS = 40f;

    // --- Baked meshes (offsets relative to pivots; rebaked when the block atlas changes).
    private record Meshes(
            TextureAtlasSprite atlasMark,
            BerBuffers.Baked pulley,
            BerBuffers.Baked hoistCage,
            BerBuffers.Baked chainLink,
            BerBuffers.Baked winch,
            BerBuffers.Baked consoleDial,
            BerBuffers.Baked leverArm,
            BerBuffers.Baked highlightFrame,
            BerBuffers.Baked gemGlow,
            BerBuffers.Baked gemDim) {
    }

    /**
     * Not instantiable; all state is static.
     */
    private HoistTerminalRenderer() {
    }

    /** Drops the baked meshes so they are rebuilt on the next render. */
    public static void clearBaked() {
        // The next call to meshes() sees null and rebakes every part.
        meshes = null;
    }

    /**
     * The cache is shared by every terminal that renders, so baking happens once per atlas rather
     * than once per block.
     */
    private static Meshes meshes;

    private static Meshes meshes() {
        TextureAtlasSprite mark = PixelMesh.sprite(BRASS);
        // The brass sprite is compared by reference as a marker: when the atlas reloads and yields
        // a different sprite object, the cached UVs are stale and all nine parts are rebaked
        // together.
        if (meshes == null || meshes.atlasMark() != mark) {
            meshes = new Meshes(
                    mark,
                    BerBuffers.bake(HoistTerminalRenderer::bakePulley),
                    BerBuffers.bake(HoistTerminalRenderer::bakeHoistCage),
                    BerBuffers.bake(HoistTerminalRenderer::bakeChainLink),
                    BerBuffers.bake(HoistTerminalRenderer::bakeWinch),
                    BerBuffers.bake(HoistTerminalRenderer::bakeConsoleDial),
                    BerBuffers.bake(HoistTerminalRenderer::bakeLeverArm),
                    BerBuffers.bake(HoistTerminalRenderer::bakeHighlightFrame),
                    BerBuffers.bake(HoistTerminalRenderer::bakeGemGlow),
                    BerBuffers.bake(HoistTerminalRenderer::bakeGemDim));
        }
        return meshes;
    }

    // --- Layout (in 1/16 block pixels).
    private static final float PULLEY_X = 11.3f, PULLEY_Y = 12.75f, PULLEY_Z = 2.1f;
    private static final float HOIST_X = 11.25f;
    private static final float HOIST_DOCK_Y = 1.85f;   // cage rest height
    private static final float HOIST_Z = 3.9f;
    private static final float HOIST_MAX_LIFT = 3.8f;  // how far an order raises the cage
    private static final float WINCH_X = 4.65f, WINCH_Y = 11.9f, WINCH_Z = 10.6f;
    private static final float CONSOLE_PIVOT_X = 4.125f, CONSOLE_PIVOT_Y = 3.7f, CONSOLE_PIVOT_Z = 3.6f;
    private static final float CONSOLE_TILT_DEG = -22.5f;

    private static final float[] WINDOW_X = {4.125f, 1.975f, 6.275f};
    private static final float WINDOW_Y = 4.42f, WINDOW_Z = 4.9f;              // face grid
    private static final float DIAL_X = 6.3f, DIAL_Y = 4.55f, DIAL_Z = 2.0f;
    private static final float LEVER_X = 6.7f, LEVER_Y = 8.0f, LEVER_Z = 6.0f;

    // Copper Golem standing to the front of the housing.
    private static final Vector3f GOLEM_POS = new Vector3f(5f / 16f, 0.46875f, 7.35f / 16f);
    private static final Vector3f GOLEM_FWD = new Vector3f(0.3f, 0f, -0.954f);
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);

    public static void render(TerminalBlockEntity be, float partialTick, PoseStack pose,
                              MultiBufferSource source, int light, Direction facing, boolean active) {
        // Without a level there is no game time or light to read, so nothing is drawn.
        if (be.getLevel() == null) {
            return;
        }
        long gameTime = be.getLevel().getGameTime();
        // Taking the game time modulo 72000 before adding the partial tick keeps the float small
        // enough to stay precise. The idle sines and spins therefore restart their phase every
        // 72000 ticks.
        float time = (gameTime % 72000) + partialTick;
        int frontLight = MachineParts.frontLight(be.getLevel(), be.getBlockPos(), facing);

        // ---- Order animation: lever pull (seal) and cage raise (pull). ----
        float age = gameTime - be.lastOrderGameTime + partialTick;
        float pull = 0f;
        float seal = 0f;
        // Over 40 ticks, t runs from 0 to 1. The seal eases in over the first 15% (6 ticks), holds
        // until 70% (28 ticks), then eases out over the last 30%.
        if (age >= 0f && age < ORDER_ANIM_TICKS) {
            float t = age / ORDER_ANIM_TICKS;
            if (t < 0.15f) {
                seal = PixelMesh.smoothstep(t / 0.15f);
            } else {
                seal = t < 0.7f ? 1f : 1f - PixelMesh.smoothstep((t - 0.7f) / 0.3f);
            }
            // The pull starts a little after the seal, at 10%, and rises until 55%. It holds at 1
            // until 70% and eases back to 0 by the end, so the lever is already moving when the
            // cage starts to climb. For example, age 10 gives t = 0.25, so seal is 1 and pull is
            // smoothstep of 0.15 / 0.45, about 0.333.
            if (t >= 0.1f && t < 0.55f) {
                pull = PixelMesh.smoothstep((t - 0.1f) / 0.45f);
            } else if (t >= 0.55f && t < 0.7f) {
                pull = 1f;
            } else if (t >= 0.7f) {
                pull = 1f - PixelMesh.smoothstep((t - 0.7f) / 0.3f);
            }
        }

        // ---- Idle motion while active. ----
        float idlePlat = active ? 0.04f + 0.04f * Mth.sin(time * 0.07f) : 0f;
        // The cage rests at 1.85 px and reaches 5.65 px at full pull. While active, the idle bob
        // adds between 0 and 0.08 px on top.
        float platformY = HOIST_DOCK_Y + pull * HOIST_MAX_LIFT + idlePlat;
        float gearSpin = pull * 180f + (active ? Mth.sin(time * 0.07f) * 2.5f : 0f);
        float winchDeg = -pull * 150f + (active ? time * 0.35f : 0f);
        float dialSpin = pull * 120f + (active ? time * 0.55f : 0f);
        // The lever rests at -22 degrees and swings to +12 degrees at full seal, with a 2 degree
        // sway while active.
        float leverAngle = -22f + seal * 34f + (active ? Mth.sin(time * 0.08f) * 2f : 0f);

        Meshes m = meshes();
        // One cutout render type on the block atlas serves every baked part, since all their
        // sprites come from that atlas.
        RenderType solid = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);

        pose.pushPose();
        // From here on, every translation is in model space for the given facing, in 1/16 block
        // units scaled by 0.0625.
        Quads.faceModel(pose, facing);

        // Drive pulley.
        pose.pushPose();
        pose.translate(PULLEY_X * 0.0625f, PULLEY_Y * 0.0625f, PULLEY_Z * 0.0625f);
        pose.mulPose(Axis.ZP.rotationDegrees(gearSpin));
        m.pulley().draw(source, solid, pose.last(), frontLight, 0);
        pose.popPose();

        // Hoist cage, raised by the order animation, carrying the latest item.
        pose.pushPose();
        // Only the height is animated, so the cage stays on a fixed vertical line under the chain.
        pose.translate(HOIST_X * 0.0625f, platformY * 0.0625f, HOIST_Z * 0.0625f);
        m.hoistCage().draw(source, solid, pose.last(), frontLight, 0);
        // Recent slot 0 is the newest item, and it is the one shown riding in the cage.
        ItemStack topItem = be.getRecent(0);
        if (!topItem.isEmpty()) {
            // Inactive: halve the block light on the items.
            int crateLight = active ? frontLight : LightCoordsUtil.pack(
                    Math.max(0, LightCoordsUtil.block(frontLight) / 2),
                    LightCoordsUtil.sky(frontLight));
            renderCrateItems(source, pose, be, topItem, crateLight);
        }
        pose.popPose();

        // Chain links from above the cage up to the winch.
        float chainBottomY = platformY + 4.65f;
        // Links are stacked every 1.24 px, while each link mesh is 1.38 px tall, so neighbours
        // overlap. The loop stops below the winch, so the chain shortens as the cage rises. At
        // rest with the idle bob off, the first link is at 6.5 and there are 5 links (6.5 to
        // 11.46). At full pull the first is at 10.3 and there are only 2.
        for (float cy = chainBottomY; cy < WINCH_Y; cy += 1.24f) {
            pose.pushPose();
            pose.translate(HOIST_X * 0.0625f, cy * 0.0625f, HOIST_Z * 0.0625f);
            m.chainLink().draw(source, solid, pose.last(), frontLight, 0);
            pose.popPose();
        }

        // Winch drum.
        pose.pushPose();
        pose.translate(WINCH_X * 0.0625f, WINCH_Y * 0.0625f, WINCH_Z * 0.0625f);
        // The drum is rotated about X, matching the axis of its baked flanges and teeth. Pulling
        // winds it back 150 degrees, and while active it also turns slowly.
        pose.mulPose(Axis.XP.rotationDegrees(winchDeg));
        m.winch().draw(source, solid, pose.last(), frontLight, 0);
        pose.popPose();

        // Lever.
        pose.pushPose();
        pose.translate(LEVER_X * 0.0625f, LEVER_Y * 0.0625f, LEVER_Z * 0.0625f);
        pose.mulPose(Axis.XP.rotationDegrees(leverAngle));
        m.leverArm().draw(source, solid, pose.last(), frontLight, 0);
        pose.popPose();

        // Status gem — self-lit when active.
        pose.pushPose();
        pose.translate(14.875f * 0.0625f, 9f * 0.0625f, 0.13f * 0.0625f);
        if (active) {
            // FULL_BRIGHT makes the gem glow regardless of the surrounding light.
            m.gemGlow().draw(source, solid, pose.last(), LightTexture.FULL_BRIGHT, 0);
        } else {
            m.gemDim().draw(source, solid, pose.last(), frontLight, 0);
        }
        pose.popPose();

        // Console face group, tilted by CONSOLE_TILT_DEG.
        pose.pushPose();
        pose.translate(CONSOLE_PIVOT_X * 0.0625f, CONSOLE_PIVOT_Y * 0.0625f, CONSOLE_PIVOT_Z * 0.0625f);
        // Everything pushed inside this group is placed as an offset from the console pivot and
        // then tilted with the console face. The layout constants are absolute positions with the
        // pivot subtracted.
        pose.mulPose(Axis.XP.rotationDegrees(CONSOLE_TILT_DEG));

        pose.pushPose();
        pose.translate((DIAL_X - CONSOLE_PIVOT_X) * 0.0625f, (DIAL_Y - CONSOLE_PIVOT_Y) * 0.0625f,
                (DIAL_Z - CONSOLE_PIVOT_Z) * 0.0625f);
        pose.mulPose(Axis.YP.rotationDegrees(dialSpin));
        m.consoleDial().draw(source, solid, pose.last(), frontLight, 0);
        pose.popPose();

        // The dim gem is drawn a second time, laid flat on the console, only in the inactive
        // state.
        if (!active) {
            // Inactive: dim gem laid flat on the console face.
            pose.pushPose();
            pose.translate(-1.325f * 0.0625f, 1.14f * 0.0625f, (DIAL_Z - CONSOLE_PIVOT_Z) * 0.0625f);
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            pose.scale(1.25f, 1.05f, 1f);
            m.gemDim().draw(source, solid, pose.last(), frontLight, 0);
            pose.popPose();
        }

        // The frame's X offset of 0 equals WINDOW_X[0] minus the pivot, and its Z offset equals
        // the window Z offset, so it rings the newest item's window. It sits 0.14 px above the
        // window height of 0.72.
        if (!topItem.isEmpty()) {
            pose.pushPose();
            pose.translate(0f, 0.86f * 0.0625f, 1.3f * 0.0625f);
            int hiLight = active ? LightTexture.FULL_BRIGHT : frontLight;
            int hiTint = active ? 0 : INACTIVE_ITEM_TINT;
            m.highlightFrame().draw(source, solid, pose.last(), hiLight, hiTint);
            pose.popPose();
        }

        // Window items ignore world light while active and use the front light otherwise.
        int itemLight = active ? LightTexture.FULL_BRIGHT : frontLight;
        // WINDOW_X has one entry per slot, so MAX_RECENT must not exceed its length of three.
        // Empty slots leave their window blank rather than shifting later items.
        for (int slot = 0; slot < TerminalBlockEntity.MAX_RECENT; slot++) {
            ItemStack stack = be.getRecent(slot);
            if (stack.isEmpty()) {
                continue;
            }
            pose.pushPose();
            pose.translate((WINDOW_X[slot] - CONSOLE_PIVOT_X) * 0.0625f, (WINDOW_Y - CONSOLE_PIVOT_Y) * 0.0625f,
                    (WINDOW_Z - CONSOLE_PIVOT_Z) * 0.0625f);
            // The Y turn and then the -90 degree X turn lay the GUI-style item flat on the tilted
            // face. The 0.004 depth scale flattens it to a thin decal.
            pose.mulPose(Axis.YP.rotationDegrees(180f));
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            float s = 0.0887500025f;
            pose.scale(s, s, 0.004f);
            // The last argument is a different integer for each drawn item: the slot here, and 10
            // and 11 for the two cage copies.
            BerBuffers.item(source, stack, ItemDisplayContext.GUI, itemLight, pose, be.getLevel(), slot);
            pose.popPose();
        }
        // This pops the console group. The golem below is placed in facing space, not in tilted
        // console space.
        pose.popPose();

        // --- Copper Golem: works the lever while active, low idle otherwise. ---
        float liftReach = seal * 0.28f;
        float tend = active ? Mth.sin(time * 0.08f) * 0.02f : 0f;
        float head = active ? 0.24f + Mth.sin(time * 0.04f) * 0.14f : 0.15f;
        // Inactive arms use fixed values, so the golem holds a static low pose.
        CopperGolemPuppet.Arms arms = active
                ? new CopperGolemPuppet.Arms(-1.05f + liftReach, 0.25f, -1.15f + liftReach, 0.10f, head)
                : new CopperGolemPuppet.Arms(-0.45f, 0.12f, -0.50f, -0.10f, 0.15f);
        // The animation clock advances only while active. The final value rises by up to 0.18 with
        // the seal, plus a small sway.
        CopperGolemPuppet.Anim anim = new CopperGolemPuppet.Anim(
                active ? time * 0.10f : 0f, false, false,
                active ? 0.08f + seal * 0.18f + tend : 0.15f);
        CopperGolemPuppet.render(pose, source, frontLight, GOLEM_POS, GOLEM_FWD, UP, 0.26f, anim,
                0, null, arms);

        // This matches the push made before faceModel and restores the caller's pose.
        pose.popPose();
    }

    /**
     * The stack is assumed non-empty; the caller checks that before calling.
     */
    private static void renderCrateItems(MultiBufferSource source, PoseStack pose,
                                         TerminalBlockEntity be, ItemStack stack, int light) {
        // Two copies of the item in different poses on the cage floor.
        pose.pushPose();
        // These offsets are already in block units inside the cage's space: 0.059375 is 0.95 px
        // and 0.065625 is 1.05 px, just above the 0.35 px floor.
        pose.translate(0.025f, 0.059375f, -0.015f);
        pose.mulPose(Axis.YP.rotationDegrees(24f));
        pose.mulPose(Axis.XP.rotationDegrees(-18f));
        float s = 0.0875f;
        pose.scale(s, s, s);
        BerBuffers.item(source, stack, ItemDisplayContext.FIXED, light, pose, be.getLevel(), 10);
        pose.popPose();

        pose.pushPose();
        // The second copy is mirrored in offset and turned the other way, so the pair reads as two
        // loose items rather than one.
        pose.translate(-0.025f, 0.065625f, 0.0175f);
        pose.mulPose(Axis.YP.rotationDegrees(-32f));
        pose.mulPose(Axis.XP.rotationDegrees(22f));
        pose.scale(s, s, s);
        BerBuffers.item(source, stack, ItemDisplayContext.FIXED, light, pose, be.getLevel(), 11);
        pose.popPose();
    }

    // --- Bakers (offsets relative to their pivot). ---

    private static void bakePulley(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        // Eight 45 degree steps form an octagonal rim between radius 0.95 and 1.38. Even steps are
        // slightly deeper (±0.35 against ±0.31) and also carry a spoke, so the wheel has four
        // spokes.
        for (int i = 0; i < 8; i++) { // rim segments, with a spoke on every other step
            float dz = i % 2 == 0 ? 0.35f : 0.31f;
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(i * 45f));
            PixelMesh.box(vc, pose.last(), -0.58f, 0.95f, -dz, 0.58f, 1.38f, dz, brass, WHITE, 0);
            if (i % 2 == 0) {
                PixelMesh.box(vc, pose.last(), -0.18f, 0.25f, -0.15f, 0.18f, 0.95f, 0.15f, brass, WHITE, 0);
            }
            pose.popPose();
        }
        // The iron hub and the longer brass axle sit at the pivot, which is the point the render
        // rotates the pulley about.
        PixelMesh.box(vc, pose.last(), -0.52f, -0.52f, -0.45f, 0.52f, 0.52f, 0.45f, iron, WHITE, 0);
        PixelMesh.box(vc, pose.last(), -0.28f, -0.28f, -0.52f, 0.28f, 0.28f, 0.52f, brass, WHITE, 0);
    }

    private static void bakeHoistCage(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose last = pose.last();
        TextureAtlasSprite walnut = PixelMesh.sprite(WALNUT);
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite copper = PixelMesh.sprite(COPPER);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        // Walnut floor and walls.
        PixelMesh.box(vc, last, -1.4f, 0.0f, -1.4f, 1.4f, 0.35f, 1.4f, walnut, WHITE, 0);
        PixelMesh.box(vc, last, -1.4f, 0.35f, -1.4f, 1.4f, 1.60f, -1.1f, walnut, WHITE, 0);
        PixelMesh.box(vc, last, -1.4f, 0.35f, 1.1f, 1.4f, 1.60f, 1.4f, walnut, WHITE, 0);
        PixelMesh.box(vc, last, -1.4f, 0.35f, -1.1f, -1.1f, 1.60f, 1.1f, walnut, WHITE, 0);
        PixelMesh.box(vc, last, 1.1f, 0.35f, -1.1f, 1.4f, 1.60f, 1.1f, walnut, WHITE, 0);
        // Brass corner posts, copper uprights and copper cap frame.
        for (float cx : new float[]{-1.45f, 1.15f}) {
            for (float cz : new float[]{-1.45f, 1.15f}) {
                PixelMesh.box(vc, last, cx, -0.02f, cz, cx + 0.30f, 1.65f, cz + 0.30f, brass, WHITE, 0);
            }
        }
        for (float sx : new float[]{-1.5f, 1.24f}) {
            for (float sz : new float[]{-1.5f, 1.24f}) {
                PixelMesh.box(vc, last, sx, 1.65f, sz, sx + 0.26f, 3.55f, sz + 0.26f, copper, WHITE, 0);
            }
        }
        // The four cap bars close a square ring at 3.55 to 3.85 px on top of the uprights.
        PixelMesh.box(vc, last, -1.55f, 3.55f, -1.55f, 1.55f, 3.85f, -1.25f, copper, WHITE, 0);
        PixelMesh.box(vc, last, -1.55f, 3.55f, 1.25f, 1.55f, 3.85f, 1.55f, copper, WHITE, 0);
        PixelMesh.box(vc, last, -1.55f, 3.55f, -1.25f, -1.25f, 3.85f, 1.25f, copper, WHITE, 0);
        PixelMesh.box(vc, last, 1.25f, 3.55f, -1.25f, 1.55f, 3.85f, 1.25f, copper, WHITE, 0);
        // Lifting yoke + center hook.
        PixelMesh.limb(vc, pose, -1.35f, 3.70f, 0f, 0f, 4.58f, 0f, 0.26f, COPPER, 0);
        PixelMesh.limb(vc, pose, 1.35f, 3.70f, 0f, 0f, 4.58f, 0f, 0.26f, COPPER, 0);
        PixelMesh.box(vc, last, -0.32f, 4.45f, -0.32f, 0.32f, 4.85f, 0.32f, iron, WHITE, 0);
    }

    private static void bakeChainLink(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite chain = PixelMesh.sprite(CHAIN);
        PoseStack.Pose last = pose.last();
        // One baked piece holds a loop in the X plane and the lower half of a loop turned 90
        // degrees. Stacking copies 1.24 px apart makes the loops alternate and interlock.
        PixelMesh.box(vc, last, -0.26f, 0.00f, -0.14f, -0.10f, 0.72f, 0.14f, chain, WHITE, 0); // oval sides
        PixelMesh.box(vc, last, 0.10f, 0.00f, -0.14f, 0.26f, 0.72f, 0.14f, chain, WHITE, 0);
        PixelMesh.box(vc, last, -0.14f, 0.56f, -0.14f, 0.14f, 0.76f, 0.14f, chain, WHITE, 0); // mid bar
        PixelMesh.box(vc, last, -0.14f, 0.62f, -0.26f, 0.14f, 1.34f, -0.10f, chain, WHITE, 0); // front/back sides of the next link
        PixelMesh.box(vc, last, -0.14f, 0.62f, 0.10f, 0.14f, 1.34f, 0.26f, chain, WHITE, 0);
        PixelMesh.box(vc, last, -0.14f, 1.18f, -0.14f, 0.14f, 1.38f, 0.14f, chain, WHITE, 0); // next-loop top bar
    }

    private static void bakeWinch(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        TextureAtlasSprite copper = PixelMesh.sprite(COPPER);
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite chain = PixelMesh.sprite(CHAIN);
        // The axle runs along X, which is the axis the drum is rotated about at render time.
        PixelMesh.box(vc, pose.last(), -2.85f, -0.34f, -0.34f, 2.75f, 0.34f, 0.34f, iron, WHITE, 0);
        // Chain wound on the drum between copper flanges, alternate steps slightly offset.
        for (int f = 0; f < 8; f++) {
            float dx = (f % 2 == 0) ? 0.00f : 0.025f;
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(f * 45f));
            PixelMesh.box(vc, pose.last(), -1.65f + dx, 1.05f, -0.72f, 1.65f - dx, 1.60f, 0.72f, chain, WHITE, 0);
            PixelMesh.box(vc, pose.last(), -1.95f + dx, 0.80f, -0.82f, -1.67f + dx, 1.85f, 0.82f, copper, WHITE, 0);
            PixelMesh.box(vc, pose.last(), 1.67f - dx, 0.80f, -0.82f, 1.95f - dx, 1.85f, 0.82f, copper, WHITE, 0);
            pose.popPose();
        }
        // A brass gear disc sits at the left end. Twelve teeth at 30 degree steps are inset
        // alternately by 0.03 and 0.06 on both sides.
        PixelMesh.box(vc, pose.last(), -2.55f, -1.65f, -1.65f, -2.05f, 1.65f, 1.65f, brass, WHITE, 0);
        for (int t = 0; t < 12; t++) {
            float tx = (t % 2 == 0) ? 0.03f : 0.06f;
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(t * 30f));
            PixelMesh.box(vc, pose.last(), -2.55f + tx, 1.60f, -0.28f, -2.05f - tx, 2.10f, 0.28f, brass, WHITE, 0);
            pose.popPose();
        }
        // The iron collar joins the gear disc to the axle.
        PixelMesh.box(vc, pose.last(), -2.75f, -0.48f, -0.48f, -1.95f, 0.48f, 0.48f, iron, WHITE, 0);
    }

    private static void bakeConsoleDial(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        PixelMesh.box(vc, pose.last(), -0.55f, 0.00f, -0.55f, 0.55f, 0.32f, 0.55f, brass, WHITE, 0);
        // Eight lobes around Y give the dial a scalloped edge. Odd lobes are inset more from top
        // and bottom, so lobes alternate in thickness.
        for (int t = 0; t < 8; t++) { // 45° lobe steps
            float inset = (t % 2 == 0) ? 0.02f : 0.05f;
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(t * 45f));
            PixelMesh.box(vc, pose.last(), -0.18f, inset, 0.52f, 0.18f, 0.32f - inset, 0.82f, brass, WHITE, 0);
            pose.popPose();
        }
        // The iron knob on top is centred on the dial's Y axis, so spinning the dial leaves it in
        // place.
        PixelMesh.box(vc, pose.last(), -0.20f, 0.32f, -0.20f, 0.20f, 0.46f, 0.20f, iron, WHITE, 0);
    }

    private static void bakeLeverArm(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose last = pose.last();
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        // The shaft starts at the pivot, so the render's X rotation swings the lever from its
        // base. The iron grip overlaps the top of the shaft.
        PixelMesh.box(vc, last, -0.22f, 0.00f, -0.22f, 0.22f, 2.35f, 0.22f, brass, WHITE, 0);
        PixelMesh.box(vc, last, -0.62f, 2.15f, -0.28f, 0.62f, 2.65f, 0.28f, iron, WHITE, 0);
    }

    private static void bakeHighlightFrame(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose last = pose.last();
        TextureAtlasSprite gem = PixelMesh.sprite(GEM_ON);
        // Four bars form a square ring whose inner opening is about ±0.92 by ±0.96 px and whose
        // outer edge is ±1.08 by ±1.12 px. It is tinted cyan and given FULL_BRIGHT as its last box
        // argument.
        PixelMesh.box(vc, last, -1.08f, 0.0f, -1.12f, 1.08f, 0.08f, -0.96f, gem, CYAN_FRAME_COLOR, LightTexture.FULL_BRIGHT);
        PixelMesh.box(vc, last, -1.08f, 0.0f, 0.96f, 1.08f, 0.08f, 1.12f, gem, CYAN_FRAME_COLOR, LightTexture.FULL_BRIGHT);
        PixelMesh.box(vc, last, -1.08f, 0.0f, -0.96f, -0.92f, 0.08f, 0.96f, gem, CYAN_FRAME_COLOR, LightTexture.FULL_BRIGHT);
        PixelMesh.box(vc, last, 0.92f, 0.0f, -0.96f, 1.08f, 0.08f, 0.96f, gem, CYAN_FRAME_COLOR, LightTexture.FULL_BRIGHT);
    }

    private static void bakeGemGlow(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite on = PixelMesh.sprite(GEM_ON);
        // The gem is a thin 1 px square centred on its pivot, facing Z, so it sits flush on the
        // housing face.
        PixelMesh.box(vc, pose.last(), -0.5f, -0.5f, -0.02f, 0.5f, 0.5f, 0.04f, on, WHITE, LightTexture.FULL_BRIGHT);
    }

    private static void bakeGemDim(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite off = PixelMesh.sprite(GEM_OFF);
        // The dim gem is slightly larger and deeper than the glowing one. It gets 0 rather than
        // FULL_BRIGHT as its last box argument, so it uses the light passed to draw.
        PixelMesh.box(vc, pose.last(), -0.52f, -0.52f, -0.03f, 0.52f, 0.52f, 0.04f, off, WHITE, 0);
    }
}
