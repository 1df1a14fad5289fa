/*
 * Draws the distillation tower in the world each frame from the block entity's interpolated work,
 * blood and phase values. Five static meshes are baked once into a cache and redrawn with
 * per-frame pose, light and tint. Live parts are drawn directly: the plinth sight tube, jar pipes,
 * spinning coils, blood level and glass. render first draws the pipes in world-axis block space,
 * then applies the facing transform before everything else. The scratch pose, scratch quaternion
 * and jar probe position are static and shared by every call, so each use overwrites them fully
 * before reading them.
 */
package com.dradavio.client;

import com.dradavio.blockentity.DistillationTowerBlockEntity;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.DistillationTowerBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the distillation tower: base and valve plinth, frame and capital,
 * the glowing coil ring, the blood vessel under its glass bell, pipes to
 * adjacent cryo jars, and the operator golem with its crank when the camera
 * is close enough.
 *
 * Part coordinates are authored in pixels and placed by
 * {@link Quads#faceModel} according to the block's facing.
 */
public class DistillationTowerRenderer
        extends LegacyBer<DistillationTowerBlockEntity> {

    /**
     * Texture for both blood boxes drawn in renderBloodAndGlass.
     */
    private static final Identifier BLOOD =
            PixelMesh.mcBlock("water_still");
    /**
     * Texture for the coil ring cubes and the glowing core.
     */
    private static final Identifier GLOW =
            PixelMesh.mcBlock("white_concrete");

    /**
     * Used as the fill surface when the tank is effectively empty. The lowest coil sits at 17.1
     * pixels, so with this surface every coil draws dark.
     */
    private static final float COLUMN_BOTTOM = 14.5F;
    private static final float COLUMN_TOP = 33.5F;

    // Coil tints, bottom to top
    private static final int[] COIL_COLORS = {
            0xD02424, 0xE8661E, 0xC03CB0, 0x7A5CFF, 0x5CE6F8
    };

    // Pixel coordinates from the front-face northwest corner.
    private static final float[] PLINTH_VALVE_X = { 9.4F, 12.2F };
    /**
     * x and z of the four 1.4-pixel frame posts, so the far posts end at 14.8.
     */
    private static final float[][] FRAME_CORNERS = {
            { 1.2F, 1.2F }, { 13.4F, 1.2F }, { 1.2F, 13.4F }, { 13.4F, 13.4F }
    };
    /**
     * Each entry is {position along the cap edge, icicle length}, both in pixels. The same entry
     * places one icicle on the front edge and a 0.8× shorter one on the low-x side edge.
     */
    private static final float[][] HEAD_ICICLES = {
            { 1.2F, 2.4F }, { 4.4F, 1.2F }, { 7.8F, 3.0F },
            { 10.6F, 1.6F }, { 13.8F, 2.2F }
    };

    /**
     * Shares its z with the crank wheel pivot, so the golem stands in line with the wheel it
     * turns.
     */
    private static final Vector3f GOLEM_POS = new Vector3f(-0.20F, 1.125F, 0.24375F);
    private static final Vector3f FWD_EAST = new Vector3f(1.0F, 0.0F, 0.0F);
    private static final Vector3f UP = new Vector3f(0.0F, 1.0F, 0.0F);

    /**
     * Reused for every neighbour lookup in renderJarPipes. Its x and z are set per direction and
     * its y is moved in place.
     */
    private static final BlockPos.MutableBlockPos JAR_PROBE =
            new BlockPos.MutableBlockPos();

    /**
     * Squared so it compares directly with the squared camera distance: 40 blocks gives 1600.
     */
    private static final double CREW_SIGHT_SQ = 40.0 * 40.0;

    /**
     * Scratch objects rewritten before each use; SCRATCH_POSE.last() is reset with set(...) every
     * time it is borrowed.
     */
    private static final Quaternionf SCRATCH_QUAT = new Quaternionf();
    private static final PoseStack SCRATCH_POSE = new PoseStack();

    // ------------------------------------------------------------------
    // Baked meshes, rebuilt whenever the block atlas changes.
    // ------------------------------------------------------------------

    private record Meshes(TextureAtlasSprite atlasMark,
            BerBuffers.Baked lower, BerBuffers.Baked head, BerBuffers.Baked coilRing,
            BerBuffers.Baked bracket, BerBuffers.Baked wheel) {}

    /**
     * Null until the first render; replaced as a whole whenever meshes() sees a new atlas.
     */
    private static Meshes meshes;

    /**
     * Uses the brass sprite instance as the atlas identity: after an atlas reload the lookup
     * returns a different object, and the reference compare triggers a rebake of all five meshes.
     * Meshes are baked with light 0 and untinted; draw calls supply the real light and colour.
     */
    private static Meshes meshes() {
        TextureAtlasSprite mark =
                PixelMesh.sprite(MachineParts.BRASS);
        if (meshes == null || meshes.atlasMark() != mark) {
            meshes = new Meshes(
                    mark,
                    BerBuffers.bake(DistillationTowerRenderer::bakeLower),
                    BerBuffers.bake(DistillationTowerRenderer::bakeHead),
                    BerBuffers.bake(DistillationTowerRenderer::bakeCoilRing),
                    BerBuffers.bake((vc, p) -> {
                        // crank standard: column plus the operator's platform
                        PixelMesh.box(vc, p.last(),
                                -0.6F, 14.4F, 3.2F,
                                0.8F, 34.0F, 4.6F,
                                MachineParts.COPPER, -1, 0);
                        MachineParts.platform(vc, p,
                                -5.0F, 1.2F, 17.4F, 2.2F, 5.8F, 13.6F,
                                0.2F, 0);
                    }),
                    BerBuffers.bake((vc, p) ->
                            MachineParts.wheelX(vc, p, 0.0F, 0.0F, 0.0F,
                                    2.4F, 0F, 0)));
        }
        return meshes;
    }

    /**
     * The context is not used; all state is static.
     */
    public DistillationTowerRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Extends 1.1 blocks past the block on x and z to cover the jar pipes (up to 25.6 pixels, or
     * 1.6 blocks, from the block origin) and the golem at x = -0.2. The 3.3 height covers the ice
     * collar top at 50.8 pixels, which is 3.175 blocks.
     */
    @Override
    public AABB getRenderBoundingBox(DistillationTowerBlockEntity be) {
        BlockPos p = be.getBlockPos();
        return new AABB(
                p.getX() - 1.1, p.getY(), p.getZ() - 1.1,
                p.getX() + 2.1, p.getY() + 3.3, p.getZ() + 2.1);
    }

    /**
     * Well beyond the 40-block crew cutoff, so from 40 to 96 blocks the tower draws without golem
     * and crank.
     */
    public int getViewDistance() {
        return 96;
    }

    @Override
    public void render(DistillationTowerBlockEntity be, float partialTick,
            PoseStack pose, MultiBufferSource buffers,
            int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // Without a level or a FACING property nothing is drawn.
        if (level == null || !state.hasProperty(DistillationTowerBlock.FACING)) {
            return;
        }

        BlockPos pos = be.getBlockPos();
        // The model rises about three blocks, so light is sampled one block up for the lower body
        // and two up for the capital and pipes.
        int light = LevelRenderer.getLightCoords(level, pos.above());
        int lightTop = LevelRenderer.getLightCoords(level, pos.above(2));

        // Lerps between the previous and current tick values so motion stays smooth between ticks.
        float work = Mth.lerp(partialTick, be.workPrev, be.work);
        float blood = Mth.lerp(partialTick, be.bloodPrev, be.blood);
        float phase = Mth.lerp(partialTick, be.phasePrev, be.phase);
        // wrap the tick counter so float precision holds up over long sessions
        float time = ((level.getGameTime() + Math.floorMod(pos.asLong(), 53L))
                % 72000L) + partialTick;

        // Also rebakes here if the atlas changed since the last frame.
        Meshes m = meshes();
        RenderType solid =
                RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        VertexConsumer vc = buffers.getBuffer(solid);

        // Pipes run to any adjacent cryo jar.
        boolean piped = renderJarPipes(vc, pose.last(), level, pos, lightTop);
        Direction facing = state.getValue(DistillationTowerBlock.FACING);

        // Crew and crank are close-up detail: skipped beyond 40 blocks
        boolean showCrew = MachineParts.cameraDistSq(pose, 0.5F, 1.5F, 0.5F)
                < CREW_SIGHT_SQ;
        float golemTurn = showCrew
                ? MachineParts.golemTurn(level, pos, facing, 2) : 0.0F;

        // From here on everything is drawn in the facing-rotated frame. The pipes were drawn
        // before this push, so they follow world directions toward the jars rather than the
        // block's facing.
        pose.pushPose();
        Quads.faceModel(pose, facing);
        PoseStack.Pose p = pose.last();

        // static shell: lower section and capital
        m.lower().draw(buffers, solid, p, light, 0);
        // The capital is lit from two blocks up, the lower shell from one.
        m.head().draw(buffers, solid, p, lightTop, 0);

        // valve plinth light: dim red when idle, brighter while working
        float runeGlow = 0.45F + 0.55F * work
                * (0.75F + 0.25F * Mth.sin(time * 0.12F));
        // Packs runeGlow into opaque ARGB, with the int casts truncating. Idle (work 0) gives
        // 0.45, so R=108, G=21, B=18. At full work the glow swings between 0.725 and 1.0, peaking
        // at 240, 48, 40.
        int rune = 0xFF000000
                | ((int) (240.0F * runeGlow) << 16)
                | ((int) (48.0F * runeGlow) << 8)
                | (int) (40.0F * runeGlow);

        // sight tube on the plinth
        MachineParts.plinthSightTube(vc, p, 1.4F, 2.4F, 14.6F, 5.4F, 0.6F,
                rune, work > 0.05F, phase * 3.5F + time * 0.45F, 0.0F,
                light, showCrew);

        // With no jar connected, a short brass stub with an ice end cap is drawn on the stack's
        // low-x side at pipe height.
        if (!piped) {
            PixelMesh.box(vc, p, 2.4F, 48.0F, 6.6F, 6.6F, 50.2F, 9.4F,
                    MachineParts.BRASS, -1, lightTop);
            PixelMesh.box(vc, p, 1.6F, 47.6F, 6.2F, 2.6F, 50.6F, 9.8F,
                    MachineParts.ICE, -1, lightTop);
        }

        // the crank standard, turned with the operator golem
        if (showCrew) {
            // Crank angle in degrees: 14° per unit of phase, held at 0 when work is 0.05 or less.
            float turn = work > 0.05F ? phase * 14.0F : 0.0F;
            PoseStack.Pose bp = SCRATCH_POSE.last();
            // Copies both matrix and normal from the faced pose, clearing any transform left in
            // the scratch pose.
            bp.set(p);
            // Rotates about the block centre so the crank stand turns with the golem; the normal
            // gets the same rotation for lighting.
            if (golemTurn != 0.0F) {
                SCRATCH_QUAT.rotationY(golemTurn * Mth.DEG_TO_RAD);
                bp.pose().rotateAround(SCRATCH_QUAT, 0.5F, 0.5F, 0.5F);
                bp.normal().rotate(SCRATCH_QUAT);
            }
            m.bracket().draw(buffers, solid, bp, light, 0);

            // the crank wheel spins while working, centered at y = 1.5
            SCRATCH_QUAT.rotationX(turn * Mth.DEG_TO_RAD);
            // These transforms stack on the already turned pose, so the wheel follows the golem
            // turn. 1.5 blocks is 24 pixels up, and z 0.24375 is 3.9 pixels, the middle of the
            // stand's 3.2 to 4.6 pixel depth.
            bp.pose()
                    .translate(-0.075F, 1.5F, 0.24375F)
                    .rotate(SCRATCH_QUAT);
            bp.normal().rotate(SCRATCH_QUAT);
            m.wheel().draw(buffers, solid, bp, light, 0);
        }

        // coil ring: baked once, spun and tinted per coil
        renderCoil(vc, buffers, solid, m.coilRing(), p, phase, work, time, blood);

        if (showCrew) {
            // Reuses SCRATCH_POSE, which is safe here because the crank is already drawn.
            renderOperatorGolem(p, buffers, golemTurn, light, work, phase, time);
        }

        // blood vessel + glass bell
        renderBloodAndGlass(pose, p, buffers, light, blood, work, time);
        pose.popPose();
    }

    /**
     * Builds the arm pose from work and phase. It then turns a copy of the faced pose by golemTurn
     * about the block centre and hands the whole scratch stack to the puppet.
     */
    private static void renderOperatorGolem(PoseStack.Pose basePose,
            MultiBufferSource buffers, float golemTurn, int light,
            float work, float phase, float time) {
        // arms reach forward and sway while working, rest lower when idle
        float reach = work > 0.05F ? -1.20F + 0.15F * Mth.sin(phase * 0.7F) : -0.85F;
        CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(
                reach, 0.25F, reach, -0.25F, 0.2F * Mth.sin(time * 0.013F));
        PoseStack.Pose bp = SCRATCH_POSE.last();
        bp.set(basePose);
        if (golemTurn != 0.0F) {
            SCRATCH_QUAT.rotationY(golemTurn * Mth.DEG_TO_RAD);
            bp.pose().rotateAround(SCRATCH_QUAT, 0.5F, 0.5F, 0.5F);
            bp.normal().rotate(SCRATCH_QUAT);
        }
        CopperGolemPuppet.render(SCRATCH_POSE, buffers, light, GOLEM_POS,
                FWD_EAST, UP, 0.45F, new CopperGolemPuppet.Anim(time * 0.1F, false, false, 0.1F), 1, null, arms);
    }

    /**
     * Both blood boxes and the glass go into the translucent buffer. Blood at 0.002 or less skips
     * the liquid, but the bell is always drawn.
     */
    private static void renderBloodAndGlass(PoseStack pose, PoseStack.Pose p,
            MultiBufferSource buffers, int light, float blood, float work,
            float time) {
        VertexConsumer tv = buffers.getBuffer(
                RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        if (blood > 0.002F) {
            float top = bloodLevelY(blood);
            TextureAtlasSprite bloodSprite = PixelMesh.sprite(BLOOD);
            PixelMesh.box(tv, p, 2.8F, 15.1F, 2.8F, 13.2F, top, 13.2F,
                    bloodSprite, 0xE8901018, light);
            // surface swell while working
            float wave = work > 0.05F ? 0.12F * Mth.sin(time * 0.35F) : 0.0F;
            // A thin 0.25-pixel surface layer that bobs ±0.12 pixels while working. It is drawn at
            // full brightness (0x00F000F0) so it glows whatever the local light.
            PixelMesh.box(tv, p, 2.9F, top - 0.25F + wave, 2.9F,
                    13.1F, top + wave, 13.1F,
                    bloodSprite, 0xF0C02838, 0x00F000F0);
        }
        // glass bell, inset slightly from the frame rings
        PixelMesh.box(tv, p, 2.6F, 15.43F, 2.6F, 13.4F, 33.37F, 13.4F,
                MachineParts.GLASS, 0x80F0F4FF, light);
    }

    // ------------------------------------------------------------------
    // Lower section: base, plinth and frame.
    // ------------------------------------------------------------------

    private static void bakeLower(VertexConsumer vc, PoseStack pose) {
        // Baked light is 0; the frame's light is supplied when the mesh is drawn.
        PoseStack.Pose p = pose.last();
        int light = 0;

        // base + plinth
        PixelMesh.box(vc, p, 0.0F, 0.0F, 0.0F, 16.0F, 2.0F, 16.0F,
                MachineParts.DARK, -1, light);
        PixelMesh.box(vc, p, 0.6F, 2.0F, 0.6F, 15.4F, 12.6F, 15.4F,
                MachineParts.BRICK, MachineParts.BRICK_TINT, light);
        PixelMesh.box(vc, p, 0.2F, 12.6F, 0.2F, 15.8F, 14.4F, 15.8F,
                MachineParts.DARK, -1, light);
        // Two valves, each a 1.4-pixel stem sticking out to z = -0.2 with a wider, tinted wheel on
        // top.
        for (float x : PLINTH_VALVE_X) {
            PixelMesh.box(vc, p, x, 7.2F, -0.2F, x + 1.4F, 8.6F, 0.6F,
                    MachineParts.BRASS, -1, light);
            // valve wheel on its stem
            PixelMesh.box(vc, p, x - 0.4F, 8.6F, -0.3F, x + 1.8F, 9.2F, 0.4F,
                    MachineParts.BRASS, 0xFFE8C878, light);
        }
        // pressure gauge on the front face
        float dialBot = 7.4F;
        float dialTop = 11.8F;
        PixelMesh.fitWall(vc, p, 2.2F, 6.6F, dialBot, dialTop, 0.5F,
                MachineParts.GAUGE, -1, light);

        // spigot on the front panel
        PixelMesh.box(vc, p, 4.4F, 5.8F, 0.2F, 5.2F, 6.6F, 0.6F,
                MachineParts.BRASS, -1, light);

        // frame posts + rings
        for (float[] c : FRAME_CORNERS) {
            // Posts run 20 pixels, from 14.4 to 34.4, between the two frame rings.
            PixelMesh.box(vc, p, c[0], 14.4F, c[1], c[0] + 1.4F, 34.4F,
                    c[1] + 1.4F, MachineParts.FRAME, -1, light);
        }
        PixelMesh.box(vc, p, 1.0F, 14.4F, 1.0F, 15.0F, 15.4F, 15.0F,
                MachineParts.FRAME, -1, light);
        PixelMesh.box(vc, p, 1.0F, 33.4F, 1.0F, 15.0F, 34.4F, 15.0F,
                MachineParts.FRAME, -1, light);

    }

    // ------------------------------------------------------------------
    // Capital: banded brass head under a snow cap, ice spikes.
    // ------------------------------------------------------------------

    private static void bakeHead(VertexConsumer vc, PoseStack pose) {
        // Baked light is 0; the light two blocks up is applied at draw time.
        PoseStack.Pose p = pose.last();
        int light = 0;

        // brass head with horizontal bands
        PixelMesh.box(vc, p, 1.6F, 34.4F, 1.6F, 14.4F, 44.0F, 14.4F,
                MachineParts.BRASS, 0xFFD8B880, light);
        // Bands start at 35.4, 37.0, 38.6, 40.2, 41.8 and 43.4: six in all, since the next would
        // be 45.0. The last band's top at 44.1 tucks under the snow cap.
        for (float y = 35.4F; y < 43.5F; y += 1.6F) {
            PixelMesh.box(vc, p, 0.9F, y, 0.9F, 15.1F, y + 0.7F, 15.1F,
                    MachineParts.BRASS, -1, light);
        }
        // snow cap
        PixelMesh.box(vc, p, 0.4F, 44.0F, 0.4F, 15.6F, 45.8F, 15.6F,
                MachineParts.SNOW, -1, light);
        PixelMesh.box(vc, p, 3.6F, 45.8F, 3.6F, 12.4F, 46.6F, 12.4F,
                MachineParts.SNOW, -1, light);
        // icicles hanging from the cap edge
        for (float[] i : HEAD_ICICLES) {
            // Front icicle hangs from y = 44 down by its length: {7.8, 3.0} spans 41.0 to 44.0.
            // The side icicle below spans 41.6 to 44.0.
            PixelMesh.box(vc, p, i[0], 44.0F - i[1], 0.1F,
                    i[0] + 0.7F, 44.0F, 0.8F, MachineParts.ICE, -1, light);
            PixelMesh.box(vc, p, 0.1F, 44.0F - i[1] * 0.8F, i[0],
                    0.8F, 44.0F, i[0] + 0.7F, MachineParts.ICE, -1, light);
        }
        // top stack with ice collar
        PixelMesh.box(vc, p, 6.6F, 46.6F, 6.6F, 9.4F, 50.2F, 9.4F,
                MachineParts.BRASS, -1, light);
        PixelMesh.box(vc, p, 6.2F, 50.2F, 6.2F, 9.8F, 50.8F, 9.8F,
                MachineParts.ICE, -1, light);
    }

    // ------------------------------------------------------------------
    // Fill level + coil ring.
    // ------------------------------------------------------------------

    private static float bloodLevelY(float blood) {
        // Maps blood 0..1 onto 15.1..32.9 pixels, clamped at the top. For example, 0.5 gives 15.1
        // + 8.9 = 24.0.
        return 15.1F + 17.8F * Math.min(1.0F, blood);
    }

    /**
     * Twelve glowing cubes at radius 3.9 pixels around the origin, each step 0.1 pixel higher, so
     * the ring climbs from 0 to 1.1. It is centred on the origin so renderCoil can spin it about
     * its own axis after moving it to the block centre.
     */
    private static void bakeCoilRing(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite glowSprite = PixelMesh.sprite(GLOW);
        for (int i = 0; i < 12; i++) {
            float a = i * Mth.TWO_PI / 12.0F;
            float cx = Mth.cos(a) * 3.9F;
            float cz = Mth.sin(a) * 3.9F;
            float dy = (i / 12.0F) * 1.2F;
            PixelMesh.box(vc, p,
                    cx - 0.75F, dy - 0.45F, cz - 0.75F,
                    cx + 0.75F, dy + 0.45F, cz + 0.75F,
                    glowSprite, -1, 0);
        }
    }

    /**
     * Draws the baked ring five times, one per colour, each moved to its height, spun and tinted
     * at full brightness, then adds the central glowing rod.
     */
    private static void renderCoil(VertexConsumer vc, MultiBufferSource buffers,
            RenderType solid, BerBuffers.Baked coilRing, PoseStack.Pose base, float phase,
            float work, float time, float blood) {
        // coils above the fill level stay dark
        float surface = blood > 0.002F ? bloodLevelY(blood) : COLUMN_BOTTOM;
        PoseStack.Pose cp = SCRATCH_POSE.last();
        for (int k = 0; k < COIL_COLORS.length; k++) {
            // Coil heights in pixels: 17.1, 20.7, 24.3, 27.9 and 31.5.
            float y = 17.1F + k * 3.6F;
            float pulse = 0.5F + 0.5F * Mth.sin(phase * 1.6F - k * 1.2F);
            // Coils above the surface drop to 0.12. Submerged coils range from 0.35 +
            // 0.65·0.25·0.55 ≈ 0.44 (idle, pulse 0) up to 1.0 (full work, pulse 1).
            float b = (y > surface) ? 0.12F
                    : 0.35F + 0.65F * (0.25F + 0.75F * work) * (0.55F + 0.45F * pulse);
            int col = PixelMesh.scaledRgb(COIL_COLORS[k], b);
            // each coil spins, staggered per coil
            SCRATCH_QUAT.rotationY((phase * 22.0F + k * 17.0F) * Mth.DEG_TO_RAD);
            cp.set(base);
            // y is in pixels, so 0.0625 converts it to blocks for the translate.
            cp.pose().translate(0.5F, y * 0.0625F, 0.5F).rotate(SCRATCH_QUAT);
            cp.normal().rotate(SCRATCH_QUAT);
            coilRing.draw(buffers, solid, cp, 0x00F000F0, col);
        }

        // glowing core: dim at idle, bright while working
        float g = 0.2F + 0.5F * work * (0.8F + 0.2F * Mth.sin(time * 0.2F));
        // At idle g = 0.2, giving R=19, G=40, B=51. At full work g ranges 0.5 to 0.7.
        int core = 0xFF000000
                | ((int) (96.0F * g) << 16)
                | ((int) (200.0F * g) << 8)
                | (int) (255.0F * g);
        PixelMesh.box(vc, base, 7.4F, 16.5F, 7.4F, 8.6F, 32.0F, 8.6F,
                PixelMesh.sprite(GLOW), core, 0x00F000F0);
    }

    // ------------------------------------------------------------------
    // Cryo jar pipes: brass and ice runs toward each adjacent jar whose
    // top is clear. Runs mirror symmetrically per side.
    // ------------------------------------------------------------------

    private static boolean renderJarPipes(VertexConsumer vc, PoseStack.Pose p,
            Level level, BlockPos base, int light) {
        // For each horizontal side, a jar qualifies only when its lower half sits level with the
        // tower base and the cell two blocks up in that column is air. Drawn with the unfaced
        // pose, so directions are world axes. Returns whether any pipe was drawn.
        boolean any = false;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            JAR_PROBE.set(base.getX() + d.getStepX(), base.getY(),
                    base.getZ() + d.getStepZ());
            BlockState s = level.getBlockState(JAR_PROBE);
            if (!(s.getBlock() instanceof CryoJarBlock)
                    || s.getValue(CryoJarBlock.HALF) != DoubleBlockHalf.LOWER) {
                continue;
            }
            // x and z stay on the jar column; only the height moves.
            JAR_PROBE.setY(base.getY() + 2);
            if (!level.getBlockState(JAR_PROBE).isAir()) {
                continue;
            }
            // Pipe profile: a run from 1.4 to 14.4 pixels out at stack height, an elbow from 14.4
            // to 17.6, and a downpipe from 47.2 down to 32.4 with an ice collar around 39.
            any = true;
            // horizontal run from the tower top with an ice collar
            pipeRun(vc, p, d, 1.4F, 14.4F, 1.0F, 47.8F, 49.8F,
                    MachineParts.BRASS, -1, light);
            pipeRun(vc, p, d, 7.4F, 8.4F, 1.3F, 47.5F, 50.1F,
                    MachineParts.ICE, -1, light);
            // elbow and downpipe toward the jar
            pipeRun(vc, p, d, 14.4F, 17.6F, 1.6F, 47.2F, 50.4F,
                    MachineParts.BRASS, 0xFFE8C878, light);
            pipeRun(vc, p, d, 14.8F, 17.2F, 1.2F, 32.4F, 47.2F,
                    MachineParts.BRASS, -1, light);
            pipeRun(vc, p, d, 14.6F, 17.4F, 1.4F, 38.6F, 39.4F,
                    MachineParts.ICE, -1, light);
        }
        return any;
    }

    /**
     * Axis-aligned pipe segment spanning {@code u0..u1} pixels out from the
     * block center toward {@code d}, {@code halfW} pixels off the center
     * plane both ways.
     */
    private static void pipeRun(VertexConsumer vc, PoseStack.Pose p, Direction d,
            float u0, float u1, float halfW, float y0, float y1,
            Identifier tex, int tint, int light) {
        // Keeps a0 < a1 on either side of centre. For EAST with u 1.4..14.4 the span is 9.4..22.4;
        // for WEST it is -6.4..6.6.
        float a0 = 8.0F + (d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? u0 : -u1);
        float a1 = 8.0F + (d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? u1 : -u0);
        if (d.getAxis() == Direction.Axis.X) {
            PixelMesh.box(vc, p, a0, y0, 8.0F - halfW, a1, y1, 8.0F + halfW,
                    tex, tint, light);
        } else {
            PixelMesh.box(vc, p, 8.0F - halfW, y0, a0, 8.0F + halfW, y1, a1,
                    tex, tint, light);
        }
    }
}
