package com.dradavio.client;

import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A small crew of snowman workers that pick up packed-ice parts and throw them toward a target
 * point, idling in between, plus an optional foreman.
 */
public final class SnowCrew {

    /** One crew member: position in pixels, model scale and the period of its work cycle. */
    private record Worker(float x, float z, float scale, float period) {}

    private static final Worker[] CREW = {
        new Worker(3.4F, 5.2F, 0.15F, 30),
        new Worker(12.6F, 5.8F, 0.18F, 34),
        new Worker(7.0F, 12.2F, 0.12F, 26),     // smallest of the crew
    };

    private static final BlockState PART = Blocks.PACKED_ICE.defaultBlockState();
    private static final float PART_SIZE = 0.30F;

    /** Hand positions (in pixels, y up from the worker's feet) for the raised working pose. */
    private static final Vector3f UP_LEFT = new Vector3f(3.0F, 27.0F, 5.0F);
    private static final Vector3f UP_RIGHT = new Vector3f(-3.0F, 27.0F, 5.0F);
    /** Where the held box sits in the raised pose; flying parts start from here. */
    private static final Vector3f UP_CENTER = new Vector3f(0.0F, 27.5F, 5.0F);

    /** The foreman's pumping right arm swings between these two positions. */
    private static final Vector3f FOREMAN_R0 = new Vector3f(-8.0F, 17.0F, 7.0F);
    private static final Vector3f FOREMAN_R1 = new Vector3f(-6.0F, 28.0F, 5.0F);
    /** The off arm resting out to the side. */
    private static final Vector3f FOREMAN_L_REST = new Vector3f(7.5F, 12.0F, 1.5F);
    /** The occasional inspection beat: both hands out, pointing forward. */
    private static final Vector3f FOREMAN_L_POINT = new Vector3f(3.0F, 24.0F, 9.0F);
    private static final Vector3f FOREMAN_R_POINT = new Vector3f(-3.0F, 24.0F, 9.0F);

    /**
     * Reused per-frame scratch vectors. Render-thread-only; {@link SnowmanPuppet#render} only
     * reads them within the call.
     */
    private static final Vector3f WORKER_POS = new Vector3f(), IDLE_L = new Vector3f(),
            IDLE_R = new Vector3f(), WORK_L = new Vector3f(), WORK_R = new Vector3f(),
            WORK_BOX = new Vector3f(), BLEND_L = new Vector3f(), BLEND_R = new Vector3f(),
            FOREMAN_POS = new Vector3f(), FOREMAN_R = new Vector3f();

    private SnowCrew() {
    }

    private static final class WorkState {
        float bob, squash, pitch, boxSize;
        Vector3f lh, rh;
        boolean hasBox;
    }

    /** The idle pose; fields are reused scratch — read them before the next call. */
    private static final class IdleState {
        float bob, squash, headYaw, headPitch, yaw;
        Vector3f lh, rh;
    }

    /** The reused work-phase pose — computeWorking's output, read right after the call. */
    private static final WorkState WORK = new WorkState();

    /** The reused idle pose — computeIdle's output, read right after the call. */
    private static final IdleState IDLE = new IdleState();

    /**
     * @param work     0 = idle, 1 = working; eased in between
     * @param buildCue foreman appearance; at or below 0.001 he is not drawn
     * @param targetPos where the thrown parts fly to
     */
    public static void render(PoseStack pose, MultiBufferSource buffers, int light, float time,
                               long salt, float floorY, float work, float buildCue, Vector3f targetPos) {
        float w = ease(work);

        // Every worker blends between idle and working by the eased work weight.
        for (int i = 0; i < CREW.length; i++) {
            renderWorker(pose, buffers, light, time, salt, floorY, w, targetPos, i);
        }

        // The foreman only shows once his cue is above zero.
        if (buildCue > 0.001F) {
            renderForeman(pose, buffers, light, time, floorY, buildCue);
        }
    }

    /** One crew member, blended between idle and working at weight w. */
    private static void renderWorker(PoseStack pose, MultiBufferSource buffers, int light,
                                      float time, long salt, float floorY, float w,
                                      Vector3f targetPos, int i) {
        Worker c = CREW[i];
        WORKER_POS.set(c.x * 0.0625F, floorY, c.z * 0.0625F);
        // Everyone faces the block centre.
        float facing = (float) Math.toDegrees(Math.atan2(0.5F - WORKER_POS.x, 0.5F - WORKER_POS.z));

        // A fixed per-worker phase in [0, 1) from the salt and the index, so crew members in one
        // block do not move in lockstep.
        float phase = Math.floorMod(salt * 31L + i * 977L, 1000) / 1000.0F;

        // Below 0.001 and above 0.999 only one pose is computed. Between them both are computed
        // and blended by w.
        if (w <= 0.001F) {
            // Idle only.
            computeIdle(time, salt, i, facing, phase);
            SnowmanPuppet.render(pose, buffers, light, WORKER_POS, IDLE.yaw, c.scale, SnowmanPuppet.Head.SNOW,
                    new SnowmanPuppet.Pose(IDLE.bob, IDLE.squash, IDLE.headYaw, IDLE.headPitch, IDLE.lh, IDLE.rh), null);
        } else if (w >= 0.999F) {
            // Fully working; the box callback is only built while a box is held.
            computeWorking(pose, buffers, light, time, c, WORKER_POS, facing, phase, targetPos, 1.0F);
            SnowmanPuppet.render(pose, buffers, light, WORKER_POS, facing, c.scale, SnowmanPuppet.Head.SNOW,
                    new SnowmanPuppet.Pose(WORK.bob, WORK.squash, 0, WORK.pitch, WORK.lh, WORK.rh), WORK.hasBox
                            ? heldIceBox(buffers, light, WORK.boxSize) : null);
        } else {
            // the transition: both states running at once, everything eased by w
            computeIdle(time, salt, i, facing, phase);
            computeWorking(pose, buffers, light, time, c, WORKER_POS, facing, phase, targetPos, w);
            float yaw = Mth.rotLerp(w, IDLE.yaw, facing);
            SnowmanPuppet.render(pose, buffers, light, WORKER_POS, yaw, c.scale, SnowmanPuppet.Head.SNOW,
                    new SnowmanPuppet.Pose(Mth.lerp(w, IDLE.bob, WORK.bob), Mth.lerp(w, IDLE.squash, WORK.squash),
                            Mth.lerp(w, IDLE.headYaw, 0), Mth.lerp(w, IDLE.headPitch, WORK.pitch),
                            BLEND_L.set(IDLE.lh).lerp(WORK.lh, w), BLEND_R.set(IDLE.rh).lerp(WORK.rh, w)),
                    WORK.hasBox && WORK.boxSize * w > 0.01F ? heldIceBox(buffers, light, WORK.boxSize * w) : null);
        }
    }

    /**
     * The carried box as an {@link SnowmanPuppet} hand callback: offset from the hold centre to
     * {@link #WORK_BOX} and drawn at {@code size}.
     */
    private static @Nullable Consumer<PoseStack> heldIceBox(MultiBufferSource buffers, int light, float size) {
        // WORK_BOX is copied into locals now, because the scratch vector is overwritten for the
        // next worker before the callback may run.
        float bx = WORK_BOX.x, by = WORK_BOX.y, bz = WORK_BOX.z;
        return hp -> {
            hp.translate((bx - SnowmanPuppet.HOLD_CENTER.x) * 0.0625F,
                    (by - SnowmanPuppet.HOLD_CENTER.y) * 0.0625F,
                    (bz - SnowmanPuppet.HOLD_CENTER.z) * 0.0625F);
            cube(hp, buffers, light, size);
        };
    }

    /** The work cycle on this worker's own period: pick up, hoist, throw, rest. */
    private static void computeWorking(PoseStack pose, MultiBufferSource buffers, int light,
                                        float time, Worker c, Vector3f pos, float facing,
                                        float phase, Vector3f targetPos, float w) {
        // p is in [0, 1): pick-up 0 to 0.15, hoist 0.15 to 0.45, throw 0.45 to 0.75, rest 0.75 to
        // 1.
        float p = (time / c.period + phase) % 1.0F;
        // pitch, lh and rh are not reset here, so every branch below has to set them, or a stale
        // pose from another worker would remain.
        WORK.bob = WORK.squash = 0;
        WORK.hasBox = false;
        WORK.boxSize = PART_SIZE;

        if (p < 0.15F) {
            // pick up: crouch, a box materialises in both held arms
            float dip = Mth.sin(p / 0.15F * Mth.PI);
            WORK.squash = 0.14F * dip;
            WORK.pitch = 25;
            WORK.lh = WORK_L.set(SnowmanPuppet.HOLD_LEFT).add(0, -4 * dip, 0);
            WORK.rh = WORK_R.set(SnowmanPuppet.HOLD_RIGHT).add(0, -4 * dip, 0);
            // the box grows in the palms over the last half of the crouch
            float k = p / 0.15F;
            if (k > 0.5F) {
                WORK_BOX.set(SnowmanPuppet.HOLD_CENTER).add(0, -4 * dip, 0);
                WORK.hasBox = true;
                // With k running from 0.5 to 1, the size grows from 0 to PART_SIZE. At k = 0.75 it
                // is half of PART_SIZE.
                WORK.boxSize = PART_SIZE * (k - 0.5F) * 2.0F;
            }
        } else if (p < 0.45F) {
            // hoist the box up to the raised pose
            float k = ease((p - 0.15F) / 0.3F);
            WORK.pitch = Mth.lerp(k, 10, -30);
            WORK.lh = WORK_L.set(SnowmanPuppet.HOLD_LEFT).lerp(UP_LEFT, k);
            WORK.rh = WORK_R.set(SnowmanPuppet.HOLD_RIGHT).lerp(UP_RIGHT, k);
            WORK_BOX.set(SnowmanPuppet.HOLD_CENTER).lerp(UP_CENTER, k);
            WORK.hasBox = true;
            WORK.bob = 0.6F * k;
        } else if (p < 0.75F) {
            // throw: the arms lower while the part flies toward the target
            float k = (p - 0.45F) / 0.3F;
            WORK.pitch = -35;
            float ek = ease(k);
            WORK.lh = WORK_L.set(UP_LEFT).lerp(SnowmanPuppet.REST_LEFT, ek);
            WORK.rh = WORK_R.set(UP_RIGHT).lerp(SnowmanPuppet.REST_RIGHT, ek);
            // the flying part fades in with the work weight above a quarter
            float vk = w > 0.25F ? (w - 0.25F) / 0.75F : 0;
            if (vk > 0) {
                flyingPart(pose, buffers, light, pos, facing, c.scale, targetPos, k, vk);
            }
        } else {
            // rest between jobs with a little hop
            float k = (p - 0.75F) / 0.25F;
            WORK.bob = 1.6F * Mth.sin(k * Mth.PI);
            WORK.pitch = -10;
            WORK.lh = SnowmanPuppet.REST_LEFT;
            WORK.rh = SnowmanPuppet.REST_RIGHT;
        }
    }

    /**
     * A part flying from the worker's raised hands to the target on a small arc, shrinking and
     * spinning as it goes; {@code vk} scales it with the work weight.
     */
    private static void flyingPart(PoseStack pose, MultiBufferSource buffers, int light,
                                    Vector3f pos, float facing, float scale, Vector3f targetPos,
                                    float k, float vk) {
        // The part shrinks to 20% by the end of its flight. At k = 0.5 with scale 0.15 its edge is
        // 0.30 × 0.15 × 0.6 = 0.027 before vk.
        float s = PART_SIZE * scale * (1 - 0.8F * k) * vk;
        if (s <= 0.001F) {
            return;
        }
        float fr = facing * Mth.DEG_TO_RAD;
        // launch point: the raised box position, turned by the facing
        float sx = pos.x + UP_CENTER.z * Mth.sin(fr) * 0.0625F * scale;
        float sy = pos.y + UP_CENTER.y * 0.0625F * scale;
        float sz = pos.z + UP_CENTER.z * Mth.cos(fr) * 0.0625F * scale;
        float cx = Mth.lerp(k, sx, targetPos.x);
        // A sine bump adds up to 0.08 of height at mid-flight and returns to zero at both ends.
        float cy = Mth.lerp(k, sy, targetPos.y) + 0.08F * Mth.sin(k * Mth.PI);
        float cz = Mth.lerp(k, sz, targetPos.z);
        pose.pushPose();
        pose.translate(cx, cy, cz);
        pose.mulPose(Axis.YP.rotationDegrees(k * 540));
        cube(pose, buffers, light, s);
        pose.popPose();
    }

    /** Number of idle moods. */
    private static final int MOODS = 4;
    /** Length of one mood window; transitions fade over BLEND at each end. */
    private static final float MOOD_TICKS = 120;
    private static final float BLEND = 15;
    /** The half-turn of the facing-away mood. */
    private static final float TURN = 180;
    /** The foreman's pump beat period. */
    private static final float CYCLE = 14;

    /**
     * The idle pose, mood-driven: time splits into mood windows with faded transitions
     * (salted per worker, so the crew drifts in and out of synch).
     */
    private static void computeIdle(float time, long salt, int i, float facing, float phase) {
        // The phase shifts each worker's mood clock by up to 400 ticks, so their mood windows do
        // not line up.
        float t = time + phase * 400.0F;
        long block = (long) Math.floor(t / MOOD_TICKS);
        // The hash mixes salt, worker index and window number, so a mood stays fixed within one
        // 120-tick window and changes between windows.
        long h = salt * 6364136223846793005L + i * 1442695040888963407L + block * -7046029254386353131L;
        // The upper bits are used, and floorMod keeps the mood index within 0..3.
        int mood = Math.floorMod(h >>> 33, MOODS);
        float local = t - block * MOOD_TICKS;
        // wgt is 0 at both edges of a window and reaches 1 once 15 ticks inside. For example,
        // local = 7.5 gives 0.5, so each mood fades in and out around the window switch.
        float wgt = Mth.clamp(Math.min(local, MOOD_TICKS - local) / BLEND, 0, 1);

        IDLE.yaw = facing;
        IDLE.bob = 0;
        IDLE.squash = 0;
        IDLE.headYaw = 0;

        switch (mood) {
            case 0 -> {
                // turn and look around
                IDLE.yaw = facing + 60 * Mth.sin(t * 0.04F) * wgt;
                IDLE.headYaw = 35 * Mth.sin(t * 0.09F) * wgt;
                IDLE.headPitch = -5;
                IDLE.lh = SnowmanPuppet.REST_LEFT;
                IDLE.rh = SnowmanPuppet.REST_RIGHT;
            }
            case 1 -> {
                // hop while turning, arms raised
                IDLE.yaw = facing + local * 3.0F * wgt;
                float hop = Math.abs(Mth.sin(t * 0.3F)) * wgt;
                IDLE.bob = 2.2F * hop;
                IDLE.squash = 0.12F * (1 - hop) * wgt;
                IDLE.headPitch = -10;
                IDLE.lh = IDLE_L.set(9, 18 + 6 * hop, 2);
                IDLE.rh = IDLE_R.set(-9, 18 + 6 * hop, 2);
            }
            case 2 -> {
                // half-turn away and wave the right arm
                IDLE.yaw = facing + TURN * wgt;
                float wave = Mth.sin(t * 0.5F);
                IDLE.headPitch = -15 * wgt;
                IDLE.lh = SnowmanPuppet.REST_LEFT;
                IDLE.rh = IDLE_R.set(-9 + 2 * wave, 27, 3 + 3 * wave);
                // The wave hand is blended from REST_RIGHT into IDLE_L. IDLE.rh must not alias
                // BLEND_L or BLEND_R, which the caller fills later.
                IDLE_L.set(SnowmanPuppet.REST_RIGHT).lerp(IDLE.rh, wgt);
                IDLE.rh = IDLE_L;
            }
            default -> {
                // nodding, head down
                float nod = 0.5F + 0.5F * Mth.sin(t * 0.05F);
                IDLE.squash = 0.04F * Mth.sin(t * 0.08F) * wgt;
                IDLE.headPitch = (20 + 12 * nod) * wgt;
                IDLE.lh = SnowmanPuppet.REST_LEFT;
                IDLE.rh = SnowmanPuppet.REST_RIGHT;
            }
        }
    }

    /**
     * The foreman: wears the Atlant head, stands near the front edge facing back inward, and
     * pumps his right arm on a fixed beat, now and then pointing with both hands.
     *
     * @param cue appearance, eased with a slight overshoot into his scale
     */
    private static void renderForeman(PoseStack pose, MultiBufferSource buffers, int light,
                                       float time, float floorY, float cue) {
        // easeOutBack peaks a little above 1 (about 1.1 near cue 0.7), so the foreman briefly
        // appears larger than full size.
        float appear = easeOutBack(cue);
        float p = (time / CYCLE) * Mth.TWO_PI;
        float pump = 0.5F + 0.5F * Mth.sin(p);
        float bob = 0.8F * Math.abs(Mth.sin(p * 0.5F));
        float sway = 12 * Mth.sin(time * 0.05F);
        float lean = 8 * Mth.sin(p);

        Vector3f right, left;
        // The point pose appears only while the slow sine is above 0.85, which is a small fraction
        // of each roughly 300-tick period.
        if (Mth.sin(time * 0.021F) > 0.85F) {
            // an occasional inspection beat — both hands out pointing forward
            left = FOREMAN_L_POINT;
            right = FOREMAN_R_POINT;
        } else {
            // off hand down at ease, the pump hand swinging up and down
            left = FOREMAN_L_REST;
            right = FOREMAN_R.set(FOREMAN_R0).lerp(FOREMAN_R1, pump);
        }

        // near the front edge, turned to face back toward the centre
        FOREMAN_POS.set(0.5F, floorY, 0.8875F);

        // The foreman uses a fixed yaw of 180 and stands at z = 0.8875 of the block, so he faces
        // back toward the centre.
        SnowmanPuppet.render(pose, buffers, light, FOREMAN_POS, 180, 0.20F * appear,
                SnowmanPuppet.Head.ATLANT,
                new SnowmanPuppet.Pose(bob, 0, sway, lean, left, right), null);
    }

    // ---- geometry ----

    /** A packed-ice cube of edge {@code size}, centred on the current origin. */
    private static void cube(PoseStack pose, MultiBufferSource buffers, int light, float size) {
        // A size near zero is skipped, because a scale of zero would collapse the pose matrix.
        if (size <= 0.001F) {
            return;
        }
        pose.pushPose();
        pose.scale(size, size, size);
        // The block model spans 0 to 1, so shifting by half after scaling centres the cube on the
        // origin.
        pose.translate(-0.5F, -0.5F, -0.5F);
        BerBuffers.block(buffers, PART, pose, light);
        pose.popPose();
    }

    private static float ease(float t) {
        return PixelMesh.smoothstep(Mth.clamp(t, 0, 1));
    }

    /** Overshoots 1 a little, for the foreman's arrival pop. */
    private static float easeOutBack(float t) {
        t = Mth.clamp(t, 0, 1);
        float c1 = 1.70158F;
        float c3 = c1 + 1;
        return 1 + c3 * (t - 1) * (t - 1) * (t - 1) + c1 * (t - 1) * (t - 1);
    }
}
