package com.dradavio.client;

import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/**
 * Baked geometry of the card catalog cabinet, in pixel units. The drawer front sits near Z=0,
 * the back wall at Z=32, and the roof deck starts at Y=32.
 */
final class CatalogCabinetMesh {

    private static final Identifier RIM_COPPER = PixelMesh.modBlock("atlas_rim_copper");
    private static final Identifier RIM_IRON = PixelMesh.modBlock("atlas_rim_iron");
    private static final Identifier GAUGE = PixelMesh.modBlock("monitor_gauge");
    private static final Identifier SPRUCE = PixelMesh.mcBlock("spruce_planks");

    private static final int WHITE = -1;
    private static final int BACK_NICHE_TINT = 0xFF2A221C;  // dark shadow tint for recessed backings
    private static final int WALNUT_TINT = 0xFF7D583A;  // spruce planks recolored into dark walnut panelwork
    private static final int DIVIDER_TINT = 0xFFE4D2B4;  // tint for the brass drawer dividers
    private static final int AGED_BRASS_TINT = 0xFFE8D8BC;
    private static final int GEAR_TINT = 0xFFFFE6A0;  // pale gold tint for the gear brass
    private static final int IVY_GREEN = 0xFF5A9A3A;

    // Cabinet-local geometry constants.
    private static final float[] ROOF_DIVIDER_X = {-13, -3.6f, 6.2f, 15.6f, 27.6f};
    private static final float[] PIPE_CLAMP_Y = {8, 18, 26};
    private static final float[][] ROOF_ICICLES = {{-10.5f, 2.2f}, {-3.0f, 1.4f}, {6.5f, 2.6f}, {17.0f, 1.6f}};
    /** Horizontal drawer rules as {bottom, top} in Y. */
    private static final float[][] DRAWER_SHELVES = {
            {3.2f, 3.6f}, {8.0f, 8.52f}, {12.92f, 13.44f}, {17.84f, 18.36f}, {22.76f, 23.28f}, {27.68f, 28.6f}
    };

    private CatalogCabinetMesh() {
    }

    // ---- the cabinet ------------------------------------------

    static void bakeCabinet(VertexConsumer vc, PoseStack pose) {
        // Every part shares one pose snapshot, so the whole cabinet takes the current transform.
        // Light is fixed at 0 here; the stored vertex light is what PixelMesh receives.
        PoseStack.Pose p = pose.last();
        int light = 0;
        bakeHullAndFrame(vc, p, light);
        bakeDrawerDividers(vc, p, light);
        bakeMiddleConsole(vc, p, light);
        bakeExteriorSidesAndBack(vc, p, light);
        bakeRoofAndPiping(vc, p, light);
        bakeIvyAndPedestalTrim(vc, p, light);
    }

    /** Eight drum slats arranged around the X axis, spanning x0..x1. */
    static void bakeDrum(VertexConsumer vc, PoseStack pose, float x0, float x1) {
        // Eight slats spaced 45° apart close the drum. Each slat sits 2.35..2.85 off the axis
        // before it is rotated. Push and pop keep each rotation from adding onto the next.
        for (int f = 0; f < 8; f++) {
            pose.pushPose();
            // Rotates the caller's PoseStack in place, so the drum is baked about whatever origin
            // the caller pushed beforehand.
            pose.mulPose(Axis.XP.rotationDegrees(f * 45f));
            PixelMesh.box(vc, pose.last(), x0, -1.2f, -2.85f, x1, 1.2f, -2.35f,
                    CardCatalogRenderer.DRUM, WHITE, 0);
            pose.popPose();
        }
    }

    /** One brass gear around the X axis at the local origin, with ten teeth and a dark hub. */
    static void bakeGear(VertexConsumer vc, PoseStack pose) {
        PixelMesh.box(vc, pose.last(), 0.0f, -2.6f, -2.6f, 1.2f, 2.6f, 2.6f, CardCatalogRenderer.BRASS, GEAR_TINT, 0);
        // Ten teeth spaced 36° apart, reaching radius 2.4..3.6. They overlap the 2.6 half-width
        // body, so no gap shows at the root of a tooth.
        for (int t = 0; t < 10; t++) {
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(t * 36f));
            PixelMesh.box(vc, pose.last(), 0.0f, 2.4f, -0.6f, 1.2f, 3.6f, 0.6f, CardCatalogRenderer.BRASS, GEAR_TINT, 0);
            pose.popPose();
        }
        // The hub sticks out 0.2 past the body on each X face so it reads as a separate part and
        // does not fight the body's faces for depth.
        PixelMesh.box(vc, pose.last(), -0.2f, -0.8f, -0.8f, 1.6f, 0.8f, 0.8f, CardCatalogRenderer.DARK, WHITE, 0);
    }

    private static void bakeHullAndFrame(VertexConsumer vc, PoseStack.Pose p, int light) {
        // Base podium plinth.
        PixelMesh.box(vc, p, -16, 0, 0, 32, 2, 32, CardCatalogRenderer.DARK, WHITE, light);
        // Copper back, end walls and top lid closing the shell.
        PixelMesh.box(vc, p, -14, 2, 29, 30, 30, 32, RIM_COPPER, WHITE, light);
        PixelMesh.box(vc, p, -16, 2, 1.5f, -14, 30, 32, RIM_COPPER, WHITE, light);
        PixelMesh.box(vc, p, 30, 2, 1.5f, 32, 30, 32, RIM_COPPER, WHITE, light);
        PixelMesh.box(vc, p, -16, 30, 0, 32, 32, 32, RIM_COPPER, WHITE, light);
        // Bronze frame rails and brass mullions.
        PixelMesh.box(vc, p, -16, 2, -0.5f, -14, 30, 1.5f, CardCatalogRenderer.BRONZE, WHITE, light);
        PixelMesh.box(vc, p, 30, 2, -0.5f, 32, 30, 1.5f, CardCatalogRenderer.BRONZE, WHITE, light);
        PixelMesh.box(vc, p, -14, 28.6f, -0.5f, 30, 30, 1.5f, CardCatalogRenderer.BRONZE, WHITE, light);
        PixelMesh.box(vc, p, -14, 2, -0.5f, 30, 3.2f, 1.5f, CardCatalogRenderer.BRONZE, WHITE, light);
        PixelMesh.box(vc, p, 1.9f, 3.2f, -0.3f, 3.2f, 28.6f, 1.5f, CardCatalogRenderer.BRASS, WHITE, light);
        PixelMesh.box(vc, p, 12.8f, 3.2f, -0.3f, 14.1f, 28.6f, 1.5f, CardCatalogRenderer.BRASS, WHITE, light);
        // Dark shadowed backing behind the two drawer bays.
        PixelMesh.box(vc, p, -13.98f, 3.2f, 0.72f, 1.88f, 28.6f, 2.0f, CardCatalogRenderer.DARK, BACK_NICHE_TINT, light);
        PixelMesh.box(vc, p, 14.12f, 3.2f, 0.72f, 29.98f, 28.6f, 2.0f, CardCatalogRenderer.DARK, BACK_NICHE_TINT, light);
    }

    private static void bakeDrawerDividers(VertexConsumer vc, PoseStack.Pose p, int light) {
        // Vertical drawer dividers across both bays, plus the horizontal drawer-row rules.
        PixelMesh.box(vc, p, -14.0f, 3.2f, 0.2f, -13.6f, 28.6f, 0.7f, CardCatalogRenderer.BRASS, DIVIDER_TINT, light);
        PixelMesh.box(vc, p, -6.2f, 3.2f, 0.2f, -5.8f, 28.6f, 0.7f, CardCatalogRenderer.BRASS, DIVIDER_TINT, light);
        PixelMesh.box(vc, p, 1.6f, 3.2f, 0.2f, 1.9f, 28.6f, 0.7f, CardCatalogRenderer.BRASS, DIVIDER_TINT, light);
        PixelMesh.box(vc, p, 14.1f, 3.2f, 0.2f, 14.4f, 28.6f, 0.7f, CardCatalogRenderer.BRASS, DIVIDER_TINT, light);
        PixelMesh.box(vc, p, 21.8f, 3.2f, 0.2f, 22.2f, 28.6f, 0.7f, CardCatalogRenderer.BRASS, DIVIDER_TINT, light);
        PixelMesh.box(vc, p, 29.6f, 3.2f, 0.2f, 30.0f, 28.6f, 0.7f, CardCatalogRenderer.BRASS, DIVIDER_TINT, light);
        // Each shelf row is baked as four segments placed between the dividers, not as one span,
        // so the rules butt against the dividers instead of crossing them.
        for (float[] sh : DRAWER_SHELVES) {
            PixelMesh.box(vc, p, -13.6f, sh[0], 0.22f, -6.2f, sh[1], 0.68f, CardCatalogRenderer.BRASS, DIVIDER_TINT, light);
            PixelMesh.box(vc, p, -5.8f, sh[0], 0.22f, 1.6f, sh[1], 0.68f, CardCatalogRenderer.BRASS, DIVIDER_TINT, light);
            PixelMesh.box(vc, p, 14.4f, sh[0], 0.22f, 21.8f, sh[1], 0.68f, CardCatalogRenderer.BRASS, DIVIDER_TINT, light);
            PixelMesh.box(vc, p, 22.2f, sh[0], 0.22f, 29.6f, sh[1], 0.68f, CardCatalogRenderer.BRASS, DIVIDER_TINT, light);
        }
        // Dark back wall behind the drawer bays.
        PixelMesh.wall(vc, p, -13.95f, 3.25f, 29.95f, 28.55f, 13.5f, CardCatalogRenderer.DARK, 0xFF3A3028, light);
    }

    private static void bakeMiddleConsole(VertexConsumer vc, PoseStack.Pose p, int light) {
        // Middle console face with its brass plate, dark slots and small buttons.
        PixelMesh.box(vc, p, 3.2f, 3.2f, 0.3f, 12.8f, 28.6f, 1.6f, CardCatalogRenderer.BRONZE, WHITE, light);
        PixelMesh.box(vc, p, 3.6f, 16.4f, -0.4f, 12.4f, 27.6f, 0.3f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
        PixelMesh.box(vc, p, 4.2f, 14.2f, -0.4f, 11.8f, 15.6f, 0.3f, CardCatalogRenderer.DARK, WHITE, light);
        PixelMesh.box(vc, p, 4.4f, 4.4f, -0.3f, 11.6f, 5.4f, 0.3f, CardCatalogRenderer.DARK, 0xFF201810, light);
        PixelMesh.box(vc, p, 4.0f, 3.9f, -0.5f, 12.0f, 4.4f, 0.3f, CardCatalogRenderer.BRASS, WHITE, light);
        for (int k = 0; k < 3; k++) {
            float lx = 5.4f + k * 2.6f;
            PixelMesh.box(vc, p, lx - 1.0f, 7.6f, -0.6f, lx + 1.0f, 9.6f, 0.3f, CardCatalogRenderer.DARK, WHITE, light);
        }
    }

    private static void bakeExteriorSidesAndBack(VertexConsumer vc, PoseStack.Pose p, int light) {
        // West / east end walls: bronze posts, brass bands, walnut panels, a card display and a drawer.
        for (int s = 0; s < 2; s++) {
            boolean right = s == 1;
            // The left side mirrors the right about the end walls. The walls' outer faces are at
            // -16 and 32, and each layer starts 0.02 outside them so it does not fight the wall
            // for depth.
            float wx0 = right ? 32.02f : -16.65f, wx1 = right ? 32.65f : -16.02f;
            float wA0 = right ? 32.02f : -17.1f, wA1 = right ? 33.1f : -16.02f;  // corner post faces
            PixelMesh.box(vc, p, wA0, 2.02f, 16.1f, wA1, 29.98f, 17.4f, CardCatalogRenderer.BRONZE, WHITE, light);
            PixelMesh.box(vc, p, wA0, 2.02f, 30.2f, wA1, 29.98f, 31.5f, CardCatalogRenderer.BRONZE, WHITE, light);
            PixelMesh.box(vc, p, wx0, 28.6f, 17.4f, wx1, 29.98f, 30.2f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
            PixelMesh.box(vc, p, wx0, 15.2f, 17.4f, wx1, 16.5f, 30.2f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
            PixelMesh.box(vc, p, wx0, 2.02f, 17.4f, wx1, 3.3f, 30.2f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
            // Stained wood infill between the posts and the bands.
            float w0 = right ? 32.02f : -16.32f, w1 = right ? 32.32f : -16.02f;
            PixelMesh.box(vc, p, w0, 3.3f, 17.4f, w1, 15.2f, 30.2f, SPRUCE, WALNUT_TINT, light);
            PixelMesh.box(vc, p, w0, 16.5f, 17.4f, w1, 28.6f, 30.2f, SPRUCE, WALNUT_TINT, light);
            // Card display: a brass header over three cards, each with a brass pull.
            float c0 = right ? 32.32f : -16.85f, c1 = right ? 32.85f : -16.32f;
            PixelMesh.box(vc, p, c0, 25.4f, 19.8f, c1, 27.4f, 27.8f, CardCatalogRenderer.BRASS, WHITE, light);
            for (float cz : new float[]{18.8f, 22.4f, 26.0f}) {
                PixelMesh.box(vc, p, c0, 17.8f, cz, c1, 24.0f, cz + 2.6f, CardCatalogRenderer.CARD, 0xFFEAD9BC, light);
                // The pull depends only on the side, so it takes the same value on every pass of
                // the card loop.
                float h0 = right ? 32.85f : -17.1f, h1 = right ? 33.1f : -16.85f;
                PixelMesh.box(vc, p, h0, 20.2f, cz + 0.6f, h1, 21.6f, cz + 2.0f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
            }
            // Dark drawer face with two brass straps below the display.
            PixelMesh.box(vc, p, c0, 5.2f, 19.6f, c1, 13.0f, 28.4f, CardCatalogRenderer.DARK, WHITE, light);
            float frame0 = right ? 32.85f : -17.08f, frame1 = right ? 33.08f : -16.85f;
            PixelMesh.box(vc, p, frame0, 5.8f, 20.6f, frame1, 12.4f, 21.8f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
            PixelMesh.box(vc, p, frame0, 5.8f, 26.2f, frame1, 12.4f, 27.4f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
            // Short frost pipe stub near the base.
            PixelMesh.box(vc, p, c0, 3.4f, 13.6f, c1, 5.2f, 19.6f, CardCatalogRenderer.FROST_PIPE, WHITE, light);
        }
        // Back wall: bronze posts with brass bands and walnut panels in the three bays between them.
        float[][] rearPosts = {{-16.35f, -14.6f}, {-0.8f, 0.8f}, {15.2f, 16.8f}, {30.6f, 32.35f}};
        for (float[] rp : rearPosts) {
            // The posts run from 0.02 to 31.98 so they stay just inside the plinth and lid heights
            // and do not touch their faces.
            PixelMesh.box(vc, p, rp[0], 0.02f, 32.02f, rp[1], 31.98f, 33.25f, CardCatalogRenderer.BRONZE, WHITE, light);
        }
        // The bays' X bounds match the inner faces of neighbouring rear posts, so the bands and
        // panels fill exactly the gaps between posts.
        float[][] bays = {{-14.6f, -0.8f}, {0.8f, 15.2f}, {16.8f, 30.6f}};
        for (float[] b : bays) {
            PixelMesh.box(vc, p, b[0], 29.0f, 32.02f, b[1], 30.8f, 32.95f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
            PixelMesh.box(vc, p, b[0], 15.0f, 32.02f, b[1], 16.5f, 32.95f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
            PixelMesh.box(vc, p, b[0], 2.02f, 32.02f, b[1], 3.4f, 32.95f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
            PixelMesh.box(vc, p, b[0], 3.4f, 32.02f, b[1], 15.0f, 32.35f, SPRUCE, WALNUT_TINT, light);
            PixelMesh.box(vc, p, b[0], 16.5f, 32.02f, b[1], 29.0f, 32.35f, SPRUCE, WALNUT_TINT, light);
        }
        // A clamped frost pipe up each back corner, and two tiers of three cards beside it.
        for (int side = 0; side < 2; side++) {
            // The corner pipes line up in X with the roof pipe drops at -13.9..-11.5 and
            // 27.6..30.0, so the runs join at the corners.
            float pipe0 = side == 0 ? -13.9f : 27.6f, pipe1 = side == 0 ? -11.5f : 30.0f;
            float rack0 = side == 0 ? -10.8f : 17.6f;
            PixelMesh.box(vc, p, pipe0, 3.4f, 32.35f, pipe1, 34.2f, 34.1f, CardCatalogRenderer.FROST_PIPE, WHITE, light);
            // The clamp heights duplicate PIPE_CLAMP_Y, but these values are the ones the code
            // uses.
            for (float cy : new float[]{8.0f, 18.2f, 26.4f}) {
                PixelMesh.box(vc, p, pipe0 - 0.25f, cy, 32.35f, pipe1 + 0.25f, cy + 1.1f, 34.35f,
                        CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
            }
            // Each tier is a brass ledge 0.5 tall with three cards standing on it. Cards step 3.1
            // apart and are 2.6 wide, leaving a 0.5 gap. Card tints alternate by column.
            for (float tierY : new float[]{4.6f, 17.8f}) {
                PixelMesh.box(vc, p, rack0 - 0.3f, tierY - 0.5f, 32.35f, rack0 + 9.3f, tierY, 33.2f,
                        CardCatalogRenderer.BRASS, DIVIDER_TINT, light);
                for (int c = 0; c < 3; c++) {
                    float cx = rack0 + c * 3.1f;
                    PixelMesh.box(vc, p, cx, tierY, 32.35f, cx + 2.6f, tierY + 8.8f, 33.15f,
                            CardCatalogRenderer.CARD, c % 2 == 0 ? 0xFFEAD9BC : 0xFFDEC8A4, light);
                    PixelMesh.box(vc, p, cx + 0.5f, tierY + 3.6f, 33.15f, cx + 2.1f, tierY + 5.2f, 33.5f,
                            CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
                }
            }
        }
        // Back gauge panel: dark inset, brass top and bottom rules, and a brass gauge frame.
        PixelMesh.box(vc, p, 2.0f, 4.2f, 32.35f, 14.0f, 13.8f, 33.45f, CardCatalogRenderer.DARK, WHITE, light);
        PixelMesh.box(vc, p, 2.0f, 12.8f, 33.45f, 14.0f, 13.8f, 33.68f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
        PixelMesh.box(vc, p, 2.0f, 4.2f, 33.45f, 14.0f, 5.2f, 33.68f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
        PixelMesh.box(vc, p, 3.2f, 6.4f, 33.45f, 8.2f, 11.4f, 33.85f, CardCatalogRenderer.BRASS, WHITE, light);
        // The gauge face, just proud of its frame.
        PixelMesh.quad(vc, p, 3.5f, 6.7f, 33.88f, 7.9f, 6.7f, 33.88f, 7.9f, 11.1f, 33.88f, 3.5f, 11.1f, 33.88f,
                PixelMesh.sprite(GAUGE).getU0(), PixelMesh.sprite(GAUGE).getV0(), PixelMesh.sprite(GAUGE).getU1(),
                PixelMesh.sprite(GAUGE).getV1(), WHITE, light, 0f, 0f, 1f);
        PixelMesh.box(vc, p, 10.8f, 6.2f, 33.45f, 13.2f, 12.0f, 34.1f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
        // Tall brass rod running up the back wall from the panel.
        PixelMesh.box(vc, p, 11.4f, 12.0f, 32.35f, 12.6f, 32.6f, 33.6f, CardCatalogRenderer.BRASS, GEAR_TINT, light);
        // The upper back porthole: dark backing inside bronze and brass octagon rings.
        bakeRearPortholeBezel(vc, p, light);
    }

    private static void bakeRearPortholeBezel(VertexConsumer vc, PoseStack.Pose p, int light) {
        // Dark octagonal backing, built from three quads.
        float cx = 6.2f, cy = 22.6f, tanHalf = 0.41421357f;
        float rb = 4.05f, tb = rb * tanHalf;
        TextureAtlasSprite dark = PixelMesh.sprite(CardCatalogRenderer.DARK);
        float du0 = dark.getU0(), dv0 = dark.getV0(), du1 = dark.getU1(), dv1 = dark.getV1();
        // Cut to an octagon so no square corners stick out past the bezel.
        PixelMesh.quad(vc, p, cx - tb, cy - rb, 33.15f, cx + tb, cy - rb, 33.15f,
                cx + rb, cy - tb, 33.15f, cx - rb, cy - tb, 33.15f, du0, dv0, du1, dv1, BACK_NICHE_TINT, light, 0, 0, 1);
        PixelMesh.quad(vc, p, cx - rb, cy - tb, 33.15f, cx + rb, cy - tb, 33.15f,
                cx + rb, cy + tb, 33.15f, cx - rb, cy + tb, 33.15f, du0, dv0, du1, dv1, BACK_NICHE_TINT, light, 0, 0, 1);
        PixelMesh.quad(vc, p, cx - rb, cy + tb, 33.15f, cx + rb, cy + tb, 33.15f,
                cx + tb, cy + rb, 33.15f, cx - tb, cy + rb, 33.15f, du0, dv0, du1, dv1, BACK_NICHE_TINT, light, 0, 0, 1);
        // The bronze ring sits behind the backing plane (33.15) and the brass ring sits in front
        // of it, so the brass ring covers the seam between them.
        bakeOctagonRing(vc, p, cx, cy, 3.90f, 4.72f, 32.33f, 33.05f,
                CardCatalogRenderer.BRONZE, WHITE, light);
        // Four small brass lugs sit at the top, bottom, left and right of the ring, on the flats
        // at radius 4.18..4.62, which overlaps the bronze ring's face.
        PixelMesh.box(vc, p, cx - 0.35f, cy + 4.18f, 33.07f, cx + 0.35f, cy + 4.62f, 33.24f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
        PixelMesh.box(vc, p, cx - 0.35f, cy - 4.62f, 33.07f, cx + 0.35f, cy - 4.18f, 33.24f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
        PixelMesh.box(vc, p, cx - 4.62f, cy - 0.35f, 33.07f, cx - 4.18f, cy + 0.35f, 33.24f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
        PixelMesh.box(vc, p, cx + 4.18f, cy - 0.35f, 33.07f, cx + 4.62f, cy + 0.35f, 33.24f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
        bakeOctagonRing(vc, p, cx, cy, 3.38f, 4.12f, 33.03f, 33.54f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
    }

    /** An octagonal ring as eight segments, each with a front face, an outer side and an inner
     *  side; {@code rIn}/{@code rOut} are the inner and outer inradii. */
    private static void bakeOctagonRing(VertexConsumer vc, PoseStack.Pose p, float cx, float cy,
                                        float rIn, float rOut, float z0, float z1,
                                        Identifier tex, int color, int light) {
        TextureAtlasSprite s = PixelMesh.sprite(tex);
        // Samples only the middle 80% of the sprite so each thin segment picks up flat colour
        // rather than the texture's border pixels.
        float u0 = s.getU(0.10f), u1 = s.getU(0.90f), v0 = s.getV(0.10f), v1 = s.getV(0.90f);
        // Converts each inradius to the corner (circum) radius, since cos(22.5°) ≈ 0.9238795.
        // Example: rIn 3.90 gives cIn ≈ 4.221, so the segment corners land on a true octagon whose
        // flats sit at 3.90.
        float cIn = rIn / 0.9238795f, cOut = rOut / 0.9238795f;
        for (int k = 0; k < 8; k++) {
            // Segment k spans ±22.5° around angle k·45°, so the corners fall between flats and
            // segment 0 has its flat facing +X. The eight segments meet edge to edge with no gap
            // or overlap.
            float a0 = (k - 0.5f) * (float) (Math.PI / 4.0), a1 = (k + 0.5f) * (float) (Math.PI / 4.0);
            float amid = k * (float) (Math.PI / 4.0);
            float cos0 = (float) Math.cos(a0), sin0 = (float) Math.sin(a0);
            float cos1 = (float) Math.cos(a1), sin1 = (float) Math.sin(a1);
            // The side normal points at the middle of the flat, not at a corner, so all eight side
            // faces shade evenly.
            float nx = (float) Math.cos(amid), ny = (float) Math.sin(amid);
            float ix0 = cx + cIn * cos0, iy0 = cy + cIn * sin0, ix1 = cx + cIn * cos1, iy1 = cy + cIn * sin1;
            float ox0 = cx + cOut * cos0, oy0 = cy + cOut * sin0, ox1 = cx + cOut * cos1, oy1 = cy + cOut * sin1;
            // The front face sits at z1 with a +Z normal. The outer side faces outward along (nx,
            // ny) and the inner side faces back toward the centre, so both the bore and the rim
            // show from the rear.
            PixelMesh.quad(vc, p, ix0, iy0, z1, ox0, oy0, z1, ox1, oy1, z1, ix1, iy1, z1, u0, v0, u1, v1, color, light, 0, 0, 1);
            PixelMesh.quad(vc, p, ox0, oy0, z1, ox0, oy0, z0, ox1, oy1, z0, ox1, oy1, z1, u0, v0, u1, v1, color, light, nx, ny, 0);
            PixelMesh.quad(vc, p, ix0, iy0, z0, ix0, iy0, z1, ix1, iy1, z1, ix1, iy1, z0, u0, v0, u1, v1, color, light, -nx, -ny, 0);
        }
    }

    private static void bakeRoofAndPiping(VertexConsumer vc, PoseStack.Pose p, int light) {
        // Front roof box: bronze floor and top with a copper back panel.
        PixelMesh.box(vc, p, -13, 32.02f, 0.6f, 29, 33.2f, 11.0f, CardCatalogRenderer.BRONZE, WHITE, light);
        PixelMesh.box(vc, p, -13, 33.2f, 9.6f, 29, 39.2f, 11.0f, RIM_COPPER, WHITE, light);
        PixelMesh.box(vc, p, -13, 39.2f, 0.6f, 29, 40.2f, 11.0f, CardCatalogRenderer.BRONZE, WHITE, light);
        // Brass dividers inside the roof box.
        for (float x : ROOF_DIVIDER_X) {
            PixelMesh.box(vc, p, x, 33.2f, 1.2f, x + 1.4f, 39.2f, 9.6f, CardCatalogRenderer.BRASS, WHITE, light);
        }
        // Brass strip running back across the roof.
        PixelMesh.box(vc, p, 11.2f, 32.02f, 11.0f, 12.8f, 33.4f, 32.35f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
        // Rooftop chimney: brass base and collars around two pipe sections.
        PixelMesh.box(vc, p, 20.4f, 32.02f, 20.4f, 26.2f, 33.0f, 26.2f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
        PixelMesh.box(vc, p, 21.0f, 33.0f, 21.0f, 25.6f, 36.2f, 25.6f, CardCatalogRenderer.PIPE, 0xFFD09070, light);
        PixelMesh.box(vc, p, 20.6f, 36.2f, 20.6f, 26.0f, 37.2f, 26.0f, CardCatalogRenderer.BRASS, WHITE, light);
        PixelMesh.box(vc, p, 21.0f, 37.2f, 21.0f, 25.6f, 44.0f, 25.6f, CardCatalogRenderer.PIPE, 0xFFD09070, light);
        PixelMesh.box(vc, p, 20.4f, 44.0f, 20.4f, 26.2f, 45.2f, 26.2f, CardCatalogRenderer.BRASS, WHITE, light);
        // Frost pipe runs across the roof and down to the back corner pipes.
        PixelMesh.box(vc, p, -13.9f, 32.4f, 22.1f, 20.4f, 34.8f, 24.5f, CardCatalogRenderer.FROST_PIPE, WHITE, light);
        PixelMesh.box(vc, p, -13.9f, 32.4f, 24.5f, -11.5f, 34.2f, 32.35f, CardCatalogRenderer.FROST_PIPE, WHITE, light);
        PixelMesh.box(vc, p, 27.6f, 32.4f, 22.1f, 30.0f, 34.2f, 32.35f, CardCatalogRenderer.FROST_PIPE, WHITE, light);
        PixelMesh.box(vc, p, 26.2f, 32.4f, 22.1f, 27.6f, 34.2f, 24.5f, CardCatalogRenderer.FROST_PIPE, WHITE, light);
        // Brass supports under the long pipe run.
        for (float sx : new float[]{-7.0f, 3.0f, 14.0f}) {
            PixelMesh.box(vc, p, sx, 32.02f, 21.9f, sx + 1.6f, 32.4f, 24.7f, CardCatalogRenderer.BRASS, AGED_BRASS_TINT, light);
        }
        for (float[] ic : ROOF_ICICLES) {
            // Each icicle is {x, length}. It hangs down from the pipe underside at 32.4. Example:
            // {6.5, 2.6} spans y 29.8..32.4.
            PixelMesh.box(vc, p, ic[0], 32.4f - ic[1], 24.55f, ic[0] + 0.6f, 32.4f, 25.15f, CardCatalogRenderer.ICE, WHITE, light);
        }
    }

    private static void bakeIvyAndPedestalTrim(VertexConsumer vc, PoseStack.Pose p, int light) {
        // Ivy patches on the front.
        PixelMesh.wall(vc, p, -16.4f, 19.0f, -10.5f, 32.4f, -0.9f, CardCatalogRenderer.VINE, IVY_GREEN, light);
        PixelMesh.wall(vc, p, 27.8f, 23.0f, 32.4f, 32.4f, -0.9f, CardCatalogRenderer.VINE, IVY_GREEN, light);
        PixelMesh.wall(vc, p, 5.5f, 28.2f, 10.5f, 32.4f, -0.8f, CardCatalogRenderer.VINE, IVY_GREEN, light);
        // Brass strips reaching out to either side of the cabinet.
        for (int k = 0; k < 2; k++) {
            boolean right = k == 1;
            // The strips reach 16 px past each end wall. The 0.35 overhang on both ends makes them
            // overlap the wall instead of leaving a seam.
            float px0 = right ? 32.02f : -32.0f, px1 = right ? 48.0f : -16.02f;
            PixelMesh.box(vc, p, px0 - 0.35f, 5.6f, 0.1f, px1 + 0.35f, 6.4f, 15.9f, CardCatalogRenderer.BRASS, 0xFFF2E6D0, light);
            // Short frost pipe stub on each side wall.
            float a0 = right ? 32.02f : -18.0f, a1 = right ? 34.0f : -16.02f;
            PixelMesh.box(vc, p, a0, 2.2f, 11.0f, a1, 4.8f, 13.6f, CardCatalogRenderer.FROST_PIPE, WHITE, light);
        }
    }
}
