/*
 * Draws the cauldron multiblock once per frame, from its bottom section only. `render`
 * interpolates the block entity's work and phase values and reads its client-side essentia counts,
 * ice tier and status. It draws world-aligned jar pipes first, then turns the pose to the block's
 * facing for the pot, frost or steam, glowing glasses, eye panes, liquid and, near the camera, the
 * golem crew. Static geometry is baked into a cached `Meshes` record; animated parts are emitted
 * each frame as boxes into one cutout buffer. Static scratch positions, a quaternion and a pose
 * stack are reused across calls, so these methods must not run concurrently.
 */
package com.dradavio.client;

import com.dradavio.blockentity.EssentiaCauldronBlockEntity;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.EssentiaCauldronBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Essentia Cauldron BER: the iron pot with its two nozzle glasses, the liquid column and
 * bubbles, the feed pipes to neighbouring cryo jars, and a copper golem archmage (wizard hat
 * and robe) stirring the brew with a ladle from a side platform.
 */
public class EssentiaCauldronRenderer extends LegacyBer<EssentiaCauldronBlockEntity> {

    /**
     * Texture identifiers. They are resolved to atlas sprites through `PixelMesh.sprite`, or
     * passed to `PixelMesh.box` as identifiers directly.
     */
    private static final Identifier IRON    = PixelMesh.mcBlock("iron_block");
    private static final Identifier BLACK   = PixelMesh.mcBlock("black_concrete");
    private static final Identifier GLOW    = PixelMesh.mcBlock("white_concrete");
    private static final Identifier ROBE    = PixelMesh.mcBlock("purple_wool");
    private static final Identifier OAK     = PixelMesh.mcBlock("dark_oak_planks");
    private static final Identifier WATER   = PixelMesh.mcBlock("water_still");

    /**
     * Tints are packed ARGB ints, the same form `renderLiquidAndBubbles` builds with `0xFF000000 |
     * rgb`. A negative value here only means the alpha byte's top bit is set.
     */
    private static final int PALE_IRON    = -2699064;
    private static final int BRIGHT_IRON  = -1646376;
    private static final int SHADOW_IRON  = -6120300;
    private static final int CAVITY_IRON  = -11775910;
    private static final int ROBE_MAIN    = -9750856;
    private static final int ROBE_DARK    = -11919224;
    private static final int GOLD_TRIM    = -733080;

    // golem placement on the side platform, in block units of the model frame
    private static final Vector3f GOLEM_POS    = new Vector3f(-2.6f / 16f, 1.10625f, 8.2f / 16f);
    /**
     * Built from the sine and cosine of an angle in radians. 2.0071287 rad equals 115°, the same
     * turn as `ROT_ARCHMAGE_Y`, so the puppet's facing agrees with the robe's manual rotation.
     */
    private static final Vector3f FWD_ARCHMAGE = new Vector3f(Mth.sin(2.0071287f), 0, Mth.cos(2.0071287f));
    private static final Vector3f UP           = new Vector3f(0, 1, 0);
    /**
     * These three rotations are applied in `renderArchmage` (robe) and `renderStirringLadle`
     * (ladle tilt).
     */
    private static final Quaternionf ROT_ARCHMAGE_Y = Axis.YP.rotationDegrees(115f);
    private static final Quaternionf ROT_X_180 = Axis.XP.rotationDegrees(180f);
    private static final Quaternionf LADLE_TILT = Axis.XP.rotationDegrees(112f);

    // the crew is only drawn within 42 blocks of the camera
    private static final double CREW_SIGHT_SQ = 42.0 * 42.0;

    // scratch objects (render thread only, no per-frame alloc)
    private static final BlockPos.MutableBlockPos JAR_PROBE = new BlockPos.MutableBlockPos();
    /**
     * `SIDE_PROBE` is written only by `sideClear`. `JAR_PROBE` is written only by
     * `renderJarPipes`.
     */
    private static final BlockPos.MutableBlockPos SIDE_PROBE = new BlockPos.MutableBlockPos();

    /**
     * `renderArchmage` resets the top entry of this stack to the caller's pose on each call. It
     * balances its own push and pop for the robe, so the stack returns to the turned base
     * afterwards.
     */
    private static final Quaternionf SCRATCH_QUAT = new Quaternionf();
    private static final PoseStack SCRATCH_POSE = new PoseStack();

    // baked meshes, rebuilt whenever the block atlas sprite changes (resource reload)
    private record Meshes(TextureAtlasSprite atlasMark, BerBuffers.Baked baseAndHead, BerBuffers.Baked frostRing,
                          BerBuffers.Baked platform, BerBuffers.Baked wizardHat,
                          BerBuffers.Baked archmageRobe) {}
    /**
     * Null until the first render. Replaced as a whole, so all five meshes always come from the
     * same atlas.
     */
    private static Meshes meshes;
    /**
     * Compares the brass sprite by identity, not equality. A reload that hands out a new sprite
     * instance therefore rebakes every mesh on the next call; otherwise the cached record is
     * returned untouched.
     */
    private static Meshes meshes() {
        TextureAtlasSprite mark = PixelMesh.sprite(MachineParts.BRASS);
        if (meshes == null || meshes.atlasMark() != mark)
            meshes = new Meshes(mark,
                    BerBuffers.bake(EssentiaCauldronRenderer::bakeBaseAndHead),
                    BerBuffers.bake(EssentiaCauldronRenderer::bakeFrostRing),
                    BerBuffers.bake(EssentiaCauldronRenderer::bakePlatform),
                    BerBuffers.bake(EssentiaCauldronRenderer::bakeWizardHat),
                    BerBuffers.bake(EssentiaCauldronRenderer::bakeArchmageRobe));
        return meshes;
    }

    /**
     * The provider context is not used, so the renderer holds no per-instance state.
     */
    public EssentiaCauldronRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * The box spans from 1.1 blocks before to 2.1 blocks past the origin on X and Z, and 2.4
     * blocks up. For a block at (10,64,10) it runs from (8.9,64,8.9) to (12.1,66.4,12.1), covering
     * the platform even when it is turned to any side.
     */
    @Override
    public AABB getRenderBoundingBox(EssentiaCauldronBlockEntity be) {
        BlockPos p = be.getBlockPos();
        // covers the pot, the side platform with the golem and the jar pipes
        return new AABB(p.getX() - 1.1, p.getY(), p.getZ() - 1.1,
                p.getX() + 2.1, p.getY() + 2.4, p.getZ() + 2.1);
    }

    /**
     * Ninety-six blocks for the whole model. The golem crew has its own, shorter 42-block limit
     * inside `render`.
     */
    public int getViewDistance() { return 96; }

    @Override
    public void render(EssentiaCauldronBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // A missing level, a state without `FACING`, or any section other than 0 draws nothing, so
        // each multiblock is drawn once.
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // only the bottom section renders the whole multiblock
        if (level == null || !state.hasProperty(EssentiaCauldronBlock.FACING)
                || state.getValue(EssentiaCauldronBlock.SECTION) != 0) return;

        BlockPos pos = be.getBlockPos();
        // Light is sampled one and two blocks above the origin rather than at it. The pot body
        // uses the first sample; pipes, platform and golem, which sit above the pot top, use the
        // second.
        int light = LevelRenderer.getLightCoords(level, pos.above());
        int lightTop = LevelRenderer.getLightCoords(level, pos.above(2));
        // Both values blend their previous and current tick by `partialTick`, so stirring and
        // crests move smoothly between ticks.
        float work = Mth.lerp(partialTick, be.workPrev, be.work);
        float phase = Mth.lerp(partialTick, be.phasePrev, be.phase);
        // A per-position offset in 0..66 (`floorMod` keeps it non-negative for negative packed
        // positions) puts neighbouring cauldrons out of step. The modulo keeps the float small so
        // sine arguments keep precision. Example: game time 72010 with offset 5 gives 15 plus the
        // partial tick.
        float time = (level.getGameTime() + Math.floorMod(pos.asLong(), 67L)) % 72000L + partialTick;

        int auram = be.clientAuram;
        int gelum = be.clientGelum;
        int iceTier = be.clientIceTier;
        // Boil-off shows if either the synced flag or the status says so. Throughout the drawing
        // below it takes priority over brewing.
        boolean boilOff = be.clientBoilOff || be.clientStatus == EssentiaCauldronBlockEntity.STATUS_BOIL_OFF;
        boolean brewing = be.clientStatus == EssentiaCauldronBlockEntity.STATUS_WORKING;

        Meshes baked = meshes();
        // One entity cutout type on the block atlas serves both the baked meshes and the per-frame
        // boxes, so everything shares one buffer.
        RenderType solid = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        VertexConsumer vc = buffers.getBuffer(solid);

        // feed pipes toward neighbouring cryo jars, drawn in world orientation
        renderJarPipes(vc, pose.last(), level, pos, lightTop);

        // `facing` is read only after the pipes are drawn, because the pipes take their directions
        // in world space and must not see the model rotation.
        Direction facing = state.getValue(EssentiaCauldronBlock.FACING);
        // Distance is measured from (0.5, 1.4, 0.5) in the current pose space and compared with
        // 42² = 1764. `platformTurn` probes the world only when the crew will actually be drawn.
        boolean showCrew = MachineParts.cameraDistSq(pose, 0.5f, 1.4f, 0.5f) < CREW_SIGHT_SQ;
        float golemTurn = showCrew ? platformTurn(level, pos, facing) : 0f;

        pose.pushPose();
        // Every draw from here to `popPose` is in the facing-rotated model frame, in pixel units
        // of the boxes.
        Quads.faceModel(pose, facing);
        PoseStack.Pose p = pose.last();

        baked.baseAndHead().draw(buffers, solid, p, light, 0);

        // frost ring, full-bright and tinted by ice tier
        if (iceTier > 0) {
            // Unknown or higher tiers fall to the default tint. Frost and heat steam are
            // exclusive, and frost wins.
            int frostTint = switch (iceTier) {
                case EssentiaCauldronBlockEntity.ICE_BLUE -> -8727809;
                case EssentiaCauldronBlockEntity.ICE_PACKED -> -4920065;
                default -> -1902337;
            };
            // `0xF000F0` is full block and sky light, so the frost glows regardless of world
            // light.
            baked.frostRing().draw(buffers, solid, p, 0xF000F0, frostTint);
        } else if (auram > 0 || boilOff) {
            // heat steam: four puffs rising around the base, recycled
            renderHeatSteam(vc, p, boilOff, time);
        }

        renderNozzleGlasses(vc, p, auram, gelum, boilOff, time);

        renderEyeGlints(vc, p, brewing, boilOff, auram, gelum, time);

        renderLiquidAndBubbles(vc, p, buffers, light, auram, gelum, brewing, boilOff, work, phase, time);

        if (showCrew) {
            renderArchmage(baked, solid, pose, buffers, golemTurn,
                    lightTop, brewing, boilOff, work, phase, time);
        }

        pose.popPose();
    }

    // =====================================================================================
    // structural

    /** Platform rotation: the first clear side wins, counter-clockwise side first. */
    private static float platformTurn(Level level, BlockPos pos, Direction facing) {
        // Returns degrees for `renderArchmage`. Sides are tried in a fixed order:
        // counter-clockwise gives 0, clockwise 180, opposite 90. If no side is clear it falls back
        // to 0, so the platform is still drawn on its default side.
        if (sideClear(level, pos, facing.getCounterClockWise())) return 0f;
        if (sideClear(level, pos, facing.getClockWise())) return 180f;
        if (sideClear(level, pos, facing.getOpposite())) return 90f;
        return 0f;
    }

    /** A side is clear when the block beside the upper section has no collision shape. */
    private static boolean sideClear(Level level, BlockPos pos, Direction dir) {
        // Probes one step sideways at the upper section's height; only the X and Z steps of the
        // direction are used.
        SIDE_PROBE.set(pos.getX() + dir.getStepX(), pos.getY() + 1, pos.getZ() + dir.getStepZ());
        // A state with an empty collision shape counts as clear, even if it is not air.
        return level.getBlockState(SIDE_PROBE).getCollisionShape(level, SIDE_PROBE).isEmpty();
    }

    /** Both nozzle glasses, full-bright and pulsing; auram on +X, gelum on -X, brighter with more stored. */
    private static void renderNozzleGlasses(VertexConsumer vc, PoseStack.Pose p,
                                            int auram, int gelum, boolean boilOff, float time) {
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        // `pulse` swings between 0.6 and 1.0, faster while boiling off.
        float pulse = 0.8f + 0.2f * Mth.sin(time * (boilOff ? 0.45f : 0.14f));
        // Brightness saturates at 32 stored: 0.72 + 0.28 × min(1, auram/32), times the pulse. With
        // 16 stored and pulse 1 it is 0.86. An empty side sits at a steady 0.45 with no pulse.
        float auramBright = auram > 0 ? (0.72f + 0.28f * Math.min(1f, auram / 32f)) * pulse : 0.45f;
        int auramCol = PixelMesh.scaledRgb(boilOff ? 15743231 : 12870399, auramBright);
        // The +X glass spans 14.95–15.8 px, set inside the brass socket frame that
        // `bakeBaseAndHead` builds at 15.05–15.7.
        PixelMesh.box(vc, p, 16 - 1.05f, 6.25f, 6.25f, 16 - 0.2f, 9.75f, 9.75f, glowSprite, auramCol, 0xF000F0);
        float gelumBright = gelum > 0 ? (0.72f + 0.28f * Math.min(1f, gelum / 32f)) * pulse : 0.45f;
        int gelumCol = PixelMesh.scaledRgb(5174527, gelumBright);
        // The -X glass mirrors it at 0.2–1.05 px.
        PixelMesh.box(vc, p, 0.20f, 6.25f, 6.25f, 1.05f, 9.75f, 9.75f, glowSprite, gelumCol, 0xF000F0);
    }

    /** The two eye panes on the front face; dark while idle and empty, flashing while boiling off. */
    private static void renderEyeGlints(VertexConsumer vc, PoseStack.Pose p, boolean brewing, boolean boilOff,
                                        int auram, int gelum, float time) {
        // When idle and empty nothing is added, so only the black baked panes show.
        if (!boilOff && !brewing && auram == 0 && gelum == 0) return;
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        // Ranges from 0.1 to 1.0. Outside boil-off the colours below are further scaled to 65%.
        float pulse = 0.55f + 0.45f * Mth.sin(time * (boilOff ? 0.55f : 0.12f));
        // The pane at x ≈ 11 follows auram and the pane at x ≈ 4.7 follows gelum. Both switch to
        // one shared flashing colour during boil-off.
        int leftCol = boilOff ? PixelMesh.scaledRgb(16722120, pulse)
                : PixelMesh.scaledRgb(auram > 0 ? 11033855 : 3708072, pulse * 0.65f);
        int rightCol = boilOff ? PixelMesh.scaledRgb(16722120, pulse)
                : PixelMesh.scaledRgb(gelum > 0 ? 5041919 : 8014008, pulse * 0.65f);
        // The glints sit at z 1.28–1.44, slightly in front of the baked black panes at 1.32–1.65,
        // within their outlines.
        PixelMesh.box(vc, p, 10.7f, 9.6f, 1.28f, 11.9f, 10.5f, 1.44f, glowSprite, leftCol, 0xF000F0);
        PixelMesh.box(vc, p, 4.1f, 9.6f, 1.28f, 5.3f, 10.5f, 1.44f, glowSprite, rightCol, 0xF000F0);
    }

    /** Four puffs circle and rise from the base, shrinking as they climb. */
    private static void renderHeatSteam(VertexConsumer vc, PoseStack.Pose p, boolean boilOff, float time) {
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        for (int i = 0; i < 4; i++) {
            // Each puff has its own 0..1 rise phase, offset a quarter apart. When the phase wraps
            // past 1 the puff jumps back to the base, which recycles it.
            float u = (time * 0.045f + i * 0.25f) % 1f;
            // Quarter-turn spacing plus a slow common orbit, on a 6.8 px radius around the pot
            // centre (8, 8).
            float a = i * (Mth.PI * 0.5f) + time * 0.03f;
            float sx = 8f + Mth.cos(a) * 6.8f;
            float sz = 8f + Mth.sin(a) * 6.8f;
            // Climbs from 1.2 to 5.7 px while its half-size shrinks from 0.5 to 0.25.
            float sy = 1.2f + u * 4.5f;
            float size = 0.5f * (1f - u * 0.5f);
            int col = boilOff ? -6276912 : -6378830;
            // Boil-off puffs are full-bright. Plain heat puffs use a fixed packed light that does
            // not follow world light.
            PixelMesh.box(vc, p, sx - size, sy - size, sz - size, sx + size, sy + size, sz + size,
                    glowSprite, col, boilOff ? 0xF000F0 : LightCoordsUtil.pack(10, 10));
        }
    }

    /** The liquid column with a bobbing surface, plus surface crests and rising bubbles while brewing or boiling. */
    private static void renderLiquidAndBubbles(VertexConsumer vc, PoseStack.Pose p, MultiBufferSource buffers,
                                               int light, int auram, int gelum, boolean brewing, boolean boilOff,
                                               float work, float phase, float time) {
        // the liquid rises with stored essentia; bob when brewing, more when boiling
        float fill = Mth.clamp((auram + gelum) / 128f, 0f, 1f);
        // Fill is the total stored over 128, clamped. Empty shows a low surface at 10.5 px. Any
        // content lifts it to between 14.4 and 17.15 px. Example: 32 auram and 32 gelum give fill
        // 0.5 and a surface at 15.775 px.
        float surfaceY = (auram == 0 && gelum == 0) ? 10.5f : Mth.lerp(fill, 14.4f, 17.15f);
        // The wave amplitude is 0.16 px while brewing and 0.32 px while boiling off; otherwise the
        // surface is still.
        float wave = (brewing || boilOff) ? (boilOff ? 0.32f : 0.16f)
                * Mth.sin(time * (boilOff ? 0.55f : 0.22f)) : 0f;

        // liquid colour and texture by content; plain water when empty
        int liquidTint;
        Identifier liquidTex;
        boolean fullBright = true;
        if (boilOff) {
            float flare = 0.8f + 0.2f * Mth.sin(time * 0.5f);
            liquidTint = PixelMesh.scaledRgb(15216368, flare);
            liquidTex = GLOW;
        } else if (auram > 0 && gelum > 0) {
            // `swirl` runs 0..1 and blends red and green while blue stays 0xFF. At 0.5, red is
            // (int) lerp(0.5, 84, 152) = 118 and green is (int) lerp(0.5, 242, 216) = 229.
            float swirl = 0.5f + 0.5f * Mth.sin(time * 0.12f);
            int r = (int) Mth.lerp(swirl, 0x54, 0x98);
            int g = (int) Mth.lerp(swirl, 0xF2, 0xD8);
            int b = 0xFF;
            // Alpha is forced opaque before the colour is used.
            liquidTint = 0xFF000000 | (r << 16) | (g << 8) | b;
            liquidTex = MachineParts.CRYO;
        } else if (auram > 0) {
            liquidTint = -6402830;
            liquidTex = GLOW;
        } else if (gelum > 0) {
            liquidTint = -7540993;
            liquidTex = MachineParts.CRYO;
        } else {
            // Only the empty state uses world light. Every essentia state is full-bright.
            liquidTint = -14140856;
            liquidTex = WATER;
            fullBright = false;
        }
        // The column's sides match the cavity liners' inner faces (3.65 and 12.35) and start at
        // the cavity floor. At most fill plus wave, the top reaches 17.47 px, inside the rim band
        // of 16–18.2 px.
        PixelMesh.box(vc, p, 3.65f, 6.25f, 3.65f, 12.35f, surfaceY + wave, 12.35f, liquidTex, liquidTint,
                fullBright ? 0xF000F0 : light);

        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        if (brewing || boilOff) {
            // six crests circling on the surface
            for (int i = 0; i < 6; i++) {
                // The crest angle is driven by the interpolated `phase`, not `time`, so circling
                // speed follows the block entity. The six crests are 60° apart.
                float a = phase * (boilOff ? 2.4f : 1.15f) + i * Mth.TWO_PI / 6f;
                // Integer `i % 3` is divided by 2f, giving radii of 1.6, 2.35 and 3.1 px.
                float r = 1.6f + 1.5f * (i % 3 / 2f);
                float bx = 8f + Mth.cos(a) * r;
                float bz = 8f + Mth.sin(a) * r;
                // Crests ride the wave. Bubbles below start from the unwaved surface instead.
                float by = surfaceY + wave + 0.12f;
                int col = boilOff ? (i & 1) == 0 ? -46872 : -6809400
                        : (i & 1) == 0 ? -4683521 : -9110785;
                PixelMesh.box(vc, p, bx - 0.55f, by - 0.15f, bz - 0.55f, bx + 0.55f, by + 0.25f, bz + 0.55f,
                        glowSprite, col, 0xF000F0);
            }
            // Eight bubbles during boil-off, five while brewing.
            int count = boilOff ? 8 : 5;
            for (int i = 0; i < count; i++) {
                // bubbles climb above the surface; they grow when boiling off, shrink otherwise
                float u = (time * (boilOff ? 0.06f : 0.032f) + (float) i / count) % 1f;
                // Successive bubbles are stepped 2.399 rad apart and share a slow drift; radii
                // cycle through 0.8, 1.9 and 3.0 px.
                float a = i * 2.399f + time * 0.08f;
                float r = 0.8f + (i % 3) * 1.1f;
                float bx = 8f + Mth.cos(a) * r;
                float bz = 8f + Mth.sin(a) * r;
                float by = surfaceY + 0.4f + u * (boilOff ? 10.5f : 5.2f);
                // During boil-off the half-size grows from 0.45 to 0.87 over a 10.5 px climb.
                // Otherwise it shrinks from 0.36 to 0.216 over 5.2 px.
                float size = boilOff ? 0.45f + 0.42f * u : 0.36f * (1f - u * 0.4f);
                int col = boilOff ? (i & 1) == 0 ? -8512344 : -3131152
                        : (i & 1) == 0 ? -7800065 : -3630849;
                PixelMesh.box(vc, p, bx - size, by - size, bz - size, bx + size, by + size, bz + size,
                        glowSprite, col, 0xF000F0);
            }
        }
    }

    /** The platform and the archmage golem: stirring while working, panicking while boiling off, idle otherwise. */
    private static void renderArchmage(Meshes baked, RenderType solid, PoseStack pose,
                                       MultiBufferSource buffers, float golemTurn,
                                       int light, boolean brewing, boolean boilOff, float work, float phase, float time) {
        // platform and golem turn together about the block centre
        PoseStack.Pose bp = SCRATCH_POSE.last();
        // The scratch stack's top entry takes a copy of the caller's pose, so turning it leaves
        // the caller's stack untouched.
        bp.set(pose.last());
        if (golemTurn != 0f) {
            // Degrees become radians, and the turn is taken about the block centre. The normal
            // matrix is rotated too, so shading stays consistent; a zero turn skips both.
            SCRATCH_QUAT.rotationY(golemTurn * (Mth.PI / 180f));
            bp.pose().rotateAround(SCRATCH_QUAT, 0.5f, 0.5f, 0.5f);
            bp.normal().rotate(SCRATCH_QUAT);
        }
        // The `light` parameter here is the caller's `lightTop` sample.
        baked.platform().draw(buffers, solid, bp, light, 0);

        float rightX;
        float rightZ;
        float leftX;
        float leftZ;
        float headYaw;
        float bow;
        // Boil-off takes priority. Stirring also continues while interpolated `work` stays above
        // 0.05 after the status drops, so the motion winds down with it.
        if (boilOff) {
            // frantic flailing and head shaking
            float panic = time * 0.85f;
            rightX = -2.85f + 0.45f * Mth.sin(panic);
            rightZ = 0.42f + 0.28f * Mth.cos(panic * 1.15f);
            // The left arm mirrors the right's sine term, so the arms flail in opposition.
            leftX = -2.85f - 0.45f * Mth.sin(panic);
            leftZ = -0.42f - 0.28f * Mth.cos(panic * 1.15f);
            headYaw = 0.48f * Mth.sin(panic * 0.7f);
            bow = 0f;
        } else if (brewing || work > 0.05f) {
            // stirring, bowed over the pot
            float stir = phase * 1.15f;
            rightX = -1.2f + 0.24f * Mth.sin(stir);
            rightZ = 0.24f + 0.28f * Mth.cos(stir);
            leftX = -1.1f - 0.18f * Mth.sin(stir);
            leftZ = -0.24f + 0.22f * Mth.cos(stir);
            headYaw = 0.16f * Mth.cos(stir);
            bow = 0.28f;
        } else {
            // idle: arms at rest, slow head sway
            rightX = -0.52f;
            rightZ = 0.14f;
            leftX = -0.18f;
            leftZ = -0.08f;
            headYaw = 0.16f * Mth.sin(time * 0.03f);
            bow = 0.04f;
        }
        // The puppet and the robe share this scale so the robe fits the body.
        float scale = 0.45f;
        CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(
                rightX, rightZ, leftX, leftZ, headYaw,
                // right hand holds the ladle
                handPose -> renderStirringLadle(handPose, buffers, light, brewing, boilOff),
                null);
        // Receives the already-turned scratch pose. The head callback draws the baked hat in the
        // head's pose, so it follows `headYaw`.
        CopperGolemPuppet.render(SCRATCH_POSE, buffers, light, GOLEM_POS, FWD_ARCHMAGE, UP, scale,
                new CopperGolemPuppet.Anim(time * 0.1f, false, false, bow), 1, null, arms,
                headPose -> baked.wizardHat().draw(buffers, solid, headPose.last(), light, 0));
        // the robe follows the golem's placement and part of its bow
        SCRATCH_POSE.pushPose();
        SCRATCH_POSE.translate(GOLEM_POS.x, GOLEM_POS.y, GOLEM_POS.z);
        SCRATCH_POSE.mulPose(ROT_ARCHMAGE_Y);
        SCRATCH_POSE.scale(scale, scale, scale);
        SCRATCH_POSE.mulPose(ROT_X_180);
        SCRATCH_POSE.translate(0, -0.3125f, 0.0f);
        SCRATCH_POSE.mulPose(Axis.XP.rotation(bow * 0.35f));
        baked.archmageRobe().draw(buffers, solid, SCRATCH_POSE.last(), light, 0);
        // Restores the scratch stack to the turned base pose.
        SCRATCH_POSE.popPose();
    }

    /** The ladle in the golem's hand, tilted down into the pot; its scoop glows while brewing or boiling. */
    private static void renderStirringLadle(PoseStack pose, MultiBufferSource buffers,
                                            int light, boolean brewing, boolean boilOff) {
        // The push and pop keep the tilt out of the hand pose supplied by the puppet.
        pose.pushPose();
        pose.mulPose(LADLE_TILT);
        // The callback receives only a pose and the buffer source, so it fetches the same cutout
        // buffer again.
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose p = pose.last();
        // handle
        PixelMesh.box(vc, p, -0.52f, -0.52f, -16f, 0.52f, 0.52f, 3.2f, MachineParts.BRASS, -1522584, light);
        // ice grip band
        PixelMesh.box(vc, p, -0.8f, -0.8f, -2.6f, 0.8f, 0.8f, -1.2f, MachineParts.ICE, -1, light);
        // glowing pommel
        PixelMesh.box(vc, p, -0.78f, -0.78f, 2.8f, 0.78f, 0.78f, 4.0f, PixelMesh.sprite(GLOW), boilOff ? -50992 : -9243905, 0xF000F0);
        // bowl
        PixelMesh.box(vc, p, -1.75f, -0.75f, -18.8f, 1.75f, 0.95f, -15.8f, MachineParts.BRASS, -662856, light);
        // scooped liquid
        float bx = 1.3f;
        // The scoop colour is chosen boil-off first, then brewing, then idle. It is full-bright
        // only while active; when idle it uses the passed light.
        int scoopCol = boilOff ? -46872 : brewing ? -8587009 : -5973784;
        PixelMesh.box(vc, p, -bx, -1.05f, -18.3f, bx, -0.6f, -16.2f, PixelMesh.sprite(GLOW),
                scoopCol, brewing || boilOff ? 0xF000F0 : light);
        pose.popPose();
    }

    // =====================================================================================
    // geometry (BlockBench coords)

    /** Base plates, iron walls with the dark cavity, the front face with its eye panes, the brass rim and the nozzle sockets. */
    private static void bakeBaseAndHead(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite ironSprite = PixelMesh.sprite(IRON);
        TextureAtlasSprite brassSprite = PixelMesh.sprite(MachineParts.BRASS);
        TextureAtlasSprite darkSprite = PixelMesh.sprite(MachineParts.DARK);
        // layered base
        PixelMesh.box(vc, p, 1, 0, 1, 15, 1.5f, 15, darkSprite, 0xFFFFFF - 0x1000000, 0);
        PixelMesh.box(vc, p, 2, 1.5f, 2, 14, 4.2f, 14, darkSprite, -3091236, 0);
        PixelMesh.box(vc, p, 1.2f, 1.9f, 1.2f, 14.8f, 2.55f, 14.8f, brassSprite, -2576292, 0);
        PixelMesh.box(vc, p, 1.2f, 3.05f, 1.2f, 14.8f, 3.7f, 14.8f, brassSprite, -1653646, 0); // bright stripe
        PixelMesh.box(vc, p, 2, 4.2f, 2, 14, 6.2f, 14, darkSprite, 0x888C96 - 0x1000000, 0); // slate upper mass
        // four iron walls
        int iron = PALE_IRON;
        // Walls are 2 px thick and run up to 16 px. Front and back span the full width; the side
        // walls fill only 3.6–12.4 so the corners do not overlap.
        PixelMesh.box(vc, p, 1.6f, 4.2f, 1.6f, 14.4f, 16, 3.6f, ironSprite, iron, 0);
        PixelMesh.box(vc, p, 1.6f, 4.2f, 12.4f, 14.4f, 16, 14.4f, ironSprite, iron, 0);
        PixelMesh.box(vc, p, 12.4f, 4.2f, 3.6f, 14.4f, 16, 12.4f, ironSprite, iron, 0);
        PixelMesh.box(vc, p, 1.6f, 4.2f, 3.6f, 3.6f, 16, 12.4f, ironSprite, iron, 0);
        // the recessed cavity the liquid surface reads against
        PixelMesh.box(vc, p, 3.55f, 6.22f, 3.55f, 12.45f, 15.96f, 3.65f, ironSprite, CAVITY_IRON, 0);
        PixelMesh.box(vc, p, 3.55f, 6.22f, 12.35f, 12.45f, 15.96f, 12.45f, ironSprite, CAVITY_IRON, 0);
        PixelMesh.box(vc, p, 12.35f, 6.22f, 3.65f, 12.45f, 15.96f, 12.35f, ironSprite, CAVITY_IRON, 0);
        PixelMesh.box(vc, p, 3.55f, 6.22f, 3.65f, 3.65f, 15.96f, 12.35f, ironSprite, CAVITY_IRON, 0);
        // front brow with its shadow line
        PixelMesh.box(vc, p, 1.35f, 11.45f, 0.55f, 14.65f, 13.75f, 1.62f, ironSprite, BRIGHT_IRON, 0);
        PixelMesh.box(vc, p, 1.45f, 11.15f, 0.72f, 14.55f, 11.48f, 1.62f, ironSprite, SHADOW_IRON, 0);
        // front nose
        PixelMesh.box(vc, p, 6.4f, 5.5f, -0.35f, 9.6f, 12.2f, 1.62f, ironSprite, BRIGHT_IRON, 0);
        PixelMesh.box(vc, p, 6.5f, 5.2f, -0.25f, 9.5f, 5.55f, 1.62f, ironSprite, SHADOW_IRON, 0);
        // black eye panes and their lower ledges
        PixelMesh.box(vc, p, 2.7f, 8.9f, 1.32f, 6.0f, 11.15f, 1.65f, BLACK, 0xFFFFFF - 0x1000000, 0);
        PixelMesh.box(vc, p, 10.0f, 8.9f, 1.32f, 13.3f, 11.15f, 1.65f, BLACK, 0xFFFFFF - 0x1000000, 0);
        PixelMesh.box(vc, p, 2.4f, 8.2f, 1.15f, 6.1f, 8.95f, 1.62f, ironSprite, SHADOW_IRON, 0);
        PixelMesh.box(vc, p, 9.9f, 8.2f, 1.15f, 13.6f, 8.95f, 1.62f, ironSprite, SHADOW_IRON, 0);
        // corner rivets at two heights
        float[] bands = {5.6f, 14.5f};
        for (float y : bands) {
            PixelMesh.box(vc, p, 1.3f, y, 1.3f, 2.1f, y + 0.8f, 2.1f, darkSprite, 0xFFFFFF - 0x1000000, 0);
            PixelMesh.box(vc, p, 13.9f, y, 1.3f, 14.7f, y + 0.8f, 2.1f, darkSprite, 0xFFFFFF - 0x1000000, 0);
            PixelMesh.box(vc, p, 1.3f, y, 13.9f, 2.1f, y + 0.8f, 14.7f, darkSprite, 0xFFFFFF - 0x1000000, 0);
            PixelMesh.box(vc, p, 13.9f, y, 13.9f, 14.7f, y + 0.8f, 14.7f, darkSprite, 0xFFFFFF - 0x1000000, 0);
        }
        // brass rim
        PixelMesh.box(vc, p, 1, 16, 1, 15, 18.2f, 3.4f, brassSprite, -1653648, 0); // front
        PixelMesh.box(vc, p, 1, 16, 12.6f, 15, 18.2f, 15, brassSprite, -1653648, 0); // back
        PixelMesh.box(vc, p, 12.6f, 16, 3.4f, 15, 18.2f, 12.6f, brassSprite, -1653648, 0); // right
        PixelMesh.box(vc, p, 1, 16, 3.4f, 3.4f, 18.2f, 12.6f, brassSprite, -1653648, 0);    // left
        // rivets on the rim
        for (float t : new float[]{2.4f, 8.0f, 13.6f}) {
            PixelMesh.box(vc, p, t - 0.4f, 16.7f, 0.82f, t + 0.4f, 17.5f, 1.05f, darkSprite, 0xFFFFFF - 0x1000000, 0);
            PixelMesh.box(vc, p, t - 0.4f, 16.7f, 14.95f, t + 0.4f, 17.5f, 15.18f, darkSprite, 0xFFFFFF - 0x1000000, 0);
            PixelMesh.box(vc, p, 0.82f, 16.7f, t - 0.4f, 1.05f, 17.5f, t + 0.4f, darkSprite, 0xFFFFFF - 0x1000000, 0);
            PixelMesh.box(vc, p, 14.95f, 16.7f, t - 0.4f, 15.18f, 17.5f, t + 0.4f, darkSprite, 0xFFFFFF - 0x1000000, 0);
        }
        // +X nozzle socket: plate, frame around the glass, outer flange
        PixelMesh.box(vc, p, 14.25f, 5.2f, 5.2f, 15.05f, 10.8f, 10.8f, brassSprite, -2576292, 0);
        PixelMesh.box(vc, p, 15.05f, 5.65f, 5.65f, 15.7f, 6.3f, 10.35f, brassSprite, -662856, 0);
        PixelMesh.box(vc, p, 15.05f, 9.7f, 5.65f, 15.7f, 10.35f, 10.35f, brassSprite, -662856, 0);
        PixelMesh.box(vc, p, 15.05f, 6.3f, 5.65f, 15.7f, 9.7f, 6.3f, brassSprite, -662856, 0);
        PixelMesh.box(vc, p, 15.05f, 6.3f, 9.7f, 15.7f, 9.7f, 10.35f, brassSprite, -662856, 0);
        PixelMesh.box(vc, p, 15.7f, 5.3f, 5.3f, 16.02f, 10.7f, 10.7f, brassSprite, -662856, 0);
        // -X nozzle socket, mirrored
        PixelMesh.box(vc, p, 0.95f, 5.2f, 5.2f, 1.75f, 10.8f, 10.8f, brassSprite, -2576292, 0);
        PixelMesh.box(vc, p, 0.3f, 5.65f, 5.65f, 0.95f, 6.3f, 10.35f, brassSprite, -662856, 0);
        PixelMesh.box(vc, p, 0.3f, 9.7f, 5.65f, 0.95f, 10.35f, 10.35f, brassSprite, -662856, 0);
        PixelMesh.box(vc, p, 0.3f, 6.3f, 5.65f, 0.95f, 9.7f, 6.3f, brassSprite, -662856, 0);
        PixelMesh.box(vc, p, 0.3f, 6.3f, 9.7f, 0.95f, 9.7f, 10.35f, brassSprite, -662856, 0);
        PixelMesh.box(vc, p, -0.02f, 5.3f, 5.3f, 0.3f, 10.7f, 10.7f, brassSprite, -662856, 0);
    }

    /** Ice shards around the base; tinted per ice tier at draw time. */
    private static void bakeFrostRing(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite iceSprite = PixelMesh.sprite(MachineParts.ICE);
        // Each shard has a square footprint of its own width and stands from 0 up to its height.
        float[][] shards = {                              // x, z, width, height
                {0.4f, 0.4f, 2.2f, 2.8f}, {13.4f, 0.4f, 2.2f, 3.1f},   // corners
                {0.4f, 13.4f, 2.2f, 2.9f}, {13.4f, 13.4f, 2.2f, 2.6f},
                {4.2f, 0.3f, 1.8f, 2.1f}, {10.0f, 0.3f, 1.8f, 2.3f},   // side shards
                {4.2f, 13.9f, 1.8f, 2.2f}, {10.0f, 13.9f, 1.8f, 1.9f},
                {0.3f, 4.4f, 1.8f, 2.0f}, {0.3f, 9.8f, 1.8f, 2.4f},
                {13.9f, 4.4f, 1.8f, 2.3f}, {13.9f, 9.8f, 1.8f, 2.0f}
        };
        for (float[] s : shards) {
            PixelMesh.box(vc, p, s[0], 0, s[1], s[0] + s[2], s[3], s[1] + s[2], iceSprite, 0xFFFFFF - 0x1000000, 0);
        }
    }

    /** The side platform the golem stands on: oak deck, brass frame, braces and a copper rail. */
    private static void bakePlatform(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        // The deck spans x -5 to 1 px, so it overhangs the block on the model's -X side at 17–17.7
        // px.
        PixelMesh.box(vc, p, -5.0f, 17.0f, 4.8f, 1.0f, 17.7f, 11.2f, OAK, -1, 0);
        PixelMesh.box(vc, p, -5.4f, 16.8f, 4.4f, -4.8f, 17.9f, 11.6f, MachineParts.BRASS, -662856, 0);
        PixelMesh.box(vc, p, -5.0f, 16.8f, 4.4f, 1.2f, 17.9f, 4.9f, MachineParts.BRASS, -2048912, 0);
        PixelMesh.box(vc, p, -5.0f, 16.8f, 11.1f, 1.2f, 17.9f, 11.6f, MachineParts.BRASS, -2048912, 0);
        PixelMesh.box(vc, p, 0.9f, 13.4f, 5.0f, 1.6f, 17.8f, 11.0f, MachineParts.BRASS, -2575260, 0);
        // diagonal braces down to the pot wall
        PixelMesh.limb(vc, pose, -4.6f, 17.0f, 5.2f, 1.1f, 13.8f, 5.2f, 0.65f, MachineParts.BRASS, 0);
        PixelMesh.limb(vc, pose, -4.6f, 17.0f, 10.8f, 1.1f, 13.8f, 10.8f, 0.65f, MachineParts.BRASS, 0);
        // rail posts and rail
        PixelMesh.box(vc, p, -5.35f, 17.9f, 4.45f, -4.75f, 20.1f, 5.05f, MachineParts.BRASS, -662856, 0);
        PixelMesh.box(vc, p, -5.35f, 17.9f, 10.95f, -4.75f, 20.1f, 11.55f, MachineParts.BRASS, -662856, 0);
        PixelMesh.box(vc, p, -5.25f, 19.6f, 4.8f, -4.85f, 20.0f, 11.2f, MachineParts.COPPER, -1526664, 0);
    }

    /** The wizard hat, authored relative to the golem's head pivot. */
    private static void bakeWizardHat(VertexConsumer vc, PoseStack pose) {
        // The hat's boxes narrow as y becomes more negative, from the brim near -5 to the tip near
        // -16, in the head pose's frame.
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite cloth = PixelMesh.sprite(ROBE);
        TextureAtlasSprite gold = PixelMesh.sprite(MachineParts.BRASS);
        PixelMesh.box(vc, p, -7.4f, -5.65f, -8.2f, 7.4f, -4.85f, 8.2f, cloth, ROBE_MAIN, 0);      // brim slab
        PixelMesh.box(vc, p, -7.8f, -5.45f, -8.6f, 7.8f, -5.05f, -8.15f, gold, GOLD_TRIM, 0);    // gold brim ring
        PixelMesh.box(vc, p, -7.8f, -5.45f, 8.15f, 7.8f, -5.05f, 8.6f, gold, GOLD_TRIM, 0);
        PixelMesh.box(vc, p, -7.8f, -5.45f, -8.15f, -7.35f, -5.05f, 8.15f, gold, GOLD_TRIM, 0);
        PixelMesh.box(vc, p, 7.35f, -5.45f, -8.15f, 7.8f, -5.05f, 8.15f, gold, GOLD_TRIM, 0);
        PixelMesh.box(vc, p, -4.55f, -7.0f, -4.75f, 4.55f, -5.65f, 4.75f, gold, GOLD_TRIM, 0);   // hat band
        PixelMesh.box(vc, p, -1.2f, -7.25f, -5.15f, 1.2f, -5.55f, -4.65f, gold, -5224, 0); // band buckle
        PixelMesh.box(vc, p, -4.25f, -9.3f, -4.35f, 4.25f, -7.0f, 4.35f, cloth, ROBE_MAIN, 0);   // cone, broadest
        PixelMesh.box(vc, p, -3.45f, -11.5f, -3.35f, 3.45f, -9.3f, 3.85f, cloth, ROBE_DARK, 0);
        PixelMesh.box(vc, p, -2.55f, -13.6f, -2.35f, 2.55f, -11.5f, 3.25f, cloth, ROBE_MAIN, 0);
        PixelMesh.box(vc, p, -1.55f, -15.4f, -0.65f, 1.75f, -13.5f, 3.55f, cloth, ROBE_DARK, 0);
        PixelMesh.box(vc, p, -0.75f, -16.1f, 1.85f, 1.35f, -14.6f, 4.95f, cloth, ROBE_MAIN, 0);   // tip droop
        PixelMesh.box(vc, p, -0.35f, -15.4f, 4.65f, 0.95f, -14.1f, 5.85f, gold, GOLD_TRIM, 0);    // tip pom
    }

    /** The archmage robe shell with gold trim; pivot-local, hem down to -6.25. */
    private static void bakeArchmageRobe(VertexConsumer vc, PoseStack pose) {
        // The body runs from the -6.25 hem to 0.45, with the upper band and collar stacked above
        // it to 3.55.
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite cloth = PixelMesh.sprite(ROBE);
        TextureAtlasSprite gold = PixelMesh.sprite(MachineParts.BRASS);
        // body shell
        PixelMesh.box(vc, p, -4.38f, -6.25f, -3.4f, 4.38f, 0.45f, 3.4f, cloth, ROBE_MAIN, 0);
        // darker upper band
        PixelMesh.box(vc, p, -4.58f, 0.45f, -3.58f, 4.58f, 2.85f, 3.58f, cloth, ROBE_DARK, 0);
        // gold collar
        PixelMesh.box(vc, p, -4.68f, 2.85f, -3.68f, 4.68f, 3.55f, 3.68f, gold, GOLD_TRIM, 0);
        // hem band with gold trim
        PixelMesh.box(vc, p, -4.72f, -6.38f, -3.65f, 4.72f, -3.95f, 3.65f, cloth, ROBE_DARK, 0);
        PixelMesh.box(vc, p, -4.82f, -4.25f, -3.72f, 4.82f, -3.75f, 3.72f, gold, GOLD_TRIM, 0);
        // gold front strip and clasp
        PixelMesh.box(vc, p, -1.15f, -6.1f, -3.86f, 1.15f, 3.35f, -3.52f, gold, GOLD_TRIM, 0);
        PixelMesh.box(vc, p, -1.45f, -5.65f, -4.12f, 1.45f, -4.15f, -3.72f, gold, -5224, 0);
    }

    /** Pipes from the pot toward each horizontally adjacent cryo jar (its lower half). */
    private static void renderJarPipes(VertexConsumer vc, PoseStack.Pose p, Level level, BlockPos base, int light) {
        // Checks the four horizontal neighbours at the base's own height and accepts only a cryo
        // jar's lower half. Each accepted side draws the same five segments, mirrored by
        // `pipeRun`.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            JAR_PROBE.set(base.getX() + d.getStepX(), base.getY(), base.getZ() + d.getStepZ());
            BlockState s = level.getBlockState(JAR_PROBE);
            if (s.getBlock() instanceof CryoJarBlock && s.getValue(CryoJarBlock.HALF) == DoubleBlockHalf.LOWER) {
                // The segments are: a riser near the edge (17.6–32.2 px high), an ice band on it,
                // a run out to 17 px from centre at 32.2–34, an ice collar, and a brass cap ending
                // past the block edge.
                pipeRun(vc, p, d, 5.6f, 7.6f, 0.95f, 17.6f, 32.2f, MachineParts.BRASS, -1, light);
                pipeRun(vc, p, d, 5.4f, 7.8f, 1.2f, 24.5f, 25.7f, MachineParts.ICE, -1, light);
                pipeRun(vc, p, d, 5.6f, 17.0f, 1.0f, 32.2f, 34.0f, MachineParts.BRASS, -1521544, light);
                pipeRun(vc, p, d, 10.6f, 12.2f, 1.3f, 31.9f, 34.3f, MachineParts.ICE, -1, light);
                pipeRun(vc, p, d, 14.8f, 17.2f, 1.2f, 31.4f, 33.8f, MachineParts.BRASS, -1, light);
            }
        }
    }

    /** One pipe segment spanning u0..u1 from the block centre along {@code d}, halfW wide across it. */
    private static void pipeRun(VertexConsumer vc, PoseStack.Pose p, Direction d, float u0, float u1, float halfW,
                                float y0, float y1, Identifier tex, int tint, int light) {
        // For a negative direction the range is mirrored and swapped so min stays below max. With
        // u 5.6–7.6, WEST gives 0.4–2.4 px and EAST gives 13.6–15.6 px.
        float a0 = 8f + (d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? u0 : -u1);
        float a1 = 8f + (d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? u1 : -u0);
        // X-axis runs extend along x and are centred on z = 8; Z-axis runs do the reverse.
        if (d.getAxis() == Direction.Axis.X) {
            PixelMesh.box(vc, p, a0, y0, 8f - halfW, a1, y1, 8f + halfW, tex, tint, light);
        } else {
            PixelMesh.box(vc, p, 8f - halfW, y0, a0, 8f + halfW, y1, a1, tex, tint, light);
        }
    }
}
