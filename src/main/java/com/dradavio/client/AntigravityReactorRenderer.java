/*
 * Draws a reactor machine in machine pixels (1/16 block) on a 48-pixel footprint centred at (24,
 * 24). bakeStatic and bakeRunes write fixed geometry into a caller's vertex consumer. render draws
 * the prebuilt meshes from JarWholeRenderer.Meshes and animates everything else from time, fill,
 * on, crew, detail and altarDy. Its steps run in this order: rings, top hand wheels, crew,
 * snowballs, altar bracers, and last the floating sphere with its shards. The altar tier altarDy
 * sets the sphere's rest height, ring scale, radius cap, shard band and bracer layout; values
 * other than 4 to 7 use defaults. Every method shares static scratch vectors, a matrix, a
 * quaternion and a pose, so calls must stay on one thread and use each result before the next call
 * overwrites it.
 */
package com.dradavio.client;

import com.dradavio.client.render.GlowTypes;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The antigravity reactor: containment sphere, rings and crew. */
final class AntigravityReactorRenderer {
    /**
     * Iron golem texture, drawn through its own entityCutout render type in renderIronGolem rather
     * than the block atlas.
     */
    private static final Identifier IRON_GOLEM_TEX = Identifier.withDefaultNamespace("textures/entity/iron_golem/iron_golem.png");
    /**
     * Planks sprite for the wooden shaft of the bracer poles.
     */
    private static final Identifier POLE_WOOD = PixelMesh.mcBlock("spruce_planks");
    /**
     * Centre of the 48-pixel footprint; the block-unit pivot 1.5 used with rotateAround is the
     * same point, since 24 / 16 = 1.5.
     */
    private static final float CENTER_X = 24f;
    private static final float CENTER_Z = 24f;
    /**
     * Rest height of the sphere when altarDy is not 4 to 7.
     */
    private static final float SPHERE_Y = 60f;
    private static final float GOLEM_SCALE = 0.36f;
    private static final float SNOWMAN_SCALE = 0.42f;
    /**
     * 1/√2, so a diagonal facing such as (-1/√2, 1/√2) has unit length.
     */
    private static final float INV_SQRT2 = 0.70710677f;
    private static final int SHARD_COUNT = 10;
    /**
     * Each entry is {x, length}: an icicle 0.7 wide hanging down from y 29.6. For example {8, 3}
     * spans x 8 to 8.7 and y 26.6 to 29.6.
     */
    private static final float[][] BASE_ICICLES = {{3, 2.2f}, {8, 3}, {14, 1.6f}, {21, 2.6f}, {30, 1.8f}, {38, 3.2f}, {44, 2}};
    /**
     * Each entry is {x, z} on the roof. The same points place the snow mounds, the snowmen and the
     * snowballs' starting points. renderFrostSnowballs reads exactly the first two entries, so
     * this array needs at least two.
     */
    private static final float[][] SNOW_VENTS = {{39, 4}, {5, 39}};
    /**
     * X centres of the 1.6-wide brackets over the base pipe on each side.
     */
    private static final float[] SIDE_PIPE_BRACKETS_X = {6, 16, 32, 42};

    /**
     * Point that the snowman's right hand is lerped to from SnowmanPuppet.REST_RIGHT, reaching it
     * at the peak of a throw.
     */
    private static final Vector3f THROW_TARGET = new Vector3f(-8, 19, 6);
    /**
     * Passed as the up vector of the bracer golems, so they hang inverted below the altar.
     */
    private static final Vector3f DOWN = new Vector3f(0, -1, 0);

    // Main-thread scratch.
    private static final Vector3f SCRATCH_POS = new Vector3f();
    private static final Vector3f SCRATCH_FWD = new Vector3f();
    private static final Vector3f SCRATCH_HAND = new Vector3f();
    private static final Vector3f SCRATCH_OFF = new Vector3f();
    /**
     * The matrix and the quaternion are used by both renderBracePole and poseArm; each call
     * overwrites them.
     */
    private static final Matrix3f SCRATCH_MAT = new Matrix3f();
    private static final Quaternionf SCRATCH_QUAT = new Quaternionf();
    /**
     * Reused copy of the caller's last pose, so the brace pole's transform never pushes onto or
     * alters the caller's stack.
     */
    private static final PoseStack SCRATCH_POSE = new PoseStack();

    private AntigravityReactorRenderer() {}

    /**
     * Writes the reactor shell with light 0: a dark plinth, a brick body up to y 29.6, and a
     * tinted brick band up to REACTOR_TOP. The four sides come from bakeSides, followed by corner
     * snow and a dark deck plate.
     */
    static void bakeStatic(VertexConsumer vc, PoseStack pose, boolean detail) {
        PoseStack.Pose p = pose.last();
        int light = 0;
        float top = JarWholeRenderer.REACTOR_TOP;
        PixelMesh.box(vc, p, 0.3f, 0, 0.3f, 47.7f, 1.8f, 47.7f, MachineParts.DARK, -1, light);
        PixelMesh.box(vc, p, 0.8f, 1.8f, 0.8f, 47.2f, 29.6f, 47.2f, MachineParts.BRICK, MachineParts.BRICK_TINT, light);
        PixelMesh.box(vc, p, 0.4f, 29.6f, 0.4f, 47.6f, top, 47.6f, MachineParts.BRICK, 0xFFE0B8A8, light);
        bakeSides(vc, pose, detail, light);
        JarWholeRenderer.cornerSnow(vc, p, 48f, top, detail, light);
        PixelMesh.box(vc, p, 11, top, 11, 37, top + 0.3f, 37, MachineParts.DARK, -1, light);
        // Everything below is drawn only for the detailed version.
        if (!detail) return;
        // Icicles hang only on the face at z 0.2 to 0.9.
        for (float[] i : BASE_ICICLES)
            PixelMesh.box(vc, p, i[0], 29.6f - i[1], 0.2f, i[0] + 0.7f, 29.6f, 0.9f, MachineParts.ICE, -1, light);
        // Each pair is a brass foot with a copper post 5 tall. The posts are centred at (24, 6.2),
        // (41.8, 24) and (6.2, 24).
        PixelMesh.box(vc, p, 22, top, 4.4f, 26, top + 0.6f, 8, MachineParts.BRASS, MachineParts.DIM_BRASS, light);
        PixelMesh.box(vc, p, 23.4f, top, 5.6f, 24.6f, top + 5, 6.8f, MachineParts.COPPER, -1, light);
        PixelMesh.box(vc, p, 40, top, 22, 43.6f, top + 0.6f, 26, MachineParts.BRASS, MachineParts.DIM_BRASS, light);
        PixelMesh.box(vc, p, 41.2f, top, 23.4f, 42.4f, top + 5, 24.6f, MachineParts.COPPER, -1, light);
        PixelMesh.box(vc, p, 4.4f, top, 22, 8, top + 0.6f, 26, MachineParts.BRASS, MachineParts.DIM_BRASS, light);
        PixelMesh.box(vc, p, 5.6f, top, 23.4f, 6.8f, top + 5, 24.6f, MachineParts.COPPER, -1, light);
        // Two crossed snow slabs per vent, 6 by 5.2 and 3.2 by 6, stacked 0.5 apart, form one
        // mound.
        for (float[] v : SNOW_VENTS) {
            PixelMesh.box(vc, p, v[0] - 3, top, v[1] - 2.6f, v[0] + 3, top + 0.5f, v[1] + 2.6f, MachineParts.SNOW, -1, light);
            PixelMesh.box(vc, p, v[0] - 1.6f, top + 0.5f, v[1] - 3, v[0] + 1.6f, top + 0.9f, v[1] + 3, MachineParts.SNOW, -1, light);
        }
    }

    /**
     * Writes a rune panel on each of the four sides, turned in quarter turns about the centre,
     * plus one rune quad lying on top at y 31.9 across x and z 13 to 35. Unlike bakeStatic, it
     * takes no light or detail argument.
     */
    static void bakeRunes(VertexConsumer vc, PoseStack pose) {
        for (int side = 0; side < 4; side++) {
            pose.pushPose();
            // The pivot (1.5, 0, 1.5) in blocks is pixel (24, 0, 24), so each quarter turn carries
            // the panel to the next face.
            pose.rotateAround(Axis.YP.rotationDegrees(side * 90f), 1.5f, 0, 1.5f);
            PixelMesh.fitWall(vc, pose.last(), 13.4f, 15, 34.6f, 25.6f, 0.25f, MachineParts.RUNES_WIDE, -1, 0);
            pose.popPose();
        }
        TextureAtlasSprite s = PixelMesh.sprite(MachineParts.RUNES);
        float wy = 31.9f;
        // Corners run around the square at height wy, with colour -1, light 0 and an upward normal
        // (0, 1, 0).
        PixelMesh.quad(vc, pose.last(), 13, wy, 35, 35, wy, 35, 35, wy, 13, 13, wy, 13,
                s.getU0(), s.getV0(), s.getU1(), s.getV1(), -1, 0, 0, 1, 0);
    }

    /**
     * Draws one frame of the reactor. fill drives the sphere radius only while on is true. crew
     * adds the golems, snowmen, snowballs and bracers. detail picks the near meshes and adds the
     * small parts.
     */
    static void render(PoseStack pose, MultiBufferSource buffers, JarWholeRenderer.Meshes meshes,
                       CryoJarRenderer.IronGolemParts ironGolem, int light, int bracerLight, float time, float fill,
                       boolean on, boolean crew, boolean detail, int altarDy) {
        RenderType solid = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        // Runes are full-bright while running, otherwise ambient-lit like the body.
        int runeLight = on ? LightTexture.FULL_BRIGHT : light;
        int rune = MachineParts.cyanRuneColor(time, on);
        (detail ? meshes.reactorNear() : meshes.reactorFar()).draw(buffers, solid, pose.last(), light, 0);
        meshes.reactorRunes().draw(buffers, solid, pose.last(), runeLight, rune);

        // Sphere height, ring scale and size limit depend on the altar tier.
        float baseSphereY = sphereBaseY(altarDy);
        float gimbalScale = gimbalScale(altarDy);
        float maxRadius = maxSphereRadius(altarDy);
        // The radius grows with the cube root of fill. fill 1 gives 4 + 7.4 = 11.4, and fill 0.125
        // gives 4 + 7.4 × 0.5 = 7.7, which tier 6 caps to 7.5. Every cap is at least 4.1, so an
        // idle sphere is always 3.
        float sphereRadius = on ? Math.min(4f + 7.4f * (float) Math.cbrt(fill), maxRadius) : Math.min(3f, maxRadius);
        // Smaller bob on the lower altar tiers.
        float bobAmp = altarDy == 4 ? 0.4f : altarDy == 5 ? 0.55f : 0.8f;
        // bobWave is also passed to the bracers, so their lean and arm flex follow the same wave
        // as the sphere.
        float bobWave = Mth.sin(time * 0.03f);
        // Faint shudder while the altar bracers hold the sphere.
        float braceTremor = altarDy >= 4 && on ? 0.10f * Mth.sin(time * 0.22f) : 0;
        float sphereY = baseSphereY + bobAmp * bobWave + braceTremor;

        // Rings are placed at baseSphereY, not sphereY, so they hold still while the sphere bobs
        // inside them.
        renderRingsAndGimbal(pose, buffers, meshes, solid, light, runeLight, rune, time, on, detail, baseSphereY, gimbalScale);
        float turn = MachineParts.valveTurnAngle(time, on);
        // The hand wheels share the turn angle that renderCrew uses for the copper golems' reach,
        // keeping arms and wheels in step.
        if (detail) renderHandWheels(buffers.getBuffer(solid), pose, light, time, turn, on);
        if (crew) {
            renderCrew(pose, buffers, ironGolem, light, time, turn, on);
            // The snowballs aim at the sphere's rest height, not its bobbing height.
            renderFrostSnowballs(buffers.getBuffer(solid), pose.last(), time, on, light, baseSphereY, altarDy);
            // The bracers only appear while running on the altar tiers.
            if (on && altarDy >= 4)
                renderAltarBracers(pose, buffers, solid, bracerLight, time, altarDy, sphereY, sphereRadius, bobWave);
        }

        // The sphere and shards come last and use the bobbed sphereY together with the tier's ring
        // scale.
        renderSphereAndShards(pose, buffers, meshes, solid, light, time, on, altarDy, sphereY, sphereRadius, gimbalScale);
    }

    /** Rest height of the sphere/ring deck at this altar tier. */
    private static float sphereBaseY(int altarDy) {
        // Tiers 4 to 7 have their own rest heights; any other value falls back to SPHERE_Y (60).
        return switch (altarDy) {
            case 4 -> 55.2f;
            case 5 -> 39.8f;
            case 6 -> 47.0f;
            case 7 -> 54.0f;
            default -> SPHERE_Y;
        };
    }

    /** Scale of the ring assembly at this altar tier. */
    private static float gimbalScale(int altarDy) {
        return switch (altarDy) {
            case 4 -> 0.34f;
            case 5 -> 0.38f;
            case 6 -> 0.68f;
            case 7 -> 0.96f;
            default -> 1f;
        };
    }

    /** The widest the sphere can grow at this tier (charged, at full fill). */
    private static float maxSphereRadius(int altarDy) {
        // The default cap of 11.4 equals 4 + 7.4 at fill 1, so on default tiers the cap only binds
        // when fill is above 1.
        return switch (altarDy) {
            case 4 -> 4.1f;
            case 5 -> 4.5f;
            case 6 -> 7.5f;
            case 7 -> 10.8f;
            default -> 11.4f;
        };
    }

    /**
     * For each quarter turn about the centre, draws a dark panel in a brass frame with four corner
     * studs. With detail it also adds a gauge, a copper pipe along the base with brackets, and a
     * vertical copper pipe at x 40.4 to 42.6.
     */
    private static void bakeSides(VertexConsumer vc, PoseStack pose, boolean detail, int light) {
        for (int side = 0; side < 4; side++) {
            pose.pushPose();
            pose.rotateAround(Axis.YP.rotationDegrees(side * 90f), 1.5f, 0, 1.5f);
            PoseStack.Pose p = pose.last();
            PixelMesh.box(vc, p, 12, 13.6f, 0.5f, 36, 27, 0.82f, MachineParts.DARK, -1, light);
            PixelMesh.box(vc, p, 11.4f, 13, 0.3f, 36.6f, 13.6f, 0.82f, MachineParts.BRASS, MachineParts.DIM_BRASS, light);
            PixelMesh.box(vc, p, 11.4f, 27, 0.3f, 36.6f, 27.6f, 0.82f, MachineParts.BRASS, MachineParts.DIM_BRASS, light);
            PixelMesh.box(vc, p, 11.4f, 13.6f, 0.3f, 12.2f, 27, 0.82f, MachineParts.BRASS, MachineParts.DIM_BRASS, light);
            PixelMesh.box(vc, p, 35.8f, 13.6f, 0.3f, 36.6f, 27, 0.82f, MachineParts.BRASS, MachineParts.DIM_BRASS, light);
            // Studs sit just inside the four corners of the brass frame.
            for (float[] b : new float[][]{{11.55f, 13.15f}, {35.95f, 13.15f}, {11.55f, 27.05f}, {35.95f, 27.05f}})
                PixelMesh.box(vc, p, b[0], b[1], 0.16f, b[0] + 0.5f, b[1] + 0.5f, 0.32f, MachineParts.BRASS, MachineParts.LIGHT_BRASS, light);
            if (detail) {
                PixelMesh.fitWall(vc, p, 3, 18, 9, 24, 0.45f, MachineParts.GAUGE, -1, light);
                PixelMesh.box(vc, p, 4, 2.4f, 0.2f, 44, 4.6f, 0.8f, MachineParts.COPPER, -1, light);
                for (float x : SIDE_PIPE_BRACKETS_X)
                    PixelMesh.box(vc, p, x - 0.8f, 1.8f, 0, x + 0.8f, 5.2f, 0.9f, MachineParts.BRASS, MachineParts.DIM_BRASS, light);
                PixelMesh.box(vc, p, 40.4f, 4.6f, 0.2f, 42.6f, 12, 0.8f, MachineParts.COPPER, -1, light);
            }
            pose.popPose();
        }
    }

    /**
     * Draws the rings as nested pose transforms, so each later ring inherits the rotations applied
     * before it.
     */
    private static void renderRingsAndGimbal(PoseStack pose, MultiBufferSource buffers, JarWholeRenderer.Meshes meshes,
                                             RenderType solid, int light, int runeLight, int rune, float time,
                                             boolean on, boolean detail, float baseSphereY, float gimbalScale) {
        // With the machine off, spin is 0 and every ring holds its rest angle. Running, the collar
        // turns at -0.25, the low ring at 0.5 and the upper assembly at 0.35 degrees per time
        // unit.
        float spin = on ? time : 0;
        if (detail) {
            pose.pushPose();
            // 2.01875 blocks is 32.3 pixels. The collar turns the opposite way at half the low
            // ring's rate.
            pose.translate(1.5f, 2.01875f, 1.5f);
            pose.mulPose(Axis.YP.rotationDegrees(-spin * 0.25f));
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            meshes.collar().draw(buffers, solid, pose.last(), light, 0);
            pose.popPose();
        }

        pose.pushPose();
        // 2.4375 blocks is 39 pixels.
        pose.translate(1.5f, 2.4375f, 1.5f);
        pose.mulPose(Axis.YP.rotationDegrees(spin * 0.5f));
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        meshes.lowRing().draw(buffers, solid, pose.last(), light, 0);
        pose.popPose();

        pose.pushPose();
        // The rest height is converted from pixels to blocks. The scale below shrinks the whole
        // upper assembly around this point.
        pose.translate(1.5f, baseSphereY * 0.0625f, 1.5f);
        // The orbit row sits at the sphere's rest height, scaled per tier.
        if (gimbalScale != 1f) pose.scale(gimbalScale, gimbalScale, gimbalScale);
        pose.mulPose(Axis.YP.rotationDegrees(spin * 0.35f));
        meshes.outerRing().draw(buffers, solid, pose.last(), light, 0);
        meshes.outerRunes().draw(buffers, solid, pose.last(), runeLight, rune);
        // The level ring is the outer ring's frame tipped 90° about X.
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        (detail ? meshes.levelRing() : meshes.levelRingFar()).draw(buffers, solid, pose.last(), light, 0);
        // The inner ring keeps the outer Y spin and the 90° tilt, and adds its own X spin offset
        // by 35°, so it tumbles inside the level ring.
        pose.mulPose(Axis.XP.rotationDegrees(spin * 0.7f + 35f));
        meshes.innerRing().draw(buffers, solid, pose.last(), light, 0);
        pose.popPose();
    }

    /**
     * Draws three wheels on the roof, the third turning opposite to the first two. It then draws
     * one wheel per side, each with its turn phase shifted by 23 time units per side so the four
     * don't turn in unison.
     */
    private static void renderHandWheels(VertexConsumer vc, PoseStack pose, int light, float time, float turn, boolean on) {
        MachineParts.wheelX(vc, pose, 22.8f, 35.6f, 6.2f, 2.2f, turn, light);
        MachineParts.wheelX(vc, pose, 40.6f, 35.6f, 24, 2.2f, turn, light);
        MachineParts.wheelX(vc, pose, 7.4f, 35.6f, 24, 2.2f, -turn, light);
        for (int side = 0; side < 4; side++) {
            pose.pushPose();
            pose.rotateAround(Axis.YP.rotationDegrees(side * 90f), 1.5f, 0, 1.5f);
            MachineParts.wheelZ(vc, pose, 41.5f, 13, 0.05f, 2.4f, MachineParts.valveTurnAngle(time + side * 23f, on), light);
            pose.popPose();
        }
    }

    /**
     * Draws the sphere, then, only while running, ten shards spiralling upward around it through
     * the translucent buffer.
     */
    private static void renderSphereAndShards(PoseStack pose, MultiBufferSource buffers, JarWholeRenderer.Meshes meshes,
                                              RenderType solid, int light, float time, boolean on, int altarDy,
                                              float sphereY, float radius, float gimbalScale) {
        pose.pushPose();
        pose.translate(1.5f, sphereY * 0.0625f, 1.5f);
        pose.mulPose(Axis.YP.rotationDegrees(time * 0.6f));
        // The ball mesh is scaled by the radius in all three axes, after a steady Y spin of 0.6
        // degrees per time unit.
        pose.scale(radius, radius, radius);
        (on ? meshes.ballCryo() : meshes.ballIce()).draw(buffers, solid, pose.last(),
                on ? LightTexture.FULL_BRIGHT : light, 0);
        pose.popPose();

        // No shards while the sphere is off.
        if (!on) return;

        // Shards drift upward through a band that depends on the altar tier,
        // circling the centre.
        float shardMinY = altarDy == 4 ? 49 : altarDy >= 5 ? 34.4f : 37.4f;
        // On tiers 5 and up, the band stops 2.5 below (altarDy - 2) × 16. Tier 5 gives 48 - 2.5 -
        // 34.4 = 11.1 and tier 7 gives 43.1. The max keeps the band at least 8 tall.
        float shardSpanY = altarDy == 4 ? 13f
                : altarDy >= 5 ? Math.max(8f, (altarDy - 2) * 16f - 2.5f - shardMinY)
                : 52f;
        // Shard orbits shrink with the ring scale, except on tier 4, which uses a fixed 0.55.
        float radialScale = altarDy == 4 ? 0.55f : gimbalScale;
        VertexConsumer tv = buffers.getBuffer(JarWholeRenderer.clearType(GlowTypes.shaderPackActive()));
        PoseStack.Pose t = pose.last();
        for (int i = 0; i < SHARD_COUNT; i++) {
            // With non-negative time, k is each shard's progress up the band. It wraps from 1 back
            // to 0, so a shard reappears at the bottom. The 0.137 step per index staggers the ten
            // shards.
            float k = (time * 0.006f + i * 0.137f) % 1f;
            // A step of 2.399 radians per index (near the golden angle) spreads the shards around
            // the circle, which drifts slowly with time.
            float a = i * 2.399f + time * 0.012f;
            // (i × 0.37) % 1 runs 0, 0.37, 0.74, 0.11, and so on, giving orbit radii from 9 to 17
            // before radialScale. For i = 1 the radius is 9 + 8 × 0.37 = 11.96.
            float r = (9f + 8f * ((i * 0.37f) % 1f)) * radialScale;
            // Three sizes cycle by index: 0.35, 0.6 and 0.85.
            float size = 0.35f + 0.25f * (i % 3);
            float x = CENTER_X + r * Mth.cos(a);
            float z = CENTER_Z + r * Mth.sin(a);
            float y = shardMinY + k * shardSpanY;
            Identifier drop = (i % 2 == 0) ? MachineParts.CRYO : MachineParts.ICE;
            // Each shard is a full-bright cube topped by a cube of half its width. Even indices
            // use the cryo texture and odd ones ice.
            PixelMesh.box(tv, t, x - size, y - size, z - size, x + size, y + size, z + size, drop, 0xE0FFFFFF, LightTexture.FULL_BRIGHT);
            PixelMesh.box(tv, t, x - size / 2, y + size, z - size / 2, x + size / 2, y + size * 2, z + size / 2, drop, 0xE0FFFFFF, LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * Places two iron golems at opposite roof corners, three copper golems beside the hand wheels
     * sharing one arm pose, and a snowman at each snow vent throwing in turn.
     */
    private static void renderCrew(PoseStack pose, MultiBufferSource buffers, CryoJarRenderer.IronGolemParts golem,
                                   int light, float time, float turn, boolean on) {
        for (int i = 0; i < 2; i++) {
            float x = i == 0 ? 11.2f : 36.8f, z = i == 0 ? 11.2f : 36.8f;
            // Yaw comes from the offset from the centre. For the golem at (11.2, 11.2),
            // atan2(-12.8, -12.8) is -135°, and renderIronGolem then adds 180°.
            float yaw = (float) Math.toDegrees(Math.atan2(x - CENTER_X, z - CENTER_Z));
            renderIronGolem(pose, buffers, golem, x, JarWholeRenderer.REACTOR_TOP, z, yaw, GOLEM_SCALE, time + i * 17f, on, light);
        }

        // While running, the reach swings by ±0.12 with the valve turn angle, so the arms follow
        // the wheels. Idle, it holds at -0.9.
        float reach = on ? -1.15f + 0.12f * Mth.sin(turn * Mth.DEG_TO_RAD) : -0.9f;
        CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(reach, 0.2f, reach, -0.2f, 0.15f * Mth.sin(time * 0.017f));
        // In pixels this spot is (18.4, 31.4, 6.2), beside the roof wheel at x 22.8, z 6.2. The
        // next two spots are (36.2, 24) and (11.8, 24), facing east and west.
        SCRATCH_POS.set(1.15f, 1.9625f, 0.3875f);
        CopperGolemPuppet.render(pose, buffers, light, SCRATCH_POS, JarWholeRenderer.FWD_EAST, JarWholeRenderer.UP,
                GOLEM_SCALE, new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.08f), 0, null, arms);
        SCRATCH_POS.set(2.2625f, 1.9625f, 1.5f);
        CopperGolemPuppet.render(pose, buffers, light, SCRATCH_POS, JarWholeRenderer.FWD_EAST, JarWholeRenderer.UP,
                GOLEM_SCALE, new CopperGolemPuppet.Anim(time * 0.09f, false, false, 0.08f), 1, null, arms);
        SCRATCH_POS.set(0.7375f, 1.9625f, 1.5f);
        CopperGolemPuppet.render(pose, buffers, light, SCRATCH_POS, JarWholeRenderer.FWD_WEST, JarWholeRenderer.UP,
                GOLEM_SCALE, new CopperGolemPuppet.Anim(time * 0.11f, false, false, 0.08f), 2, null, arms);

        // Snowmen face the centre, the reverse of the iron golems' atan2 offset.
        for (int i = 0; i < SNOW_VENTS.length; i++) {
            float x = SNOW_VENTS[i][0], z = SNOW_VENTS[i][1];
            float yaw = (float) Math.toDegrees(Math.atan2(CENTER_X - x, CENTER_Z - z));
            float k = throwPhase(time, i);
            // SCRATCH_HAND is overwritten for each snowman, so the pose built here is rendered
            // right away, before the next iteration.
            SCRATCH_HAND.set(SnowmanPuppet.REST_RIGHT).lerp(THROW_TARGET, k);
            SnowmanPuppet.Pose sp = new SnowmanPuppet.Pose(0.4f * k, 0, 6 * Mth.sin(time * 0.02f + i), 4, SnowmanPuppet.REST_LEFT, SCRATCH_HAND);
            SCRATCH_POS.set(x * 0.0625f, 2.01875f, z * 0.0625f);
            SnowmanPuppet.render(pose, buffers, light, SCRATCH_POS, yaw, SNOWMAN_SCALE, SnowmanPuppet.Head.PUMPKIN, sp, null);
        }
    }

    /** 0 at rest, rising to 1 and back over the first 15% of each throw cycle. */
    private static float throwPhase(float time, int who) {
        // Each thrower's cycle takes 1 / 0.012 ≈ 83 time units, and the two throwers run half a
        // cycle apart. At c = 0.075 the phase is sin(π/2) = 1, the peak of the throw.
        float c = (time * 0.012f + who * 0.5f) % 1f;
        return c < 0.15f ? Mth.sin(c / 0.15f * Mth.PI) : 0;
    }

    /**
     * Draws a snowball from each of the first two vents. It uses the same cycle as throwPhase,
     * flying while c is between 0.1 and 0.42 and starting just after the arm's peak at 0.075.
     */
    private static void renderFrostSnowballs(VertexConsumer vc, PoseStack.Pose p, float time, boolean on, int light,
                                             float targetY, int altarDy) {
        if (!on) return;
        // The arc height is 3 pixels on tier 5 and 6 elsewhere.
        float arc = altarDy == 5 ? 3f : 6f;
        // On tiers 5 and up the ball stays 1.5 below (altarDy - 2) × 16; tier 5 gives 46.5. Below
        // tier 5 nothing limits it.
        float ceiling = altarDy >= 5 ? (altarDy - 2) * 16f - 1.5f : Float.MAX_VALUE;
        for (int i = 0; i < 2; i++) {
            float x = SNOW_VENTS[i][0], z = SNOW_VENTS[i][1];
            float c = (time * 0.012f + i * 0.5f) % 1f;
            if (c < 0.1f || c > 0.42f) continue;
            // k maps the flight window 0.1 to 0.42 onto 0 to 1. For example, c = 0.26 gives k =
            // 0.5.
            float k = (c - 0.1f) / 0.32f;
            float bx = Mth.lerp(k, x, CENTER_X);
            float bz = Mth.lerp(k, z, CENTER_Z);
            // On the taller altar tiers the arc is clamped below the ceiling.
            float by = Math.min(ceiling, Mth.lerp(k, 39.4f, targetY) + arc * Mth.sin(k * Mth.PI));
            PixelMesh.box(vc, p, bx - 0.7f, by - 0.7f, bz - 0.7f, bx + 0.7f, by + 0.7f, bz + 0.7f, MachineParts.SNOW, -1, light);
        }
    }

    /**
     * Two copper golems on the altar tiers, each bracing a pole against the
     * floating sphere. Geometry runs in machine pixels.
     */
    private static void renderAltarBracers(PoseStack pose, MultiBufferSource buffers, RenderType solid, int light,
                                           float time, int altarDy, float sphereY, float sphereRadius,
                                           float bobWave) {
        // Tier 4 uses a tighter, smaller layout; every other tier derives its bracer layout from
        // its own values.
        boolean flush = altarDy == 4;
        // On other tiers the altar surface is 0.05 under (altarDy - 2) × 16. Tier 6 gives 63.95.
        float altarY = flush ? 63f : (altarDy - 2) * 16f - 0.05f;
        float diag = flush ? 6.4f : 12.8f; // machine pixels from the centre line
        float scale = flush ? 0.3f : altarDy == 5 ? 0.36f : 0.4f;
        float padHalf = flush ? 1.15f : altarDy == 5 ? 1.35f : 1.6f;
        float shaftHalf = flush ? 0.48f : 0.68f;
        float gripArmZ = flush ? 0.18f : 0.24f;
        TextureAtlasSprite wood = PixelMesh.sprite(POLE_WOOD);
        TextureAtlasSprite brass = PixelMesh.sprite(MachineParts.BRASS);
        TextureAtlasSprite copper = PixelMesh.sprite(MachineParts.COPPER);
        TextureAtlasSprite ice = PixelMesh.sprite(MachineParts.ICE);

        for (int i = 0; i < 2; i++) {
            float sign = i == 0 ? 1f : -1f;
            // On tier 6 the first golem stands at (36.8, 11.2) facing (-0.707, 0.707), straight at
            // the centre. The second mirrors it at (11.2, 36.8).
            float gx = CENTER_X + sign * diag, gz = CENTER_Z - sign * diag;
            float fx = -sign * INV_SQRT2, fz = sign * INV_SQRT2; // facing the sphere
            float xx = -fz, xz = fx;                              // the body's right axis
            float strain = 0.03f * Mth.sin(time * 0.14f + i * 2.1f);
            // Body lean follows the sphere's bob, plus a little strain.
            float bow = Mth.clamp(0.24f - 0.10f * bobWave + strain, 0.06f, 0.42f);
            float bodyX = bow * 0.35f;
            float cosB = Mth.cos(bodyX), sinB = Mth.sin(bodyX);
            // Shoulder position in machine pixels.
            float shY = altarY - (5 + 6 * cosB) * scale;
            float shZBase = 6 * sinB * scale;
            float shX = gx + fx * shZBase, shZ = gz + fz * shZBase;
            // df is the shoulder's distance to the sphere's vertical axis, measured along the
            // facing. du is the shoulder's height above the sphere centre and is negative when it
            // sits below.
            float df = (CENTER_X - shX) * fx + (CENTER_Z - shZ) * fz;
            float du = shY - sphereY;
            float dist = Mth.sqrt(df * df + du * du);
            // A golem whose shoulder is within half a pixel of the sphere's surface is skipped
            // entirely, pole included.
            if (dist <= sphereRadius + 0.5f) continue; // too close to the sphere to brace

            float dirF = df / dist, dirU = du / dist;
            float pitch = (float) Math.atan2(du, df);
            // Sphere surface contact point.
            float tx = CENTER_X - fx * dirF * sphereRadius;
            float ty = sphereY + dirU * sphereRadius;
            float tz = CENTER_Z - fz * dirF * sphereRadius;
            // Arm angle aims the hands toward the sphere, flexing with the bob.
            float armFlex = -0.07f * bobWave + strain;
            // The lean is subtracted because the arm angle is applied inside the leaning body, as
            // the hand calculation below also does.
            float armX = -Mth.HALF_PI - pitch - bodyX + armFlex;
            float headYaw = 0.12f * Mth.sin(time * 0.045f + i * 2.5f);

            // Hand position in machine pixels, from the bent arm and the leaning body.
            float y1 = 8.5f * Mth.cos(armX), z1 = 8.5f * Mth.sin(armX);
            float cosZ = Mth.cos(gripArmZ), sinZ = Mth.sin(gripArmZ);
            float rxBody = -4 - 1.5f * cosZ - y1 * sinZ;
            float ryBody = -6 - 1.5f * sinZ + y1 * cosZ;
            float hyModel = -5 + ryBody * cosB - z1 * sinB;
            float hzModel = ryBody * sinB + z1 * cosB;
            float hx = gx + fx * (-hzModel * scale);
            // The double negation reduces to altarY + hyModel × scale, with model units scaled
            // into pixels below the altar.
            float hy = altarY - -hyModel * scale;
            float hz = gz + fz * (-hzModel * scale);
            // The hands are mirrored by ±gripArmZ, so |rxBody| × scale is half the space between
            // them and sets the grip bar's width.
            float halfGrip = Math.abs(rxBody) * scale;

            renderBracePole(buffers.getBuffer(solid), pose, light, hx, hy, hz, tx, ty, tz, xx, xz,
                    halfGrip, shaftHalf, padHalf, wood, brass, copper, ice);

            // SCRATCH_POS and SCRATCH_FWD are reused for both golems and consumed by the render
            // call on the same iteration.
            SCRATCH_POS.set(gx * 0.0625f, altarY * 0.0625f, gz * 0.0625f);
            SCRATCH_FWD.set(fx, 0, fz);
            CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(armX, gripArmZ, armX, -gripArmZ, headYaw);
            CopperGolemPuppet.render(pose, buffers, light, SCRATCH_POS, SCRATCH_FWD, DOWN, scale,
                    new CopperGolemPuppet.Anim(time * 0.1f + i * 1.7f, false, false, bow), i, null, arms);
        }
    }

    /**
     * One brace pole from the grip (hx, hy, hz) to the sphere contact point
     * (tx, ty, tz): a grip bar with end caps, a banded wooden shaft and a frosted
     * pad at the tip. len is the pole's length in machine pixels.
     */
    private static void renderBracePole(VertexConsumer vc, PoseStack pose, int light,
                                        float hx, float hy, float hz, float tx, float ty, float tz,
                                        float xx, float xz, float halfGrip, float shaftHalf, float padHalf,
                                        TextureAtlasSprite wood, TextureAtlasSprite brass, TextureAtlasSprite copper,
                                        TextureAtlasSprite ice) {
        // The pole's local Y runs from the hand (0) to the contact (len). Local X is the golem's
        // right axis, and the box coordinates below are pixels in that frame.
        float dx = tx - hx, dy = ty - hy, dz = tz - hz;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Poles shorter than half a pixel are not drawn.
        if (len < 0.5f) return;
        float inv = 1f / len;
        float yx = dx * inv, yy = dy * inv, yz = dz * inv;
        // z is the cross product of the right axis (xx, 0, xz) and the pole direction, written out
        // with the zero term dropped.
        float zx = -xz * yy;
        float zy = xz * yx - xx * yz;
        float zz = xx * yy;
        float zLen = Mth.sqrt(zx * zx + zy * zy + zz * zz);
        // Returns when the pole runs along the right axis, where the cross product vanishes.
        if (zLen < 0.0001f) return;
        zx /= zLen;
        zy /= zLen;
        zz /= zLen;

        // JOML's nine-float set fills column by column, so local X, Y and Z map to the right axis,
        // the pole and z. Hand and contact lie in the vertical plane through the golem and the
        // centre, which is perpendicular to the right axis, so the columns are orthonormal as
        // setFromNormalized requires.
        SCRATCH_QUAT.setFromNormalized(SCRATCH_MAT.set(xx, 0, xz, yx, yy, yz, zx, zy, zz));
        PoseStack.Pose p = SCRATCH_POSE.last();
        p.set(pose.last());
        // The translation is converted to blocks, while the boxes keep pixel coordinates along the
        // rotated axes.
        p.pose().translate(hx * 0.0625f, hy * 0.0625f, hz * 0.0625f).rotate(SCRATCH_QUAT);
        p.normal().rotate(SCRATCH_QUAT);

        // The grip bar runs sideways across both hands and sticks out 0.55 past each.
        float gripBar = halfGrip + 0.55f, gripR = shaftHalf * 0.68f;
        PixelMesh.box(vc, p, -gripBar, -gripR, -gripR, gripBar, gripR, gripR, brass, 0xFFE8C878, light);
        float capR = gripR + 0.16f;
        PixelMesh.box(vc, p, -gripBar - 0.35f, -capR, -capR, -gripBar + 0.05f, capR, capR, copper, -1, light);
        PixelMesh.box(vc, p, gripBar - 0.05f, -capR, -capR, gripBar + 0.35f, capR, capR, copper, -1, light);
        // Wrist sleeve before the haft begins.
        float sleeve = shaftHalf + 0.24f;
        PixelMesh.box(vc, p, -sleeve, -0.75f, -sleeve, sleeve, 0.75f, sleeve, brass, MachineParts.LIGHT_BRASS, light);

        // Shaft with a short tail behind the hand and an end cap.
        float tail = Math.min(2.2f, len * 0.28f), bumperNeck = Math.max(0.8f, len - 1.35f);
        PixelMesh.box(vc, p, -shaftHalf, -tail, -shaftHalf, shaftHalf, bumperNeck, shaftHalf, wood, -1, light);
        PixelMesh.box(vc, p, -sleeve, -tail - 0.45f, -sleeve, sleeve, -tail + 0.25f, sleeve, copper, 0xFFE8A880, light);
        // Two bands on long poles, one on medium ones.
        float bandR = shaftHalf + 0.18f;
        // For len 10, bands sit at 3.4 and 6.6. For len 5 a single band sits at 2.4. Poles of 3.2
        // or shorter get none.
        if (len > 7.5f) {
            float b1 = len * 0.34f, b2 = len * 0.66f;
            PixelMesh.box(vc, p, -bandR, b1 - 0.48f, -bandR, bandR, b1 + 0.48f, bandR, copper, -1, light);
            PixelMesh.box(vc, p, -bandR, b2 - 0.48f, -bandR, bandR, b2 + 0.48f, bandR, brass, MachineParts.LIGHT_BRASS, light);
        } else if (len > 3.2f) {
            float bm = len * 0.48f;
            PixelMesh.box(vc, p, -bandR, bm - 0.42f, -bandR, bandR, bm + 0.42f, bandR, copper, -1, light);
        }
        // Neck and pad at the sphere end.
        float neckR = shaftHalf + 0.36f;
        PixelMesh.box(vc, p, -neckR, len - 1.45f, -neckR, neckR, len - 0.65f, neckR, brass, MachineParts.DIM_BRASS, light);
        PixelMesh.box(vc, p, -padHalf, len - 0.7f, -padHalf, padHalf, len - 0.04f, padHalf, copper, -1, light);
        float rimR = padHalf + 0.22f;
        PixelMesh.box(vc, p, -rimR, len - 0.52f, -rimR, rimR, len - 0.16f, rimR, brass, MachineParts.LIGHT_BRASS, light);
        // Frost tip, drawn full-bright.
        float frostR = padHalf * 0.72f;
        // The frost tip reaches 0.22 past len, slightly inside the sphere's surface.
        PixelMesh.box(vc, p, -frostR, len - 0.06f, -frostR, frostR, len + 0.22f, frostR, ice, 0xFFE8FAFF, LightTexture.FULL_BRIGHT);
    }

    /** Poses the shared iron golem parts and renders them at the given spot. */
    private static void renderIronGolem(PoseStack pose, MultiBufferSource buffers, CryoJarRenderer.IronGolemParts golem,
                                        float x, float y, float z, float yaw, float scale, float time, boolean on, int light) {
        // Writes rotations and positions into the shared golem ModelParts on every call. Each call
        // resets every field it poses, so one golem's strain doesn't carry over to the next.
        // Fields not set here keep their earlier values.
        float strain = on ? 0.05f * Mth.sin(time * 0.05f) : 0;
        // Arms are turned about points near the shoulders instead of their default pivots.
        poseArm(golem.rightArm(), -11, -9.2f, -6.2f, 1.6f, 0.42f, 0, 1.74f + strain);
        poseArm(golem.leftArm(), 11, 9.2f, -6.2f, 1.6f, 0.42f, 0, -1.74f - strain);
        golem.rightLeg().xRot = -1.45f;
        golem.leftLeg().xRot = 1.25f;
        golem.head().xRot = 0.55f + strain;
        golem.head().yRot = 0;

        pose.pushPose();
        // The position is converted from pixels to blocks, with the model dropped 4.4 pixels below
        // y.
        pose.translate(x * 0.0625f, (y - 4.4f) * 0.0625f, z * 0.0625f);
        pose.mulPose(Axis.YP.rotationDegrees(yaw + 180f));
        // Flips X and Y and lifts by 1.501, matching the usual living-entity model transform for
        // models built Y-down.
        pose.scale(-scale, -scale, scale);
        pose.translate(0, -1.501f, 0);
        golem.root().render(pose, buffers.getBuffer(RenderTypes.entityCutout(IRON_GOLEM_TEX)), light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /**
     * Sets the arm's rotation, then moves its pivot so that the point boxX along the arm's local X
     * lands on (sx, sy, sz). The arm then turns about that point rather than its own pivot.
     */
    private static void poseArm(ModelPart arm, float boxX, float sx, float sy, float sz, float xRot, float yRot, float zRot) {
        arm.xRot = xRot;
        arm.yRot = yRot;
        arm.zRot = zRot;
        // rotationZYX(z, y, x) composes in the same order ModelPart applies its rotations, so off
        // is where the local point (boxX, 0, 0) ends up.
        SCRATCH_QUAT.rotationZYX(zRot, yRot, xRot);
        Vector3f off = SCRATCH_QUAT.transform(SCRATCH_OFF.set(boxX, 0, 0));
        // Subtracting off places the rotated point exactly at (sx, sy, sz). For the right arm that
        // is boxX -11 landing at (-9.2, -6.2, 1.6).
        arm.x = sx - off.x;
        arm.y = sy - off.y;
        arm.z = sz - off.z;
    }
}
