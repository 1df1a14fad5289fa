/*
 * Draws the terminal's moving parts each frame on top of its static model: a drive gear, a cryo
 * core, the console dial, the 3x3 grid items, the last crafted item in its output frame and on the
 * vise, strike sparks, and a copper golem holding a hammer. The seven meshes are baked once
 * through BerBuffers and cached in a record. They are rebaked when clearBaked drops the cache or
 * when the brass sprite instance changes. render derives every animation phase from level game
 * time plus partialTick, and from the age of the last craft. It needs a non-null level and draws
 * everything under one facing transform, so every pixel offset is multiplied by 0.0625 to become
 * block units.
 */
package com.dradavio.client;

import com.dradavio.blockentity.TerminalBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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
 * Procedural pixel-art dynamics for {@link TerminalBlockEntity}: a spinning drive
 * gear, a bobbing cryo core, the console dial, the 3x3 crafting grid items, the
 * last crafted item in its output frame and on the vise, sparks after each hammer
 * strike, and a copper golem smith swinging a hammer while crafting. Meshes are
 * baked from free cuboids ({@link PixelMesh} + {@link BerBuffers}).
 */
public final class ForgeTerminalRenderer {

    private static final Identifier WALNUT    = PixelMesh.modBlock("hoist_walnut");
    private static final Identifier BRASS     = PixelMesh.modBlock("hoist_brass_clean");
    private static final Identifier IRON      = PixelMesh.modBlock("hoist_iron");
    private static final Identifier AMETHYST  = PixelMesh.modBlock("hoist_amethyst");
    private static final Identifier GEM_ON    = PixelMesh.modBlock("hoist_gem_on");
    private static final Identifier GEM_OFF   = PixelMesh.modBlock("hoist_gem_off");
    /**
     * Colours are packed ARGB. The value 0x00F000F0 used below is the packed full-bright light
     * (block 15, sky 15), so parts baked or drawn with it glow regardless of surroundings.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CYAN_COLOR = 0xFF54E8FF;
    private static final int FROST_SPARK_COLOR = 0xFFA8F6FF;
    private static final int INACTIVE_TINT = 0xFF889498;
    /**
     * Three full hammer strikes fit in this window, because render splits age into 15-tick strike
     * cycles: 45 / 15 = 3.
     */
    private static final float CRAFT_ANIM_TICKS = 45f;

    /**
     * Grid pivot and cell centres, in pixels. Columns run toward smaller X and rows toward smaller
     * Z, so slot 0 sits at (13.13, 5.31) and slot 8 at (9.47, 1.49).
     */
    private static final float GRID_PIVOT_X = 11.3f, GRID_PIVOT_Y = 3.7f, GRID_PIVOT_Z = 3.6f;
    private static final float[] GRID_COL_X = {13.13f, 11.30f, 9.47f};
    private static final float[] GRID_ROW_Z = {5.31f, 3.40f, 1.49f};
    private static final float GRID_ITEM_Y = 4.42f;
    private static final float CONSOLE_PIVOT_X = 4.0f, CONSOLE_PIVOT_Y = 3.7f, CONSOLE_PIVOT_Z = 3.6f;
    private static final float CONSOLE_TILT_DEG = -22.5f;
    private static final float OUT_WIN_X = 2.6f, OUT_WIN_Y = 4.44f, OUT_WIN_Z = 4.75f;
    private static final float DIAL_X = 6.15f, DIAL_Y = 4.55f, DIAL_Z = 2f;
    private static final float BTN_X = 2.6f, BTN_Y = 4.84f, BTN_Z = 2f;
    private static final float DRIVE_GEAR_X = 2.55f, DRIVE_GEAR_Y = 9.5f, DRIVE_GEAR_Z = 8.9f;
    private static final float CRYO_CORE_X = 1.9f, CRYO_CORE_Y = 11f, CRYO_CORE_Z = 11.6f;
    private static final float VISE_X = 9.75f, VISE_Y = 10.55f, VISE_Z = 7.55f;
    private static final float SPARK_X = 9.8f, SPARK_Y = 10.75f, SPARK_Z = 7.4f;
    /**
     * Given in block units rather than pixels: 18 / 32 = 0.5625 of a block along Z.
     */
    private static final Vector3f SMITH_POS = new Vector3f(0.45f, 0.46875f, 18.0f / 32f);
    private static final Vector3f SMITH_FWD = new Vector3f(0.35f, 0f, -0.937f);
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);
    /**
     * Null until the first render and again after clearBaked; meshes() fills it lazily.
     */
    private static Meshes meshes;
    /**
     * atlasMark is not drawn. It records which brass sprite instance the meshes were baked
     * against, so a changed sprite can be detected.
     */
    private record Meshes(TextureAtlasSprite atlasMark, BerBuffers.Baked hammer, BerBuffers.Baked driveGear, BerBuffers.Baked consoleDial, BerBuffers.Baked outputHighlight, BerBuffers.Baked cryoCore, BerBuffers.Baked gemDim, BerBuffers.Baked sparkVoxel) {
    }

    private ForgeTerminalRenderer() {}

    public static void clearBaked() {
        meshes = null;
    }

    private static Meshes meshes() {
        TextureAtlasSprite mark = PixelMesh.sprite(BRASS);
        // Reference comparison: if PixelMesh.sprite(BRASS) returns a different object than at bake
        // time, all seven meshes are rebaked in one go.
        if (meshes == null || meshes.atlasMark() != mark)
            meshes = new Meshes(mark,
                    BerBuffers.bake(ForgeTerminalRenderer::bakeHammer),
                    BerBuffers.bake(ForgeTerminalRenderer::bakeDriveGear),
                    BerBuffers.bake(ForgeTerminalRenderer::bakeConsoleDial),
                    BerBuffers.bake(ForgeTerminalRenderer::bakeOutputHighlight),
                    BerBuffers.bake(ForgeTerminalRenderer::bakeCryoCore),
                    BerBuffers.bake(ForgeTerminalRenderer::bakeGemDim),
                    BerBuffers.bake(ForgeTerminalRenderer::bakeSparkVoxel));
        return meshes;
    }

    private static void bakeHammer(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite walnut = PixelMesh.sprite(WALNUT);
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        // Handle, iron head and brass band all lie along negative Z. The head spans -10.6 to -7.4
        // and the band wraps it between -9.5 and -8.5, slightly wider so it shows on the head's
        // surface.
        PixelMesh.box(vc, p, -0.80f, -0.60f, -9.00f, 0.80f, 0.60f, 1.80f, walnut, WHITE, 0);
        PixelMesh.box(vc, p, -1.50f, -2.50f, -10.60f, 1.50f, 2.50f, -7.40f, iron, WHITE, 0);
        PixelMesh.box(vc, p, -1.60f, -2.60f, -9.50f, 1.60f, 2.60f, -8.50f, brass, WHITE, 0);
    }

    private static void bakeDriveGear(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        PixelMesh.box(vc, pose.last(), -0.35f, -1.35f, -1.35f, 0.35f, 1.35f, 1.35f, brass, WHITE, 0);
        // Ten teeth, spaced 36° apart around the X axis (the axle render spins on), with
        // half-widths alternating 0.32 and 0.28.
        for (int t = 0; t < 10; t++) {
            float tx = t % 2 == 0 ? 0.32f : 0.28f;
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(t * 36f));
            PixelMesh.box(vc, pose.last(), -tx, 1.32f, -0.26f, tx, 1.72f, 0.26f, brass, WHITE, 0);
            pose.popPose();
        }
        PixelMesh.box(vc, pose.last(), -0.52f, -0.45f, -0.45f, 0.52f, 0.45f, 0.45f, iron, WHITE, 0);
    }

    private static void bakeConsoleDial(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        PixelMesh.box(vc, pose.last(), -0.55f, 0f, -0.55f, 0.55f, 0.32f, 0.55f, brass, WHITE, 0);
        // Eight knurls, spaced 45° apart around Y. The inset alternates 0.02 and 0.05, shortening
        // every other knurl from both top and bottom.
        for (int t = 0; t < 8; t++) {
            float inset = t % 2 == 0 ? 0.02f : 0.05f;
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(t * 45f));
            PixelMesh.box(vc, pose.last(), -0.18f, inset, 0.52f, 0.18f, 0.32f - inset, 0.82f, brass, WHITE, 0);
            pose.popPose();
        }
        PixelMesh.box(vc, pose.last(), -0.20f, 0.32f, -0.20f, 0.20f, 0.46f, 0.20f, iron, WHITE, 0);
    }

    private static void bakeOutputHighlight(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite gem = PixelMesh.sprite(GEM_ON);
        // Four thin bars form a rectangular outline: two long sides at ±Z and two short ends at ±X
        // inside them. Full-bright light is baked into the frame.
        PixelMesh.box(vc, p, -1.5f, 0f, -1.35f, 1.5f, 0.08f, -1.17f, gem, CYAN_COLOR, 0x00F000F0);
        PixelMesh.box(vc, p, -1.5f, 0f, 1.17f, 1.5f, 0.08f, 1.35f, gem, CYAN_COLOR, 0x00F000F0);
        PixelMesh.box(vc, p, -1.5f, 0f, -1.17f, -1.32f, 0.08f, 1.17f, gem, CYAN_COLOR, 0x00F000F0);
        PixelMesh.box(vc, p, 1.32f, 0f, -1.17f, 1.5f, 0.08f, 1.17f, gem, CYAN_COLOR, 0x00F000F0);
    }

    private static void bakeCryoCore(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite gem = PixelMesh.sprite(GEM_ON);
        TextureAtlasSprite amethyst = PixelMesh.sprite(AMETHYST);
        PixelMesh.box(vc, pose.last(), -0.32f, -2.10f, -0.32f, 0.32f, 2.10f, 0.32f, gem, CYAN_COLOR, 0x00F000F0);
        // Four rings at y = -1.55, -0.55, 0.45 and 1.45, each turned 45° further around Y. Even
        // rings use the gem sprite in frost colour, odd rings amethyst in white.
        for (int i = 0; i < 4; i++) {
            float y = -1.55f + i * 1.0f;
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(i * 45f));
            PixelMesh.box(vc, pose.last(), -0.52f, y - 0.18f, -0.18f, 0.52f, y + 0.18f, 0.18f,
                    (i & 1) == 0 ? gem : amethyst, (i & 1) == 0 ? FROST_SPARK_COLOR : WHITE, 0x00F000F0);
            pose.popPose();
        }
    }

    private static void bakeGemDim(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite off = PixelMesh.sprite(GEM_OFF);
        PixelMesh.box(vc, pose.last(), -0.52f, -0.52f, -0.03f, 0.52f, 0.52f, 0.04f, off, WHITE, 0);
    }

    private static void bakeSparkVoxel(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite gem = PixelMesh.sprite(GEM_ON);
        PixelMesh.box(vc, pose.last(), -0.30f, -0.30f, -0.30f, 0.30f, 0.30f, 0.30f, gem, FROST_SPARK_COLOR, 0x00F000F0);
    }

// ── renderer ────────────────────────────────────────────────────────────

    public static void render(TerminalBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                              int light, Direction facing, boolean active) {
        if (be.getLevel() == null) return;
        long gameTime = be.getLevel().getGameTime();
        // Wrapping game time at 72000 ticks keeps the float small, so adding partialTick and
        // multiplying by speeds keeps its precision.
        float time = (gameTime % 72000L) + partialTick;
        int frontLight = MachineParts.frontLight(be.getLevel(), be.getBlockPos(), facing);

        // age goes negative if lastCraftGameTime is ahead of the level clock; crafting is true
        // only for 0 ≤ age < 45.
        float age = (gameTime - be.lastCraftGameTime) + partialTick;
        boolean crafting = age >= 0f && age < CRAFT_ANIM_TICKS;
        float strikeSwing = 0f;
        float sparkBurst = 0f;
        if (crafting) {
            // sub is the phase within one 15-tick strike. From 0 to 0.40 the hammer winds up to -1
            // via smoothstep. From 0.40 to 0.60 it drops along -1 + 1.45·drop², ending at 0.45.
            // After that it eases back to 0. Sparks fade from 1 to 0 over the first 65% of
            // recovery. Example: age 10 gives sub 0.667, recover 0.167 and sparkBurst 1 -
            // 0.167/0.65 ≈ 0.74.
            float sub = (age % 15f) / 15f;
            if (sub < 0.40f)
                strikeSwing = -PixelMesh.smoothstep(sub / 0.40f);
            else if (sub < 0.60f) {
                float drop = (sub - 0.40f) / 0.20f;
                strikeSwing = -1f + 1.45f * drop * drop;
            } else {
                float recover = (sub - 0.60f) / 0.40f;
                strikeSwing = 0.45f * (1f - PixelMesh.smoothstep(recover));
                sparkBurst = recover < 0.65f ? 1f - (recover / 0.65f) : 0f;
            }
        }

        // Degrees per tick: fast while crafting, slow when active, still otherwise. Crafting also
        // adds age·4.5°, so each craft gives an extra kick.
        float gearSpeed = crafting ? 3.2f : active ? 0.65f : 0f;
        float driveGearDeg = time * gearSpeed + (crafting ? age * 4.5f : 0f);
        // The dial turns opposite to the gear at 85% of its speed.
        float dialDeg = -time * gearSpeed * 0.85f;
        float cryoDeg = active ? time * 1.6f : 0f;

        Meshes m = meshes();
        // Every baked mesh uses block-atlas sprites, so one cutout type over the block atlas
        // serves them all.
        RenderType cutout = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);

        pose.pushPose();
        // Every pose below is relative to this facing transform and is undone by the final
        // popPose.
        Quads.faceModel(pose, facing);

        pose.pushPose();
        pose.translate(DRIVE_GEAR_X * 0.0625f, DRIVE_GEAR_Y * 0.0625f, DRIVE_GEAR_Z * 0.0625f);
        pose.mulPose(Axis.XP.rotationDegrees(driveGearDeg));
        m.driveGear().draw(buffers, cutout, pose.last(), frontLight, 0);
        pose.popPose();

        if (active) {
            pose.pushPose();
            float bob = Mth.sin(time * 0.09f) * 0.16f;
            pose.translate(CRYO_CORE_X * 0.0625f, (CRYO_CORE_Y + bob) * 0.0625f, CRYO_CORE_Z * 0.0625f);
            pose.mulPose(Axis.YP.rotationDegrees(cryoDeg));
            m.cryoCore().draw(buffers, cutout, pose.last(), 0x00F000F0, 0);
            pose.popPose();
        }

        // Grid and output items glow full-bright only while active; otherwise they take the light
        // in front of the block.
        int itemLight = active ? 0x00F000F0 : frontLight;

        pose.pushPose();
        pose.translate(GRID_PIVOT_X * 0.0625f, GRID_PIVOT_Y * 0.0625f, GRID_PIVOT_Z * 0.0625f);
        // Cell offsets are taken relative to the grid pivot after the tilt, so the items lie on
        // the sloped console face rather than a level plane.
        pose.mulPose(Axis.XP.rotationDegrees(CONSOLE_TILT_DEG));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Row-major slots; for example, row 1, col 2 is slot 5, drawn at X 9.47 and Z
                // 3.40.
                int slot = row * 3 + col;
                ItemStack stack = be.getCraftSlot(slot);
                if (stack.isEmpty()) continue;
                pose.pushPose();
                pose.translate((GRID_COL_X[col] - GRID_PIVOT_X) * 0.0625f, 0.045f, (GRID_ROW_Z[row] - GRID_PIVOT_Z) * 0.0625f);
                // Yaw 180° then pitch -90° lays the GUI-style item flat on the face. The 0.004 Z
                // scale flattens it to a sheet just above the surface.
                pose.mulPose(Axis.YP.rotationDegrees(180f));
                pose.mulPose(Axis.XP.rotationDegrees(-90f));
                float s = 0.0775f;
                pose.scale(s, s, 0.004f);
                BerBuffers.item(buffers, stack, ItemDisplayContext.GUI, itemLight, pose, be.getLevel(), 20 + slot);
                pose.popPose();
            }
        }
        pose.popPose();

        // The most recent crafted stack drives both the output frame and the vise display; an
        // empty stack hides both.
        ItemStack crafted = be.getRecent(0);
        pose.pushPose();
        pose.translate(CONSOLE_PIVOT_X * 0.0625f, CONSOLE_PIVOT_Y * 0.0625f, CONSOLE_PIVOT_Z * 0.0625f);
        pose.mulPose(Axis.XP.rotationDegrees(CONSOLE_TILT_DEG));

        // The dial, dim button and output window reuse the same tilted console frame; their
        // offsets are measured from CONSOLE_PIVOT.
        pose.pushPose();
        pose.translate((DIAL_X - CONSOLE_PIVOT_X) * 0.0625f, (DIAL_Y - CONSOLE_PIVOT_Y) * 0.0625f, (DIAL_Z - CONSOLE_PIVOT_Z) * 0.0625f);
        pose.mulPose(Axis.YP.rotationDegrees(dialDeg));
        m.consoleDial().draw(buffers, cutout, pose.last(), frontLight, 0);
        pose.popPose();

        // The unlit gem is drawn only when the terminal is inactive.
        if (!active) {
            pose.pushPose();
            pose.translate((BTN_X - CONSOLE_PIVOT_X) * 0.0625f, (BTN_Y - CONSOLE_PIVOT_Y) * 0.0625f, (BTN_Z - CONSOLE_PIVOT_Z) * 0.0625f);
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            pose.scale(1.3f, 1.1f, 1f);
            m.gemDim().draw(buffers, cutout, pose.last(), frontLight, 0);
            pose.popPose();
        }

        if (!crafted.isEmpty()) {
            pose.pushPose();
            pose.translate((OUT_WIN_X - CONSOLE_PIVOT_X) * 0.0625f, 0.053749993f, (OUT_WIN_Z - CONSOLE_PIVOT_Z) * 0.0625f);
            int frameLight = active ? 0x00F000F0 : frontLight;
            // When inactive the frame is lit by the front light and tinted INACTIVE_TINT instead
            // of glowing full-bright.
            int frameTint = active ? 0 : INACTIVE_TINT;
            m.outputHighlight().draw(buffers, cutout, pose.last(), frameLight, frameTint);
            pose.popPose();

            pose.pushPose();
            pose.translate((OUT_WIN_X - CONSOLE_PIVOT_X) * 0.0625f, (OUT_WIN_Y - CONSOLE_PIVOT_Y) * 0.0625f, (OUT_WIN_Z - CONSOLE_PIVOT_Z) * 0.0625f);
            pose.mulPose(Axis.YP.rotationDegrees(180f));
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            float s = 0.109375f;
            pose.scale(s, s, 0.004f);
            BerBuffers.item(buffers, crafted, ItemDisplayContext.GUI, itemLight, pose, be.getLevel(), 30);
            pose.popPose();
        }

        // Closes the tilted console frame before the vise, which is placed in the untilted facing
        // space.
        pose.popPose();

        if (!crafted.isEmpty()) {
            pose.pushPose();
            pose.translate(VISE_X * 0.0625f, VISE_Y * 0.0625f, VISE_Z * 0.0625f);
            pose.mulPose(Axis.YP.rotationDegrees(14f));
            pose.mulPose(Axis.XP.rotationDegrees(-24f));
            float vs = 0.128125f;
            pose.scale(vs, vs, vs);
            // The vise item uses FIXED display. When inactive it gets the front light with its
            // block term halved through dimBlockLight.
            BerBuffers.item(buffers, crafted, ItemDisplayContext.FIXED,
                    active ? 0x00F000F0 : dimBlockLight(frontLight), pose, be.getLevel(), 31);
            pose.popPose();
        }

        // Sparks are drawn only during the recovery part of a strike and only when active. The
        // 0.01 threshold skips bursts too faint to see.
        if (sparkBurst > 0.01f && active)
            renderCryoSparks(buffers, cutout, m.sparkVoxel(), pose, sparkBurst, age);

        float idleSwing = active ? Mth.sin(time * 0.09f) * 0.08f : 0f;
        // While crafting the right arm follows strikeSwing: -1.05 - 0.72 = -1.77 at full windup,
        // -1.05 + 0.324 ≈ -0.73 at the end of the drop.
        float rightX = crafting ? -1.05f + strikeSwing * 0.72f
                : active ? -0.95f + idleSwing : -0.45f;
        // Clamping to [0, 0.3] means the left arm moves only on the follow-through, by at most
        // 0.075.
        float leftX = crafting
                ? -0.85f + Mth.clamp(strikeSwing, 0f, 0.3f) * 0.25f
                : active ? -0.75f : -0.4f;
        float headYaw = crafting ? 0.18f + strikeSwing * 0.1f
                : active ? 0.12f + Mth.sin(time * 0.05f) * 0.14f : 0.08f;
        // Only positive swing adds bow, so the golem leans in on impact and not during windup.
        float bow = crafting ? 0.18f + Math.max(0f, strikeSwing) * 0.28f
                : active ? 0.10f : 0.14f;
        // The hammer is drawn through a callback given the hand's pose, with the same cutout type
        // and front light as the other meshes.
        CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(rightX, 0.16f, leftX, -0.14f, headYaw,
                p -> m.hammer().draw(buffers, cutout, p.last(), frontLight, 0), null);
        // The animation phase is frozen at 0 when inactive.
        CopperGolemPuppet.Anim anim = new CopperGolemPuppet.Anim(active ? time * 0.1f : 0f, false, false, bow);
        CopperGolemPuppet.render(pose, buffers, frontLight, SMITH_POS, SMITH_FWD, UP, 0.24f, anim, 0, null, arms);

        pose.popPose();
    }

    private static void renderCryoSparks(MultiBufferSource buffers, RenderType cutout, BerBuffers.Baked spark,
                                         PoseStack pose, float burst, float age) {
        // travel runs from 0 when a burst starts to 1 as it fades. Six sparks sit 60° apart and
        // the ring spins 11° per tick of age. The radius grows from 0.35 to 1.8 px. The height
        // follows 0.25 + 1.35t - 0.85t², so it rises to 0.75 px at t = 1.
        float travel = 1f - burst;
        for (int i = 0; i < 6; i++) {
            float angle = (i * 60f + age * 11f) * Mth.DEG_TO_RAD;
            float dist = (0.35f + travel * 1.45f) * 0.0625f;
            float dx = Mth.cos(angle) * dist;
            float dz = Mth.sin(angle) * dist;
            float dy = (0.25f + travel * 1.35f - travel * travel * 0.85f) * 0.0625f;
            pose.pushPose();
            pose.translate(SPARK_X * 0.0625f + dx, SPARK_Y * 0.0625f + dy, SPARK_Z * 0.0625f + dz);
            // Sparks shrink from 0.95 at burst start to 0.10 as burst reaches 0.
            float scale = 0.85f * burst + 0.10f;
            pose.scale(scale, scale, scale);
            spark.draw(buffers, cutout, pose.last(), 0x00F000F0, 0);
            pose.popPose();
        }
    }

    /** Halves the block-light term of a packed light value, keeping sky light as is. */
    private static int dimBlockLight(int packed) {
        // Integer division rounds down, so block light 15 becomes 7 and 1 becomes 0.
        return LightCoordsUtil.pack(
                Math.max(0, LightCoordsUtil.block(packed) / 2),
                LightCoordsUtil.sky(packed));
    }
}
