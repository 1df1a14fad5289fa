package com.dradavio.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * A small static mesh: records the vertices of a {@link PoseStack}-driven draw
 * closure once and replays them under a pose, with optional light and color
 * overrides.
 *
 * <p>Recording keeps position, uv, normal, color, overlay and light per
 * vertex. Replay transforms positions by the pose matrix and normals by the
 * normal matrix, and writes straight through the {@link VertexConsumer}
 * entry points.
 */
public final class Baked {

    /** Pass as the replay light to keep the recorded light. */
    public static final int KEEP_LIGHT = -1;

    /**
     * The recorder doubles as the vertex store; it is filled once in bake and only read
     * afterwards.
     */
    private final Recorder recorder;

    private Baked(Recorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Records {@code draw} into a replay-able mesh. Fields the closure does
     * not set keep the defaults: white color, no overlay and
     * {@link LightTexture#FULL_BRIGHT} light.
     */
    public static Baked bake(BiConsumer<VertexConsumer, PoseStack> draw) {
        // Room for 64 vertices to start; storage doubles when full and is trimmed to the exact
        // count once recording ends.
        Recorder recorder = new Recorder(64);
        // A fresh PoseStack means the closure records in mesh-local space, and replay supplies the
        // real pose.
        draw.accept(recorder, new PoseStack());
        // Trimming drops the spare capacity from doubling, for example 100 vertices in a
        // 128-vertex store shrink to 800 floats and 300 ints.
        recorder.trim();
        return new Baked(recorder);
    }

    /**
     * Bake-time helper: renders the block model of {@code state} under
     * {@code pose}, with white color, light 0 and no overlay.
     */
    public static void drawBlock(PoseStack.Pose pose, VertexConsumer vc, BlockState state) {
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        BakedModel model = dispatcher.getBlockModel(state);
        // Light 0 is what gets recorded here, so replaying with KEEP_LIGHT draws these quads at
        // light 0, not full-bright.
        dispatcher.getModelRenderer().renderModel(pose, vc, state, model, 1, 1, 1, 0, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
    }

    /**
     * Bake-time helper: renders the standalone model {@code id} under
     * {@code pose}, with white color, light 0 and no overlay. The model is
     * looked up at bake time.
     */
    public static void drawModel(PoseStack.Pose pose, VertexConsumer vc, ModelResourceLocation id) {
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getModelManager().getModel(id);
        mc.getBlockRenderer().getModelRenderer().renderModel(pose, vc, null, model, 1, 1, 1, 0, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
    }

    /**
     * Replays the mesh under {@code pose} with the given light and color.
     *
     * @param light packed light, or a negative value such as
     *              {@link #KEEP_LIGHT} to keep the recorded light
     * @param tint  ARGB color that replaces the recorded color, or {@code 0}
     *              to keep the recorded color
     */
    public void draw(MultiBufferSource buffers, RenderType type, PoseStack.Pose pose, int light, int tint) {
        // An empty mesh never asks the buffer source for a buffer, so drawing it does not touch
        // the render type's buffer.
        if (recorder.count > 0) recorder.replay(buffers.getBuffer(type), pose, light, tint);
    }

    /** Compact SoA vertex store: 8 floats + 3 ints per vertex. */
    private static final class Recorder implements VertexConsumer {

        /**
         * Each vertex holds 8 floats at index n*8 and 3 ints at n*3: color, overlay, light.
         */
        private static final int STRIDE_F = 8; // x y z u v nx ny nz
        private float[] floats;
        private int[] ints;
        private int count;

        Recorder(int initialVertices) {
            this.floats = new float[STRIDE_F * initialVertices];
            this.ints = new int[3 * initialVertices];
        }

        /**
         * Offset of the last vertex added; the setters rely on addVertex having run first, and
         * with no vertex yet the index is negative.
         */
        private int base() {
            return (count - 1) * STRIDE_F;
        }

        private void grow() {
            floats = Arrays.copyOf(floats, floats.length * 2);
            ints = Arrays.copyOf(ints, ints.length * 2);
        }

        void trim() {
            int fn = count * STRIDE_F;
            if (floats.length > fn) {
                floats = Arrays.copyOf(floats, fn);
                ints = Arrays.copyOf(ints, count * 3);
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Position plus defaults: zero uv, up normal, white, no overlay,
            // full-bright light.
            int idx = count++;
            int b = idx * STRIDE_F;
            int c = idx * 3;
            // The float and int arrays always grow together, so checking the float capacity also
            // covers the ints.
            if (b + STRIDE_F > floats.length) grow();
            floats[b] = x;
            floats[b + 1] = y;
            floats[b + 2] = z;
            floats[b + 3] = 0;
            floats[b + 4] = 0;
            floats[b + 5] = 0;
            floats[b + 6] = 1;
            // The default normal points straight up (0, 1, 0).
            floats[b + 7] = 0;
            ints[c] = 0xFFFFFFFF;
            ints[c + 1] = OverlayTexture.NO_OVERLAY;
            ints[c + 2] = LightTexture.FULL_BRIGHT;
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                              int overlayCoords, int lightCoords, float nx, float ny, float nz) {
            // This path writes a whole vertex at once and returns nothing, so it cannot be
            // chained.
            int idx = count++;
            int b = idx * STRIDE_F;
            int c = idx * 3;
            if (b + STRIDE_F > floats.length) grow();
            floats[b] = x;
            floats[b + 1] = y;
            floats[b + 2] = z;
            floats[b + 3] = u;
            floats[b + 4] = v;
            floats[b + 5] = nx;
            floats[b + 6] = ny;
            floats[b + 7] = nz;
            ints[c] = color;
            ints[c + 1] = overlayCoords;
            ints[c + 2] = lightCoords;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // The channels are packed as ARGB, for example (r=255, g=128, b=0, a=255) gives
            // 0xFFFF8000.
            ints[(count - 1) * 3] = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            ints[(count - 1) * 3] = color;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            int b = base();
            floats[b + 3] = u;
            floats[b + 4] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Overlay, packed as v in the high half and u in the low half.
            ints[(count - 1) * 3 + 1] = (v & 0xFFFF) << 16 | (u & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // The light is packed the same way as the overlay: block light in the low 16 bits and
            // sky light in the high 16 bits.
            ints[(count - 1) * 3 + 2] = (v & 0xFFFF) << 16 | (u & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            int b = base();
            floats[b + 5] = x;
            floats[b + 6] = y;
            floats[b + 7] = z;
            return this;
        }

        void replay(VertexConsumer vc, PoseStack.Pose pose, int light, int tint) {
            // Pose math is inlined instead of going through the consumer's
            // pose-aware helpers.
            Matrix4f m = pose.pose();
            float m00 = m.m00(), m01 = m.m01(), m02 = m.m02();
            float m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
            float m20 = m.m20(), m21 = m.m21(), m22 = m.m22();
            float m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
            Matrix3f nm = pose.normal();
            float n00 = nm.m00(), n01 = nm.m01(), n02 = nm.m02();
            float n10 = nm.m10(), n11 = nm.m11(), n12 = nm.m12();
            float n20 = nm.m20(), n21 = nm.m21(), n22 = nm.m22();
            // When every column of the normal matrix has unit length the
            // transformed normals need no renormalising.
            boolean unitNormal = Math.abs(n00 * n00 + n01 * n01 + n02 * n02 - 1F) < 1e-3F
                    && Math.abs(n10 * n10 + n11 * n11 + n12 * n12 - 1F) < 1e-3F
                    && Math.abs(n20 * n20 + n21 * n21 + n22 * n22 - 1F) < 1e-3F;

            float[] fv = floats;
            int[] iv = ints;
            for (int n = 0, b = 0, c = 0; n < count; n++, b += STRIDE_F, c += 3) {
                float x = fv[b], y = fv[b + 1], z = fv[b + 2];
                float nx = fv[b + 5], ny = fv[b + 6], nz = fv[b + 7];
                float tnx = n00 * nx + n10 * ny + n20 * nz;
                float tny = n01 * nx + n11 * ny + n21 * nz;
                float tnz = n02 * nx + n12 * ny + n22 * nz;
                if (!unitNormal) {
                    float lenSq = tnx * tnx + tny * tny + tnz * tnz;
                    // A normal that is near zero is left as it is, so the inverse square root is
                    // never taken of zero.
                    if (lenSq > 1.0E-8F) {
                        float inv = Mth.invSqrt(lenSq);
                        tnx *= inv;
                        tny *= inv;
                        tnz *= inv;
                    }
                }
                // The position is multiplied by the column-major pose matrix, with m30..m32 adding
                // the translation.
                float px = m00 * x + m10 * y + m20 * z + m30;
                float py = m01 * x + m11 * y + m21 * z + m31;
                float pz = m02 * x + m12 * y + m22 * z + m32;
                // Because 0 means "keep", a fully transparent black tint cannot be requested.
                int col = tint != 0 ? tint : iv[c];
                // Any negative light keeps the recorded light, not only KEEP_LIGHT.
                int lgt = light >= 0 ? light : iv[c + 2];
                // The setters go through the consumer's own chained entry points, so the vertex
                // format of the target buffer decides which fields are actually stored.
                vc.addVertex(px, py, pz)
                        .setColor(col)
                        .setUv(fv[b + 3], fv[b + 4])
                        .setOverlay(iv[c + 1])
                        .setLight(lgt)
                        .setNormal(tnx, tny, tnz);
            }
        }
    }
}
