package com.dradavio.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A {@link MultiBufferSource} for block-entity renderers that records the
 * vertices written for each render-type locally and, on {@link #flush},
 * hands each render-type's recorded geometry to a {@link SubmitNodeCollector}
 * through {@link SubmitNodeCollector#submitCustomGeometry}. Vertices are stored
 * as parallel float (position, UV, normal) and int (color, overlay, light)
 * arrays and replayed when the collector calls back.
 *
 * <p>For the {@code ENTITY} vertex format the replay uses the single-call
 * {@link VertexConsumer#addVertex(float,float,float,int,float,float,int,int,float,float,float)}
 * overload; every other format goes through the chained setters.
 *
 * <p><b>Lifecycle &amp; recycling.</b> Instances are acquired via
 * {@link #acquire(SubmitNodeCollector)} and released via
 * {@link #flushAndRelease}. Recorders are recycled through a ring; a slot
 * still in use from a recent tick is not reused.
 */
public final class BerBuffers implements MultiBufferSource {

    /** Pass as {@code light} to {@link Baked#draw} to keep each vertex's recorded light. */
    public static final int KEEP_LIGHT = -1;

    // Static scratch state shared by all instances and by Baked replay.
    private static final BlockDisplayContext BLOCK_CONTEXT = BlockDisplayContext.create();
    /**
     * IDENTITY is never pushed or modified. It is passed with every flushed recorder, whose
     * vertices are already in final coordinates.
     */
    private static final PoseStack IDENTITY = new PoseStack();
    private static final PoseStack BAKED_POSE = new PoseStack();
    private static final BlockModelRenderState BLOCK_STATE = new BlockModelRenderState();
    private static final Vector3f SCRATCH_POS = new Vector3f();
    private static final Vector3f SCRATCH_NORM = new Vector3f();

    private static final ArrayDeque<BerBuffers> BUFFER_POOL = new ArrayDeque<>(8);
    private static final int RING_SIZE = 2048;
    /**
     * The mask stands in for a modulo only because RING_SIZE is a power of two. Changing RING_SIZE
     * to a value that is not a power of two would skip slots.
     */
    private static final int RING_MASK = RING_SIZE - 1;
    private static final Recorder[] RING = new Recorder[RING_SIZE];
    private static int ringCursor = 0;
    private static long clientTickCounter = 0L;

    private SubmitNodeCollector collector;
    /** Insertion-ordered so render-types are submitted in the order the
     *  renderer first used them. */
    private final Map<RenderType, Recorder> recorders = new LinkedHashMap<>(4);
    @Nullable private RenderType lastType;
    @Nullable private Recorder lastRecorder;

    public BerBuffers(SubmitNodeCollector collector) {
        this.collector = collector;
    }

    /** Acquire a recycled instance bound to {@code collector}. */
    public static BerBuffers acquire(SubmitNodeCollector collector) {
        // Instances are reused last-in first-out. A new instance is made only when the pool is
        // empty.
        BerBuffers b = BUFFER_POOL.pollLast();
        if (b == null) return new BerBuffers(collector);
        b.collector = collector;
        return b;
    }

    /** Advances the tick counter used for recorder recycling. */
    public static void clientTick() {
        clientTickCounter++;
    }

    /** Drops every cache — recorder ring and instance pool. */
    public static void clearPool() {
        // Clearing the ring also forgets recorders that collectors may still hold. Those recorders
        // remain valid for their pending render call but are no longer reused.
        Arrays.fill(RING, null);
        ringCursor = 0;
        BUFFER_POOL.clear();
    }

    private static Recorder acquireRecorder(boolean fastEntityFormat) {
        // Round-robin across the ring.
        int idx = (ringCursor++) & RING_MASK;
        // ringCursor keeps increasing and may wrap to negative, but masking still gives an index
        // in 0..2047. After RING_SIZE acquisitions the cursor returns to an earlier slot.
        Recorder r = RING[idx];
        if (r == null) {
            r = new Recorder(Recorder.POOL_INITIAL_VERTICES);
            RING[idx] = r;
        } else if (r.inUse && clientTickCounter - r.acquiredTick < 2) {
            // The slot is still in use from a recent tick; use a fresh,
            // unpooled recorder instead of overwriting it.
            r = new Recorder(Recorder.POOL_INITIAL_VERTICES);
        }
        r.prepare(clientTickCounter, fastEntityFormat);
        return r;
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        // Fast path: the same render-type as the previous call, by identity
        // or equality, reuses the last recorder without a map lookup.
        if (renderType != lastType && !renderType.equals(lastType)) {
            Recorder r = recorders.get(renderType);
            if (r == null) {
                r = acquireRecorder(renderType.format() == DefaultVertexFormat.ENTITY);
                recorders.put(renderType, r);
            }
            lastType = renderType;
            lastRecorder = r;
        }
        return lastRecorder;
    }

    /**
     * Hands each accumulated render-type's geometry to the collector for
     * submission. Leaves the instance reusable; pair with
     * {@link #flushAndRelease} to also recycle it.
     */
    public void flush() {
        if (recorders.isEmpty()) return;
        // Blended render-types after the first are submitted through
        // collector.order(n) with ascending n, so they keep the order in
        // which the renderer used them.
        int blendedOrder = 0;
        for (var e : recorders.entrySet()) {
            Recorder r = e.getValue();
            if (r.count > 0) {
                RenderType type = e.getKey();
                OrderedSubmitNodeCollector submitter = collector;
                // The first blended type goes to the collector itself. Later blended types go to
                // order(1), order(2) and so on. For example, with types opaque, blendA and blendB,
                // the submissions are opaque and blendA on the collector, then blendB on order(1).
                if (type.hasBlending() && blendedOrder > 0) {
                    submitter = collector.order(blendedOrder);
                }
                if (type.hasBlending()) blendedOrder++;
                submitter.submitCustomGeometry(IDENTITY, type, r);
            } else {
                // A recorder with no vertices is never submitted, so render never clears its flag.
                // Clearing it here lets its ring slot be reused without waiting two ticks.
                r.inUse = false;
            }
        }
        // Clearing the map and the fast-path cache makes the next getBuffer acquire fresh
        // recorders. The recorders just submitted stay owned by the collector until it calls
        // render.
        recorders.clear();
        lastType = null;
        lastRecorder = null;
    }

    /**
     * Terminal flush: submits the accumulated geometry (as {@link #flush}), drops the
     * collector reference, and returns this instance to the reuse pool if it is not full.
     */
    public void flushAndRelease() {
        flush();
        // The collector is dropped here, so item, block and collector() must not be used on a
        // released instance until acquire binds it again.
        collector = null;
        // At most 16 instances are kept. Any beyond that are dropped once released.
        if (BUFFER_POOL.size() < 16) BUFFER_POOL.addLast(this);
    }

    /**
     * Submits an item to this instance's collector. Does nothing for an
     * empty stack or a non-BerBuffers source.
     */
    public static void item(
        MultiBufferSource buffers,
        ItemStack stack,
        ItemDisplayContext context,
        int light,
        PoseStack pose,
        @Nullable Level level,
        int seed
    ) {
        if (stack.isEmpty() || !(buffers instanceof BerBuffers b)) return;
        // A new render state is made per call. The block path instead reuses the shared static
        // BLOCK_STATE.
        ItemStackRenderState state = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(state, stack, context, level, null, seed);
        state.submit(pose, b.collector, light, OverlayTexture.NO_OVERLAY, 0);
    }

    /** Block counterpart of {@link #item}; does nothing for a non-BerBuffers source. */
    public static void block(
        MultiBufferSource buffers,
        BlockState blockState,
        PoseStack pose,
        int light
    ) {
        if (!(buffers instanceof BerBuffers b)) return;
        Minecraft.getInstance().getBlockModelResolver()
            .update(BLOCK_STATE, blockState, BLOCK_CONTEXT);
        // BLOCK_STATE is shared by every call, and update overwrites it before each submit.
        BLOCK_STATE.submitMultiLayer(pose, b.collector, light, OverlayTexture.NO_OVERLAY, 0);
    }

    /** The underlying collector. */
    public SubmitNodeCollector collector() { return collector; }

    /**
     * A recorded snapshot of static geometry that can be re-drawn under any
     * {@link PoseStack.Pose}.
     */
    public static final class Baked {
        /** At or below this vertex count the snapshot is replayed directly into
         *  the render-type's buffer; above it, it is submitted as custom geometry. */
        private static final int DIRECT_SUBMIT_THRESHOLD = 384;

        private final Recorder recorder;

        private Baked(Recorder recorder) {
            this.recorder = recorder;
        }

        /**
         * Re-draws this snapshot under {@code pose} for {@code type}. A
         * {@code light} of {@link #KEEP_LIGHT} keeps the recorded light; a
         * {@code tint} of 0 keeps the recorded color. Does nothing for a
         * non-BerBuffers source or an empty snapshot.
         */
        public void draw(MultiBufferSource buffers, RenderType type, PoseStack.Pose pose, int light, int tint) {
            if (!(buffers instanceof BerBuffers b) || recorder.count <= 0) return;
            if (recorder.count <= DIRECT_SUBMIT_THRESHOLD) {
                // The target here is the Recorder that getBuffer returns. Its one-call addVertex
                // stores every component, so the fast replay path is used whatever the type's
                // format.
                recorder.replay(b.getBuffer(type), pose, light, tint, true);
            } else {
                boolean fast = type.format() == DefaultVertexFormat.ENTITY;
                // The caller's pose is copied into the shared BAKED_POSE. The lambda transforms
                // with the pose it is handed rather than capturing the caller's object.
                BAKED_POSE.last().set(pose);
                b.collector.submitCustomGeometry(BAKED_POSE, type,
                    (p, vc) -> recorder.replay(vc, p, light, tint, fast));
            }
        }
    }

    /**
     * Records {@code draw}'s geometry against an identity {@code PoseStack}
     * for later re-drawing via {@link Baked#draw}.
     */
    public static Baked bake(BiConsumer<VertexConsumer, PoseStack> draw) {
        // Baked recorders are created outside the ring and the pool, and are owned only by the
        // returned Baked.
        Recorder recorder = new Recorder(64);
        draw.accept(recorder, new PoseStack());
        recorder.trim();
        return new Baked(recorder);
    }

    /**
     * Captured vertex stream — parallel float + int arrays. {@code f} holds
     * (x, y, z, u, v, normal.x, normal.y, normal.z) per vertex;
     * {@code i} holds (color, overlay, light). {@code count} is the vertex count.
     * Slot {@code n}'s float base is {@code n*8}, int base {@code n*3}.
     */
    private static final class Recorder implements VertexConsumer, SubmitNodeCollector.CustomGeometryRenderer {

        /** Initial capacity of pooled recorders. */
        static final int POOL_INITIAL_VERTICES = 128;
        private static final int MAX_RETAINED_VERTICES = 4096;
        private static final int STRIDE_F = 8;

        private float[] f;
        private int[] i;
        private int count;
        /** Set by {@link #prepare}; cleared by {@link #render} once the collector
         *  has replayed the geometry, or by {@link #flush} for a recorder that
         *  recorded nothing. */
        boolean inUse;
        /** {@link BerBuffers#clientTickCounter} value at acquisition; used by
         *  {@link #acquireRecorder} to decide whether an in-use slot may be reused. */
        long acquiredTick;
        /** Whether the render-type being recorded uses the {@code ENTITY} format,
         *  which selects the single-call replay. */
        boolean fastEntityFormat;

        Recorder(int initialVertices) {
            this.f = new float[initialVertices * STRIDE_F];
            this.i = new int[initialVertices * 3];
        }

        void prepare(long tick, boolean fastEntityFormat) {
            // Drop arrays that grew past the retained cap so they don't stay inflated.
            if (f.length > MAX_RETAINED_VERTICES * STRIDE_F) {
                f = new float[MAX_RETAINED_VERTICES * STRIDE_F];
                i = new int[MAX_RETAINED_VERTICES * 3];
            }
            count = 0;
            inUse = true;
            acquiredTick = tick;
            this.fastEntityFormat = fastEntityFormat;
        }

        /**
         * base() and the setters below write into slot count-1, so they require at least one prior
         * addVertex. With count 0 the index is negative and the call throws.
         */
        private int base() { return (count - 1) * STRIDE_F; }

        private void grow() {
            f = Arrays.copyOf(f, f.length * 2);
            i = Arrays.copyOf(i, i.length * 2);
        }

        /** Shrinks the arrays to the vertices actually recorded. */
        void trim() {
            // After trimming, the capacity equals count. A bake that recorded nothing ends with
            // empty arrays.
            int fn = count * STRIDE_F;
            if (f.length > fn) {
                f = Arrays.copyOf(f, fn);
                i = Arrays.copyOf(i, count * 3);
            }
        }

        // -------------------- VertexConsumer record surface --------------------

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            int idx = count++;
            int b = idx * STRIDE_F;
            int c = idx * 3;
            // A single doubling is enough, because only one vertex is being added and the arrays
            // start with room for a whole number of vertices.
            if (b + STRIDE_F > f.length) grow();
            f[b] = x; f[b + 1] = y; f[b + 2] = z;
            f[b + 3] = 0f; f[b + 4] = 0f;
            f[b + 5] = 0f; f[b + 6] = 1f; f[b + 7] = 0f;
            // Defaults for a vertex set only by position: opaque white, no overlay, and packed
            // light 0xF000F0, which is 0xF0 in both the block half and the sky half. The default
            // normal is +Y.
            i[c] = 0xFFFFFFFF;
            i[c + 1] = OverlayTexture.NO_OVERLAY;
            i[c + 2] = 0xF000F0;
            return this;
        }

        /**
         * One-call addVertex. Components are stored verbatim at slot {@code count++},
         * so a setXxx call after this still patches the right slot.
         */
        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                              int overlayCoords, int lightCoords, float nx, float ny, float nz) {
            int idx = count++;
            int b = idx * STRIDE_F;
            int c = idx * 3;
            if (b + STRIDE_F > f.length) grow();
            f[b] = x; f[b + 1] = y; f[b + 2] = z;
            f[b + 3] = u; f[b + 4] = v;
            f[b + 5] = nx; f[b + 6] = ny; f[b + 7] = nz;
            i[c] = color;
            i[c + 1] = overlayCoords;
            i[c + 2] = lightCoords;
        }

        public VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
            // SCRATCH_POS is static and shared, so this path is not reentrant. Its result is
            // consumed immediately by the next addVertex.
            pose.transformPosition(x, y, z, SCRATCH_POS);
            return addVertex(SCRATCH_POS.x, SCRATCH_POS.y, SCRATCH_POS.z);
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            pose.transformNormal(x, y, z, SCRATCH_NORM);
            return setNormal(SCRATCH_NORM.x, SCRATCH_NORM.y, SCRATCH_NORM.z);
        }

        @Override
        public void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
            Vector3fc normalVec = quad.direction().getUnitVec3f();
            Matrix4f matrix = pose.pose();
            // The face normal is transformed once per quad into SCRATCH_NORM, and
            // applyBakedNormals is then called for each of the four vertices.
            Vector3f normal = pose.transformNormal(normalVec, SCRATCH_NORM);
            int lightEmission = quad.materialInfo().lightEmission();
            int overlay = instance.overlayCoords();
            // A baked quad always produces exactly four vertices, each written through the
            // one-call addVertex.
            for (int vertex = 0; vertex < 4; vertex++) {
                Vector3fc position = quad.position(vertex);
                long packedUv = quad.packedUV(vertex);
                int vertexColor = ARGB.multiply(
                    instance.getColor(vertex),
                    quad.bakedColors().color(vertex)
                );
                int light = instance.getLightCoordsWithEmission(vertex, lightEmission);
                matrix.transformPosition(position, SCRATCH_POS);
                float u = UVPair.unpackU(packedUv);
                float v = UVPair.unpackV(packedUv);
                applyBakedNormals(normal, quad.bakedNormals(), vertex, pose.normal());
                addVertex(
                    SCRATCH_POS.x, SCRATCH_POS.y, SCRATCH_POS.z,
                    vertexColor, u, v, overlay, light,
                    normal.x, normal.y, normal.z);
            }
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // ARGB pack at slot count-1.
            i[(count - 1) * 3] =
                ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            i[(count - 1) * 3] = color;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            int b = base();
            f[b + 3] = u;
            f[b + 4] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // The overlay is packed with v in the high 16 bits and u in the low 16 bits. For
            // example, u=3 and v=10 give 0x000A0003.
            i[(count - 1) * 3 + 1] = ((v & 0xFFFF) << 16) | (u & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Light uses the same packing, so setUv2(0xF0, 0xF0) stores 0xF000F0.
            i[(count - 1) * 3 + 2] = ((v & 0xFFFF) << 16) | (u & 0xFFFF);
            return this;
        }

        /** Stores the normal as given. */
        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            int b = base();
            f[b + 5] = x;
            f[b + 6] = y;
            f[b + 7] = z;
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            // Line width is not recorded.
            return this;
        }

        // -------------------- Replay --------------------

        /**
         * Re-feeds the captured stream into {@code vc} under {@code pose}.
         * Positions are transformed as points; normals by the normal matrix.
         * {@code light >= 0} replaces the captured per-vertex packed light; the
         * {@link #KEEP_LIGHT} sentinel preserves it. {@code tint != 0} replaces the
         * captured color; 0 preserves it. {@code allowFastFormat} selects the
         * single-call {@link VertexConsumer#addVertex(float, float, float, int, float,
         * float, int, int, float, float, float)} over the chained setters.
         */
        void replay(VertexConsumer vc, PoseStack.Pose pose, int light, int tint, boolean allowFastFormat) {
            Matrix4f m = pose.pose();
            float m00 = m.m00(), m01 = m.m01(), m02 = m.m02();
            float m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
            float m20 = m.m20(), m21 = m.m21(), m22 = m.m22();
            float m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
            Matrix3f nm = pose.normal();
            float n00 = nm.m00(), n01 = nm.m01(), n02 = nm.m02();
            float n10 = nm.m10(), n11 = nm.m11(), n12 = nm.m12();
            float n20 = nm.m20(), n21 = nm.m21(), n22 = nm.m22();

            // If every row of the normal matrix is unit length, transformed
            // normals need no per-vertex renormalization.
            boolean linearOrtho =
                Math.abs(n00 * n00 + n01 * n01 + n02 * n02 - 1f) < 1e-3f
                && Math.abs(n10 * n10 + n11 * n11 + n12 * n12 - 1f) < 1e-3f
                && Math.abs(n20 * n20 + n21 * n21 + n22 * n22 - 1f) < 1e-3f;

            float[] fv = f;
            int[] iv = i;
            for (int n = 0, b = 0, c = 0, total = count; n < total;
                 n++, b += STRIDE_F, c += 3) {
                float x = fv[b];
                float y = fv[b + 1];
                float z = fv[b + 2];
                float nx = fv[b + 5];
                float ny = fv[b + 6];
                float nz = fv[b + 7];
                // JOML names fields mColumnRow, so this is the normal matrix times (nx, ny, nz).
                float tnx = n00 * nx + n10 * ny + n20 * nz;
                float tny = n01 * nx + n11 * ny + n21 * nz;
                float tnz = n02 * nx + n12 * ny + n22 * nz;
                if (!linearOrtho) {
                    float lenSq = tnx * tnx + tny * tny + tnz * tnz;
                    // Degenerate (near-zero) normals are left as they are.
                    if (lenSq > 1e-8f) {
                        float inv = Mth.invSqrt(lenSq);
                        tnx *= inv;
                        tny *= inv;
                        tnz *= inv;
                    }
                }
                // Position transform: full affine (translation included).
                float px = m00 * x + m10 * y + m20 * z + m30;
                float py = m01 * x + m11 * y + m21 * z + m31;
                float pz = m02 * x + m12 * y + m22 * z + m32;

                // A tint of 0 always means keep the recorded color, so fully transparent black
                // cannot be requested as a tint.
                int col = tint != 0 ? tint : iv[c];
                // Any negative light keeps the recorded value, not just KEEP_LIGHT. A packed light
                // such as 0xF000F0 is non-negative and replaces it.
                int lgt = light >= 0 ? light : iv[c + 2];

                if (allowFastFormat) {
                    vc.addVertex(px, py, pz,
                        col,
                        f[b + 3], f[b + 4],
                        iv[c + 1],
                        lgt,
                        tnx, tny, tnz);
                } else {
                    vc.addVertex(px, py, pz)
                        .setColor(col)
                        .setUv(f[b + 3], f[b + 4])
                        .setOverlay(iv[c + 1])
                        .setLight(lgt)
                        .setNormal(tnx, tny, tnz);
                }
            }
        }

        /**
         * Collector callback. Feeds the snapshot through to {@code vc} unchanged
         * and marks this recorder as no longer in use.
         */
        @Override
        public void render(PoseStack.Pose pose, VertexConsumer vc) {
            // The pose is ignored. The geometry was recorded in its final coordinates and
            // submitted with the IDENTITY pose stack.
            replay(vc);
            inUse = false;
        }

        /**
         * Plain replay without any transform. Uses the single-call
         * {@code addVertex} when {@link #fastEntityFormat} is set.
         */
        void replay(VertexConsumer vc) {
            float[] fv = f;
            int[] iv = i;
            int total = count;
            if (fastEntityFormat) {
                for (int n = 0, b = 0, c = 0; n < total; n++, b += STRIDE_F, c += 3) {
                    vc.addVertex(fv[b], fv[b + 1], fv[b + 2],
                        /* color  */ iv[c],
                        /* uv     */ fv[b + 3], fv[b + 4],
                        /* over   */ iv[c + 1],
                        /* light  */ iv[c + 2],
                        /* normal */ fv[b + 5], fv[b + 6], fv[b + 7]);
                }
            } else {
                for (int n = 0, b = 0, c = 0; n < total; n++, b += STRIDE_F, c += 3) {
                    vc.addVertex(fv[b], fv[b + 1], fv[b + 2])
                        .setColor(iv[c])
                        .setUv(fv[b + 3], fv[b + 4])
                        .setOverlay(iv[c + 1])
                        .setLight(iv[c + 2])
                        .setNormal(fv[b + 5], fv[b + 6], fv[b + 7]);
                }
            }
        }

    }
}
