/*
 * Renders the mainframe's animated figures for one block entity: two mirrored atlants built from
 * textured boxes and limbs with a separately modelled head, and three copper golems, one on the
 * roof and two on the shelves. Each golem method picks a GolemPose from a looping phase computed
 * from the time value, the spin value and, for idle cycles, the block position, so neighbouring
 * machines fall out of step. renderSmooth then eases the golem from its stored state in the block
 * entity's golemSmooth slot toward that pose and hands it to CopperGolemPuppet. Poses give x and z
 * in pixels, converted by spot, and y in blocks. S_AT and S_FWD are overwritten on every
 * renderSmooth call, so those calls must not overlap.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CryoMainframeBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.PixelMesh;
import com.dradavio.client.render.StandaloneModels;
import com.dradavio.init.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The CryoMainframe's decorative crew: two embedded Atlants, one Copper Golem on the
 * roof and two Copper Golems on the shelves.
 */
final class MainframeCrew {
    /**
     * Texture identifiers used for every box and limb of the atlants; body, limbs and belt each
     * take one.
     */
    private static final Identifier ATLANT_BODY = PixelMesh.modBlock("atlant_body");
    private static final Identifier ATLANT_LIMB = PixelMesh.modBlock("atlant_limb");
    private static final Identifier ATLANT_BELT = PixelMesh.modBlock("atlant_belt");

    /**
     * Pixel z of the polish and sort stand spots for shelf golem 1 when more than six calcs are
     * reported, replacing 25.5 and 23.5.
     */
    private static final float CALC_FRONT = 19.6f;
    /** Stand height of the roof golem. */
    private static final float ROOF_FLOOR = 2.4f;
    /**
     * Scales passed straight to CopperGolemPuppet.render; the roof golem is drawn larger than the
     * two shelf golems.
     */
    private static final float SHELF_GOLEM_SCALE = 0.24f;
    private static final float ROOF_GOLEM_SCALE = 0.30f;
    /**
     * Opaque ARGB white, so the box textures are drawn without a tint.
     */
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Up vector passed to every golem render; S_AT and S_FWD are scratch vectors filled just
     * before each CopperGolemPuppet.render call.
     */
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);
    private static final Vector3f S_AT = new Vector3f();
    private static final Vector3f S_FWD = new Vector3f();

    // One lazily created stack per carried item.
    private static final java.util.function.Supplier<net.minecraft.world.item.ItemStack> PAPER_STACK =
            com.google.common.base.Suppliers.memoize(() -> new net.minecraft.world.item.ItemStack(Items.PAPER));
    /**
     * The mod items are read inside the memoized supplier, so their registry lookup waits until
     * the first get(), during rendering.
     */
    private static final java.util.function.Supplier<net.minecraft.world.item.ItemStack> CARD_STACK =
            com.google.common.base.Suppliers.memoize(() -> new net.minecraft.world.item.ItemStack(ModItems.COPPER_PUNCH_CARD.get()));
    private static final java.util.function.Supplier<net.minecraft.world.item.ItemStack> LEVER_STACK =
            com.google.common.base.Suppliers.memoize(() -> new net.minecraft.world.item.ItemStack(Items.LEVER));
    private static final java.util.function.Supplier<net.minecraft.world.item.ItemStack> HONEY_STACK =
            com.google.common.base.Suppliers.memoize(() -> new net.minecraft.world.item.ItemStack(Items.HONEY_BOTTLE));
    private static final java.util.function.Supplier<net.minecraft.world.item.ItemStack> BRUSH_STACK =
            com.google.common.base.Suppliers.memoize(() -> new net.minecraft.world.item.ItemStack(Items.BRUSH));
    private static final java.util.function.Supplier<net.minecraft.world.item.ItemStack> BOOK_STACK =
            com.google.common.base.Suppliers.memoize(() -> new net.minecraft.world.item.ItemStack(Items.WRITABLE_BOOK));
    private static final java.util.function.Supplier<net.minecraft.world.item.ItemStack> COPROCESSOR_STACK =
            com.google.common.base.Suppliers.memoize(() -> new net.minecraft.world.item.ItemStack(com.dradavio.init.ModItems.COMPRESSED_COPROCESSOR.get()));
    private static final java.util.function.Supplier<net.minecraft.world.item.ItemStack> CHRONOMETER_STACK =
            com.google.common.base.Suppliers.memoize(() -> new net.minecraft.world.item.ItemStack(com.dradavio.init.ModItems.PORTABLE_CHRONOMETER.get()));

    private MainframeCrew() {
    }

    /**
     * Draws atlant 0 as given and atlant 1 mirrored.
     */
    static void renderEmbeddedAtlants(CryoMainframeBlockEntity be, PoseStack pose, MultiBufferSource buffers,
            int light, float partialTick, float time, float spin) {
        for (int k = 0; k < 2; k++) {
            renderEmbeddedAtlant(be, pose, buffers, light, partialTick, k, time, spin);
        }
    }

    /**
     * The right flag mirrors the figure: mbox receives it directly, while limb coordinates are
     * mirrored by hand through mirrorX.
     */
    private static void renderEmbeddedAtlant(CryoMainframeBlockEntity be, PoseStack pose,
            MultiBufferSource buffers, int light, float pt, int k, float time, float spin) {
        boolean right = k == 1;
        // One cutout buffer on the block atlas serves every box and limb of this atlant; only the
        // head uses the block sheet buffer.
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        // Vertical offset of up to 0.25 pixel that moves the torso top, chains, shoulders and
        // neck; the 2-radian phase shift per index keeps the two atlants from breathing in unison.
        float breath = 0.25f * Mth.sin(time * 0.05f + k * 2f);

        // Torso and belt.
        PixelMesh.mbox(vc, pose, right, -26f, 13.52f, 2.5f, -16.06f, 25.48f + breath, 13.5f, ATLANT_BODY, WHITE, light);
        PixelMesh.mbox(vc, pose, right, -26.5f, 11.5f, 2f, -16.06f, 13.48f, 14f, ATLANT_BELT, WHITE, light);
        // Hip chain segment.
        PixelMesh.mbox(vc, pose, right, -29f, 21.8f + breath, 1.6f, -26.35f, 27.2f + breath, 14.4f, ATLANT_BELT, WHITE, light);
        // Upper chain.
        PixelMesh.mbox(vc, pose, right, -26.32f, 25.52f + breath, 2.25f, -16.06f, 27.5f + breath, 13.75f, ATLANT_BELT, WHITE, light);

        // Lowered arm gripping the belt; the grip wobbles while spinning.
        float elbowBend = spin > 0.01f ? 0.4f * Mth.sin(time * 0.3f + k) : 0f;
        // mirrorX reflects about pixel 8, so for the right atlant the shoulder at -27.5 becomes
        // 43.5 and the hand at -17.5 becomes 33.5.
        float sX = mirrorX(right, -27.5f), eX = mirrorX(right, -28.5f), hX = mirrorX(right, -17.5f);
        // Shoulder to elbow, then elbow to hand; both segments share the elbow point so the arm
        // stays joined. The hand height carries elbowBend, and the grip box below uses the same
        // offset so the hand stays on it.
        PixelMesh.limb(vc, pose, sX, 24.5f + breath, 6f, eX, 16f, -1.5f, 4.2f, ATLANT_LIMB, light);
        PixelMesh.limb(vc, pose, eX, 16f, -1.5f, hX, 17.5f + elbowBend, -1.8f, 3.6f, ATLANT_LIMB, light);
        PixelMesh.mbox(vc, pose, right, -18.5f, 15.5f + elbowBend, -3f, -16.06f, 20f + elbowBend, -0.6f, ATLANT_BELT, WHITE, light);

        // Raised arm.
        sX = mirrorX(right, -22f); eX = mirrorX(right, -23.5f); hX = mirrorX(right, -16.8f);
        // Only the shoulder of the raised arm follows breath; the elbow, hand and the box it holds
        // stay fixed.
        PixelMesh.limb(vc, pose, sX, 26f + breath, 12f, eX, 33.5f, 11f, 3.8f, ATLANT_LIMB, light);
        PixelMesh.limb(vc, pose, eX, 33.5f, 11f, hX, 37.2f, 8f, 3.4f, ATLANT_LIMB, light);
        PixelMesh.mbox(vc, pose, right, -18f, 36.8f, 5.6f, -16.06f, 38.2f, 10.4f, ATLANT_BELT, WHITE, light);

        // Head: yaw and pitch interpolated from the block entity's head state.
        float headYaw = be.headsPrev[k][0]
                + Mth.wrapDegrees(be.heads[k][0] - be.headsPrev[k][0]) * pt;
        // Yaw interpolates the wrapped difference so it takes the short way across ±180: previous
        // 170 and current -170 give a difference of 20, and at pt 0.5 a yaw of 180 rather than 0.
        // Pitch uses a plain lerp.
        float headPitch = Mth.lerp(pt, be.headsPrev[k][1], be.heads[k][1]);
        // The push and pop keep the head's translate, rotations and scale from affecting anything
        // drawn after it.
        pose.pushPose();
        // Move to the neck pivot.
        pose.translate(mirrorX(right, -21.5f) * 0.0625f, (27.5f + breath) * 0.0625f, 0.5f);
        // The yaw is negated, and each head turns 12 degrees further, with the sign set per side.
        pose.mulPose(Axis.YP.rotationDegrees(-headYaw + (right ? -12f : 12f)));
        pose.mulPose(Axis.XP.rotationDegrees(headPitch));
        pose.scale(1.15f, 1.15f, 1.15f);
        pose.translate(-0.5f, -0.375f, -0.5f); // center the head model on the pivot
        StandaloneModels.render(pose.last(), buffers.getBuffer(Sheets.cutoutBlockSheet()),
                AtlantHeadRenderer.HEAD, 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    // ===================== ROOF GOLEM =====================

    static void renderRoofGolem(CryoMainframeBlockEntity be, PoseStack pose, MultiBufferSource buffers,
            int light, float time, float spin) {
        // Exactly one branch below assigns g; each passes null or an empty consumer for the parts
        // it leaves out.
        GolemPose g;
        // Above 0.30 spin the golem stays at the coils whatever the cycle. The lean is used as an
        // angle, so the facing x swings by about sin(0.25)*0.3 ≈ 0.074.
        if (spin > 0.30f) {
            // Working the coils with a slow sway.
            float lean = 0.25f * Mth.sin(time * 0.35f);
            g = new GolemPose(spot(24.5f, ROOF_FLOOR, 3.2f),
                    new Vector3f(Mth.sin(lean) * 0.3f, 0f, -1f),
                    new CopperGolemPuppet.Anim(time * 0.3f, false, true, 0.25f + 0.1f * Mth.sin(time * 0.7f)),
                    null, hp -> {});
        } else {
            // A 520-unit loop offset by the block position mod 97. Java's remainder keeps the
            // sign, so a negative sum gives a negative cycle, which falls into the tapping branch.
            float cycle = ((time + be.getBlockPos().asLong() % 97L) / 520f) % 1f;
            if (cycle < 0.26f) {
                // Tapping in place.
                float drag = Math.max(0f, Mth.sin(time * 0.9f));
                g = new GolemPose(spot(-10.5f, ROOF_FLOOR, 3.4f), new Vector3f(0f, 0f, -1f),
                        new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.28f),
                        new CopperGolemPuppet.Arms(-1.25f - 0.12f * drag, 0.1f, -0.20f, -0.10f,
                                0.15f * Mth.sin(time * 0.05f), null, null),
                        null);
            } else if (cycle < 0.36f) {
                // Each walk rescales its phase slice to 0..1, for example cycle 0.31 gives p 0.5.
                // It starts at the previous stand spot and ends at the next one.
                g = walk((cycle - 0.26f) / 0.10f, -10.5f, 3.4f, 24.5f, 3.2f, ROOF_FLOOR, time, null);
            } else if (cycle < 0.68f) {
                // Reading a printout.
                float a = time * 0.35f;
                g = new GolemPose(spot(24.5f, ROOF_FLOOR, 3.2f), new Vector3f(0f, 0f, -1f),
                        new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.12f),
                        new CopperGolemPuppet.Arms(-1.35f + 0.22f * Mth.sin(a), 0.25f + 0.2f * Mth.cos(a), -0.30f, -0.10f,
                                0f, held(PAPER_STACK.get(), 0.30f, 0, light, buffers), null),
                        null);
            } else if (cycle < 0.78f) {
                g = walk((cycle - 0.68f) / 0.10f, 24.5f, 3.2f, 6.5f, 8f, ROOF_FLOOR, time, null);
            } else {
                // Arms raised in a slow stretch.
                float p = (cycle - 0.78f) / 0.22f;
                // Multiplying by 1.4 and clamping holds the arms fully raised while sin exceeds
                // about 0.714, roughly from p 0.25 to 0.75.
                float lift = Mth.clamp(Mth.sin(p * Mth.PI) * 1.4f, 0f, 1f);
                g = new GolemPose(spot(6.5f, ROOF_FLOOR, 8f), new Vector3f(0f, 0f, -1f),
                        new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0f),
                        new CopperGolemPuppet.Arms(-2.9f * lift, 0.3f * lift, -2.9f * lift, -0.3f * lift,
                                0.6f * Mth.sin(time * 0.06f), null, null), null);
            }
        }
        // Slot 2 of golemSmooth is kept for the roof golem; slots 0 and 1 hold the shelf golems.
        renderSmooth(be, 2, pose, buffers, light, time, g, ROOF_GOLEM_SCALE, 1);
    }

    // ===================== SHELF GOLEMS =====================
    // While the machine spins each runs a 160-tick work cycle, otherwise a slower idle cycle.

    static void renderShelfGolems(CryoMainframeBlockEntity be, PoseStack pose, MultiBufferSource buffers,
            int light, float time, float spin) {
        // Each shelf golem has its own smoothing slot and colour argument, 1 and 2.
        renderSmooth(be, 0, pose, buffers, light, time, shelf0Pose(be, buffers, light, time, spin), SHELF_GOLEM_SCALE, 1);
        renderSmooth(be, 1, pose, buffers, light, time, shelf1Pose(be, buffers, light, time, spin), SHELF_GOLEM_SCALE, 2);
    }

    /** Shelf golem 0: wrench the rods, pump the valve, then read a punch card. */
    private static GolemPose shelf0Pose(CryoMainframeBlockEntity be, MultiBufferSource buffers,
            int light, float time, float spin) {
        // Floor height in blocks, passed unchanged through spot.
        float floor = 0.2f;
        // At 0.05 spin or less the idle cycle takes over entirely.
        if (spin <= 0.05f) return shelf0IdlePose(be, buffers, light, time, floor);

        // A 160-unit loop; the offset of 0.12 here against 0.62 for golem 1 keeps the two shelf
        // golems half a cycle apart.
        float p = ((time / 160f + 0.12f)) % 1f;
        if (p < 0.40f) { // spin rods
            float grip = Mth.sin(time * 0.75f);
            // The lever goes into the first hand slot of Arms and stays in that hand during the
            // following walk.
            Consumer<PoseStack> tool = held(LEVER_STACK.get(), 0.35f, 90f, light, buffers);
            return new GolemPose(spot(-5.3f, floor, 19.6f), new Vector3f(0f, 0f, 1f),
                    new CopperGolemPuppet.Anim(time * 0.3f, false, false, 0.26f),
                    new CopperGolemPuppet.Arms(-1.15f + 0.28f * grip, 0.12f, -0.65f, -0.10f, 0.15f * Mth.sin(time * 0.3f), tool, null), null);
        } else if (p < 0.48f) {
            return walk((p - 0.40f) / 0.08f, -5.3f, 19.6f, -12.2f, 19.5f, floor, time,
                    held(LEVER_STACK.get(), 0.35f, 90f, light, buffers));
        } else if (p < 0.72f) { // pump the valve
            float pump = Mth.sin(time * 0.45f);
            // This facing already has unit length, and renderSmooth only uses its direction
            // through atan2.
            return new GolemPose(spot(-12.2f, floor, 19.5f), new Vector3f(-0.8f, 0f, 0.6f),
                    new CopperGolemPuppet.Anim(time * 0.4f, false, false, 0.16f + 0.10f * pump),
                    new CopperGolemPuppet.Arms(-1.30f + 0.15f * pump, 0.22f, -1.30f - 0.15f * pump, -0.22f, 0f, null, null), null);
        } else if (p < 0.80f) {
            return walk((p - 0.72f) / 0.08f, -12.2f, 19.5f, 2.0f, 18.0f, floor, time, null);
        } else { // reading a punch card
            // Here the card is the chest consumer rather than a hand item.
            return new GolemPose(spot(2.0f, floor, 18.0f), new Vector3f(0f, 0f, -1f),
                    new CopperGolemPuppet.Anim(time * 0.2f, false, true, 0.08f),
                    new CopperGolemPuppet.Arms(-0.95f, 0.14f, -0.95f, -0.14f, 0.18f * Mth.sin(time * 0.1f), null, null),
                    held(CARD_STACK.get(), 0.40f, 0, light, buffers));
        }
    }

    /** Shelf golem 1: carry a coprocessor, hold it up, then bring a punch card to the front and work it. */
    private static GolemPose shelf1Pose(CryoMainframeBlockEntity be, MultiBufferSource buffers,
            int light, float time, float spin) {
        // This golem's floor is higher, in blocks.
        float floor = 1.0125f;
        if (spin <= 0.05f) return shelf1IdlePose(be, buffers, light, time, floor);

        // The 0.62 offset, against 0.12 for shelf golem 0, sets the half-cycle gap.
        float p = ((time / 160f + 0.62f)) % 1f;
        if (p < 0.42f) {
            // Carrying the coprocessor along the shelf.
            float e = p / 0.42f;
            // The golem moves linearly rather than with smoothstep, from x 22 to 6.5 facing -x; p
            // 0.21 gives e 0.5 and x 14.25.
            return new GolemPose(spot(Mth.lerp(e, 22.0f, 6.5f), floor, 18.0f), new Vector3f(-1f, 0f, 0f),
                    new CopperGolemPuppet.Anim(time * 0.5f, true, true, 0.10f), null, held(COPROCESSOR_STACK.get(), 0.38f, 0, light, buffers));
        } else if (p < 0.65f) {
            // Holding it up: the arms rise over the first part of this phase.
            float r = Mth.clamp((p - 0.42f) / 0.06f, 0f, 1f);
            // r reaches 1 after the first 0.06 of this phase, so the reach lowers from -1.25 to
            // -1.55 and then holds. The z of 17 differs from the carry's 18, and renderSmooth's
            // easing absorbs that step.
            float reach = Mth.lerp(r, -1.25f, -1.55f);
            return new GolemPose(spot(6.5f, floor, 17.0f), new Vector3f(0f, 0f, -1f),
                    new CopperGolemPuppet.Anim(time * 0.3f, false, true, 0.0f),
                    new CopperGolemPuppet.Arms(reach, 0.2f, reach, -0.2f, 0f, null, null), held(COPROCESSOR_STACK.get(), 0.38f, 0, light, buffers));
        } else if (p < 0.73f) {
            // Walks from the coprocessor spot to the front with the card already in hand.
            return walk((p - 0.65f) / 0.08f, 6.5f, 17.0f, 16.3f, 19.6f, floor, time,
                    held(CARD_STACK.get(), 0.35f, 90f, light, buffers));
        } else { // sliding the card
            // s stays between 0 and 1, so the first arm moves between -1.30 and -1.05.
            float s = 0.5f + 0.5f * Mth.sin(time * 0.7f);
            return new GolemPose(spot(16.3f, floor, 19.6f), new Vector3f(0f, 0f, 1f),
                    new CopperGolemPuppet.Anim(time * 0.3f, false, false, 0.15f),
                    new CopperGolemPuppet.Arms(-1.30f + 0.25f * s, 0.08f, -0.60f, -0.15f, 0f,
                            held(CARD_STACK.get(), 0.35f, 90f, light, buffers), null),
                    null);
        }
    }

    /** Shelf golem 0 idle cycle: read a paper, hold a honey bottle, sweep the shelf, read a book. */
    private static GolemPose shelf0IdlePose(CryoMainframeBlockEntity be, MultiBufferSource buffers,
            int light, float time, float floor) {
        // A 720-unit loop offset by the block position mod 131; it runs only while spin is at most
        // 0.05.
        float p = ((time + be.getBlockPos().asLong() % 131L) / 720f) % 1f;
        if (p < 0.20f) { // reading a paper
            float a = time * 0.4f;
            return new GolemPose(spot(-9.0f, floor, 5.5f), new Vector3f(0f, 0f, -1f),
                    new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.04f),
                    new CopperGolemPuppet.Arms(-1.75f + 0.25f * Mth.sin(a), 0.30f + 0.25f * Mth.cos(a), -0.25f, -0.10f, 0.10f * Mth.sin(time * 0.05f), held(PAPER_STACK.get(), 0.30f, 0, light, buffers), null), null);
        } else if (p < 0.26f) {
            // Every walk here links the stand spots of the phases on either side of it.
            return walk((p - 0.20f) / 0.06f, -9.0f, 5.5f, -5.3f, 18.5f, floor, time, null);
        } else if (p < 0.46f) { // honey bottle, nodding
            float nod = Mth.sin(time * 0.8f);
            return new GolemPose(spot(-5.3f, floor, 18.5f), new Vector3f(0f, 0f, 1f),
                    new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.32f),
                    new CopperGolemPuppet.Arms(-0.95f + 0.12f * nod, 0.12f, -0.50f, -0.12f, 0.10f * nod, held(HONEY_STACK.get(), 0.32f, 0, light, buffers), null), null);
        } else if (p < 0.52f) {
            return walk((p - 0.46f) / 0.06f, -5.3f, 18.5f, 12.0f, 17.0f, floor, time, null);
        } else if (p < 0.74f) { // sweeping with a brush
            float w = (p - 0.52f) / 0.22f;
            float sweep = Mth.sin(time * 0.6f);
            float x = 12.0f + 9.0f * (0.5f - 0.5f * Mth.cos(w * Mth.PI * 2f)); // out to x=21 and back
            // Within the sweep phase, sin is non-negative during the first half while x rises
            // toward 21, so the golem faces +x going out and -x coming back.
            float face = Mth.sin(w * Mth.PI * 2f) >= 0f ? 1f : -1f;
            return new GolemPose(spot(x, floor, 17.0f), new Vector3f(face, 0f, 0.15f),
                    new CopperGolemPuppet.Anim(time * 0.25f, true, false, 0.22f),
                    new CopperGolemPuppet.Arms(-0.70f + 0.25f * sweep, 0.10f, -0.70f + 0.25f * sweep, -0.10f, 0f, held(BRUSH_STACK.get(), 0.34f, 90f, light, buffers), null), null);
        } else if (p < 0.80f) {
            return walk((p - 0.74f) / 0.06f, 12.0f, 17.0f, 2.0f, 17.5f, floor, time, null);
        } else { // reading a book, now and then turning a page
            // s is zero unless sin exceeds 0.9 and then rises to at most 1, so the first arm dips
            // by up to 0.5 only near each peak.
            float s = Math.max(0f, Mth.sin(time * 0.05f) - 0.9f) * 10f;
            return new GolemPose(spot(2.0f, floor, 17.5f), new Vector3f(0f, 0f, -1f),
                    new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.12f + 0.0f),
                    new CopperGolemPuppet.Arms(-0.95f - 0.5f * s, 0.18f, -0.95f, -0.18f, 0.12f * Mth.sin(time * 0.02f), held(BOOK_STACK.get(), 0.34f, 0, light, buffers), null), null);
        }
    }

    /**
     * Shelf golem 1 idle cycle: polish, sort cards, check the chronometer, stretch.
     * With more than six calcs reported on the client the polish and sort spots move
     * to the front of the shelf.
     */
    private static GolemPose shelf1IdlePose(CryoMainframeBlockEntity be, MultiBufferSource buffers,
            int light, float time, float floor) {
        // clientCalcs is read each frame, so the stand spots can move as soon as the count crosses
        // six.
        boolean manyCalcs = be.clientCalcs() > 6;
        float polishEnd = manyCalcs ? CALC_FRONT : 25.5f;
        float sortEnd = manyCalcs ? CALC_FRONT : 23.5f;
        // A 760-unit loop offset by the block position mod 113, plus half a cycle.
        float p = ((time + be.getBlockPos().asLong() % 113L) / 760f + 0.5f) % 1f;
        if (p < 0.22f) { // polishing
            float dip = Mth.cos(time * 0.3f);
            return new GolemPose(spot(-2.0f, floor, polishEnd), new Vector3f(0f, 0f, 1f),
                    new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.0f),
                    new CopperGolemPuppet.Arms((manyCalcs ? -1.45f : -2.35f) + 0.10f * dip, 0.45f * Mth.sin(time * 0.3f), -0.30f, -0.10f, 0.2f * Mth.sin(time * 0.3f), held(PAPER_STACK.get(), 0.30f, 0, light, buffers), null), null);
        } else if (p < 0.28f) {
            // The walk uses polishEnd and sortEnd so its endpoints match the stand spots chosen
            // above.
            return walk((p - 0.22f) / 0.06f, -2.0f, polishEnd, 20.0f, sortEnd, floor, time, null);
        } else if (p < 0.50f) { // card sort: the card swaps hands
            float card = Mth.sin(time * 0.3f);
            // One consumer is built, and the sign of card decides which hand gets it: the first
            // hand for positive values, the second otherwise. The card is never drawn in both
            // hands.
            Consumer<PoseStack> cardStack = held(CARD_STACK.get(), 0.35f, 90f, light, buffers);
            return new GolemPose(spot(20.0f, floor, sortEnd), new Vector3f(0.6f, 0f, 0.8f),
                    new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.20f),
                    new CopperGolemPuppet.Arms(-0.80f - 0.35f * Math.max(0f, card), 0.15f, -0.80f - 0.35f * Math.max(0f, -card), -0.15f, 0.3f * card, card > 0 ? cardStack : null, card <= 0 ? cardStack : null), null);
        } else if (p < 0.56f) {
            return walk((p - 0.50f) / 0.06f, 20.0f, sortEnd, 8.0f, 18.0f, floor, time, null);
        } else if (p < 0.78f) { // checking the chronometer
            float a = time * 0.5f;
            // The chronometer goes in the second hand slot, with the second arm held still.
            return new GolemPose(spot(8.0f, floor, 18.0f), new Vector3f(0f, 0f, -1f),
                    new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.10f),
                    new CopperGolemPuppet.Arms(-1.05f + 0.10f * Mth.sin(a), 0.35f + 0.10f * Mth.cos(a), -1.05f, -0.20f, -0.15f,
                            null, held(CHRONOMETER_STACK.get(), 0.32f, 90f, light, buffers)),
                    null);
        } else if (p < 0.84f) {
            // Ends at the stretch spot; the next loop starts polishing elsewhere with no walk, so
            // the easing carries the golem across.
            return walk((p - 0.78f) / 0.06f, 8.0f, 18.0f, -9.0f, 19.0f, floor, time, null);
        } else { // arms raised in a stretch
            float w = (p - 0.84f) / 0.16f;
            // Same clamp as the roof stretch: fully raised through the middle half of the phase.
            float lift = Mth.clamp(Mth.sin(w * Mth.PI) * 1.4f, 0f, 1f);
            return new GolemPose(spot(-9.0f, floor, 19.0f), new Vector3f(0f, 0f, -1f),
                    new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.0f),
                    new CopperGolemPuppet.Arms(-2.9f * lift, 0.3f * lift, -2.9f * lift, -0.3f * lift, 0.5f * Mth.sin(time * 0.05f), null, null), null);
        }
    }

    /**
     * Each golem eases from its last drawn position and yaw toward the target pose, and its state
     * persists in the block entity between frames.
     */
    private static void renderSmooth(CryoMainframeBlockEntity be, int idx, PoseStack pose,
            MultiBufferSource buffers, int light, float time, GolemPose g, float scale, int color) {
        // s = {x, y, z, yaw, last time, initialized}
        float[] s = be.golemSmooth[idx];
        // Yaw in radians measured so that forward (0,0,1) gives 0 and (1,0,0) gives π/2, which
        // matches the (sin, 0, cos) rebuild of S_FWD below.
        float tyaw = (float) Math.atan2(g.forward().x, g.forward().z);
        float ddt = time - s[4];
        // A drop of more than 36000 counts as a wrap: last 71990 and now 5 give -71985 + 72000 =
        // 15.
        if (ddt < -36000f) ddt += 72000f; // wrap-around of the time counter
        // A first use, time running backwards, or a gap over 40 places the golem on the target
        // with no easing.
        if (s[5] == 0 || ddt < 0 || ddt > 40f) { // first frame or a large jump: snap to the target
            s[0] = g.at().x;
            s[1] = g.at().y;
            s[2] = g.at().z;
            s[3] = tyaw;
            s[5] = 1f;
        } else {
            // Exponential smoothing toward the target position and yaw.
            float f = 1f - (float) Math.exp(-ddt * 0.20f);
            s[0] += (g.at().x - s[0]) * f;
            s[1] += (g.at().y - s[1]) * f;
            s[2] += (g.at().z - s[2]) * f;
            // The yaw difference is wrapped in degrees so the golem turns the shorter way; s[3]
            // itself is never wrapped.
            float dyaw = Mth.wrapDegrees((float) Math.toDegrees(tyaw - s[3]));
            s[3] += (float) Math.toRadians(dyaw) * f;
        }
        // Stored after both branches, so the next frame measures from this render.
        s[4] = time;
        // Still catching up with the target: play the walk cycle.
        float actualSpeed = (float) Math.hypot(g.at().x - s[0], g.at().z - s[2]);
        CopperGolemPuppet.Anim anim = g.anim();
        if (actualSpeed > 0.03f && !anim.walking()) {
            anim = new CopperGolemPuppet.Anim(time * 0.5f, true,
                    anim.carrying(), anim.bow());
        }
        // The drawn position and facing come from the smoothed state, not directly from the pose.
        S_FWD.set(Mth.sin(s[3]), 0f, Mth.cos(s[3]));
        S_AT.set(s[0], s[1], s[2]);
        CopperGolemPuppet.render(pose, buffers, light, S_AT, S_FWD, UP, scale, anim, color, g.chest(), g.arms());
    }

    // ----- helpers -----

    private record GolemPose(Vector3f at, Vector3f forward, CopperGolemPuppet.Anim anim,
            CopperGolemPuppet.Arms arms, Consumer<PoseStack> chest) {
    }

    /**
     * A smoothstepped walk between two points (x/z in pixels, floor in blocks);
     * a null {@code inHand} leaves the hands empty.
     */
    private static GolemPose walk(float p, float x0, float z0, float x1, float z1, float floor,
            float time, @Nullable Consumer<PoseStack> inHand) {
        // Eases the 0..1 phase so the golem starts and stops gently; the facing stays constant
        // along the straight segment.
        float e = PixelMesh.smoothstep(p);
        Vector3f at = spot(Mth.lerp(e, x0, x1), floor, Mth.lerp(e, z0, z1));
        Vector3f fwd = new Vector3f(x1 - x0, 0f, z1 - z0);
        // The fallback to -z happens before normalize, so equal endpoints never normalize a zero
        // vector.
        if (fwd.lengthSquared() < 1e-4f) fwd.set(0f, 0f, -1f);
        // Walking golems hold their arms slightly forward, with any carried item in the first hand
        // only.
        return new GolemPose(at, fwd.normalize(), new CopperGolemPuppet.Anim(time * 0.5f, true, false, 0.0f),
                new CopperGolemPuppet.Arms(-0.35f, 0.08f, -0.35f, -0.08f, 0f, inHand, null), null);
    }

    /** A held item: scaled, optionally rotated about X, rendered as a fixed item. */
    private static Consumer<PoseStack> held(net.minecraft.world.item.ItemStack stack, float scale,
            float rollDeg, int light, MultiBufferSource buffers) {
        // The returned consumer runs later on the pose given by the puppet: it scales first,
        // rotates about X only for a non-zero roll, then draws the item in the FIXED display
        // context.
        return hp -> {
            hp.scale(scale, scale, scale);
            if (rollDeg != 0f) hp.mulPose(Axis.XP.rotationDegrees(rollDeg));
            BerBuffers.item(buffers, stack, net.minecraft.world.item.ItemDisplayContext.FIXED,
                    light, hp, null, 0);
        };
    }

    private static Vector3f spot(float px, float py, float pz) {
        // Only x and z are converted from pixels to blocks; y passes unchanged because the floors
        // are already in blocks.
        return new Vector3f(px * 0.0625f, py, pz * 0.0625f);
    }

    private static float mirrorX(boolean right, float x) {
        // Reflects about pixel 8, so -27.5 maps to 43.5 and 16 - x applied twice gives back x.
        return right ? 16f - x : x;
    }
}
