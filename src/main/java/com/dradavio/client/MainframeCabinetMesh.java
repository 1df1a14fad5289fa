/*
 * Builds the mesh of a snow-covered cabinet machine from textured boxes and quads written to a
 * VertexConsumer; its front faces -Z, so front quads carry the normal (0, 0, -1). bakeCabinet runs
 * five private steps in a fixed order, sharing one PoseStack.Pose snapshot and a light value of 0;
 * the pedestal step instead takes the whole PoseStack, because PixelMesh.mbox needs it. The valve
 * wheel, rune drum, drum glow layer and both gears are built around the local origin of whatever
 * pose they are given. Each rotated piece is placed by a push, a rotate, a box and a pop, so the
 * stack is unchanged afterwards. The furnish methods place vanilla block models, scaled and
 * turned, at points that match the shelf heights used by the cabinet steps.
 */
package com.dradavio.client;

import static com.dradavio.client.CryoMainframeRenderer.BRASS;
import static com.dradavio.client.CryoMainframeRenderer.BRONZE;
import static com.dradavio.client.CryoMainframeRenderer.DARK;
import static com.dradavio.client.CryoMainframeRenderer.FLOOR;
import static com.dradavio.client.CryoMainframeRenderer.GAUGE;
import static com.dradavio.client.CryoMainframeRenderer.PLINTH_RUNES;
import static com.dradavio.client.CryoMainframeRenderer.RUNE_DRUM;
import static com.dradavio.client.CryoMainframeRenderer.RUNE_DRUM_GLOW;
import static com.dradavio.client.CryoMainframeRenderer.WALNUT;
import static com.dradavio.client.CryoMainframeRenderer.WEATH_COPPER;

import com.dradavio.client.render.BlockQuads;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static bake methods for the mainframe cabinet: hull, shelves, furniture, pedestals, exterior,
 * crest, and the moving parts (valve wheel, rune drum, gears).
 */
final class MainframeCabinetMesh {
    /**
     * Texture ids passed to PixelMesh for the box faces; the rest of the palette comes from the
     * static imports of CryoMainframeRenderer.
     */
    private static final Identifier COPPER       = PixelMesh.mcBlock("copper_block");
    private static final Identifier FROST_PIPE   = PixelMesh.modBlock("resonator_pipe");
    private static final Identifier ICE          = PixelMesh.modBlock("sat_ice");
    private static final Identifier SPRUCE       = PixelMesh.mcBlock("spruce_planks");
    private static final Identifier STRIPPED     = PixelMesh.mcBlock("stripped_spruce_log");
    private static final Identifier WOOL         = PixelMesh.mcBlock("white_wool");
    private static final Identifier BLANKET      = PixelMesh.mcBlock("light_blue_wool");
    private static final Identifier RED          = PixelMesh.mcBlock("red_wool");
    private static final Identifier BLUE         = PixelMesh.mcBlock("blue_wool");
    private static final Identifier PAPER        = PixelMesh.mcBlock("white_concrete");
    private static final Identifier SNOW         = PixelMesh.mcBlock("snow");
    private static final Identifier BLUE_ICE     = PixelMesh.mcBlock("blue_ice");

    /**
     * -1 is 0xFFFFFFFF, with every ARGB channel full; it is used as the tint wherever a texture is
     * drawn without colouring. The other tints are packed in the same 0xAARRGGBB form.
     */
    private static final int WHITE             = -1;
    private static final int FRAME_TINT        = 0xFFE4D4BA;
    private static final int GARLAND_CORD_TINT = 0xFFB8B0A0;
    private static final int GEAR_TINT         = 0xFFFFE6A0;
    private static final int VALVE_RED         = 0xFFC8432F;
    private static final int VALVE_HUB         = 0xFFFFE6A0;

    /**
     * The valve rim is centred on VALVE_RADIUS, and the drum's solid rune faces sit DRUM_RADIUS
     * out from its axis. Each stave face spans ±DRUM_STAVE_H, which is close to half the side of
     * an octagon with apothem 1.95 (1.95·tan 22.5° ≈ 0.81).
     */
    private static final float VALVE_RADIUS = 2.1F;
    private static final float DRUM_RADIUS  = 1.95F;
    private static final float DRUM_STAVE_H = 0.82F;

    /**
     * These equal the tops of the two walnut floors in bakeShelves (3.0–3.2 and 16.0–16.2), so
     * snow drifts are laid once per floor.
     */
    private static final float[] SHELF_FLOORS = {3.2F, 16.2F};
    /**
     * Each pair is the {x, z} corner of a 1.3-unit snowball cube sitting on the snow top of the
     * log block.
     */
    private static final float[][] SNOWBALL_OFFSETS = {
            {24.4F, 4.4F}, {26.3F, 4.6F}, {27.6F, 6.2F}, {25.0F, 6.4F}, {26.6F, 5.2F}
    };
    /**
     * Start z of each wrench handle; each wrench head extends 0.4 before and 1.1 after this value.
     */
    private static final float[] WRENCH_Z = {8.0F, 12.0F};
    /**
     * Heights from which the bunting cords hang: 15.0 is the underside of the brass shelf slab,
     * and 27.6 is used for the upper floor.
     */
    private static final float[] GARLAND_CEILINGS = {15.0F, 27.6F};
    /**
     * Flag colours are chosen by segment index modulo this length, so the four colours repeat
     * along each cord.
     */
    private static final Identifier[] GARLAND_FLAGS = {RED, BLANKET, WOOL, BLUE};

    private MainframeCabinetMesh() {}

    /**
     * Bakes the static cabinet: hull and front frame, shelves, furniture, the two side pedestals,
     * the exterior sides and back, and the crest with its roof pipes.
     */
    static void bakeCabinet(VertexConsumer vc, PoseStack pose) {
        // The pose is read once and reused by every fixed-space step, so those steps all draw in
        // the same frame.
        PoseStack.Pose last = pose.last();
        // Every cabinet part is emitted with light 0.
        int light = 0;

        // The hull comes first; its outer faces at x = -16 and 32, z = 32 and y = 32 are the
        // planes the later exterior, pedestal and crest parts offset from.
        bakeHullAndFrame(vc, last, light);

        bakeShelves(vc, last, light);
        bakeFurniture(vc, last, light);
        /* --- side pedestals: the second one is mirrored onto the other flank --- */
        bakeAtlantPedestals(vc, pose, light);

        /* --- exterior skin: side bands, panels and fittings, then the back wall --- */
        bakeExteriorSidesAndBack(vc, last, light);

        // The crest sits on the roof top at y = 32.02, which the hull's roof box reaches.
        bakeCrestAndPipes(vc, last, light);
    }

    /**
     * Valve wheel — red-tinted brass rim and spokes, brass hub. Local space: pivot at the center,
     * the wheel lies in the XY plane and turns about Z.
     */
    static void bakeValveWheel(VertexConsumer vc, PoseStack pose) {
        // The outer push/pop applies no transform of its own, so the pose the caller passed in is
        // left exactly as it was.
        pose.pushPose();
        /* rim */
        for (int k = 0; k < 12; k++) {
            pose.pushPose();
            // 12 rim pieces 30° apart. Each piece is 1.24 wide, while the arc per piece at radius
            // 2.1 is about 1.10, so neighbours overlap and the ring shows no gaps.
            pose.mulPose(Axis.ZP.rotationDegrees(k * (360F / 12)));
            // Piece spans radius 1.75–2.45, centred on VALVE_RADIUS, with a depth of ±0.35.
            PixelMesh.box(
                    vc,
                    pose.last(),
                    -0.62F,
                    VALVE_RADIUS - 0.35F,
                    -0.35F,
                    0.62F,
                    VALVE_RADIUS + 0.35F,
                    0.35F,
                    BRASS,
                    VALVE_RED,
                    0);
            pose.popPose();
        }
        /* spokes */
        for (int k = 0; k < 4; k++) {
            pose.pushPose();
            // Spokes sit at 45°, 135°, 225° and 315°. Each runs from the centre to 1.8, just past
            // the rim's inner edge at 1.75, so the spokes meet the rim.
            pose.mulPose(Axis.ZP.rotationDegrees(k * (360F / 4) + 45F));
            PixelMesh.box(
                    vc,
                    pose.last(),
                    -0.24F,
                    0.0F,
                    -0.24F,
                    0.24F,
                    1.8F,
                    0.24F,
                    BRASS,
                    VALVE_RED,
                    0);
            pose.popPose();
        }
        /* hub */
        PixelMesh.box(vc, pose.last(), -0.65F, -0.65F, -0.55F, 0.65F, 0.65F, 0.45F, BRASS, VALVE_HUB, 0);
        // The hub depth (-0.55 to 0.45) is larger than the rim's ±0.35, so the hub stands out on
        // both faces.
        pose.popPose();
    }

    /** The rune drum: dark core, brass ribs at both ends and the middle, and eight rune faces.
    Local space: the drum axis runs along +X from the origin. */
    static void bakeRuneDrum(VertexConsumer vc, PoseStack pose) {
        // The solid pass uses the RUNE_DRUM texture and also draws the core and the ribs.
        bakeRuneDrumStaves(vc, pose, RUNE_DRUM, false);
    }

    /** Only the drum's rune faces, set slightly proud of the solid ones, for the glow pass. */
    static void bakeRuneDrumGlow(VertexConsumer vc, PoseStack pose) {
        // The glow pass uses a different texture but the same row mapping, so the glowing runes
        // line up with the solid ones.
        bakeRuneDrumStaves(vc, pose, RUNE_DRUM_GLOW, true);
    }

    /**
     * Builds the drum in local space along +X from 0 to 16. The core is a square of ±1.55, and the
     * faces are an octagon made by turning one face about X in 45° steps.
     */
    private static void bakeRuneDrumStaves(VertexConsumer vc, PoseStack pose, Identifier tex, boolean glowOnly) {
        TextureAtlasSprite sprite = PixelMesh.sprite(tex);
        // The core and ribs are skipped in the glow pass, so that pass emits only the 16 rune
        // quads.
        if (!glowOnly) {
            PixelMesh.box(vc, pose.last(),
                    0.0F, -1.55F, -1.55F,
                    16.0F, 1.55F, 1.55F,
                    DARK, WHITE, 0);
            /* ribs at both ends and a wider one in the middle, one segment per face */
            for (float rx : new float[] { 0.0F, 7.82F, 15.7F }) {
                // The middle rib is picked by comparing against the same literal that is in the
                // array, so the float equality matches. Ribs span 0–0.3, 7.82–8.18 and 15.7–16.0.
                float rw = (rx == 7.82F) ? 0.36F : 0.3F;
                for (int f = 0; f < 8; f++) {
                    pose.pushPose();
                    // One rib segment per octagon face. Each segment sits at z -2.09 to -1.87,
                    // just outside the faces at -1.95, before it is rotated.
                    pose.mulPose(Axis.XP.rotationDegrees(f * 45F));
                    PixelMesh.box(vc, pose.last(),
                            rx, -0.9F, -2.0900002F,
                            rx + rw, 0.9F, -1.87F,
                            BRASS, GEAR_TINT, 0);
                    pose.popPose();
                }
            }
        }
        // Glow faces sit at -1.98, 0.03 further out than the solid faces at -1.95, so the two
        // layers never share a plane.
        float zFace = glowOnly ? -1.98F : -DRUM_RADIUS;
        for (int f = 0; f < 8; f++) {
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(f * 45F));
            PoseStack.Pose last = pose.last();
            /* each face shows two rune rows; the right half is offset by two rows */
            int rowL = f % 4, rowR = (f + 2) % 4;
            // The texture is split into four rune rows along V. Face f shows row f%4 on its left
            // half and row (f+2)%4 on its right half; for example, f=3 uses V 0.75–1.0 on the left
            // and 0.25–0.5 on the right. Faces f and f+4 repeat the same pair.
            float v0L = sprite.getV(rowL / 4F), v1L = sprite.getV((rowL + 1) / 4F);
            float v0R = sprite.getV(rowR / 4F), v1R = sprite.getV((rowR + 1) / 4F);
            // Each half uses the full width of the sprite in U.
            float u0 = sprite.getU(0F), u1 = sprite.getU(1F);
            // The left half runs from 0.32 to 7.8, in the gap between the end rib (to 0.3) and the
            // middle rib (from 7.82). Its vertices run from high x to low x, and its normal is -Z
            // before rotation.
            PixelMesh.quad(vc, last,
                    7.8F, -DRUM_STAVE_H, zFace,
                    0.32F, -DRUM_STAVE_H, zFace,
                    0.32F, DRUM_STAVE_H, zFace,
                    7.8F, DRUM_STAVE_H, zFace,
                    u0, v0L, u1, v1L, WHITE, 0, 0, 0, -1);
            // The right half fills the gap between the middle rib (to 8.18) and the far end rib
            // (from 15.7).
            PixelMesh.quad(vc, last,
                    15.68F, -DRUM_STAVE_H, zFace,
                    8.2F, -DRUM_STAVE_H, zFace,
                    8.2F, DRUM_STAVE_H, zFace,
                    15.68F, DRUM_STAVE_H, zFace,
                    u0, v0R, u1, v1R, WHITE, 0, 0, 0, -1);
            pose.popPose();
        }
    }

    /**
     * Small gear in the XY plane. A 2.7-unit square disc carries eight teeth from radius 1.35 to
     * 1.92, and a dark hub (±0.45 deep, against the disc's ±0.25) protrudes on both faces. Each
     * push is paired with a pop, so the caller's pose is unchanged.
     */
    static void bakeFriezeGear(VertexConsumer vc, PoseStack pose) {
        PixelMesh.box(vc, pose.last(), -1.35F, -1.35F, -.25F, 1.35F, 1.35F, .25F, BRASS, GEAR_TINT, 0);
        for (int t = 0; t < 8; t++) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(45F * t));
            PixelMesh.box(vc, pose.last(), -.35F, 1.35F, -.22F, .35F, 1.92F, .22F, BRASS, GEAR_TINT, 0);
            pose.popPose();
        }
        PixelMesh.box(vc, pose.last(), -.55F, -.55F, -.45F, .55F, .55F, .45F, DARK, WHITE, 0);
    }

    /** Rim segments (4.6–6.0), twelve teeth (6.0–7.15) and four diagonal spokes (2.4–4.58),
     * all in the XY plane about the origin. */
    static void bakeBackGear(VertexConsumer vc, PoseStack pose) {
        // Eight straight rim pieces form an octagon between radius 4.6 and 6.0. Each is 4.2 wide,
        // wider than the 3.6 arc per piece at the inner radius, so the inner edge closes up.
        for (int k = 0; k < 8; k++) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(k * 45));
            PixelMesh.box(vc, pose.last(), -2.1F, 4.6F, -.18F, 2.1F, 6.0F, .18F, BRASS, GEAR_TINT, 0);
            pose.popPose();
        }
        // Twelve teeth at 30° steps, standing from the rim's outer edge at 6.0 out to 7.15.
        for (int t = 0; t < 12; t++) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(30 * t));
            PixelMesh.box(vc, pose.last(), -.65F, 6.0F, -.16F, .65F, 7.15F, .16F, BRASS, GEAR_TINT, 0);
            pose.popPose();
        }
        // Spokes at the diagonals stop at 4.58, just inside the rim's inner edge, and use the
        // frame tint instead of the gear tint.
        for (int s = 0; s < 4; s++) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(90 * s + 45));
            PixelMesh.box(vc, pose.last(), -.35F, 2.4F, -.12F, .35F, 4.58F, .12F, BRASS, FRAME_TINT, 0);
            pose.popPose();
        }
    }

    /* ------------------------------------------------------------------------- added items -- */

    /** Three barrels and a potted orchid, drawn from scaled block models. */
    static void bakeFurnishAmbient(VertexConsumer vc, PoseStack pose) {
        // All four models are placed through bakeScaledBlock, so (x, y, z) is where the bottom
        // centre of each block model lands.
        BlockState barrel = Blocks.BARREL.defaultBlockState();
        // y = 3.2 is the top of the lower walnut floor.
        bakeScaledBlock(vc, pose, barrel, 26.5F, 3.2F, 14.5F, 0.3F, 15.0F);
        // At scale 0.3, a block is 0.3 pose units, or 4.8 sixteenths, tall. So y = 3.2 + 4.8 = 8.0
        // puts this barrel on top of the first one.
        bakeScaledBlock(vc, pose, barrel, 26.5F, 8.0F, 14.5F, 0.3F, -20.0F);
        // y = 10.6 and z = 11.5 put the pot on the right-wall shelf board, which is 10.6 high and
        // spans z 9–20.
        bakeScaledBlock(vc, pose, Blocks.POTTED_BLUE_ORCHID.defaultBlockState(), 27.8F, 10.6F, 11.5F, 0.45F, 0.0F);
        // y = 16.2 is the top of the upper walnut floor.
        bakeScaledBlock(vc, pose, barrel, 21.8F, 16.2F, 4.2F, 0.28F, 40.0F);
    }

    /** Four hanging lanterns, two dropped below each of the two ceilings. */
    static void bakeFurnishLanterns(VertexConsumer vc, PoseStack pose) {
        // The hanging variant is chosen so the lantern model hangs from its top.
        BlockState lantern = Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true);
        // At scale 0.35, a lantern block is 0.35 × 16 = 5.6 sixteenths tall. Subtracting 5.6 from
        // a ceiling height puts the top of the block space right at that ceiling.
        float lanternDrop = 5.6F;
        // 15.0 is the underside of the brass slab between the two floors.
        bakeScaledBlock(vc, pose, lantern, 0.0F, 15.0F - lanternDrop, 11.0F, 0.35F, 0.0F);
        bakeScaledBlock(vc, pose, lantern, 19.0F, 15.0F - lanternDrop, 11.0F, 0.35F, 0.0F);
        // Same offset for the upper ceiling, placed at 28.9.
        bakeScaledBlock(vc, pose, lantern, 0.0F, 28.9F - lanternDrop, 11.0F, 0.35F, 0.0F);
        bakeScaledBlock(vc, pose, lantern, 19.0F, 28.9F - lanternDrop, 11.0F, 0.35F, 0.0F);
    }

    /**
     * Positions are in sixteenths of a pose unit, while scale is in whole pose units. Yaw is in
     * degrees about the vertical axis through (x, z).
     */
    private static void bakeScaledBlock(VertexConsumer vc, PoseStack pose, BlockState state, float x, float y, float z,
                                        float scale, float yaw) {
        // The push/pop pair keeps each block's transform from leaking into the next call.
        pose.pushPose();
        // Converts the sixteenth-based position into pose units (0.0625 = 1/16).
        pose.translate(x * 0.0625F, y * 0.0625F, z * 0.0625F);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Rotation is applied before scaling, so the model turns about its own placement point and
        // not about a scaled offset.
        pose.scale(scale, scale, scale);
        // Applied after scaling, this shifts the unit block so its footprint is centred on the
        // placement point, with its bottom at y.
        pose.translate(-0.5F, 0.0F, -0.5F);
        // Draws with light 0 and no overlay, like the rest of the mesh.
        BlockQuads.draw(pose.last(), vc, state, 0, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /**
     * Builds the body. The plinth and roof span x -16..32 and z 0..32, with walls 2 thick. The
     * interior runs from x -14 to 30 and back to the wall at z = 29. Parts are inset by 0.02
     * wherever two faces would otherwise share a plane.
     */
    private static void bakeHullAndFrame(VertexConsumer vc, PoseStack.Pose last, int light) {
        /* plinth + floor */
        PixelMesh.box(vc, last, -16, 0, 0, 32, 2, 32, DARK, WHITE, light);
        /* back wall */
        PixelMesh.box(vc, last, -14, 2, 29, 30, 30, 32, WALNUT, WHITE, light);
        /* side panels */
        PixelMesh.box(vc, last, -16, 2, 2, -14, 30, 32, WEATH_COPPER, WHITE, light);
        // The right side panel mirrors the left one about x = 8, the centre of -16..32.
        PixelMesh.box(vc, last, 30, 2, 2, 32, 30, 32, WEATH_COPPER, WHITE, light);
        /* roof */
        PixelMesh.box(vc, last, -16, 30, 0, 32, 32, 32, WEATH_COPPER, WHITE, light);
        /* front column feet */
        PixelMesh.box(vc, last, -16, 2, 0, -14, 3, 2, WEATH_COPPER, WHITE, light);
        PixelMesh.box(vc, last, 30, 2, 0, 32, 3, 2, WEATH_COPPER, WHITE, light);
        /* brass front frame: two columns and the lintel */
        PixelMesh.box(vc, last, -16, 3, -.5F, -14, 30, 2, BRASS, FRAME_TINT, light);
        PixelMesh.box(vc, last, 30, 3, -.5F, 32, 30, 2, BRASS, FRAME_TINT, light);
        PixelMesh.box(vc, last, -14, 28.0F, -.5F, 30, 30, 2, BRASS, FRAME_TINT, light);
        /* plinth front: corner blocks and base strip */
        PixelMesh.box(vc, last, -16, .02F, -.65F, -14.02F, 2.98F, -.02F, WEATH_COPPER, WHITE, light);
        // The 0.02 insets keep these blocks from sharing faces with the plinth box they overlay.
        PixelMesh.box(vc, last, 30.02F, .02F, -.65F, 32, 2.98F, -.02F, WEATH_COPPER, WHITE, light);
        // A thin brass base strip along the bottom, set between the two corner blocks.
        PixelMesh.box(vc, last, -14, .02F, -.62F, 30, .44F, -.02F, BRASS, FRAME_TINT, light);
        /* plinth top edge, split around the centre plaque */
        PixelMesh.box(vc, last, -14, 2.02F, 0, 30, 2.46F, 2, DARK, WHITE, light);
        // The top edge stops at x = 5.4 and resumes at 10.6, leaving room for the plaque frame in
        // between.
        PixelMesh.box(vc, last, -14, 2.46f, -.55F, 5.4F, 3, 2, BRASS, FRAME_TINT, light);
        PixelMesh.box(vc, last, 10.6f, 2.46f, -.55F, 30, 3, 2, BRASS, FRAME_TINT, light);
        // These dark strips end their front face at z -0.42; the rune bands are set 0.03 in front
        // of it.
        PixelMesh.box(vc, last, -14, .44F, -.42F, 5.4F, 2.46f, -.02F, DARK, WHITE, light);
        PixelMesh.box(vc, last, 10.6f, .44F, -.42F, 30, 2.46f, -.02F, DARK, WHITE, light);
        /* centre plaque frame */
        PixelMesh.box(vc, last, 5.4F, 2.52f, -.78F, 10.6f, 3, 2, BRASS, FRAME_TINT, light);
        // Plaque posts at 5.4–6.2 and 9.8–10.6 frame a recessed dark panel that spans 6.2–9.8.
        PixelMesh.box(vc, last, 5.4F, .44F, -.78F, 6.2f, 2.52f, -.02F, BRASS, FRAME_TINT, light);
        PixelMesh.box(vc, last, 9.8f, .44F, -.78F, 10.6f, 2.52f, -.02F, BRASS, FRAME_TINT, light);
        PixelMesh.box(vc, last, 6.2f, .44F, -.58F, 9.8f, 2.52f, -.02F, DARK, WHITE, light);
        /* plinth runes — a band either side of the plaque and a square on the plaque */
        TextureAtlasSprite plinth = PixelMesh.sprite(PLINTH_RUNES);
        // All the rune quads use the full U width of the sprite and pick their rows by V in 64ths.
        float u0 = plinth.getU(0F), u1 = plinth.getU(1F);
        // Left band: V 2/64–18/64 at z -0.45, facing -Z (normal 0,0,-1).
        PixelMesh.quad(vc, last,
                4.8F, .48F, -.45F, -13, .48F, -.45F, -13, 2.42f, -.45F, 4.8F, 2.42f, -.45F,
                u0, plinth.getV(2F / 64F), u1, plinth.getV(18F / 64F), WHITE, light, 0, 0, -1);
        // Right band: V 44/64–60/64. It runs from x 29 to 11.2, the mirror extent of the left band
        // about the plaque.
        PixelMesh.quad(vc, last,
                29, .48F, -.45F, 11.2F, .48F, -.45F, 11.2F, 2.42f, -.45F, 29, 2.42f, -.45F,
                u0, plinth.getV(44F / 64F), u1, plinth.getV(60F / 64F), WHITE, light, 0, 0, -1);
        // Plaque square: U and V both 22/64–42/64, at z -0.61, which is 0.03 in front of the
        // plaque panel's front face at -0.58.
        PixelMesh.quad(vc, last,
                9.6F, .5F, -.61F, 6.4F, .5F, -.61F, 6.4F, 2.46f, -.61F, 9.6F, 2.46f, -.61F,
                plinth.getU(22F / 64F), plinth.getV(22F / 64F),
                plinth.getU(42F / 64F), plinth.getV(42F / 64F),
                WHITE, light, 0, 0, -1);
    }

    /**
     * The shelf contents start 0.05 inside the walls at x -14 and 30 and the back wall at z = 29,
     * so no shelf face touches a wall face.
     */
    private static void bakeShelves(VertexConsumer vc, PoseStack.Pose last, int light) {
        final float INTERIOR_X1 = -13.95F, INTERIOR_X2 = 29.95F, INTERIOR_Z1 = 3, INTERIOR_Z2 = 28.95F;
        // A brass slab from y 15 to 16 divides the lower floor from the upper one. Its underside
        // at 15.0 is the lower ceiling used for the bunting and lanterns.
        PixelMesh.box(vc, last, INTERIOR_X1, 15.0F, INTERIOR_Z1, INTERIOR_X2, 16.0F, INTERIOR_Z2, BRASS, WHITE, light);
        // Walnut floor of the lower level, with its top at 3.2.
        PixelMesh.box(vc, last, INTERIOR_X1, 3.0F, INTERIOR_Z1, INTERIOR_X2, 3.2f, INTERIOR_Z2, WALNUT, WHITE, light);
        PixelMesh.box(vc, last, INTERIOR_X1, 16.0F, INTERIOR_Z1, INTERIOR_X2, 16.2f, INTERIOR_Z2, WALNUT, WHITE, light);
        // Each floor quad is lifted 0.12 above its walnut top, so it draws over that top without
        // sharing its plane.
        shelfFloor(vc, last, 3.2F + .12F, light);
        shelfFloor(vc, last, 16.2F + .12F, light);
    }

    /** Textured floor quad just above a shelf surface, facing up. */
    private static void shelfFloor(VertexConsumer vc, PoseStack.Pose last, float y, int light) {
        // The sprite is looked up again on each call; this method is called once per floor.
        TextureAtlasSprite floor = PixelMesh.sprite(FLOOR);
        // Covers the same interior rectangle as the shelves, facing up (normal 0,1,0), using the
        // sprite from 0 to the given fractions in U and V.
        PixelMesh.quad(vc, last,
                -13.95F, y, 28.95F, 29.95F, y, 28.95F, 29.95F, y, 3.0F, -13.95F, y, 3.0F,
                floor.getU(0F), floor.getV(0F), floor.getU(0.9166667F), floor.getV(0.8125F),
                WHITE, light, 0, 1, 0);
    }

    /**
     * Every item that sits on a floor starts 0.14 above that floor's walnut top, 0.02 above the
     * floor quad at +0.12, so it draws in front of that quad.
     */
    private static void bakeFurniture(VertexConsumer vc, PoseStack.Pose last, int light) {
        /* snow drifts in the front-left corner of each floor */
        for (float base : SHELF_FLOORS) {
            // For example, a base of 3.2 puts the drift at 3.34 and the floor quad at 3.32.
            float floor = base + .14f;
            // A wide low drift against the left wall, with a smaller mound stacked on top of it.
            PixelMesh.box(vc, last, -13.9f, floor, 3.05F, -10.5f, floor + 0.8f, 5.5F, SNOW, WHITE, light);
            PixelMesh.box(vc, last, -13.0f, floor + 0.8f, 3.05F, -11.5f, floor + 1.4f, 4.5F, SNOW, WHITE, light);
        }

        /* snowball pile on a log block with a snow top */
        PixelMesh.box(vc, last, 23.5f, 3.3400002f, 3.5f, 29.5f, 6.0f, 8.5F, STRIPPED, WHITE, light);
        // A snow cap 0.5 inside the log's footprint. The snowballs sit on its top at 6.3.
        PixelMesh.box(vc, last, 24.0f, 6.0f, 4.0f, 29.0f, 6.3f, 8.0F, SNOW, WHITE, light);
        // Each snowball is a 1.3 cube placed at its {x, z} corner.
        for (float[] b : SNOWBALL_OFFSETS)
            PixelMesh.box(vc, last, b[0], 6.3f, b[1], b[0] + 1.3f, 7.5f, b[1] + 1.3f, SNOW, WHITE, light);

        /* wall shelf on the right wall with two brackets */
        PixelMesh.box(vc, last, 26, 10.0f, 9.0f, 29.95f, 10.6f, 20.0f, SPRUCE, WHITE, light);
        // Two brackets under the shelf board, against the right wall's inner face.
        PixelMesh.box(vc, last, 29.0f, 8.5f, 10, 29.95f, 10.0f, 10.8f, STRIPPED, WHITE, light);
        PixelMesh.box(vc, last, 29.0f, 8.5f, 18, 29.95f, 10.0f, 18.8f, STRIPPED, WHITE, light);
        /* three books on the shelf */
        PixelMesh.box(vc, last, 27.0f, 10.6f, 15, 29.5f, 13.4f, 15.8f, RED, WHITE, light);
        // The books stand side by side along z from 15 to 17.3, with different heights (13.4, 13
        // and 12.4).
        PixelMesh.box(vc, last, 27.0f, 10.6f, 15.8f, 29.5f, 13, 16.6f, BLUE, WHITE, light);
        PixelMesh.box(vc, last, 27.0f, 10.6f, 16.6f, 29.5f, 12.4f, 17.3f, BRASS, WHITE, light);

        /* notice board on the left wall with pinned papers */
        PixelMesh.box(vc, last, -13.95f, 6.0f, 7.0f, -13.4f, 12.0f, 15.0f, SPRUCE, WHITE, light);
        // Papers stand 0.2 off the board face at x = -13.4. The third is 0.1 thicker, and the red
        // pin goes further out again.
        PixelMesh.box(vc, last, -13.4f, 6.8f, 8, -13.2f, 9.8f, 10.5f, PAPER, WHITE, light);
        PixelMesh.box(vc, last, -13.4f, 8.2f, 11.0f, -13.2f, 11.2f, 13.5f, PAPER, WHITE, light);
        PixelMesh.box(vc, last, -13.4f, 7.0f, 12, -13.1f, 7.8f, 14.0f, PAPER, WHITE, light);
        // Red pin on the first paper.
        PixelMesh.box(vc, last, -13.2f, 9.2f, 9.0f, -12.8f, 9.6f, 9.4f, RED, WHITE, light);

        /* bed on the upper floor — log frame, mattress, pillow */
        PixelMesh.box(vc, last, 23.5f, 16.34f, 4.0f, 29.5f, 17.6f, 13.5f, STRIPPED, WHITE, light);
        // The mattress is 0.5 inside the log frame, and the pillow lies on it at the head end (low
        // z).
        PixelMesh.box(vc, last, 24.0f, 17.6f, 4.5f, 29.0f, 18.6f, 13.4f, WOOL, WHITE, light);
        PixelMesh.box(vc, last, 24.5f, 18.6f, 4.8f, 28.5f, 19.4f, 6.8f, WOOL, WHITE, light);
        /* blanket and footboard */
        PixelMesh.box(vc, last, 23.8f, 18.91f, 7.5f, 29.2f, 19.2f, 13.45f, BLANKET, WHITE, light);
        // The footboard runs from the frame's top up to y 20.5 at the far end (z 13.5–14.2).
        PixelMesh.box(vc, last, 23.5f, 16.34f, 13.5f, 29.5f, 20.5f, 14.2f, STRIPPED, WHITE, light);

        /* window on the right wall — log frame with a blue ice pane */
        PixelMesh.box(vc, last, 29.4f, 21.0f, 5.5f, 29.95f, 25.5f, 12.0f, STRIPPED, WHITE, light);
        // The pane is recessed 0.6 inside the frame on each edge and sits just inward of it, at x
        // 29.2–29.4.
        PixelMesh.box(vc, last, 29.2f, 21.6f, 6.1f, 29.4f, 24.9f, 11.4f, BLUE_ICE, WHITE, light);

        /* tool rack on the left wall — brass rail with two copper wrenches hanging below */
        PixelMesh.box(vc, last, -13.95f, 24.0f, 6, -13.4f, 24.6f, 15, BRASS, WHITE, light);
        // Each wrench has a thin handle that stops at 23.98, just under the rail bottom at 24.0,
        // and a wider head below it.
        for (float z : WRENCH_Z) {
            // Handle: 0.7 wide in z.
            PixelMesh.box(vc, last, -13.38f, 21.0f, z, -12.95f, 23.98f, z + 0.7f, COPPER, WHITE, light);
            // Head: 1.5 wide in z, centred on the handle.
            PixelMesh.box(vc, last, -13.38f, 20.0f, z - 0.4f, -12.95f, 21.0f, z + 1.1f, COPPER, WHITE, light);
        }

        /* bunting under each ceiling: a cord sagging in a parabola with wool flags below it */
        for (float ceiling : GARLAND_CEILINGS) {
            // 13 cord segments, each 3.3 long, start at x = -12.5.
            for (int k = 0; k < 13; k++) {
                // Left end of segment k.
                float x = -12.5f + k * 3.3f;
                // 39.6 = 12 × 3.3, so t runs from 0 at k=0 to 1 at k=12.
                float t = (x + 12.5f) / 39.6f;
                // A parabola that is 0 at both ends and peaks at 1 when t = 0.5; for example, t =
                // 0.25 gives 0.75.
                float sag = 4 * t * (1 - t);
                // The cord hangs 0.8 below the ceiling at the ends and 1.8 below it at the middle
                // segment (k=6).
                float y = ceiling - 0.8f - sag;
                PixelMesh.box(vc, last, x, y, 3.6f, x + 3.3f, y + 0.25f, 3.8f, WOOL, GARLAND_CORD_TINT, light);
                // Each flag hangs 1.6 below its cord segment, inset 0.6 from the segment's start,
                // and sits within the cord's thickness.
                PixelMesh.box(vc, last, x + 0.6f, y - 1.6f, 3.62f, x + 2.2f, y, 3.75f, GARLAND_FLAGS[k % GARLAND_FLAGS.length], WHITE, light);
            }
        }
    }

    /**
     * Emits every part twice, with right false and then true. mbox receives the PoseStack and the
     * flag, and all coordinates are written for the left flank, at x ≤ -16.02, outside the hull
     * wall.
     */
    private static void bakeAtlantPedestals(VertexConsumer vc, PoseStack pose, int light) {
        // The -16.02 inner face of the body stays 0.02 clear of the hull's side at -16.
        for (int k = 0; k < 2; k++) {
            boolean right = k == 1;
            /* pedestal body and brass plaque */
            PixelMesh.mbox(vc, pose, right, -25, .02F, .5F, -16.02f, 10.5F, 15.5F, WEATH_COPPER, WHITE, light);
            // The plaque sits at z 0.16–0.48, in front of the body's front face at 0.5.
            PixelMesh.mbox(vc, pose, right, -22.5f, 3.2F, .16F, -18.5f, 7.2f, .48F, BRASS, GEAR_TINT, light);
            /* brass cap with snow on its front edge */
            PixelMesh.mbox(vc, pose, right, -25.5f, 10.5F, 0, -16.02f, 12, 16, BRASS, WHITE, light);
            // Snow lies on the cap top at 12.02, with a smaller second layer above it.
            PixelMesh.mbox(vc, pose, right, -25.4f, 12.02f, .04F, -17.2f, 12.58f, 1.88F, SNOW, WHITE, light);
            PixelMesh.mbox(vc, pose, right, -25, 12.58f, .2F, -20.5f, 12.95f, 1.4F, SNOW, WHITE, light);
            /* icicles under the cap front */
            PixelMesh.mbox(vc, pose, right, -24.4f, 9.6f, -.35F, -23.7f, 11.98f, -.02F, ICE, WHITE, light);
            // Icicles sit in front of the cap (z < 0), with their tops at 11.98 and different
            // lengths.
            PixelMesh.mbox(vc, pose, right, -23.3f, 10.4f, -.35F, -22.7f, 11.98f, -.02F, ICE, WHITE, light);
            PixelMesh.mbox(vc, pose, right, -19.2f, 10.2f, -.35F, -18.6f, 11.98f, -.02F, ICE, WHITE, light);
            /* two frost pipes on the outer side, each with an ice collar and drip */
            for (int zi = 0; zi < 2; zi++) {
                // Two pipes per flank at z 3.2 and 10.0, each spanning 2.8 in z.
                float z = (zi == 0) ? 3.2F : 10.0F;
                // A short stub runs from the body's outer face at -25.02 out to -26.5, where the
                // upright pipe starts.
                PixelMesh.mbox(vc, pose, right, -26.5f, 2.5F, z, -25.02f, 5.5F, z + 2.8F, FROST_PIPE, WHITE, light);
                // The upright pipe is split into two parts, 2.2–6.4 and 7.2–9.5; the gap between
                // them is filled by the wider ice collar.
                PixelMesh.mbox(vc, pose, right, -29.5f, 2.2F, z - .3F, -26.5f, 6.4F, z + 3.1F, FROST_PIPE, WHITE, light);
                PixelMesh.mbox(vc, pose, right, -29.5f, 7.2f, z - .3F, -26.5F, 9.5F, z + 3.1F, FROST_PIPE, WHITE, light);
                // The collar is 0.3 larger than the pipe on every side, so it wraps around the
                // pipe.
                PixelMesh.mbox(vc, pose, right, -29.8f, 6.4F, z - .6F, -26.2F, 7.2f, z + 3.4F, ICE, WHITE, light);
                // The drip hangs below the pipe bottom at 2.2, down to 0.6.
                PixelMesh.mbox(vc, pose, right, -28.4f, .6F, z + 1, -27.8f, 2.20F, z + 1.6F, ICE, WHITE, light);
            }
        }
    }

    /**
     * The side loop builds the left wall and then the right one. The x extents are written out for
     * each side, outward from the hull faces at x = -16 and 32, and each layer is offset from the
     * one beneath it.
     */
    private static void bakeExteriorSidesAndBack(VertexConsumer vc, PoseStack.Pose last, int light) {
        // On the left, out means more negative x; on the right, it means more positive x.
        for (int s = 0; s < 2; s++) {
            boolean right = s == 1;
            // Bands are 0.63 deep, standing 0.02 off the hull.
            float xIn = right ? 32.02f : -16.65f, xOut = right ? 32.65f : -16.02f;
            // Ribs are deeper, at 1.13, so they stand proud of the bands.
            float xDeep0 = right ? 32.02f : -17.15f, xDeep1 = right ? 33.15f : -16.02f;
            /* vertical brass ribs */
            PixelMesh.box(vc, last, xDeep0, 2.02f, 16.3f, xDeep1, 29.98f, 17.6f, BRASS, FRAME_TINT, light);
            // The two ribs at z 16.3–17.6 and 30.2–31.6 bound the band and panel span from 17.6 to
            // 30.2.
            PixelMesh.box(vc, last, xDeep0, 2.02f, 30.2f, xDeep1, 29.98f, 31.6f, BRASS, FRAME_TINT, light);
            // Three bands across the side (upper belt, shelf band, plinth band), with thin walnut
            // panels between them.
            PixelMesh.box(vc, last, xIn, 28.60f, 17.6f, xOut, 29.98f, 30.2f, BRASS, FRAME_TINT, light); /* upper belt */
            PixelMesh.box(vc, last, xIn, 15.0f, 17.6f, xOut, 16.4f, 30.2f, BRASS, FRAME_TINT, light); /* shelf band */
            PixelMesh.box(vc, last, xIn, 2.02f, 17.6f, xOut, 3.4f, 30.2f, BRASS, FRAME_TINT, light); /* plinth band */
            /* thin walnut panels between the bands */
            float back0 = right ? 32.02f : -16.32f, back1 = right ? 32.32f : -16.02f;
            // Panels are 0.3 thick, between the plinth and shelf bands, and between the shelf band
            // and the upper belt.
            PixelMesh.box(vc, last, back0, 3.4f, 17.6f, back1, 15.0f, 30.2f, WALNUT, WHITE, light);
            PixelMesh.box(vc, last, back0, 16.4f, 17.6f, back1, 28.6f, 30.2f, WALNUT, WHITE, light);
            /* ice fins on the upper panel */
            float fin0 = right ? 32.32f : -16.85f, fin1 = right ? 32.85f : -16.32f;
            // The fins stand 0.53 off the upper panel's face, at three heights 3.2 apart.
            for (float fy : new float[] { 18.40f, 21.6f, 24.8f })
                PixelMesh.box(vc, last, fin0, fy, 18.6f, fin1, fy + 1.3f, 25.8f, ICE, WHITE, light);
            /* brass bezel with capped ends */
            float bez0 = right ? 32.32f : -16.65f, bez1 = right ? 32.65f : -16.32f;
            // The bezel sits on the panel face. The caps above and below it reach the rib depth
            // and are wider in z.
            float cap0 = right ? 32.32f : -17.15f, cap1 = right ? 33.15f : -16.32f;
            PixelMesh.box(vc, last, bez0, 18.95f, 26.8f, bez1, 26.05f, 29.2F, BRASS, WHITE, light);
            PixelMesh.box(vc, last, cap0, 18.0f, 27.1f, cap1, 18.95f, 28.9F, BRASS, FRAME_TINT, light);
            PixelMesh.box(vc, last, cap0, 26.05f, 27.1f, cap1, 27, 28.9F, BRASS, FRAME_TINT, light);
            /* dark hatch on the lower panel with two brass straps */
            float man0 = right ? 32.32f : -17.25f, man1 = right ? 33.25f : -16.32f;
            // The hatch is 0.93 deep off the lower panel, and its straps sit on the hatch face.
            PixelMesh.box(vc, last, man0, 5.20f, 19.6f, man1, 12.8f, 28.4F, DARK, WHITE, light);
            // Straps span x 33.25–33.45 on the right and -17.45 to -17.25 on the left, just beyond
            // the hatch face.
            float strap0 = right ? 33.25f : -17.45f, strap1 = right ? 33.45f : -17.25f;
            // Two straps at z 20.4 and 26.4, each 1.2 wide.
            PixelMesh.box(vc, last, strap0, 5.6f, 20.4f, strap1, 12.4f, 21.6f, BRASS, FRAME_TINT, light);
            PixelMesh.box(vc, last, strap0, 5.6f, 26.4f, strap1, 12.4f, 27.6f, BRASS, FRAME_TINT, light);
            /* frost-pipe stub beside the hatch */
            PixelMesh.box(vc, last, fin0, 7.6f, 17.6f, fin1, 10.4f, 19.6f, FROST_PIPE, WHITE, light);
        }
        /* brass posts on the back wall */
        float[][] rearPosts = {
                { -16.35f, -14.50f }, { -.90f, .70F }, { 15.30f, 16.90f }, { 30.50f, 32.35f }
        };
        // Four posts split the back into three bays; each bay's x range in bays ends exactly at
        // the neighbouring post edges.
        for (float[] rp : rearPosts)
            PixelMesh.box(vc, last, rp[0], .02f, 32.02f, rp[1], 32.30f, 33.25f, BRASS, FRAME_TINT, light);
        /* per back bay: three brass bands with walnut panels between them */
        float[][] bays = { { -14.50f, -.90f }, { .70F, 15.30f }, { 16.90f, 30.50f } };
        // The bands stand out to z 32.95, while the walnut panels only reach 32.35, so the bands
        // are 0.6 proud.
        for (float[] b : bays) {
            // Three bands per bay: under the roof edge, at shelf height, and at plinth height.
            PixelMesh.box(vc, last, b[0], 29.2f, 32.02f, b[1], 31.20f, 32.95F, BRASS, FRAME_TINT, light);
            PixelMesh.box(vc, last, b[0], 14.90f, 32.02f, b[1], 16.50f, 32.95F, BRASS, FRAME_TINT, light);
            PixelMesh.box(vc, last, b[0], 2.02f, 32.02f, b[1], 3.40f, 32.95F, BRASS, FRAME_TINT, light);
            // Panels fill the spans between the bands.
            PixelMesh.box(vc, last, b[0], 3.4f, 32.02f, b[1], 14.90f, 32.35f, WALNUT, WHITE, light);
            PixelMesh.box(vc, last, b[0], 16.5f, 32.02f, b[1], 29.20f, 32.35f, WALNUT, WHITE, light);
        }
        /* outer back bays: a frost-pipe header with ice fins beside it and a copper conduit */
        for (int side = 0; side < 2; side++) {
            // Side 0 is the left bay and side 1 the right bay.
            float bx0 = (side == 0) ? -14.50f : 16.90f, bx1 = (side == 0) ? -.90f : 30.50f;
            // Each header sits at the same x as one of the roof runs in bakeCrestAndPipes, and
            // rises to 33.8, above the roof top at 32, where the run ends at z 32.35.
            float hdr0 = (side == 0) ? -13.7f : 27.5F, hdr1 = (side == 0) ? -11.5f : 29.7F;
            // The fins fill the space between the header and the conduit.
            float finX0 = (side == 0) ? -11.1f : 17.7F, finX1 = (side == 0) ? -1.7f : 27.1F;
            // The header starts at z 32.35, on the face of the walnut panels.
            PixelMesh.box(vc, last, hdr0, 3.40f, 32.35f, hdr1, 33.80f, 34.15f, FROST_PIPE, WHITE, light);
            /* three brass clamps on the header */
            for (float cy : new float[] { 8.2F, 18.6F, 26.8F })
                PixelMesh.box(vc, last, hdr0 - .25f, cy, 32.35f, hdr1 + .25f, cy + 1.10f, 34.40f, BRASS, WHITE, light);
            // Eight fins skip the shelf band (14.9–16.5): four below it and four above.
            for (float fy : new float[] { 4.60f, 7.20f, 9.80f, 12.40f, 17.80f, 20.40f, 23, 25.60f })
                PixelMesh.box(vc, last, finX0, fy, 32.35f, finX1, fy + 1.25f, 33.25f, ICE, WHITE, light);
            // The conduit stays 0.2 from the bay's outer post on both sides; the right one starts
            // at 30.5 - 0.6 = 29.9 and ends at 30.3.
            float cx0 = (side == 0) ? bx0 + .2F : bx1 - .6f;
            // It runs from the plinth band top (3.4) to the upper band bottom (29.2).
            PixelMesh.box(vc, last, cx0, 3.4f, 32.35f, cx0 + .4f, 29.2F, 32.70f, COPPER, WHITE, light);
        }
        /* centre back bay: copper plate with a gauge, two copper standpipes and a brass frame above */
        PixelMesh.box(vc, last, 2.1f, 4.2f, 32.35f, 13.9f, 13.8F, 33.45f, WEATH_COPPER, WHITE, light);
        // The gauge bezel sits on the copper plate's face at z 33.45.
        PixelMesh.box(vc, last, 5.3f, 6.3f, 33.45f, 10.7f, 11.70f, 33.85f, BRASS, WHITE, light);
        // Gauge face at z 33.88, 0.03 behind the bezel's face at 33.85, facing +Z (out the back),
        // using the full sprite bounds.
        PixelMesh.quad(vc, last,
                5.6f, 6.6f, 33.88f, 10.4f, 6.6f, 33.88f, 10.4f, 11.4f, 33.88f, 5.6f, 11.4f, 33.88f,
                PixelMesh.sprite(GAUGE).getU0(), PixelMesh.sprite(GAUGE).getV0(),
                PixelMesh.sprite(GAUGE).getU1(), PixelMesh.sprite(GAUGE).getV1(),
                WHITE, light, 0, 0, 1);
        // Standpipes rise from the plate top at 13.8 to the bottom of the frame at 17.4.
        PixelMesh.box(vc, last, 3.2f, 13.80f, 32.45f, 4.4f, 17.4f, 33.25f, COPPER, WHITE, light);
        PixelMesh.box(vc, last, 11.6f, 13.80f, 32.45f, 12.80f, 17.4f, 33.25f, COPPER, WHITE, light);
        // The frame's bottom, top and two sides enclose 3.2–12.8 by 18.6–27.0.
        PixelMesh.box(vc, last, 2.0f, 17.4f, 32.35f, 14.0f, 18.60f, 33.35f, BRASS, WHITE, light);
        PixelMesh.box(vc, last, 2.0f, 27.0f, 32.35f, 14.0f, 28.20f, 33.35F, BRASS, WHITE, light);
        PixelMesh.box(vc, last, 2.0f, 18.6f, 32.35f, 3.2f, 27.0f, 33.35F, BRASS, WHITE, light);
        PixelMesh.box(vc, last, 12.8f, 18.6f, 32.35f, 14.0f, 27.0f, 33.35F, BRASS, WHITE, light);
        // Two thin crossbars stand slightly further out than the frame.
        PixelMesh.box(vc, last, 3.2f, 21.10f, 33.05f, 12.8f, 21.7F, 33.40F, BRASS, FRAME_TINT, light);
        PixelMesh.box(vc, last, 3.2f, 23.9F, 33.05F, 12.8f, 24.5F, 33.40F, BRASS, FRAME_TINT, light);
    }

    private static void bakeCrestAndPipes(VertexConsumer vc, PoseStack.Pose last, int light) {
        /* crest — walnut beam with brass trim, copper end blocks and walnut panels */
        PixelMesh.box(vc, last, -15.95f, 32.02f, -.5F, 31.95f, 33.58F, 3.0F, WALNUT, WHITE, light);
        // Brass trim under the front of the beam, ending 0.02 before the beam's front at -0.5.
        PixelMesh.box(vc, last, -15.8f, 32.02f, -1.75f, 31.8f, 32.55f, -.52f, BRASS, FRAME_TINT, light);
        // End blocks outside the walnut panels, 0.5 beyond each hull side, with brass fronts and
        // copper caps above them.
        PixelMesh.box(vc, last, -16.5f, 33.6F, -1.6f, -13.52f, 36.78f, 16.0F, WEATH_COPPER, WHITE, light);
        PixelMesh.box(vc, last, -16.7f, 36.8f, -1.85f, -13.52f, 38.38f, 1.5F, BRASS, FRAME_TINT, light);
        PixelMesh.box(vc, last, -16.5f, 36.8f, 1.52f, -13.52f, 38.4F, 16.0F, WEATH_COPPER, WHITE, light);
        PixelMesh.box(vc, last, 29.52f, 33.60f, -1.6f, 32.5F, 36.78f, 16.0F, WEATH_COPPER, WHITE, light);
        PixelMesh.box(vc, last, 29.52f, 36.8f, -1.85f, 32.7f, 38.38f, 1.5F, BRASS, FRAME_TINT, light);
        PixelMesh.box(vc, last, 29.52f, 36.8f, 1.52f, 32.5f, 38.4F, 16.0F, WEATH_COPPER, WHITE, light);
        // Walnut panels at x -13.5 to -1.4 and 17.4 to 29.5 project to z -1.5.
        PixelMesh.box(vc, last, -13.5f, 33.60f, -1.50f, -1.40f, 37.38f, 16.0F, WALNUT, WHITE, light);
        PixelMesh.box(vc, last, 17.4f, 33.60f, -1.50f, 29.5F, 37.38f, 16.0F, WALNUT, WHITE, light);
        // The centre panel is set back to z -0.1, forming a recess.
        PixelMesh.box(vc, last, -1.40f, 33.60f, -.1F, 17.4f, 37.38f, 16.0F, WALNUT, WHITE, light);
        // Brass pilasters frame the recess on both sides, standing out to z -2.5.
        PixelMesh.box(vc, last, -1.35f, 34.4f, -2.5f, -.15f, 36.8f, -.12f, BRASS, FRAME_TINT, light);
        PixelMesh.box(vc, last, 16.15f, 34.4f, -2.5f, 17.35f, 36.8f, -.12f, BRASS, FRAME_TINT, light);
        // The top slab spans between the end blocks, with a thin brass lip on its front.
        PixelMesh.box(vc, last, -13.5f, 37.4f, -1.50f, 29.5F, 38.4F, 15.5F, WEATH_COPPER, WHITE, light);
        PixelMesh.box(vc, last, -13.5f, 37.4f, -1.95f, 29.5F, 38.0f, -1.52f, BRASS, FRAME_TINT, light);

        /* pressure gauges and bronze name plates */
        bakePressureGauge(vc, last, -10.5f, 35.5f, light);
        // The gauges centre on the two outer walnut panels; the housing backs at -1.52 sit just in
        // front of the panels at -1.50.
        bakePressureGauge(vc, last, 26.5F, 35.50f, light);
        // Bronze plates sit beside each gauge, on the same front plane as the gauge housing backs.
        PixelMesh.box(vc, last, -7.8f, 35.10f, -1.85f, -5.5f, 35.90f, -1.52f, BRONZE, WHITE, light);
        PixelMesh.box(vc, last, 21.5f, 35.10f, -1.85f, 23.8f, 35.90f, -1.52f, BRONZE, WHITE, light);
        /* snow on the crest ends and the rear roof corners */
        PixelMesh.box(vc, last, -16.8f, 38.42f, -1.9f, -13.3f, 39.15f, 3.6f, SNOW, WHITE, light);
        // A smaller snow layer on top of each end-block drift.
        PixelMesh.box(vc, last, -16.4f, 39.15f, -1.4f, -14.2f, 39.65f, 2.0f, SNOW, WHITE, light);
        PixelMesh.box(vc, last, 29.3f, 38.42f, -1.9f, 32.8f, 39.15f, 3.6f, SNOW, WHITE, light);
        PixelMesh.box(vc, last, 30.2f, 39.15f, -1.4f, 32.4f, 39.65f, 2.0f, SNOW, WHITE, light);
        // The snow on the rear roof corners sits directly on the roof top.
        PixelMesh.box(vc, last, -16.2f, 32.02f, 28.2f, -13.9f, 32.75f, 32.0F, SNOW, WHITE, light);
        PixelMesh.box(vc, last, 29.9f, 32.02f, 28.2f, 32.2F, 32.75f, 32.0F, SNOW, WHITE, light);
        /* icicles hung from the crest end blocks */
        for (float[] ic : new float[][] {
                { -16.1f, 33.6F }, { -15.1f, 34.4F }, { -14.2f, 35.1F },
                { 30.0F, 35.0F }, { 31.0F, 34.1F }, { 31.9f, 33.5F } }) {
            // Every icicle tops out at 36.76, just under the end block top at 36.78; ic[1] sets
            // where each one ends below. They sit 0.02 in front of the end block front at -1.6.
            PixelMesh.box(vc, last, ic[0], ic[1], -1.82f, ic[0] + .65F, 36.76f, -1.62f, ICE, WHITE, light);
        }
        /* icicles below the front roof edge */
        for (float[] ic : new float[][] {
                { -8.4f, 30.2f }, { -7.5F, 30.8F }, { 23.5f, 30.7F }, { 24.4f, 30.1f }
        })
            PixelMesh.box(vc, last, ic[0], ic[1], -1.65f, ic[0] + .65F, 32, -.95F, ICE, WHITE, light);

        /* brass base with a bronze stub on top of the crest */
        PixelMesh.box(vc, last, 23.5f, 38.42f, -1.2f, 25.5f, 39.10f, .6F, BRASS, WHITE, light);
        // The stub stands on the centre of its brass base.
        PixelMesh.box(vc, last, 24.0f, 39.10f, -.8F, 25, 40.50F, .2F, BRONZE, WHITE, light);

        /* two frost pipes across the roof on brass saddles, plus two runs back to the rear edge */
        for (float pz : new float[] { 20.0F, 25.2F }) {
            // Each cross pipe sits 0.33 above the roof top, resting on three saddles that are 0.2
            // wider than the pipe on both sides in z.
            PixelMesh.box(vc, last, -13.7f, 32.35f, pz, 29.7F, 33.90f, pz + 1.8F, FROST_PIPE, WHITE, light);
            // Saddles span from the roof top at 32.02 up to the pipe bottom at 32.35.
            for (float sx : new float[] { -8, 7.2f, 22.4F })
                PixelMesh.box(vc, last, sx, 32.02f, pz - .2F, sx + 1.6f, 32.35f, pz + 2.0F, BRASS, WHITE, light);
        }
        // These two runs go from between the cross pipes back to z 32.35, where the rear headers
        // begin, at the same x as those headers.
        PixelMesh.box(vc, last, -13.7f, 32.35f, 21.8f, -11.5f, 33.80f, 32.35F, FROST_PIPE, WHITE, light);
        PixelMesh.box(vc, last, 27.5f, 32.35f, 21.8f, 29.7F, 33.80f, 32.35F, FROST_PIPE, WHITE, light);
    }

    /**
     * Square brass gauge housing with a lug on each side and the gauge face in front of it.
     */
    private static void bakePressureGauge(VertexConsumer vc, PoseStack.Pose last, float cx, float cy, int light) {
        // The face plane is 0.04 in front of the housing's front at -2.3.
        float fz = -2.34f;
        // Housing is 3.4 square, centred on (cx, cy), from z -2.3 to -1.52.
        PixelMesh.box(vc, last, cx - 1.7f, cy - 1.7f, -2.3f, cx + 1.7f, cy + 1.7f, -1.52f, BRASS, WHITE, light);
        // Four lugs, each 2.2 long and 0.5 deep, are centred on the top, bottom, left and right
        // edges. They are set back 0.05 from the housing front.
        PixelMesh.box(vc, last, cx - 1.1f, cy + 1.7f, -2.25f, cx + 1.1f, cy + 2.2f, -1.52f, BRASS, WHITE, light);
        PixelMesh.box(vc, last, cx - 1.1f, cy - 2.2f, -2.25f, cx + 1.1f, cy - 1.7f, -1.52f, BRASS, WHITE, light);
        PixelMesh.box(vc, last, cx - 2.2f, cy - 1.1f, -2.25f, cx - 1.7f, cy + 1.1f, -1.52f, BRASS, WHITE, light);
        PixelMesh.box(vc, last, cx + 1.7f, cy - 1.1f, -2.25f, cx + 2.2f, cy + 1.1f, -1.52f, BRASS, WHITE, light);
        // The face covers a 3.0 square, 0.2 inside the housing edges.
        PixelMesh.fitWall(vc, last, cx - 1.5f, cy - 1.5f, cx + 1.5f, cy + 1.5f, fz, GAUGE, WHITE, light);
    }
}
