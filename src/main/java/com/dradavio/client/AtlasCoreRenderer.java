/*
 * Draws the animated dressing of a powered atlas core block entity. Each frame it first combines
 * the block's light with a light value sampled above the block, cached on the block entity and
 * refreshed once per game tick, and measures the camera distance that decides whether golem
 * puppets and barrels are drawn. An unformed core shows one golem orbiting in a tilted plane. A
 * formed core adds two more orbits, four golems pacing the edges of a square ring, a baked barrel
 * mesh at the ring corners, and full-bright glyph quads that step between hashed grid points on
 * five shell faces. Orbit planes are precomputed once, and the scratch vectors and glyph arrays
 * are static fields that every call overwrites.
 */
package com.dradavio.client;

import com.dradavio.blockentity.AtlasCoreBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.BlockQuads;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the powered atlas core: copper golem puppets orbiting above the block.
 *
 * <p>When the atlas is formed, all three orbits are shown, golems walk the top ring,
 * barrels stand at the corners and glyphs drift across the shell faces.</p>
 */
public class AtlasCoreRenderer extends LegacyBer<AtlasCoreBlockEntity> {

    private static final Identifier GLYPH = Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/atlas_glyph.png");
    /** Number of orbiting golems once the atlas is formed; an unformed atlas shows one. */
    private static final int ORBITS = 3;

    /**
     * Orbit centre height; every orbit is centred on (0.5, CENTER_Y, 0.5) in block-local space.
     */
    private static final float CENTER_Y = 1.28F;
    private static final float ORBIT_RADIUS = 0.62F;
    /** Puppet scale for the orbiting golems. */
    private static final float ORBIT_GOLEM_SCALE = 0.17F;
    /**
     * Height of the ring the four pacing golems walk on.
     */
    private static final float RING_Y = 1.0F;
    /**
     * One leg is WALK_TICKS of walking plus PAUSE_TICKS of pause, 52 + 30 = 82 ticks, and a full
     * there-and-back cycle is two legs, 164 ticks.
     */
    private static final float WALK_TICKS = 52.0F;
    private static final float PAUSE_TICKS = 30.0F;
    private static final int CYCLE_TICKS = 164;
    private static final float CYCLE = CYCLE_TICKS;
    private static final float RING_GOLEM_SCALE = 0.2F;
    /**
     * The x/z corners of a 2x2 square centred on the block. They are listed in order around the
     * square, so each entry and the next one (wrapping) form one edge.
     */
    private static final float[][] CORNERS = {{-0.5F, -0.5F}, {1.5F, -0.5F}, {1.5F, 1.5F}, {-0.5F, 1.5F}};

    /** Grid cells glyphs visit on the side faces. */
    private static final int[][] SIDE_CELLS = {{-1, 0}, {0, 0}, {1, 0}};
    /** Every cell on the 3x3 top, skipping only the central one. */
    private static final int[][] TOP_CELLS = {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
    /** Ticks of movement, then ticks of hold, per glyph step. */
    private static final float GLYPH_MOVE = 40.0F;
    /**
     * Together with GLYPH_MOVE this gives a 70-tick period per glyph step.
     */
    private static final float GLYPH_STAY = 30.0F;
    /** Glyph quad half-size in blocks. */
    private static final float GLYPH_HALF = 0.17F;
    /** Squared camera distances inside which the golem puppets and the corner barrels are drawn. */
    private static final double GOLEM_SIGHT_SQ = 32.0 * 32.0;
    private static final double BARREL_SIGHT_SQ = 40.0 * 40.0;
    /**
     * Indexed by the face number 0..4 used in renderGlyphs: north, south, west, east, then top.
     */
    private static final Direction[] GLYPH_FACES =
            {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP};

    /** The corner barrels of the formed atlas, baked once and re-baked when the block atlas sprite changes. */
    private static BerBuffers.Baked cornerBarrels() {
        // The sprite reference is compared by identity, so a bake made against an older sprite
        // object is detected and rebuilt.
        var barrelMark = PixelMesh.sprite(MachineParts.BRASS);
        if (cornerBarrels == null || cornerBarrelsAtlasMark != barrelMark) {
            cornerBarrelsAtlasMark = barrelMark;
            var barrel = Blocks.BARREL.defaultBlockState();
            cornerBarrels = BerBuffers.bake((vc, p) -> {
                for (var c : CORNERS) {
                    for (int k = 0; k < 2; k++) {
                        p.pushPose();
                        // Each corner gets two stacked barrels (k = 0, 1) at heights 1.09 and
                        // 1.27, pulled slightly toward the centre. For example, corner x -0.5 maps
                        // to 0.5 + (-1.0 * 0.97) = -0.47.
                        p.translate(0.5F + (c[0] - 0.5F) * 0.97F, 1.09F + k * 0.18F,
                                0.5F + (c[1] - 0.5F) * 0.97F);
                        // The yaw varies by level and by corner x, so the stacks look uneven:
                        // corners at x -0.5 start at -20 degrees, and those at x 1.5 start at 60
                        // degrees.
                        p.mulPose(Axis.YP.rotationDegrees(k * 23.0F + c[0] * 40.0F));
                        p.scale(0.18F, 0.18F, 0.18F);
                        // This runs after the scale, so it shifts by half a scaled block and
                        // centres the unit block model on the pivot.
                        p.translate(-0.5D, -0.5D, -0.5D);
                        BlockQuads.draw(p.last(), vc, barrel, 0, OverlayTexture.NO_OVERLAY);
                        p.popPose();
                    }
                }
            });
        }
        return cornerBarrels;
    }
    private static TextureAtlasSprite cornerBarrelsAtlasMark;
    private static BerBuffers.Baked cornerBarrels;

    /** Drop the corner-barrel bake. */
    public static void clearBaked() {
        // Both fields are cleared, so the next cornerBarrels() call bakes again.
        cornerBarrelsAtlasMark = null;
        cornerBarrels = null;
    }

    // Static constants — computed once per class, not per frame
    private static final Vector3f[] ORBIT_U = new Vector3f[ORBITS];
    private static final Vector3f[] ORBIT_V = new Vector3f[ORBITS];
    private static final Vector3f UP = new Vector3f(0, 1, 0);
    // Scratch vectors — reused every frame to avoid allocation
    private static final Vector3f SCRATCH_RADIAL = new Vector3f();
    private static final Vector3f SCRATCH_POS = new Vector3f();
    private static final Vector3f SCRATCH_FWD = new Vector3f();
    private static final float[] GLYPH_A = new float[2];
    private static final float[] GLYPH_B = new float[2];

    static {
        // Each orbit gets its own tilted plane, spanned by U and V
        for (int i = 0; i < ORBITS; i++) {
            // Yaw is i*60 degrees and tilt is 25 + 35*i degrees, giving tilts of 25, 60 and 95. U
            // and V are the rotated X and Z unit axes, so they stay perpendicular and u*cos +
            // v*sin traces a unit circle.
            Quaternionf plane = new Quaternionf().rotateY((float) Math.toRadians(i * 60.0F))
                    .rotateX((float) Math.toRadians(25.0F + i * 35.0F));
            ORBIT_U[i] = plane.transform(new Vector3f(1.0F, 0.0F, 0.0F));
            ORBIT_V[i] = plane.transform(new Vector3f(0.0F, 0.0F, 1.0F));
        }
    }

    public AtlasCoreRenderer(BlockEntityRendererProvider.Context context) {
    }

    public int getViewDistance() {
        return 48;
    }

    @Override
    public AABB getRenderBoundingBox(AtlasCoreBlockEntity be) {
        // The block box is widened by 2.2 horizontally and 2.4 vertically so that it covers the
        // glyph faces at -1.135 and 2.135 as well as the golems above.
        return new AABB(be.getBlockPos()).inflate(2.2D, 2.4D, 2.2D);
    }

    @Override
    public void render(AtlasCoreBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // An unpowered core draws nothing.
        if (!be.isPowered() || be.getLevel() == null) {
            return;
        }

        long gameTime = be.getLevel().getGameTime();
        // Wrapping at 72000 ticks keeps the float small. The orbit speeds are 2.2, 2.7 and 3.2
        // degrees per tick, which give 440, 540 and 640 full turns over 72000 ticks, so the orbits
        // show no jump at the wrap.
        float time = (float) (gameTime % 72000L) + partialTick;
        // The world light lookup happens at most once per game tick, not once per frame.
        if (be.clientLightTick != gameTime) {
            be.clientLightTick = gameTime;
            be.clientAboveLight = LevelRenderer.getLightCoords(be.getLevel(), be.getBlockPos().above());
        }
        // Use the brighter of the block's own light and the light above it, per channel.
        int above = be.clientAboveLight;
        // Each channel takes the larger value. For example, block light 3 with sky 15 here and
        // block 12 with sky 10 above gives block 12 and sky 15.
        light = LightCoordsUtil.pack(
                Math.max(LightCoordsUtil.block(light), LightCoordsUtil.block(above)),
                Math.max(LightCoordsUtil.sky(light), LightCoordsUtil.sky(above)));

        // Gate the heavy puppets by distance from the camera.
        double distSq = MachineParts.cameraDistSq(pose, 0.5F, 1.0F, 0.5F);
        // Squared distances are compared so no square root is needed.
        boolean showGolems = distSq < GOLEM_SIGHT_SQ;
        if (showGolems) {
            renderOrbits(be, time, pose, buffers, light);
        }
        if (be.isFormed()) {
            // Corner barrels reach a little further than the golems.
            if (distSq < BARREL_SIGHT_SQ) {
                // The barrel mesh is drawn from the shared bake, so no quads are rebuilt per
                // frame.
                cornerBarrels().draw(buffers, Sheets.cutoutBlockSheet(), pose.last(), light, 0);
            }
            if (showGolems) {
                renderRingGolems(gameTime, partialTick, pose, buffers, light);
            }
            // Glyphs have no distance gate; renderGlyphs skips faces that are not visible.
            renderGlyphs(gameTime, partialTick, time, pose, buffers);
        }
    }

    private static void renderOrbits(AtlasCoreBlockEntity be, float time, PoseStack pose,
                                     MultiBufferSource buffers, int light) {
        // Only the first orbit plane is used until the atlas is formed.
        int count = be.isFormed() ? ORBITS : 1;
        for (int i = 0; i < count; i++) {
            Vector3f u = ORBIT_U[i];
            Vector3f v = ORBIT_V[i];
            // Each golem runs at its own speed (2.2, 2.7 or 3.2 degrees per tick) and starts 120
            // degrees after the previous one.
            float angle = (float) Math.toRadians(time * (2.2F + i * 0.5F) + i * 120.0F);
            float ca = Mth.cos(angle);
            float sa = Mth.sin(angle);

            // Radial direction: u*cos + v*sin (no allocation)
            SCRATCH_RADIAL.set(
                    u.x * ca + v.x * sa,
                    u.y * ca + v.y * sa,
                    u.z * ca + v.z * sa);

            // Orbit position
            SCRATCH_POS.set(
                    0.5F + SCRATCH_RADIAL.x * ORBIT_RADIUS,
                    CENTER_Y + SCRATCH_RADIAL.y * ORBIT_RADIUS,
                    0.5F + SCRATCH_RADIAL.z * ORBIT_RADIUS);

            // Tangent direction: -u*sin + v*cos (no allocation)
            SCRATCH_FWD.set(
                    -u.x * sa + v.x * ca,
                    -u.y * sa + v.y * ca,
                    -u.z * sa + v.z * ca);

            // Arc length travelled drives the walk animation.
            float arc = angle * ORBIT_RADIUS;
            // The arc length in blocks, times 14, is the walk phase. The radial direction is
            // passed where the ring golems pass UP, so an orbiting golem's up points away from the
            // orbit centre.
            CopperGolemPuppet.render(pose, buffers, light, SCRATCH_POS, SCRATCH_FWD, SCRATCH_RADIAL,
                    ORBIT_GOLEM_SCALE, arc * 14.0F, true, false, 0.0F, i);
        }
    }

    private static void renderRingGolems(long gameTime, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // floorMod keeps the cycle base in [0, 164) even for negative game times; partialTick is
        // then added for smooth motion.
        float cycleBase = (Math.floorMod(gameTime, CYCLE_TICKS) + partialTick);
        for (int s = 0; s < 4; s++) {
            float[] a = CORNERS[s];
            float[] b = CORNERS[(s + 1) % 4];
            float dx = b[0] - a[0];
            float dz = b[1] - a[1];
            // Every edge is 2 blocks long. (ox, oz) = (dz, -dx) is the outward normal: the north
            // edge has direction (1, 0), so its normal is (0, -1).
            float len = Mth.sqrt(dx * dx + dz * dz);
            dx /= len;
            dz /= len;
            float ox = dz;
            float oz = -dx;
            // Padding keeps the golem 0.28 blocks from each corner, where the barrels stand.
            float pad = 0.28F;

            // The four golems are offset by 41 ticks, a quarter of the cycle, so they are out of
            // step.
            float t = (cycleBase + s * 41.0F) % CYCLE;
            // During the first 82 ticks the golem walks from a to b; during the second 82 it walks
            // back from b to a with the direction reversed.
            boolean forwardLeg = t < CYCLE / 2.0F;
            float leg = forwardLeg ? t : t - CYCLE / 2.0F;
            float fromX = forwardLeg ? a[0] : b[0];
            float fromZ = forwardLeg ? a[1] : b[1];
            float sx = forwardLeg ? dx : -dx;
            float sz = forwardLeg ? dz : -dz;

            boolean walking = leg < WALK_TICKS;
            float run = walking ? leg / WALK_TICKS : 1.0F;
            // Walking spans from pad to len - pad, that is 0.28 to 1.72. For example, leg 26 gives
            // run 0.5 and dist 0.28 + 1.44 * 0.5 = 1.0, the middle of the edge.
            float dist = pad + (len - pad * 2.0F) * run;
            float px = fromX + sx * dist + ox * 0.14F;
            float pz = fromZ + sz * dist + oz * 0.14F;

            float bow = 0.0F;
            boolean carrying = true;
            if (!walking) {
                // k runs from 0 to 1 across the pause. The bow peaks at 1 halfway through, and
                // carrying is off only in the middle 30% of the pause.
                float k = (leg - WALK_TICKS) / PAUSE_TICKS;
                bow = Mth.sin(Mth.PI * k);
                carrying = k < 0.35F || k > 0.65F;
            }

            // Lifted 0.005 above the ring surface.
            SCRATCH_POS.set(px, RING_Y + 0.005F, pz);
            SCRATCH_FWD.set(sx, 0, sz);
            CopperGolemPuppet.render(pose, buffers, light, SCRATCH_POS, SCRATCH_FWD,
                    UP, RING_GOLEM_SCALE, leg * 0.5F + (float) s, walking, carrying, bow, s);
        }
    }

    /**
     * Glyphs drifting across the four sides and the top of the formed shell. The buffer is only
     * fetched once a face is visible. Each glyph moves from one random grid cell to the next, then holds.
     */
    private static void renderGlyphs(long gameTime, float partialTick, float pulseTime, PoseStack pose, MultiBufferSource buffers) {
        // The buffer stays null and is fetched only when the first visible face is found.
        VertexConsumer glyph = null;
        PoseStack.Pose p = pose.last();
        double period = GLYPH_MOVE + GLYPH_STAY;
        double clock = gameTime + partialTick;
        // e lifts the top glyphs just above the surface. es pushes the side planes 0.135 beyond
        // the ring edges, to -1.135 and 2.135.
        float e = 0.004F;
        float es = 0.135F;
        for (int face = 0; face < 5; face++) {
            // Centre of face's plane for the visibility test: north and south set z, west and east
            // set x, and the top sets y.
            float cx = face == 2 ? -1.0F - es : face == 3 ? 2.0F + es : 0.5F;
            float cy = face == 4 ? 1.0F + e : 0.5F;
            float cz = face == 0 ? -1.0F - es : face == 1 ? 2.0F + es : 0.5F;
            if (!MachineParts.isFaceVisible(pose, cx, cy, cz, GLYPH_FACES[face], -0.15D)) {
                continue;
            }
            if (glyph == null) {
                glyph = buffers.getBuffer(RenderTypes.eyes(GLYPH));
            }
            // A 17-tick offset per face keeps the faces from stepping together.
            double bf = clock + face * 17.0D;
            long order = (long) Math.floor(bf / period);
            // order is the step index. kk takes the first 40 ticks of each 70-tick period as a 0
            // to 1 move and then holds at 1. For example, bf 90 gives order 1, remainder 20 and an
            // input of 0.5.
            float kk = PixelMesh.smoothstep(Mth.clamp((float) ((bf - order * period) / GLYPH_MOVE), 0.0F, 1.0F));
            // Step n ends at point n+1 and step n+1 starts at that same point, so the glyph path
            // has no jumps.
            glyphPoint(face, order, GLYPH_A);
            glyphPoint(face, order + 1L, GLYPH_B);
            float gu = Mth.lerp(kk, GLYPH_A[0], GLYPH_B[0]);
            float gv = Mth.lerp(kk, GLYPH_A[1], GLYPH_B[1]);
            // Alpha pulses between 145 and 255.
            int ga = (int) (200.0F + 55.0F * Mth.sin(pulseTime * 0.15F + face));
            // White RGB with the pulsing alpha in the top byte.
            int c = Mth.clamp(ga, 0, 255) << 24 | 0xFFFFFF;
            switch (face) {
                // The arguments are centre, right vector, up vector and normal. On the sides, gu
                // runs along the face and gv is the height. Side cells have a row of 0, so gv
                // stays within 0.25 to 0.75.
                case 0 -> glyphQuad(glyph, p, gu, gv, -1.0F - es, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, -1.0F, c);
                case 1 -> glyphQuad(glyph, p, gu, gv, 2.0F + es, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, c);
                case 2 -> glyphQuad(glyph, p, -1.0F - es, gv, gu, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, -1.0F, 0.0F, 0.0F, c);
                case 3 -> glyphQuad(glyph, p, 2.0F + es, gv, gu, 0.0F, 0.0F, -1.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, c);
                // The top face maps gu to x and gv to z. Its up vector is -z, and the quad faces
                // +y.
                default -> glyphQuad(glyph, p, gu, 1.0F + e, gv, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 1.0F, 0.0F, c);
            }
        }
    }

    private static float rnd(int face, long node, int salt) {
        // The inputs are mixed with odd 64-bit multipliers, then xor-shift and multiply rounds.
        // The top 24 bits divided by 2^24 give a value in [0, 1) that depends only on face, node
        // and salt.
        long s = face * -7046029254386353131L ^ node * -4417276706812531889L ^ salt * 1609587929392839161L;
        s ^= s >>> 31;
        s *= -4658895280553007687L;
        s ^= s >>> 29;
        return (int) (s >>> 40) / 16777216.0F;
    }

    /** A random point inside a random grid cell of this face's plane, fixed per face and step. */
    private static void glyphPoint(int face, long node, float[] out) {
        int[][] cells = face == 4 ? TOP_CELLS : SIDE_CELLS;
        // The modulo keeps the index within the array even if float rounding lifts the product to
        // cells.length.
        int[] c = cells[(int) (rnd(face, node, 1) * cells.length) % cells.length];
        // The point lands in the middle half of the cell, c + 0.25 to c + 0.75, so it spans -0.75
        // to 1.75 across the three columns.
        out[0] = c[0] + 0.25F + 0.5F * rnd(face, node, 2);
        out[1] = c[1] + 0.25F + 0.5F * rnd(face, node, 3);
    }

    private static void glyphQuad(VertexConsumer glyph, PoseStack.Pose p, float cx, float cy, float cz,
                                  float rx, float ry, float rz, float ux, float uy, float uz,
                                  float nx, float ny, float nz, int argb) {
        // The quad corners, in order, are -right+up, -right-up, +right-up and +right+up, with UVs
        // (0,0), (0,1), (1,1) and (1,0). Each side is 0.34 blocks long.
        float hrX = rx * GLYPH_HALF;
        float hrY = ry * GLYPH_HALF;
        float hrZ = rz * GLYPH_HALF;
        float huX = ux * GLYPH_HALF;
        float huY = uy * GLYPH_HALF;
        float huZ = uz * GLYPH_HALF;
        glyph.addVertex(p, cx - hrX + huX, cy - hrY + huY, cz - hrZ + huZ)
                .setColor(argb).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT).setNormal(p, nx, ny, nz);
        glyph.addVertex(p, cx - hrX - huX, cy - hrY - huY, cz - hrZ - huZ)
                .setColor(argb).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT).setNormal(p, nx, ny, nz);
        glyph.addVertex(p, cx + hrX - huX, cy + hrY - huY, cz + hrZ - huZ)
                .setColor(argb).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT).setNormal(p, nx, ny, nz);
        glyph.addVertex(p, cx + hrX + huX, cy + hrY + huY, cz + hrZ + huZ)
                .setColor(argb).setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT).setNormal(p, nx, ny, nz);
    }
}
