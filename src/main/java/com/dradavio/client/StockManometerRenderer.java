/*
 * Draws a gauge block entity: a needle quad turned on the dial by stock count against threshold,
 * and copper bridge decks from the gauge's rim to each side that has a bridge, with tiny golem
 * puppets walking them when the camera is close. render runs renderBridges and then renderNeedle.
 * renderBridges advances each side's phase, kept on the block entity in bridgePhase and
 * bridgeTick, and draws decks through rim, landing, deck, box and face. It also fills static
 * per-direction arrays that renderBridgeGolems reads right afterwards for the same block entity.
 */
package com.dradavio.client;

import com.dradavio.blockentity.StockManometerBlockEntity;
import com.dradavio.blocks.StockManometerBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class StockManometerRenderer extends LegacyBer<StockManometerBlockEntity> {
    /**
     * Texture for the needle, drawn as one square quad centred on the dial.
     */
    private static final Identifier NEEDLE = Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/stock_manometer_needle.png");

    // Texture for the copper bridge decks and rails.
    private static final Identifier COPPER = Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/dev_copper_plain.png");

    /**
     * Depth of the needle plane in the model's north-facing frame, applied after the x and y
     * centring.
     */
    private static final float DIAL_Z = 0.29875f;
    /**
     * Half the side of the needle quad: 4.1 pixels, so the quad is 8.2 pixels across.
     */
    private static final float NEEDLE_RADIUS = 4.1f / 16.0f;
    /**
     * The needle runs from -135 to -135 + 270 = 135 degrees, so a ratio of 0.5 puts it at 0.
     */
    private static final double NEEDLE_MIN_ANGLE = -135.0;
    private static final double NEEDLE_SWEEP = 270.0;

    // Scale of the tiny golems walking the bridges.
    private static final float TINY_SCALE = 0.22f * 0.5f;
    /**
     * Compared squared (576) against the camera's squared distance to the block centre.
     */
    private static final double TINY_SIGHT = 24.0;

    // Needle is one centred model quad; only the live Z rotation animates it.

    // Bridge deck dimensions, in block units.
    private static final float DECK_W = 0.7f / 16.0f;     // deck half-width
    private static final float DECK_T = 0.2f / 16.0f;     // deck thickness
    private static final float RAIL_H = 0.9f / 16.0f;     // handrail height above the deck
    /**
     * Spacing of handrail posts along the deck; the first post sits 1/16 from the rim end.
     */
    private static final float POST_STEP = 2.0f / 16.0f;

    /**
     * values() is in ordinal order, so index i here matches d.ordinal() in every six-slot array
     * below.
     */
    private static final net.minecraft.core.Direction[] DIRS = net.minecraft.core.Direction.values();
    // Rotation from the model's north-facing frame to each facing, and its inverse.
    private static final Quaternionf[] FACING_TURN = new Quaternionf[6];
    private static final Quaternionf[] FACING_INV = new Quaternionf[6];
    static {
        for (var d : DIRS) {
            // UP and DOWN tip the model 90 degrees about X; horizontal sides turn about Y by 180
            // minus yaw, so NORTH (yaw 180) gets no turn and SOUTH (yaw 0) a half turn.
            Quaternionf q = d == net.minecraft.core.Direction.UP ? Axis.XP.rotationDegrees(90)
                    : d == net.minecraft.core.Direction.DOWN ? Axis.XP.rotationDegrees(-90)
                    : Axis.YP.rotationDegrees(180 - d.toYRot());
            FACING_TURN[d.ordinal()] = q;
            // For a unit quaternion the conjugate is the inverse; the copy keeps FACING_TURN
            // unchanged.
            FACING_INV[d.ordinal()] = new Quaternionf(q).conjugate();
        }
    }

    private static final Vector3f UP = new Vector3f(0, 1, 0);
    /**
     * Scratch vectors shared by all calls; each method sets a vector before reading it, so
     * contents never carry meaning between frames.
     */
    private static final Vector3f SCRATCH_LOCAL = new Vector3f(), SCRATCH_FROM = new Vector3f(), SCRATCH_TO = new Vector3f(),
            SCRATCH_ALONG = new Vector3f(), SCRATCH_AT = new Vector3f(), SCRATCH_FWD = new Vector3f();
    private static final Vector3f DECK_X = new Vector3f(), DECK_Y = new Vector3f(), DECK_Z = new Vector3f();
    private static final Matrix3f DECK_MAT = new Matrix3f();
    private static final Quaternionf DECK_Q = new Quaternionf();
    /**
     * Reused by landing for the neighbour position on each side.
     */
    private static final BlockPos.MutableBlockPos NEIGHBOUR = new BlockPos.MutableBlockPos();
    // Per-direction bridge samples captured for the golem pass.
    private static final boolean[] BRIDGE_ACTIVE = new boolean[6];
    private static final float[] BRIDGE_FROM_X = new float[6];
    private static final float[] BRIDGE_FROM_Y = new float[6];
    private static final float[] BRIDGE_FROM_Z = new float[6];
    private static final float[] BRIDGE_ALONG_X = new float[6];
    private static final float[] BRIDGE_ALONG_Y = new float[6];
    private static final float[] BRIDGE_ALONG_Z = new float[6];
    private static final float[] BRIDGE_SPEED = new float[6];
    /**
     * Created on the first frame that draws a carrying golem.
     */
    private static ItemStack redstoneStack;

    public StockManometerRenderer(BlockEntityRendererProvider.Context context) {
    }

    public int getViewDistance() {
        return 32;
    }

    @Override
    public AABB getRenderBoundingBox(StockManometerBlockEntity be) {
        // Grown by one block on every side, since bridges land on neighbouring blocks and can
        // reach 3/16 past their edge.
        return new AABB(be.getBlockPos()).inflate(1.0);
    }

    @Override
    public void render(StockManometerBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Bridges need the level to read neighbour shapes, and both passes rely on the FACING
        // property.
        if (be.getLevel() == null || !be.getBlockState().hasProperty(StockManometerBlock.FACING)) return;
        renderBridges(be, partialTick, pose, buffers, light);
        renderNeedle(be, pose, buffers, light);
    }

    private static void renderNeedle(StockManometerBlockEntity be, PoseStack pose, MultiBufferSource buffers, int light) {
        var facing = be.getFacing();
        pose.pushPose();
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.mulPose(FACING_TURN[facing.ordinal()]);
        pose.translate(-0.5f, -0.5f, -0.5f);
        pose.translate(0.5f, 0.5f, DIAL_Z);
        // Stock over twice the threshold, with the divisor floored at 1; a threshold of zero or
        // less pins the needle at its minimum. Threshold 10, stock 10 gives 0.5; stock 30 gives
        // 1.5, clamped to 1 below.
        double ratio = be.getThreshold() <= 0 ? 0.0 : be.getStockCount() / Math.max(1.0, be.getThreshold() * 2.0);
        float targetAngle = (float) (NEEDLE_MIN_ANGLE + Math.clamp(ratio, 0.0, 1.0) * NEEDLE_SWEEP);
        // The angle is negated before the Z rotation, so the needle turns against the positive Z
        // sense as the ratio rises.
        pose.mulPose(Axis.ZP.rotationDegrees(-targetAngle));

        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(NEEDLE));
        PoseStack.Pose p = pose.last();
        // u runs against x (x = +R takes u = 0) and v is 1 at the bottom edge; every corner uses
        // the -Z normal set by vertex.
        vertex(vc, p, NEEDLE_RADIUS, -NEEDLE_RADIUS, 0, 0.0f, 1.0f, light);
        vertex(vc, p, -NEEDLE_RADIUS, -NEEDLE_RADIUS, 0, 1.0f, 1.0f, light);
        vertex(vc, p, -NEEDLE_RADIUS, NEEDLE_RADIUS, 0, 1.0f, 0.0f, light);
        vertex(vc, p, NEEDLE_RADIUS, NEEDLE_RADIUS, 0, 0.0f, 0.0f, light);
        pose.popPose();
    }

    /** Bridges: copper decks from the rim out to each side that has a bridge,
     *  with tiny golems walking them when the camera is close. */
    private static void renderBridges(StockManometerBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();
        long now = level.getGameTime();
        // Advance at most three ticks of bridge animation since the last frame;
        // the last tick is kept on the block entity.
        int steps = (int) Math.max(0, Math.min(3, now - be.bridgeTick));
        be.bridgeTick = now;
        int signal = be.getSignal();
        // Squared distance from the camera to the block centre, taken from the current pose.
        double distSq = MachineParts.cameraDistSq(pose, 0.5f, 0.5f, 0.5f);

        boolean anyDeck = renderBridgeDecks(be, level, pos, pose, buffers, light, steps, signal, distSq < TINY_SIGHT * TINY_SIGHT);
        // Golems are drawn only if the deck pass captured a bridge, which it does only when near.
        if (anyDeck) renderBridgeGolems(be, level, partialTick, pose, buffers, light, now, signal);
    }

    /** Draws each bridge deck and advances its phase; returns whether any bridge
     *  was captured for the golem pass (only when near). */
    private static boolean renderBridgeDecks(StockManometerBlockEntity be, Level level, BlockPos pos, PoseStack pose, MultiBufferSource buffers, int light, int steps, int signal, boolean near) {
        int facingOrd = be.getFacing().ordinal();
        Quaternionf q = FACING_TURN[facingOrd];
        Quaternionf invQ = FACING_INV[facingOrd];
        VertexConsumer copper = null;
        boolean anyDeck = false;
        for (int i = 0; i < DIRS.length; i++) {
            var d = DIRS[i];
            // Cleared every frame so entries left by another manometer's earlier call are not
            // drawn here.
            BRIDGE_ACTIVE[i] = false;
            if (!be.hasBridge(d)) {
                // A removed bridge restarts from phase 0 if it is added back.
                be.bridgePhase[i] = 0f;
                continue;
            }
            rim(q, invQ, d, SCRATCH_FROM);
            landing(level, pos, d, SCRATCH_FROM, SCRATCH_TO);
            SCRATCH_ALONG.set(SCRATCH_TO).sub(SCRATCH_FROM);
            float length = SCRATCH_ALONG.length();
            // A degenerate bridge is neither drawn nor captured, and its phase is left as it was.
            if (length < 0.001f) continue;
            // The copper buffer is only fetched once a deck is actually drawn.
            if (copper == null) copper = buffers.getBuffer(RenderTypes.entityCutout(COPPER));
            deck(copper, pose, SCRATCH_FROM, SCRATCH_ALONG, length, light);
            // Phase gained per tick, as a fraction of bridge length: 0.05 pixel plus 0.006 per
            // signal level. Signal 0 on a 0.5-block bridge gives 0.05/16/0.5 = 0.00625; signal 15
            // gives 0.0175.
            float speed = (0.05f + 0.006f * signal) * (1f / 16f) / length;
            float phase = be.bridgePhase[i];
            for (int k = 0; k < steps; k++) {
                // An idle golem at phase 0 stays put without signal, but once started it finishes
                // its trip even after the signal drops.
                if (phase <= 0 && signal <= 0) continue;
                phase += speed;
                // Phase 0..1 is the outbound walk and 1..2 the return; past 2 it wraps while
                // powered (2.01 becomes 0.01) or else resets to 0 and stops.
                if (phase >= 2f) phase = signal > 0 ? phase - 2f : 0f;
            }
            be.bridgePhase[i] = phase;
            // Far from the camera only the deck is drawn and the phase advanced.
            if (near) {
                BRIDGE_ACTIVE[i] = true;
                BRIDGE_FROM_X[i] = SCRATCH_FROM.x;
                BRIDGE_FROM_Y[i] = SCRATCH_FROM.y;
                BRIDGE_FROM_Z[i] = SCRATCH_FROM.z;
                BRIDGE_ALONG_X[i] = SCRATCH_ALONG.x;
                BRIDGE_ALONG_Y[i] = SCRATCH_ALONG.y;
                BRIDGE_ALONG_Z[i] = SCRATCH_ALONG.z;
                BRIDGE_SPEED[i] = speed;
                anyDeck = true;
            }
        }
        return anyDeck;
    }

    private static void renderBridgeGolems(StockManometerBlockEntity be, Level level, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, long now, int signal) {
        if (redstoneStack == null) redstoneStack = new ItemStack(Items.REDSTONE);
        // Game time reduced modulo 72000 keeps the float clock small enough to stay precise, then
        // offset by the partial tick.
        float baseTime = (now % 72000L) + partialTick;
        for (int i = 0; i < DIRS.length; i++) {
            if (!BRIDGE_ACTIVE[i]) continue;
            float phase = be.bridgePhase[i];
            float speed = BRIDGE_SPEED[i];
            boolean moving = phase > 0 || signal > 0;
            // Interpolates between ticks by adding the partial tick's share of the speed.
            float shown = moving ? phase + speed * partialTick : 0f;
            boolean carrying = moving && shown < 1f;
            // Outbound uses the phase directly and the return walks back: shown 1.3 gives 0.7. The
            // clamp keeps the golem between 8% and 94% of the bridge.
            float f = shown < 1f ? shown : 2f - shown;
            f = Mth.clamp(f, 0.08f, 0.94f);
            float fromX = BRIDGE_FROM_X[i];
            float fromY = BRIDGE_FROM_Y[i];
            float fromZ = BRIDGE_FROM_Z[i];
            float alongX = BRIDGE_ALONG_X[i];
            float alongY = BRIDGE_ALONG_Y[i];
            float alongZ = BRIDGE_ALONG_Z[i];
            // Lifted by the deck thickness above the rim-to-landing line.
            SCRATCH_AT.set(fromX + alongX * f, fromY + alongY * f + DECK_T, fromZ + alongZ * f);
            // Vertical bridges have no horizontal heading; face the block centre instead.
            float fx = alongX, fz = alongZ;
            // With no horizontal heading it faces the block centre, and if the rim point is
            // already centred in x and z it falls back to +x.
            if (fx * fx + fz * fz < 1e-5f) {
                fx = 0.5f - fromX;
                fz = 0.5f - fromZ;
                if (fx * fx + fz * fz < 1e-5f) fx = 1f;
            } else if (moving && shown >= 1f) {
                fx = -fx;
                fz = -fz;
            }
            SCRATCH_FWD.set(fx, 0, fz);
            // Per-path clock stagger so bridges don't swing in unison.
            float time = baseTime + i * 13f;
            // Walk animation runs at 0.45 of the clock while moving and 0.1 at rest; when
            // carrying, the held callback draws redstone at 0.6 scale with full-bright light.
            CopperGolemPuppet.render(pose, buffers, light,
                    SCRATCH_AT,
                    SCRATCH_FWD, UP, TINY_SCALE,
                    new CopperGolemPuppet.Anim(moving ? time * 0.45f : time * 0.1f, moving, carrying, 0f),
                    0,
                    carrying ? h -> {
                        h.scale(0.6f, 0.6f, 0.6f);
                        BerBuffers.item(buffers, redstoneStack, ItemDisplayContext.FIXED, LightTexture.FULL_BRIGHT, h, level, 0);
                    } : null);
        }
    }

    /** Start point of the bridge for side d on the manometer's rim, in block space. */
    private static void rim(Quaternionf q, Quaternionf invQ, net.minecraft.core.Direction d, Vector3f out) {
        // The side is moved into the model's north-facing frame, so the offsets below are chosen
        // against the dial's own layout.
        SCRATCH_LOCAL.set(d.getStepX(), d.getStepY(), d.getStepZ()).rotate(invQ);
        if (Math.abs(SCRATCH_LOCAL.x) > 0.5f) out.set(Math.signum(SCRATCH_LOCAL.x) * 5.8f, 0f, 1f);
        else if (Math.abs(SCRATCH_LOCAL.y) > 0.5f) out.set(SCRATCH_LOCAL.y > 0 ? -2.8f : 0f, Math.signum(SCRATCH_LOCAL.y) * 5.6f, 0.5f);
        else if (SCRATCH_LOCAL.z < 0) out.set(0f, -6.2f, -3.5f);
        else out.set(0f, 5.2f, 1.5f);
        // Pixels are rotated back to the facing, scaled to blocks and recentred. Facing NORTH,
        // side EAST: (5.8, 0, 1) becomes (0.8625, 0.5, 0.5625).
        out.rotate(q).div(16f).add(0.5f, 0.5f, 0.5f);
    }

    /** End point of the bridge on the neighbouring block for side d: on top of
     *  its collision shape, reaching a little past the edge onto low blocks. */
    private static void landing(Level level, BlockPos pos, net.minecraft.core.Direction d, Vector3f from, Vector3f out) {
        NEIGHBOUR.setWithOffset(pos, d);
        VoxelShape shape = level.getBlockState(NEIGHBOUR).getShape(level, NEIGHBOUR);
        // An empty shape, such as air, is treated as having its top at 1/16.
        float top = shape.isEmpty() ? 1f / 16f : (float) shape.max(net.minecraft.core.Direction.Axis.Y);
        out.set(from);
        // UP ends on this block's top face; DOWN ends on the lower block's top in this block's
        // coordinates, so a full block below gives y = 0.
        if (d == net.minecraft.core.Direction.UP) out.y = 1f;
        else if (d == net.minecraft.core.Direction.DOWN) out.y = top - 1f;
        else {
            // Neighbours up to half height get the bridge 3/16 past the shared face, 0.01 above
            // their top; taller ones end at the face, no higher than the rim. EAST onto a slab
            // ends at x = 1.1875, y = 0.51.
            boolean low = top <= 0.5f;
            float edge = d.getAxisDirection() == net.minecraft.core.Direction.AxisDirection.POSITIVE ? 1f : 0f;
            float past = (low ? 3f / 16f : 0f) * d.getAxisDirection().getStep();
            if (d.getAxis() == net.minecraft.core.Direction.Axis.X) out.x = edge + past;
            else out.z = edge + past;
            out.y = low ? top + 0.01f : Math.min(from.y, top);
        }
    }

    /** A deck oriented from the rim point along the bridge, with end beams,
     *  handrails and posts. */
    private static void deck(VertexConsumer vc, PoseStack pose, Vector3f from, Vector3f along, float length, int light) {
        // Builds an orthonormal frame: Z along the bridge, X horizontal from UP cross Z, and Y
        // from Z cross X. A vertical bridge makes the cross product vanish, so X falls back to +x.
        DECK_Z.set(along).div(length);
        DECK_X.set(UP).cross(DECK_Z);
        if (DECK_X.lengthSquared() < 1e-4f) DECK_X.set(1f, 0f, 0f);
        DECK_X.normalize();
        DECK_Y.set(DECK_Z).cross(DECK_X);
        // Matrix3f.set takes columns, so the three axes become columns and the quaternion maps
        // deck-local x, y, z onto them.
        DECK_MAT.set(DECK_X.x, DECK_X.y, DECK_X.z, DECK_Y.x, DECK_Y.y, DECK_Y.z, DECK_Z.x, DECK_Z.y, DECK_Z.z);
        DECK_Q.setFromNormalized(DECK_MAT);
        pose.pushPose();
        pose.translate(from.x, from.y, from.z);
        pose.mulPose(DECK_Q);
        PoseStack.Pose p = pose.last();
        // Deck plank.
        box(vc, p, -DECK_W, -DECK_T, 0f, DECK_W, 0f, length, light);
        // A crossbeam at each end.
        float ew = 0.3f / 16f;
        // Crossbeams are 0.1 wide across the deck, centred on each end at z = 0 and z = length.
        box(vc, p, -0.05f, -ew, -ew, 0.05f, 0.00125f, ew, light);
        box(vc, p, -0.05f, -ew, length - ew, 0.05f, 0.00125f, length + ew, light);
        // Handrails on both sides, with posts every POST_STEP.
        float w = 0.00375f;
        // sIdx takes only -1 and 1, giving a rail on each side of the deck.
        for (int sIdx = -1; sIdx <= 1; sIdx += 2) {
            float side = sIdx * DECK_W;
            box(vc, p, side - w, RAIL_H, 0f, side + w, RAIL_H + 2f * w, length, light);
            // A bridge no longer than 1/16 gets rails but no posts.
            for (float s = 1f / 16f; s < length; s += POST_STEP) {
                box(vc, p, side - w, 0f, s - w, side + w, RAIL_H, s + w, light);
            }
        }
        pose.popPose();
    }

    /** Six faces of a box, each mapped to the same 0.25 x 0.25 texture corner. */
    private static void box(VertexConsumer vc, PoseStack.Pose p,
                            float x0, float y0, float z0, float x1, float y1, float z1, int light) {
        // Each face is wound with its own outward normal; all six reuse one texture corner from
        // face.
        face(vc, p, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, light);
        face(vc, p, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1, light);
        face(vc, p, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0, light);
        face(vc, p, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, light);
        face(vc, p, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, light);
        face(vc, p, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0, light);
    }

    private static void face(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, int light) {
        // Colour -1 sets every bit, giving opaque white, so the texture shows untinted.
        vc.addVertex(p, ax, ay, az).setColor(-1).setUv(0, 0.25f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, bx, by, bz).setColor(-1).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, cx, cy, cz).setColor(-1).setUv(0.25f, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, dx, dy, dz).setColor(-1).setUv(0.25f, 0.25f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
    }

    /**
     * Vertex helper for the needle quad; its normal is fixed at -Z in the posed frame.
     */
    private static void vertex(VertexConsumer vertexConsumer, PoseStack.Pose pose, float x, float y, float z, float u, float v, int light) {
        vertexConsumer.addVertex(pose, x, y, z).setColor(-1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 0, -1);
    }
}
