/*
 * Draws a formed cryo mainframe block entity: render returns at once unless the block has a level
 * and is formed, then works out a lighting value and the interpolated door, spin and foreman
 * amounts, turns the pose into the facing's model space and draws every part inside that one push.
 * Static parts come from baked meshes in a single static cache that all instances share; it is
 * rebuilt when the brass sprite lookup returns a different object, and clearBaked empties it.
 * Moving parts are turned by a wrapped tick time, and most switch between a slow idle speed and a
 * fast active speed once spin passes 0.01. The static scratch vector is written and read during
 * each shelf pass of the snow crew drawing.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CryoMainframeBlockEntity;
import com.dradavio.blocks.CryoMainframeBlock;
import com.dradavio.blocks.GolemProperties;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.BlockQuads;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Block-entity renderer for the formed cryo mainframe: the baked cabinet,
 * the turning back gear, frieze rune drum, frieze gears and valve wheel, the
 * pulsing glow layers, the shelf crews and calculators, and the two glass
 * doors. Loose geometry is drawn through {@link PixelMesh} on the block atlas.
 */
public class CryoMainframeRenderer extends LegacyBer<CryoMainframeBlockEntity>
{
    /** Brass sprite; also the atlas mark the baked mesh cache is checked against. */
    static final Identifier BRASS = PixelMesh.modBlock ("sat_brass");
    /**
     * Package-visible sprite identifiers on the block atlas, built through PixelMesh.modBlock and
     * looked up by the drawing helpers below.
     */
    static final Identifier BRONZE       = PixelMesh.modBlock ("sat_bronze");
    static final Identifier DARK         = PixelMesh.modBlock ("sat_dark");
    static final Identifier WEATH_COPPER = PixelMesh.modBlock ("mainframe_copper");
    static final Identifier WALNUT       = PixelMesh.modBlock ("mainframe_walnut");
    static final Identifier PLINTH_RUNES = PixelMesh.modBlock ("mainframe_plinth_runes");
    static final Identifier PLINTH_RUNES_GLOW = PixelMesh.modBlock ("mainframe_plinth_runes_glow");
    static final Identifier RUNE_DRUM = PixelMesh.modBlock ("mainframe_rune_drum");
    static final Identifier RUNE_DRUM_GLOW = PixelMesh.modBlock ("mainframe_rune_drum_glow");
    static final Identifier BACK_GEARS = PixelMesh.modBlock ("mainframe_back_gears");
    static final Identifier BACK_GEARS_GLOW = PixelMesh.modBlock ("mainframe_back_gears_glow");
    static final Identifier GLASS        = PixelMesh.modBlock ("sat_glass");
    static final Identifier ICE          = PixelMesh.modBlock ("sat_ice");
    static final Identifier GAUGE        = PixelMesh.modBlock ("monitor_gauge");
    static final Identifier FLOOR        = PixelMesh.modBlock ("mainframe_floor");

    // Shelf floor heights, in pixels.
    static final float SHELF_0_FLOOR = 3.2f;
    /**
     * Shelf 0 uses the lower floor and any other shelf index uses this one; multiplied by 0.0625
     * it becomes block units, so 16.2 px is 1.0125 blocks.
     */
    static final float SHELF_1_FLOOR = 16.2f;

    /**
     * Multiplied by the smoothstepped door progress, so doors at 1.0 stand at most this many
     * degrees open, one door turned each way.
     */
    private static final float DOOR_MAX_ANGLE = 95.0f;

    /**
     * Opaque ARGB white, which leaves a sprite's own colours unchanged.
     */
    private static final int WHITE           = 0xFFFFFFFF;
    private static final int DOOR_HANDLE_TINT = 0xFFFFE6A0; // brass handle tint
    /** Translucent tint for the door panes and the side glass sleeves. */
    private static final int DOOR_GLASS_TINT  = 0xB0DDF6FF;
    /**
     * One vector shared by every instance and both shelves, so its value only holds within a
     * single shelf pass of renderSnowCrews.
     */
    private static final org.joml.Vector3f SCRATCH_PROJ = new org.joml.Vector3f();

    /**
     * The provider context is not needed; all state lives in static fields and in the block
     * entity.
     */
    public CryoMainframeRenderer (BlockEntityRendererProvider.Context context) {}

    @Override
    public AABB getRenderBoundingBox (CryoMainframeBlockEntity be)
    {
        // Cover every cell of the structure, plus a block of margin.
        BlockPos pos = be.getBlockPos ();
        BlockState state = be.getBlockState ();
        // Without a facing property the cell layout can't be placed, so only the controller block
        // is covered.
        if (!state.hasProperty (CryoMainframeBlock.FACING)) return new AABB (pos);
        Direction facing = state.getValue (CryoMainframeBlock.FACING);
        AABB box = new AABB (pos);
        // Each structure cell is placed relative to the controller for the current facing, and
        // minmax grows the box to the union of all of them.
        for (int i = 0; i < com.dradavio.system.MainframeStructure.CELLS.length; i++)
        {
            box = box.minmax (new AABB (com.dradavio.system.MainframeStructure.cellPos (pos, facing,
                i)));
        }
        // Grows the box by one block on every side, so parts that reach past the cells, such as
        // open doors and side strips, are not culled early.
        return box.inflate (1.0);
    }

    /** The structure is larger than a single block; keep it rendering out to 96 blocks. */
    public int getViewDistance () { return 96; }

    /** Everything draws in the {@link Quads#faceModel} space of the facing. */
    @Override
    public void render (CryoMainframeBlockEntity be, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight, int packedOverlay)
    {
        Level level = be.getLevel ();
        BlockState state = be.getBlockState ();
        // A missing level or an unformed block draws nothing at all, not even the cabinet.
        if ((level == null) || !state.hasProperty (CryoMainframeBlock.FORMED)
            || !state.getValue (CryoMainframeBlock.FORMED))
        {
            return;
        }

        Direction facing = state.getValue (CryoMainframeBlock.FACING);
        // Wrapping at 72000 ticks keeps the float small, so sine and angle maths stay smooth; for
        // example game time 144005 with partialTick 0.5 gives 5.5. Animations jump once each time
        // the wrap happens.
        float time = (level.getGameTime () % 72000L) + partialTick;

        // Light from the block in front, with block light floored at 7.
        int packed = net.minecraft.client.renderer.LevelRenderer.getLightCoords (level,
            be.getBlockPos ().relative (facing));
        packed = net.minecraft.util.LightCoordsUtil.pack (
            Math.max (net.minecraft.util.LightCoordsUtil.block (packed), 7),
            net.minecraft.util.LightCoordsUtil.sky (packed));

        // Each animated value is blended between last tick and this tick, so motion stays smooth
        // between ticks.
        float doors = Mth.lerp (partialTick, be.doorsPrev, be.doors);
        float spin = Mth.lerp (partialTick, be.spinPrev, be.spin);
        float foreman = Mth.lerp (partialTick, be.foremanPrev, be.foreman);
        // May rebuild the shared meshes first, if the atlas sprite has changed.
        var meshes = meshes ();
        RenderType solid = RenderTypes.entityCutout (TextureAtlas.LOCATION_BLOCKS);

        pose.pushPose ();
        // Every later coordinate, in pixels or in blocks, is given in this facing-relative space;
        // drawing before this call would ignore the facing.
        Quads.faceModel (pose, facing);

        // Kept for all flat geometry; helpers that push their own transforms draw through
        // pose.last instead.
        PoseStack.Pose entry = pose.last ();
            // The baked cabinet casing, one draw.
            meshes.cabinet ().draw (buffers, solid, entry, packed, 0);

            // One solid consumer is shared by the back wall, plinth glows and exterior glows,
            // which are drawn straight into it in that order.
            VertexConsumer vc = buffers.getBuffer (solid);
            renderBackClockworkWall (pose, buffers, solid, vc, entry,
                meshes.backGear (), packed, time, spin);
            renderPlinthGlows (vc, entry, time, spin);
            renderExteriorGlows (vc, entry, packed, time, spin);
        // Furnishing cutout quads; the lanterns draw at full brightness.
        RenderType cutout = Sheets.cutoutBlockSheet ();
        meshes.furnishAmbient ().draw (buffers, cutout, entry, packed, 0);
        // 0x00F000F0 is Minecraft's packed full-bright light, so the lantern mesh ignores the
        // world light.
        meshes.furnishLanterns ().draw (buffers, cutout, entry, 0x00F000F0, 0);
        // The installed cryo calculators, six per shelf; the powered model
        // shows while the mainframe spins.
        renderCalculators (be, pose, buffers, meshes, cutout, packed, spin);
        // Crews, golems and atlants are drawn after the calculators and before the frieze and
        // valve, all still inside the facing transform.
        renderSnowCrews (be, level, pose, buffers, packed, time, spin, foreman);
        MainframeCrew.renderShelfGolems (be, pose, buffers, packed, time, spin);
        MainframeCrew.renderEmbeddedAtlants (be, pose, buffers, packed, partialTick, time, spin);
        renderFriezeRuneDrumAndGears (pose, buffers, solid, meshes, packed, time, spin);
        renderValveWheel (pose, buffers, solid, meshes.valveWheel (), packed, time, spin);
        MainframeCrew.renderRoofGolem (be, pose, buffers, packed, time, spin);
        // Translucent sleeves over the side ice strips.
        renderSideSightGlassSleeves (buffers, entry, packed);
            // The two glass doors, swinging open about their hinges.
            float openAngle = PixelMesh.smoothstep (doors) * DOOR_MAX_ANGLE;
            // Hinge at -14 px and free edge at 8 px give a 22 px leaf; the second door hinges at
            // 30 px with a -22 px leaf and the negated angle, so the two swing out mirrored.
            renderDoor (pose, buffers, -14.0f, 8.0f, openAngle, packed);
            renderDoor (pose, buffers, 30.0f, 8.0f, -openAngle, packed);
        // Matches the push taken before faceModel; every helper pops what it pushes, so the stack
        // is left balanced.
        pose.popPose ();
    }

    private static void renderCalculators (CryoMainframeBlockEntity be, PoseStack pose,
                                           MultiBufferSource buffers, Meshes meshes,
                                           RenderType cutout, int packedLight, float spin)
    {
        // The count is clamped to CALC_SLOTS, and the index splits into shelf and slot: k = 8
        // gives shelf 1, slot 2, which is x = -12.5 + 14.4 = 1.9 px on the 16.2 px floor. Any
        // shelf other than 0 uses the upper floor.
        int calcs = be.clientCalcs ();
        // Every calculator shows the same model: the powered one once spin is above 0.5, otherwise
        // the idle one.
        BerBuffers.Baked calcMesh = (spin > 0.5f) ? meshes.calcOn () : meshes.calcOff ();
        for (int k = 0; k < Math.min (calcs, CryoMainframeBlockEntity.CALC_SLOTS); k++)
        {
            int shelf = k / 6;
            int slot = k % 6;
            float shelfFloor = (shelf == 0) ? SHELF_0_FLOOR : SHELF_1_FLOOR;
            pose.pushPose ();
            // Six slots per shelf, 7.2 px apart, standing on the shelf floor.
            pose.translate ((-12.5f + slot * 7.2f) * 0.0625f, shelfFloor * 0.0625f, 22.5f * 0.0625f);
            // Shrinks a full-block calculator model to a 5.5 px cube.
            pose.scale (5.5f * 0.0625f, 5.5f * 0.0625f, 5.5f * 0.0625f);
            calcMesh.draw (buffers, cutout, pose.last (), packedLight, 0);
            pose.popPose ();
        }
    }

    /** Two shelf-resident crews plus the on-demand shelf-0 foreman. */
    private static void renderSnowCrews (CryoMainframeBlockEntity be, Level level, PoseStack pose,
        MultiBufferSource buffers, int packedLight, float time, float spin, float foreman)
    {
        // A per-position seed, so mainframes at different places animate their crews differently;
        // each shelf adds 7919 to it.
        long seed = be.getBlockPos ().asLong ();
        float appear = PixelMesh.smoothstep (spin);
        for (int shelf = 0; shelf < 2; shelf++)
        {
            float floor = (shelf == 0) ? SHELF_0_FLOOR : SHELF_1_FLOOR;
            pose.pushPose ();
            // Moves the whole crew 5 px along z for both shelves.
            pose.translate (0.0f, 0.0f, 5.0f * 0.0625f);
            // Item point at the centre, just above the shelf floor, bobbing up and down by 0.02
            // blocks; adding the shelf index to the phase puts the two shelves out of step.
            SCRATCH_PROJ.set (0.5f, (floor * 0.0625f) + 0.5f + (Mth.sin (time * 0.1f + shelf) * 0.02f), 0.45f);
            // Shelf 0 always follows spin; shelf 1 only works when busy is above 1 or it holds a
            // display item, and otherwise idles at 0.
            float shelfWork = (shelf == 0) || (be.clientBusy () > 1) || !be.clientDisplayItem (shelf).isEmpty ()
                ? spin : 0.0f;
            // Only shelf 0 gets the foreman amount; shelf 1 always passes 0.
            SnowCrew.render (pose, buffers, packedLight, time, seed + shelf * 7919L,
                (floor + 0.14f) * 0.0625f, shelfWork, (shelf == 0) ? foreman : 0.0f, SCRATCH_PROJ);
            ItemStack current = be.clientDisplayItem (shelf);
            // Skips the item while its appear scale is still near zero.
            if (!current.isEmpty () && (appear > 0.005f))
            {
                // Block items are drawn a little larger than other items, and both scale up with
                // appear: an item at appear 0.5 is 0.13 blocks.
                float size = ((current.getItem () instanceof net.minecraft.world.item.BlockItem) ? 0.30f : 0.26f)
                    * appear;
                pose.pushPose ();
                pose.translate (SCRATCH_PROJ.x, SCRATCH_PROJ.y, SCRATCH_PROJ.z);
                // Spins 3 degrees per tick; the shelf adds 90 degrees, so the two shelf items face
                // different ways.
                pose.mulPose (Axis.YP.rotationDegrees (time * 3.0f + shelf * 90.0f));
                pose.scale (size, size, size);
                // Full-bright light keeps the shown item visible inside the dim cabinet.
                BerBuffers.item (buffers, current, net.minecraft.world.item.ItemDisplayContext.FIXED,
                    0x00F000F0, pose, level, 0);
                pose.popPose ();
            }
            pose.popPose ();
        }
    }

    /**
     * The rear panel: bronze backing, the back-gear art with its pulsing
     * full-bright glow layer, and the slowly turning back gear.
     */
    private static void renderBackClockworkWall (PoseStack pose, MultiBufferSource buffers,
        RenderType solid, VertexConsumer vc, PoseStack.Pose entry, BerBuffers.Baked backGear,
        int packedLight, float time, float spin)
    {
        // Bronze backing spans the full rear opening at z 28.95 to 28.96, behind the art layers.
        PixelMesh.wall (vc, entry, -13.95f, 3.25f, 29.95f, 28.95f, 28.96f, BRONZE, 0xFF8C7262, packedLight);
        // Art sits at z 28.92 and its glow copy at 28.88; the 0.04 px gap keeps the two from lying
        // in one plane and flickering.
        PixelMesh.fitWall (vc, entry, -5.0f, 3.5f, 21.0f, 28.5f, 28.92f, BACK_GEARS,
            WHITE, packedLight);
        int glowTint = pulseTint (time, spin);
        PixelMesh.fitWall (vc, entry, -5.0f, 3.5f, 21.0f, 28.5f, 28.88f, BACK_GEARS_GLOW,
            glowTint, 0x00F000F0);

        pose.pushPose ();
        // 0.5, 1.0 and 1.78875 blocks are 8, 16 and 28.62 px, which puts the gear centre just in
        // front of the art.
        pose.translate (0.5f, 1.0f, 1.78875f);
        // Turns 0.85 degrees per tick while spinning and 0.14 at rest; the angle follows the
        // wrapped time, not an accumulated value.
        pose.mulPose (Axis.ZP.rotationDegrees (time * (spin > 0.01f ? 0.85f : 0.14f)));
        backGear.draw (buffers, solid, pose.last (), packedLight, 0);
        pose.popPose ();
    }

    /**
     * The front plinth glow: full-bright rune layers with the pulsing tint,
     * brighter and faster while the mainframe spins.
     */
    private static void renderPlinthGlows (VertexConsumer vc, PoseStack.Pose entry,
        float time, float spin)
    {
        TextureAtlasSprite plinthGlowSprite = PixelMesh.sprite (PLINTH_RUNES_GLOW);
        // Three full-bright strips face -z: a left band from V 2/64 to 18/64, a right band from V
        // 44/64 to 60/64, and a centre square from 22/64 to 42/64 in both U and V, set 0.16 px
        // further forward.
        int glowTint = pulseTint (time, spin);
        float plinthU0 = plinthGlowSprite.getU (0.0f);
        float plinthU1 = plinthGlowSprite.getU (1.0f);
        PixelMesh.quad (vc, entry, 4.80f, 0.48f, -0.48f, -13.00f, 0.48f, -0.48f, -13.00f, 2.42f,
            -0.48f, 4.80f, 2.42f, -0.48f, plinthU0, plinthGlowSprite.getV (2.0f / 64.0f),
            plinthU1, plinthGlowSprite.getV (18.0f / 64.0f), glowTint, 0x00F000F0, 0.0f, 0.0f, -1.0f);
        PixelMesh.quad (vc, entry, 29.00f, 0.48f, -0.48f, 11.20f, 0.48f, -0.48f, 11.20f, 2.42f,
            -0.48f, 29.00f, 2.42f, -0.48f, plinthU0, plinthGlowSprite.getV (44.0f / 64.0f),
            plinthU1, plinthGlowSprite.getV (60.0f / 64.0f), glowTint, 0x00F000F0, 0.0f, 0.0f, -1.0f);
        PixelMesh.quad (vc, entry, 9.60f, 0.50f, -0.64f, 6.40f, 0.50f, -0.64f, 6.40f, 2.46f,
            -0.64f, 9.60f, 2.46f, -0.64f, plinthGlowSprite.getU (22.0f / 64.0f), plinthGlowSprite.getV (22.0f / 64.0f),
            plinthGlowSprite.getU (42.0f / 64.0f), plinthGlowSprite.getV (42.0f / 64.0f), glowTint, 0x00F000F0,
            0.0f, 0.0f, -1.0f);
    }

    /** Back-wall sign glow and the exterior side ice strips. */
    private static void renderExteriorGlows (VertexConsumer vc, PoseStack.Pose entry,
        int packedLight, float time, float spin)
    {
        TextureAtlasSprite backGearSprite = PixelMesh.sprite (BACK_GEARS);
        TextureAtlasSprite backGearGlowSprite = PixelMesh.sprite (BACK_GEARS_GLOW);
        int glowTint = pulseTint (time, spin);
        // The back sign faces outward at +z on the outer rear face, with its glow 0.03 px further
        // out so both stay visible.
        PixelMesh.quad (vc, entry, 3.20f, 18.60f, 32.85f, 12.80f, 18.60f, 32.85f, 12.80f, 27.00f,
            32.85f, 3.20f, 27.00f, 32.85f, backGearSprite.getU0 (), backGearSprite.getV0 (),
            backGearSprite.getU1 (), backGearSprite.getV1 (), WHITE, packedLight, 0.0f, 0.0f, 1.0f);
        PixelMesh.quad (vc, entry, 3.20f, 18.60f, 32.88f, 12.80f, 18.60f, 32.88f, 12.80f, 27.00f,
            32.88f, 3.20f, 27.00f, 32.88f, backGearGlowSprite.getU0 (),
            backGearGlowSprite.getV0 (), backGearGlowSprite.getU1 (),
            backGearGlowSprite.getV1 (), glowTint, 0x00F000F0, 0.0f, 0.0f, 1.0f);
        // Side ice is tinted and lit by the world at rest, full-bright while spinning.
        TextureAtlasSprite iceStripe = PixelMesh.sprite (ICE);
        // Both tint and light depend on spin: at rest the ice is bluer and world-lit, while
        // spinning it turns near white and full-bright.
        int frostTint = (spin > 0.01f) ? 0xFFE8FFFF : 0xFFB8E8F4;
        int frostLight = (spin > 0.01f) ? 0x00F000F0 : packedLight;
        // Thin boxes just outside each side wall, from x -17 to -16.65 and from 32.65 to 33.
        PixelMesh.box (vc, entry, -17.00f, 18.97f, 27.50f, -16.65f, 26.03f, 28.50f, iceStripe, frostTint, frostLight);
        PixelMesh.box (vc, entry, 32.65f, 18.97f, 27.50f, 33.00f, 26.03f, 28.50f, iceStripe, frostTint, frostLight);
    }

    /** Translucent glass sleeves drawn around the two side ice strips. */
    private static void renderSideSightGlassSleeves (MultiBufferSource buffers, PoseStack.Pose entry, int packedLight)
    {
        // Translucent type, so the ice strips show through the sleeves.
        VertexConsumer vc = buffers.getBuffer (RenderTypes.entityTranslucent (TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite glassSprite = PixelMesh.sprite (GLASS);
        // Each sleeve reaches 0.1 px past its ice strip on the outer side and 0.2 px past it on z,
        // and shares its inner face, so the glass encloses the strip.
        PixelMesh.box (vc, entry, -17.10f, 18.97f, 27.30f, -16.65f, 26.03f, 28.70f, glassSprite,
            DOOR_GLASS_TINT, packedLight);
        PixelMesh.box (vc, entry, 32.65f, 18.97f, 27.30f, 33.10f, 26.03f, 28.70f, glassSprite,
            DOOR_GLASS_TINT, packedLight);
    }

    /** The frieze rune drum and its two counter-rotating flanking gears. */
    private static void renderFriezeRuneDrumAndGears (PoseStack pose, MultiBufferSource buffers,
        RenderType solid, Meshes meshes, int packedLight, float time, float spin)
    {
        // The drum only turns while spinning, about the X axis at 1.8 degrees per tick, and stops
        // at 0 degrees otherwise.
        float drumAngle = (spin > 0.01f) ? (time * 1.80f) : 0.0f;
        pose.pushPose ();
        pose.translate (0.0f, 2.225f, -0.1375f);
        pose.mulPose (Axis.XP.rotationDegrees (drumAngle));
        meshes.runeDrum ().draw (buffers, solid, pose.last (), packedLight, 0);
        // The glow mesh gets the same transform as the drum, so the runes stay lined up, and draws
        // full-bright.
        meshes.runeDrumGlow ().draw (buffers, solid, pose.last (), 0x00F000F0, 0);
        pose.popPose ();

        float gearAngle = (spin > 0.01f) ? (time * 2.40f) : 0.0f;
        for (int side = 0; side < 2; side++)
        {
            // The gears sit at -3.4 px and 19.4 px; the opposite sign of dir makes them turn
            // against each other at 2.4 degrees per tick.
            float gx = (side == 0) ? -3.4f : 19.4f;
            float dir = (side == 0) ? 1.0f : -1.0f;
            pose.pushPose ();
            pose.translate (gx * 0.0625f, 2.225f, -0.125f);
            pose.mulPose (Axis.ZP.rotationDegrees (gearAngle * dir));
            meshes.friezeGear ().draw (buffers, solid, pose.last (), packedLight, 0);
            pose.popPose ();
        }

    }

    /** The valve wheel: a baked ring, turning faster while the mainframe spins. */
    private static void renderValveWheel (PoseStack pose, MultiBufferSource buffers,
        RenderType solid, BerBuffers.Baked valveWheel, int packedLight, float time, float spin)
    {
        pose.pushPose ();
        // In pixels this is 24.5, 40.6 and -0.3; the 90 degree X turn lays the ring in its plane,
        // then the Z turn spins it at 2.5 degrees per tick active or 0.3 at rest.
        pose.translate (1.53125f, 2.5375f, -0.01875f);
        pose.mulPose (Axis.XP.rotationDegrees (90.0f));
        pose.mulPose (Axis.ZP.rotationDegrees (time * (spin > 0.01f ? 2.5f : 0.3f)));
        valveWheel.draw (buffers, solid, pose.last (), packedLight, 0);
        pose.popPose ();
    }

    /** Slow dim pulse at rest, faster brighter pulse while active. */
    private static int pulseTint (float time, float spin)
    {
        // Active brightness swings between 0.70 and 1.00 with a period of about 28.6 ticks; at
        // rest it swings between 0.53 and 0.77 over about 105 ticks.
        float pulse = (spin > 0.01f)
            ? (0.85f + 0.15f * Mth.sin (time * 0.22f))
            : (0.65f + 0.12f * Mth.sin (time * 0.06f));
        // Brightness becomes an opaque grey: 1.0 gives 255 in each channel and 0.53 gives 135.
        int c = (int) (255.0f * pulse);
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }

    /** One glass door: hinged at {@code hinge}, free edge at {@code edge}
        (pixels), rotated by {@code angle} degrees about its hinge. */
    private static void renderDoor (PoseStack pose, MultiBufferSource buffers,
                                    float hinge, float edge, float angle, int packedLight)
    {
        // The sign of w says which way the leaf extends from the hinge: 22 for the left door, -22
        // for the right.
        float w = edge - hinge;
        pose.pushPose ();
        // The hinge is moved 1 px along z before the Y turn, so each door swings about its own
        // hinge line.
        pose.translate (hinge * 0.0625f, 0.0f, 0.0625f);
        pose.mulPose (Axis.YP.rotationDegrees (angle));
        VertexConsumer vc = buffers.getBuffer (RenderTypes.entityCutout (TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose entry = pose.last ();

        // The frame spans local x between the hinge (0) and w.
        float x0 = Math.min (0.0f, w), x1 = Math.max (0.0f, w);
        float z0 = -0.6f, z1 = 0.6f;
        // The frame is a top and bottom rail and two stiles, each 1.4 px, plus a thinner middle
        // bar from 15 to 16 px that splits the glass.
        PixelMesh.box (vc, entry, x0, 3.0f, z0, x1, 4.4f, z1, BRASS, WHITE, packedLight);
        PixelMesh.box (vc, entry, x0, 26.6f, z0, x1, 28.0f, z1, BRASS, WHITE, packedLight);
        PixelMesh.box (vc,  entry, x0, 4.4f, z0, x0 + 1.4f, 26.6f, z1, BRASS, WHITE, packedLight);
        PixelMesh.box (vc,  entry, x1 - 1.4f, 4.4f, z0, x1, 26.6f, z1, BRASS, WHITE, packedLight);
        PixelMesh.box (vc, entry, x0 + 1.4f, 15.0f, -0.4f, x1 - 1.4f, 16.0f, 0.4f, BRASS, WHITE, packedLight);
        // The handle sits near the free edge on either door: 18.8 to 19.8 px for w = 22 and -19.8
        // to -18.8 px for w = -22, standing in front of the frame face at -0.6.
        float hx = (w > 0.0f) ? (x1 - 3.2f) : (x0 + 2.2f);
        PixelMesh.box (vc, entry, hx, 13.0f, -1.6f, hx + 1.0f, 18.0f, -0.6f, BRASS, DOOR_HANDLE_TINT, packedLight);

        VertexConsumer glass = buffers.getBuffer (RenderTypes.entityTranslucent (TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose glassEntry = pose.last ();
        // Two panes at z 0 fill the openings above and below the middle bar, drawn translucent so
        // the shelves show through.
        PixelMesh.wall (glass, glassEntry, x0 + 1.4f, 4.4f, x1 - 1.4f, 15.0f, 0.0f, GLASS, DOOR_GLASS_TINT, packedLight);
        PixelMesh.wall (glass, glassEntry, x0 + 1.4f, 16.0f, x1 - 1.4f, 26.6f, 0.0f, GLASS, DOOR_GLASS_TINT, packedLight);
        pose.popPose ();
    }

    // ===== Cached baked meshes =============================================

    /** The baked meshes, tagged with the atlas sprite they were baked against. */
    private record Meshes (TextureAtlasSprite atlasMark, BerBuffers.Baked cabinet, BerBuffers.Baked valveWheel,
        BerBuffers.Baked runeDrum,
        BerBuffers.Baked runeDrumGlow, BerBuffers.Baked friezeGear, BerBuffers.Baked backGear,
        BerBuffers.Baked calcOff, BerBuffers.Baked calcOn,
        BerBuffers.Baked furnishAmbient, BerBuffers.Baked furnishLanterns) {}

    /**
     * One cache shared by every mainframe renderer instance; null means it must be baked on the
     * next call.
     */
    private static Meshes meshes;

    private static Meshes meshes ()
    {
        TextureAtlasSprite atlasMark = PixelMesh.sprite (BRASS);
        // It rebakes the first time and whenever the brass lookup returns a sprite object other
        // than the stored one, so UVs baked from an old atlas are never reused.
        if ((meshes == null) || (meshes.atlasMark () != atlasMark))
        {
            // Idle and powered calculator meshes both come from the default calculator state,
            // differing only in the ACTIVE property.
            BlockState baseCalc = com.dradavio.init.ModBlocks.CRYO_CALCULATOR.get ().defaultBlockState ();
            meshes = new Meshes (atlasMark, BerBuffers.bake (MainframeCabinetMesh::bakeCabinet),
                BerBuffers.bake (MainframeCabinetMesh::bakeValveWheel),
                BerBuffers.bake (MainframeCabinetMesh::bakeRuneDrum),
                BerBuffers.bake (MainframeCabinetMesh::bakeRuneDrumGlow),
                BerBuffers.bake (MainframeCabinetMesh::bakeFriezeGear),
                BerBuffers.bake (MainframeCabinetMesh::bakeBackGear),
                bakeUnitBlock (baseCalc.setValue (GolemProperties.ACTIVE, false)),
                bakeUnitBlock (baseCalc.setValue (GolemProperties.ACTIVE, true)),
                BerBuffers.bake (MainframeCabinetMesh::bakeFurnishAmbient),
                BerBuffers.bake (MainframeCabinetMesh::bakeFurnishLanterns));
        }
        return meshes;
    }

    /** Bakes a block state's model quads into a reusable mesh. */
    private static BerBuffers.Baked bakeUnitBlock (BlockState state)
    {
        // Block model quads are baked with light argument 0 and no overlay.
        return BerBuffers.bake ((consumer, stack) ->
            BlockQuads.draw (stack.last (), consumer, state,
                0, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY));
    }

    /** Drops the cached meshes so the next frame re-bakes them against the
        current atlas. */
    public static void clearBaked ()
    {
        // The next meshes call rebuilds every baked mesh.
        meshes = null;
    }
}
