/*
 * Static helpers shared by the machine block-entity renderers: material ids and ARGB tints, camera
 * distance and face-visibility tests on the current PoseStack, light and free-space probes against
 * the Level, and procedural parts built from PixelMesh boxes. Drawing helpers append geometry to
 * the caller's VertexConsumer in pixel units, one sixteenth of a block, which is why the wheel and
 * block helpers scale their centres by 0.0625 before translating. The light, golem and socket
 * probes write into three static MutableBlockPos scratch fields, so those calls must not run
 * concurrently from more than one thread. Helpers that push a pose pop it before returning,
 * leaving the caller's stack unchanged.
 */
package com.dradavio.client;

import com.dradavio.blocks.SnowPipeBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.PixelMesh;
import com.dradavio.system.ClientRenderMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * SAT/FAB shared machine-part helpers: materials, pixel palette, and geometry/layout utilities.
 */
final class MachineParts {

    private MachineParts() {}

    // Shared part materials.
    static final Identifier BRICK = PixelMesh.mcBlock("nether_bricks");
    static final Identifier DARK = PixelMesh.modBlock("sat_dark");
    static final Identifier BRASS = PixelMesh.modBlock("sat_brass");
    static final Identifier ICE = PixelMesh.modBlock("sat_ice");
    static final Identifier GLASS = PixelMesh.modBlock("sat_glass");
    static final Identifier RUNES = PixelMesh.modBlock("cryo_panel_matrix");
    static final Identifier RUNES_WIDE = PixelMesh.modBlock("cryo_panel_wide");
    static final Identifier GAUGE = PixelMesh.modBlock("monitor_gauge");
    static final Identifier FRAME = PixelMesh.mcBlock("weathered_copper");
    static final Identifier SNOW = PixelMesh.mcBlock("snow");
    static final Identifier CRYO = PixelMesh.modBlock("cryo_source_still");
    static final Identifier COPPER = PixelMesh.mcBlock("copper_block");

    /**
     * Tints are packed ARGB with a full-alpha top byte and are multiplied into the sprite colour
     * by PixelMesh.box.
     */
    static final int BRICK_TINT = 0xFFC89A8A;
    static final int WHITE = 0xFFFFFFFF;
    static final int LIGHT_BRASS = 0xFFF5E2B8;
    static final int DIM_BRASS = 0xFFDCC49A;
    /**
     * Cached because Direction.values() returns a fresh array on each call, and these loops run
     * every frame.
     */
    private static final Direction[] DIRS = Direction.values();
    // counter-clockwise side, clockwise side, back, front
    private static final float[] GOLEM_TURNS = {0f, 180f, 90f, 270f};
    /**
     * Scratch positions reused by frontLight, golemTurn and jarSockets to avoid allocating a
     * BlockPos per probe; their contents are meaningless between calls.
     */
    private static final BlockPos.MutableBlockPos LIGHT_POS = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos PROBE_POS = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos SOCKET_POS = new BlockPos.MutableBlockPos();

    /**
     * Applies the full pose matrix to the local point (JOML column-major, so m30..m32 hold the
     * translation) and returns the squared length of the result, which is the squared distance to
     * the origin of the pose's space; a point landing at (3, 4, 0) gives 25. Callers should
     * compare against squared thresholds, since no square root is taken.
     */
    static double cameraDistSq(PoseStack pose, float lx, float ly, float lz) {
        Matrix4f model = pose.last().pose();
        float vx = model.m00() * lx + model.m10() * ly + model.m20() * lz + model.m30();
        float vy = model.m01() * lx + model.m11() * ly + model.m21() * lz + model.m31();
        float vz = model.m02() * lx + model.m12() * ly + model.m22() * lz + model.m32();

        return (double) vx * vx + (double) vy * vy + (double) vz * vz;
    }

    /**
     * Uses the direction's unit step as the face normal, e.g. NORTH becomes (0, 0, -1).
     */
    static boolean isFaceVisible(PoseStack pose, float lx, float ly, float lz, Direction faceNormal, double minCosTheta) {
        return isFaceVisible(pose, lx, ly, lz, faceNormal.getStepX(), faceNormal.getStepY(), faceNormal.getStepZ(), minCosTheta);
    }

    /**
     * The point goes through the 4x4 pose matrix, translation included, while the normal goes
     * through the 3x3 normal matrix without translation; both transformed vectors and the cosine
     * threshold are then handed to ClientRenderMath.isScalarFaceVisible, which decides the result.
     */
    static boolean isFaceVisible(PoseStack pose, float lx, float ly, float lz, float nx, float ny, float nz, double minCosTheta) {
        PoseStack.Pose last = pose.last();

        Matrix4f model = last.pose();
        float vx = model.m00() * lx + model.m10() * ly + model.m20() * lz + model.m30();
        float vy = model.m01() * lx + model.m11() * ly + model.m21() * lz + model.m31();
        float vz = model.m02() * lx + model.m12() * ly + model.m22() * lz + model.m32();

        Matrix3f normal = last.normal();
        float tnx = normal.m00() * nx + normal.m10() * ny + normal.m20() * nz;
        float tny = normal.m01() * nx + normal.m11() * ny + normal.m21() * nz;
        float tnz = normal.m02() * nx + normal.m12() * ny + normal.m22() * nz;

        return ClientRenderMath.isScalarFaceVisible(vx, vy, vz, tnx, tny, tnz, minCosTheta);
    }

    /**
     * Takes block and sky light separately as the maximum over the block's own cell and the five
     * neighbours other than the back one, then repacks them. Example: own cell block 0 / sky 15
     * with a neighbour at block 12 / sky 10 gives block 12 / sky 15, so a lamp beside the front
     * brightens the part even when the cell itself reads dark.
     */
    static int frontLight(Level level, BlockPos pos, Direction facing) {
        int self = LevelRenderer.getLightCoords(level, pos);
        int block = LightCoordsUtil.block(self);
        int sky = LightCoordsUtil.sky(self);
        Direction back = facing.getOpposite();

        for (Direction dir : DIRS) {
            if (dir == back) continue;
            LIGHT_POS.setWithOffset(pos, dir);
            int light = LevelRenderer.getLightCoords(level, LIGHT_POS);
            block = Math.max(block, LightCoordsUtil.block(light));
            sky = Math.max(sky, LightCoordsUtil.sky(light));
        }

        return LightCoordsUtil.pack(block, sky);
    }

    /**
     * Yaw for a golem beside the block: the first side whose column of {@code height} blocks has no
     * collision, checked counter-clockwise, clockwise, back, then front; 0 when none is free.
     */
    static float golemTurn(Level level, BlockPos pos, Direction facing, int height) {
        // Index i picks both the side to probe and the yaw returned from GOLEM_TURNS[i], so the
        // ternary order below must stay aligned with that array.
        for (int i = 0; i < GOLEM_TURNS.length; i++) {
            Direction side = i == 0 ? facing.getCounterClockWise()
                : i == 1 ? facing.getClockWise()
                    : i == 2 ? facing.getOpposite()
                        : facing;
            boolean free = true;

            // Probes the column beside the block from the block's own Y upward and stops at the
            // first block with a collision shape. With height 0 nothing is probed, so the first
            // side counts as free and 0 is returned.
            for (int step = 0; step < height && free; step++) {
                PROBE_POS.set(pos.getX() + side.getStepX(), pos.getY() + step, pos.getZ() + side.getStepZ());
                free = level.getBlockState(PROBE_POS).getCollisionShape(level, PROBE_POS).isEmpty();
            }

            if (free) return GOLEM_TURNS[i];
        }

        return 0f;
    }

    /**
     * Draws brass sockets where neighbouring snow pipes link to this two-block device. Returns true
     * when a pipe links from above.
     */
    static boolean jarSockets(VertexConsumer vc, PoseStack.Pose p, Level level, BlockPos pos, int light) {
        boolean hat = false;

        // y is 0 for the lower cell and 1 for the upper cell. DOWN is never probed, and UP is
        // probed only from the upper cell, so the lower cell never looks up into the device's own
        // upper half.
        for (int y = 0; y < 2; y++) {
            for (Direction face : DIRS) {
                if (face == Direction.DOWN) continue;
                if (face == Direction.UP && y == 0) continue;
                SOCKET_POS.set(pos.getX() + face.getStepX(), pos.getY() + y + face.getStepY(),
                    pos.getZ() + face.getStepZ());
                BlockState neighbor = level.getBlockState(SOCKET_POS);
                // A neighbour counts only if it is a snow pipe whose link pointing back at this
                // device, the opposite of the probe direction, is DEVICE; any other pipe or block
                // is skipped.
                if (!(neighbor.getBlock() instanceof SnowPipeBlock)
                    || neighbor.getValue(SnowPipeBlock.LINKS.get(face.getOpposite()))
                    != SnowPipeBlock.Link.DEVICE) continue;

                if (face == Direction.UP) {
                    hat = true;
                    // Top cap spanning pixels 29.4 to 32, the upper end of the second block,
                    // centred 4.4 to 11.6 on X and Z.
                    PixelMesh.box(vc, p, 4.4f, 29.4f, 4.4f, 11.6f, 32.0f, 11.6f,
                        BRASS, 0xFFE8C878, light);
                } else {
                    // The socket is centred at mid-height of its cell, pixel 8 or 24, and spans
                    // 7.2 pixels vertically. It is 3 pixels deep and sits flush against the wall
                    // it faces: 13 to 16 on the positive side, 0 to 3 on the negative side.
                    float top = y * 16f + 8f;
                    float start = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 13f : 0f;
                    float end = start + 3f;

                    if (face.getAxis() == Direction.Axis.X) {
                        PixelMesh.box(vc, p, start, top - 3.6f, 4.4f, end, top + 3.6f, 11.6f,
                            BRASS, 0xFFE8C878, light);
                    } else {
                        PixelMesh.box(vc, p, 4.4f, top - 3.6f, start, 11.6f, top + 3.6f, end,
                            BRASS, 0xFFE8C878, light);
                    }
                }
            }
        }

        return hat;
    }

    /** A quarter turn every 70 ticks, eased over the first quarter of each cycle; 0 when off. */
    static float valveTurnAngle(float time, boolean powered) {
        if (!powered) return 0f;
        // The angle grows without bound as whole cycles accumulate. At time 70, frac is 0, so the
        // angle is 90. At 78.75, frac is 0.125 and ease is sin(pi/4), about 0.707, giving about
        // 153.6. From 87.5, where frac reaches 0.25 and ease is 1, the angle holds at 180 until
        // the next cycle.
        float cycle = time / 70f;
        float frac = cycle - (float) Math.floor(cycle);
        float ease = frac < 0.25f ? Mth.sin(frac / 0.25f * (float) (Math.PI / 2.0)) : 1f;
        return ((float) Math.floor(cycle) + ease) * 90f;
    }

    /** Pulsing cyan when lit, a dim fixed cyan when not. */
    static int cyanRuneColor(float time, boolean lit) {
        if (!lit) {
            // Fixed unlit glow of 0.18 gives RGB (14, 43, 43) after int truncation.
            float glow = 0.18f;
            return 0xff000000 | (int) (glow * 80f) << 16 | (int) (glow * 240f) << 8 | (int) (glow * 240f);
        }

        // Flicker swings between 0.6 and 1.0, so glow stays in 0.82 to 1.0 and the channels stay
        // within 65 to 80 red and 196 to 240 green and blue, never passing 255.
        float flicker = 0.80f + 0.20f * Mth.sin(time * 0.08f);
        float glow = 0.55f + 0.45f * flicker;
        return 0xff000000
            | (int) (80f * glow) << 16
            | (int) (240f * glow) << 8
            | (int) (240f * glow);
    }

    /**
     * Brass-framed sight tube set into a wall. With {@code detail} it also gets moving beads (when
     * active), a slider ring and ribs.
     */
    static void plinthSightTube(VertexConsumer vc, PoseStack.Pose p, float x0, float y0,
                                float x1, float y1, float z, int fluidColor, boolean active,
                                float gameTime, float visualPhase, int light, boolean detail) {
        // Draws the frame first: back plate, dark top and bottom rails, brass end posts, then
        // lighter brass strips just inside the posts. Each layer has its own z depth range.
        TextureAtlasSprite darkSprite = PixelMesh.sprite(DARK);
        TextureAtlasSprite brassSprite = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iceSprite = PixelMesh.sprite(ICE);
        PixelMesh.box(vc, p, x0 + 0.35f, y0 + 0.12f, z - 0.12f, x1 - 0.35f,
            y1 - 0.12f, z + 0.04f, darkSprite, WHITE, light);
        PixelMesh.box(vc, p, x0 + 0.4f, y1 - 0.28f, z - 0.34f, x1 - 0.4f, y1, z + 0.02f,
            darkSprite, 0xFF3E4248, light);
        PixelMesh.box(vc, p, x0 + 0.4f, y0, z - 0.34f, x1 - 0.4f, y0 + 0.28f, z + 0.02f,
            darkSprite, 0xFF3E4248, light);
        PixelMesh.box(vc, p, x0, y0 - 0.06f, z - 0.5f, x0 + 0.85f, y1 + 0.06f, z + 0.04f,
            brassSprite, DIM_BRASS, light);
        PixelMesh.box(vc, p, x1 - 0.85f, y0 - 0.06f, z - 0.5f, x1, y1 + 0.06f, z + 0.04f,
            brassSprite, DIM_BRASS, light);
        PixelMesh.box(vc, p, x0 + 0.85f, y0 + 0.2f, z - 0.4f, x0 + 1.15f, y1 - 0.2f,
            z + 0.02f, brassSprite, LIGHT_BRASS, light);
        PixelMesh.box(vc, p, x1 - 1.15f, y0 + 0.2f, z - 0.4f, x1 - 0.85f, y1 - 0.2f,
            z + 0.02f, brassSprite, LIGHT_BRASS, light);

        // The fluid channel starts 1.1 pixels inside each end. It is drawn only when longer than
        // 0.8, so tubes 3 pixels wide or less get the frame alone.
        float innerX0 = x0 + 1.1f;
        float innerX1 = x1 - 1.1f;
        float innerLen = innerX1 - innerX0;

        if (innerLen <= 0.8f) return;

        float centerY = (y0 + y1) * 0.5f;
        // Example: y0 = 0 and y1 = 4 give a half-height of (4 - 0.85) / 2 = 1.575. The 0.45 floor
        // keeps very short tubes from collapsing the fluid.
        float innerHalf = Math.max(0.45f, (y1 - y0 - 0.85f) * 0.5f);
        // Active fluid is drawn at full brightness so it glows in the dark; inactive fluid uses
        // fixed dark colours under world light.
        int fluidLight = active ? LightTexture.FULL_BRIGHT : light;
        int fluidColorActive = active ? scaleColor(fluidColor, 0.78f) : 0xFF1A2830;
        int fluidGlint = active ? brightenColor(fluidColor, 0.45f) : 0xFF4C606A;

        PixelMesh.box(vc, p, innerX0, centerY - innerHalf, z - 0.28f, innerX1,
            centerY + innerHalf, z - 0.14f, iceSprite, fluidColorActive, fluidLight);
        PixelMesh.box(vc, p, innerX0, centerY + innerHalf * 0.35f, z - 0.31f, innerX1,
            centerY + innerHalf * 0.85f, z - 0.29f, iceSprite, fluidGlint, fluidLight);

        if (!detail) return;

        if (active) {
            // About one bead per 3.8 pixels, never fewer than 2. An inner length of 11.4 gives
            // round(3.0) = 3 beads.
            int beadCount = Math.max(2, Math.round(innerLen / 3.8f));
            float beadMinX = innerX0 + 0.35f;
            float beadMaxX = innerX1 - 0.35f;
            int beadColor = brightenColor(fluidColor, 0.7f);

            for (int i = 0; i < beadCount; i++) {
                float travel;
                // A nonzero visualPhase places beads near evenly spaced slots, shifted by the
                // phase with a small sine wobble and clamped to 0.06 to 0.94. Otherwise beads
                // scroll at 0.022 per tick, about 45 ticks per full pass. The correction is needed
                // because Java's % keeps the sign of a negative dividend.
                if (visualPhase != 0f) {
                    travel = Mth.clamp((i + 0.5f) / beadCount + 0.16f * visualPhase + 0.04f * Mth.sin(gameTime * 0.3f + i), 0.06f, 0.94f);
                } else {
                    float raw = (gameTime * 0.022f + ((float) i / beadCount)) % 1.0f;
                    travel = raw < 0f ? raw + 1.0f : raw;
                }

                // Beads shrink through PixelMesh.smoothstep as they come within 0.12 of either
                // end, and are skipped once the factor drops to 0.05 or below.
                float edgeDistance = Math.min(travel, 1.0f - travel);
                float visible = PixelMesh.smoothstep(edgeDistance / 0.12f);

                if (visible <= 0.05f) continue;

                float bx = Mth.lerp(travel, beadMinX, beadMaxX);
                float by = centerY + innerHalf * 0.18f * Mth.sin(gameTime * 0.18f + i * 2.1f);
                float halfX = 0.52f * visible;
                float halfY = innerHalf * 0.62f * visible;
                PixelMesh.box(vc, p, bx - halfX, by - halfY, z - 0.36f, bx + halfX, by + halfY,
                    z - 0.30f, iceSprite, beadColor, LightTexture.FULL_BRIGHT);
            }
        }

        float markerMinX = innerX0 + 0.7f;
        float markerMaxX = innerX1 - 0.7f;
        // The slider rests at the left end when inactive. When active it follows visualPhase, or
        // else two sines that keep its fraction within 0.18 to 0.82 of the marker range.
        float markerX = !active ? markerMinX
            : visualPhase != 0f
            ? Mth.lerp(0.5f + 0.32f * visualPhase, markerMinX, markerMaxX)
            : Mth.lerp(
                0.5f + 0.24f * Mth.sin(gameTime * 0.045f)
                    + 0.08f * Mth.sin(gameTime * 0.11f),
                markerMinX, markerMaxX);
        PixelMesh.box(vc, p, markerX - 0.24f, centerY - innerHalf - 0.16f, z - 0.43f,
            markerX + 0.24f, centerY + innerHalf + 0.16f, z - 0.37f, brassSprite, LIGHT_BRASS, light);

        // Ribs sit at i / (ribs + 1), so none lands on an end. An inner length of 11.4 gives
        // round(3.17) - 1 = 2 ribs at one third and two thirds.
        int ribs = Math.max(2, Math.round(innerLen / 3.6f) - 1);

        for (int i = 1; i <= ribs; i++) {
            float bx = Mth.lerp(i / (float) (ribs + 1), innerX0, innerX1);
            PixelMesh.box(vc, p, bx - 0.17f, y0 + 0.02f, z - 0.47f, bx + 0.17f, y1 - 0.02f,
                z - 0.44f, brassSprite, DIM_BRASS, light);
        }
    }

    /**
     * Multiplies each RGB channel, capping it at 255, and keeps alpha. Example: 0xFF80C0FF at 0.78
     * gives channels 99, 149 and 198.
     */
    private static int scaleColor(int color, float factor) {
        int a = color >>> 24 & 0xFF;
        int r = Math.min(255, (int) (((color >>> 16) & 0xFF) * factor));
        int g = Math.min(255, (int) (((color >>> 8) & 0xFF) * factor));
        int b = Math.min(255, (int) ((color & 0xFF) * factor));
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Moves each RGB channel toward 255 by the factor and keeps alpha. Example: channel 128 at
     * 0.45 becomes 128 + 0.45 * 127, truncated to 185.
     */
    private static int brightenColor(int color, float factor) {
        int a = color >>> 24 & 0xFF;
        int r = (int) Mth.lerp(factor, color >>> 16 & 0xFF, 0xFF);
        int g = (int) Mth.lerp(factor, color >>> 8 & 0xFF, 0xFF);
        int b = (int) Mth.lerp(factor, color & 0xFF, 0xFF);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Builds a dark deck whose top sits at height size, a brass rim along x0 and a taller lip at
     * x1 with two dark studs. Two brass limbs run from under the deck near x0 down to the foot at
     * (footX, footY), capped by a foot bar. Boxes use the pose captured on entry, and the limbs
     * take the whole PoseStack.
     */
    static void platform(VertexConsumer vc, PoseStack pose, float x0, float x1, float size, float z0,
                         float z1, float footY, float footX, int light) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite darkSprite = PixelMesh.sprite(DARK);
        TextureAtlasSprite brassSprite = PixelMesh.sprite(BRASS);
        PixelMesh.box(vc, p, x0, size - 0.6f, z0, x1, size, z1, darkSprite, WHITE, light);
        PixelMesh.box(vc, p, x0 - 0.2f, size - 0.8f, z0 - 0.2f, x0 + 0.6f, size + 0.2f, z1 + 0.2f,
            brassSprite, WHITE, light);
        PixelMesh.box(vc, p, x1 - 0.5f, size - 2.4f, z0 + 0.2f, x1, size + 0.6f, z1 - 0.2f,
            brassSprite, 0xFFD8B880, light);
        PixelMesh.box(vc, p, x1 - 0.8f, size - 1.6f, z0 + 0.8f, x1 - 0.4f, size - 1.2f, z0 + 1.2f,
            darkSprite, WHITE, light);
        PixelMesh.box(vc, p, x1 - 0.8f, size - 1.6f, z1 - 1.2f, x1 - 0.4f, size - 1.2f, z1 - 0.8f,
            darkSprite, WHITE, light);
        PixelMesh.limb(vc, pose, x0 + 0.6f, size - 0.6f, z0 + 0.5f, footX, footY, z0 + 0.5f, 0.55f, BRASS, light);
        PixelMesh.limb(vc, pose, x0 + 0.6f, size - 0.6f, z1 - 0.5f, footX, footY, z1 - 0.5f, 0.55f, BRASS, light);
        PixelMesh.box(vc, p, footX - 0.3f, footY - 0.5f, z0 + 0.1f, footX + 0.3f, footY + 0.5f,
            z1 - 0.1f, brassSprite, 0xFFC8A060, light);
    }

    static void wheelX(VertexConsumer vc, PoseStack pose, float cx, float cy, float cz, float radius,
                       float angleDeg, int light) {
        // Translating converts the pixel centre to block units before rotating, so the wheel spins
        // in place about its own X axis.
        pose.pushPose();
        pose.translate(cx * 0.0625f, cy * 0.0625f, cz * 0.0625f);
        pose.mulPose(Axis.XP.rotationDegrees(angleDeg));
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite brassSprite = PixelMesh.sprite(BRASS);
        PixelMesh.box(vc, p, -0.5f, -0.35f, -radius, 0.5f, 0.35f, radius, brassSprite, WHITE, light);
        PixelMesh.box(vc, p, -0.5f, -radius, -0.35f, 0.5f, radius, 0.35f, brassSprite, WHITE, light);

        // Eight knobs at 45 degree steps around the rim, in the Y-Z plane of the rotated pose.
        for (int i = 0; i < 8; i++) {
            float ang = i * Mth.TWO_PI / 8f;
            float x = Mth.sin(ang) * radius;
            float z = Mth.cos(ang) * radius;
            PixelMesh.box(vc, p, -0.45f, x - 0.45f, z - 0.45f, 0.45f, x + 0.45f, z + 0.45f,
                brassSprite, 0xFFF0D080, light);
        }

        // The hub box receives the DARK identifier rather than a looked-up sprite.
        PixelMesh.box(vc, p, -0.7f, -0.6f, -0.6f, 0.7f, 0.6f, 0.6f, DARK, WHITE, light);
        pose.popPose();
    }

    static void wheelZ(VertexConsumer vc, PoseStack pose, float cx, float cy, float cz, float radius,
                       float angleDeg, int light) {
        pose.pushPose();
        pose.translate(cx * 0.0625f, cy * 0.0625f, cz * 0.0625f);
        // Same layout as wheelX but spinning about Z, with the spokes and the eight rim knobs in
        // the X-Y plane.
        pose.mulPose(Axis.ZP.rotationDegrees(angleDeg));
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite brassSprite = PixelMesh.sprite(BRASS);
        PixelMesh.box(vc, p, -radius, -0.35f, -0.4f, radius, 0.35f, 0.4f, brassSprite, WHITE, light);
        PixelMesh.box(vc, p, -0.35f, -radius, -0.4f, 0.35f, radius, 0.4f, brassSprite, WHITE, light);

        for (int i = 0; i < 8; i++) {
            float ang = i * Mth.TWO_PI / 8f;
            float x = Mth.cos(ang) * radius;
            float y = Mth.sin(ang) * radius;
            PixelMesh.box(vc, p, x - 0.5f, y - 0.5f, -0.45f, x + 0.5f, y + 0.5f, 0.45f,
                brassSprite, LIGHT_BRASS, light);
        }

        PixelMesh.box(vc, p, -0.7f, -0.7f, -0.6f, 0.7f, 0.7f, 0.6f, DARK, WHITE, light);
        pose.popPose();
    }

    static void scaledBlock(PoseStack pose, MultiBufferSource buffers, BlockState state, float cx,
                            float y, float cz, float scale, float yaw, int light) {
        // Transform order matters. The block is moved to the pixel point and yawed there, then
        // scaled. The -0.5 shift is applied last, in scaled units, so the model's 0 to 1 footprint
        // stays centred on (cx, cz) with its base at y at any scale.
        pose.pushPose();
        pose.translate(cx * 0.0625f, y * 0.0625f, cz * 0.0625f);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.scale(scale, scale, scale);
        pose.translate(-0.5f, 0f, -0.5f);
        BerBuffers.block(buffers, state, pose, light);
        pose.popPose();
    }
}
