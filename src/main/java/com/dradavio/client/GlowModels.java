package com.dradavio.client;

import com.dradavio.blocks.AtlasConduitBlock;
import com.dradavio.blocks.ChannelExpanderBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.TriState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;
import net.neoforged.neoforge.client.model.quad.BakedColors;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Emissive overlays for the mod's block models. Every Golem Logix block state model is wrapped in a
 * {@link DelegateBlockStateModel}; quads whose sprite has a {@code _glow} twin texture get an extra
 * unshaded copy with light emission, lifted slightly off the face. Models without a {@code _glow}
 * twin pass through untouched.
 *
 * <p>Additionally, the side quads of a pillar core get a vertical gradient toward a connected
 * neighbour pillar of a different tone: each core quad is cut into GRAD_STRIPS horizontal slices
 * within GRAD_SPAN of the connected end, and each slice is drawn with the neighbour's core sprite and
 * a smoothstep alpha fade.
 */
public final class GlowModels {

    /**
     * Cache key for a gradient part: the same model part gets a different gradient for each
     * combination of own tone and differing neighbour tones, so all four values take part in
     * equality.
     */
    private record GradientKey(BlockStateModelPart part, PillarTone self,
                               @Nullable PillarTone down, @Nullable PillarTone up) {}

    /** Core sprite of each pillar tone. */
    enum PillarTone {
        ICE("block/conduit_ice"),
        BLUE("block/conduit_blue"),
        QUANTUM("block/conduit_quantum");

        /**
         * Compared against the sprite content name of each quad to find the core quads of a
         * pillar, so it must match the texture the models actually use.
         */
        final Identifier spriteId;

        PillarTone(String path) {
            this.spriteId = Identifier.fromNamespaceAndPath("golem_logix", path);
        }
    }

    private static final int GLOW_LIGHT = 12; // light emission of the glow quads
    // distance the glow quads are lifted off their face
    private static final float LIFT = 0.0008f;
    private static final float GRAD_LIFT = 0.0006f; // distance the gradient quads are lifted off their face
    private static final float GRAD_SPAN = 13f / 32f; // fraction of the height each gradient band covers
    private static final int GRAD_STRIPS = 4; // slices per gradient band

    /**
     * The caches store Optional.empty() for misses as well, so a sprite, quad or part with no glow
     * is looked up only once per bake instead of hitting the resource manager on every frame.
     */
    private static final Map<TextureAtlasSprite, Optional<TextureAtlasSprite>> SPRITES = new ConcurrentHashMap<>();
    private static final Map<BakedQuad, Optional<BakedQuad>> QUADS = new ConcurrentHashMap<>();
    private static final Map<BlockStateModelPart, Optional<GlowPart>> SINGLE_PART = new ConcurrentHashMap<>();
    private static final Map<List<BlockStateModelPart>, Optional<GlowPart>> PARTS = new ConcurrentHashMap<>();
    private static final Map<GradientKey, Optional<PillarGradientPart>> GRADIENTS = new ConcurrentHashMap<>();
    /**
     * Returns null until wrap() runs; buildGradient and glowOf treat a null sprite as "no
     * overlay".
     */
    private static volatile Function<Identifier, TextureAtlasSprite> textures = id -> null;

    private GlowModels() {}

    /** Clears the caches and wraps every Golem Logix block state model that isn't wrapped yet. */
    public static void wrap(ModelBakery.BakingResult result, Function<Identifier, TextureAtlasSprite> textureGetter) {
        // All caches hold sprites and quads of the previous bake, so they must be emptied before
        // the new models are wrapped or stale atlas UVs would be reused.
        SPRITES.clear();
        QUADS.clear();
        SINGLE_PART.clear();
        PARTS.clear();
        GRADIENTS.clear();
        textures = textureGetter; // kept for the lazily built glow and gradient quads
        // Only states of the golem_logix namespace are wrapped; the instanceof check keeps an
        // already wrapped model from being wrapped twice and emitting two glow layers.
        result.blockStateModels().replaceAll((state, model) ->
                "golem_logix".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())
                        && !(model instanceof Glowing)
                        ? new Glowing(model) : model);
    }

    @Nullable
    private static TextureAtlasSprite glowSprite(TextureAtlasSprite sprite) {
        return SPRITES.computeIfAbsent(sprite, s -> {
            Identifier name = s.contents().name();
            // A sprite that is itself a _glow texture has no twin of its own; skipping it stops a
            // glow quad from ever getting a second glow.
            if (!"golem_logix".equals(name.getNamespace()) || name.getPath().endsWith("_glow")) return Optional.empty();
            // check the twin texture exists before asking the getter for it
            Identifier file = name.withPath(p -> "textures/" + p + "_glow.png");
            // Asking the getter for a name that does not exist returns the missing texture, so the
            // file is probed first and the missing sprite is rejected as well.
            if (Minecraft.getInstance().getResourceManager().getResource(file).isEmpty()) return Optional.empty();
            TextureAtlasSprite g = textures.apply(name.withSuffix("_glow"));
            return g != null && !g.contents().name().equals(MissingTextureAtlasSprite.getLocation())
                    ? Optional.of(g) : Optional.empty();
        }).orElse(null);
    }

    /**
     * The glow twin of one quad: same geometry (nudged off the face plane), UVs remapped into the glow
     * sprite, unshaded, with GLOW_LIGHT emission.
     */
    @Nullable
    private static BakedQuad glowOf(BakedQuad quad) {
        return QUADS.computeIfAbsent(quad, q -> {
            TextureAtlasSprite base = q.materialInfo().sprite();
            TextureAtlasSprite glow = glowSprite(base);
            if (glow == null) return Optional.empty();
            Direction d = q.direction();
            Vector3f[] pos = new Vector3f[4];
            long[] uv = new long[4];
            for (int i = 0; i < 4; i++) {
                pos[i] = new Vector3f(q.position(i)).add(d.getStepX() * LIFT, d.getStepY() * LIFT, d.getStepZ() * LIFT);
                // The UV is turned into a 0..1 fraction of the base sprite, so the same spot lands
                // in the glow sprite even if the two sit at different atlas positions. A u halfway
                // between U0 and U1 gives 0.5, which maps to the middle of the glow sprite.
                float u = (UVPair.unpackU(q.packedUV(i)) - base.getU0()) / (base.getU1() - base.getU0());
                float v = (UVPair.unpackV(q.packedUV(i)) - base.getV0()) / (base.getV1() - base.getV0());
                uv[i] = UVPair.pack(glow.getU(u), glow.getV(v));
            }
            // Translucent bases keep a translucent glow so sorting stays consistent; every other
            // layer, solid included, is drawn as cutout so transparent glow pixels are discarded.
            boolean translucent = q.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT;
            BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(glow,
                    translucent ? ChunkSectionLayer.TRANSLUCENT : ChunkSectionLayer.CUTOUT,
                    translucent ? Sheets.translucentBlockItemSheet() : Sheets.cutoutBlockItemSheet(),
                    -1, false, GLOW_LIGHT, false);
            return Optional.of(new BakedQuad(pos[0], pos[1], pos[2], pos[3],
                    uv[0], uv[1], uv[2], uv[3], d, info, q.bakedNormals(), BakedColors.DEFAULT));
        }).orElse(null);
    }

    static final class Glowing extends DelegateBlockStateModel {
        Glowing(BlockStateModel original) {
            super(original);
        }

        @Override
        @Deprecated
        public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
            // Parts added by the delegate are those from index from onward; earlier entries belong
            // to the caller and must not get a glow.
            int from = parts.size();
            super.collectParts(random, parts);
            addGlow(parts, from);
        }

        @Override
        public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
                                 RandomSource random, List<BlockStateModelPart> parts) {
            int from = parts.size();
            super.collectParts(level, pos, state, random, parts);
            // baseEnd marks where the base parts end, so the gradient search skips the glow part
            // that addGlow appends just after.
            int baseEnd = parts.size();
            addGlow(parts, from);
            addPillarGradient(level, pos, state, parts, from, baseEnd);
        }

        /** Adds the gradient part for a pillar connected up or down to a pillar of a different tone. */
        private static void addPillarGradient(BlockAndTintGetter level, BlockPos pos, BlockState state,
                                              List<BlockStateModelPart> parts, int from, int baseEnd) {
            PillarTone selfTone = toneOf(state);
            // Non-pillar states and models that contributed no parts get no gradient.
            if (selfTone == null || baseEnd <= from) return;
            boolean hasDown = state.getValue(BlockStateProperties.DOWN);
            boolean hasUp = state.getValue(BlockStateProperties.UP);
            if (!hasDown && !hasUp) return; // no vertical connection
            @Nullable PillarTone downTone = hasDown ? toneOf(level.getBlockState(pos.below())) : null;
            // A neighbour with the same tone needs no blend, so only differing tones count;
            // non-pillar neighbours give null from toneOf.
            if (downTone == selfTone) downTone = null;
            @Nullable PillarTone upTone = hasUp ? toneOf(level.getBlockState(pos.above())) : null;
            if (upTone == selfTone) upTone = null;
            if (downTone == null && upTone == null) return;
            // Only the first part with core quads gets a gradient, because the loop returns after
            // it.
            for (int i = from; i < baseEnd; i++) {
                BlockStateModelPart candidate = parts.get(i);
                if (hasPillarCoreQuads(candidate, selfTone.spriteId)) {
                    GradientKey key = new GradientKey(candidate, selfTone, downTone, upTone);
                    // cached per part and tone combination, empty results included
                    Optional<PillarGradientPart> grad = GRADIENTS.computeIfAbsent(key, GlowModels::buildGradient);
                    grad.ifPresent(parts::add);
                    return;
                }
            }
        }

        private static void addGlow(List<BlockStateModelPart> parts, int from) {
            int count = parts.size() - from;
            // With no new parts there is nothing to copy and no cache lookup.
            if (count <= 0) {
                return;
            }
            // The common single-part case is keyed by the part itself, which saves building a list
            // key for each block.
            if (count == 1) {
                BlockStateModelPart single = parts.get(from);
                Optional<GlowPart> cached = SINGLE_PART.get(single);
                if (cached == null) {
                    GlowPart glow = new GlowPart(List.of(single));
                    cached = glow.hasAny() ? Optional.of(glow) : Optional.empty();
                    // putIfAbsent tolerates two threads building the same entry at once; whichever
                    // result is stored is equivalent.
                    SINGLE_PART.putIfAbsent(single, cached);
                }
                if (cached.isPresent()) parts.add(cached.get());
                return;
            }
            // The subList view serves only for the lookup. An immutable copy is stored as the key,
            // because the view changes once parts are added.
            List<BlockStateModelPart> view = from == 0 ? parts : parts.subList(from, parts.size());
            Optional<GlowPart> cached = PARTS.get(view);
            if (cached == null) {
                List<BlockStateModelPart> copy = List.copyOf(view);
                GlowPart glow = new GlowPart(copy);
                cached = glow.hasAny() ? Optional.of(glow) : Optional.empty();
                PARTS.putIfAbsent(copy, cached);
            }
            if (cached.isPresent()) parts.add(cached.get());
        }
    }

    static final class GlowPart implements BlockStateModelPart {
        private static final Direction[] SIDES = Direction.values();

        private final Material.Baked particleMaterial;
        private final List<BakedQuad>[] sides = new List[SIDES.length];
        private final List<BakedQuad> unculled;
        private final int materialFlags;

        @SuppressWarnings("SequencedCollectionMethodCanBeUsed")
        GlowPart(List<BlockStateModelPart> parts) {
            this.particleMaterial = parts.get(0).particleMaterial();
            this.unculled = glowing(parts, null);
            // Flag 1 marks the part as containing translucent quads; one translucent quad in any
            // list is enough.
            int flags = hasTranslucent(this.unculled) ? 1 : 0;
            for (Direction d : SIDES) {
                List<BakedQuad> list = glowing(parts, d);
                this.sides[d.ordinal()] = list;
                if (flags == 0 && hasTranslucent(list)) flags = 1;
            }
            this.materialFlags = flags;
        }

        private static List<BakedQuad> glowing(List<BlockStateModelPart> parts, @Nullable Direction side) {
            List<BakedQuad> out = null;
            for (BlockStateModelPart p : parts) {
                for (BakedQuad q : p.getQuads(side)) {
                    BakedQuad g = glowOf(q);
                    if (g != null) {
                        if (out == null) out = new ArrayList<>();
                        out.add(g);
                    }
                }
            }
            // The shared empty list keeps parts without glow from holding an empty ArrayList per
            // face.
            return out == null ? List.of() : out;
        }

        private static boolean hasTranslucent(List<BakedQuad> quads) {
            for (BakedQuad q : quads) {
                if (q.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT) return true;
            }
            return false;
        }

        boolean hasAny() {
            if (!unculled.isEmpty()) return true;
            for (List<BakedQuad> l : sides) if (!l.isEmpty()) return true;
            return false;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction direction) {
            return direction == null ? unculled : sides[direction.ordinal()];
        }

        @Deprecated
        @Override
        public boolean useAmbientOcclusion() {
            return false;
        }

        @Override
        public TriState ambientOcclusion() {
            return TriState.FALSE;
        }

        @Override
        public Material.Baked particleMaterial() {
            return particleMaterial;
        }

        @Override
        public int materialFlags() {
            return materialFlags;
        }
    }

    /** The pillar tone of a block state: ice for a conduit, blue or quantum for a formed expander, else null. */
    @Nullable
    private static PillarTone toneOf(BlockState state) {
        if (state.getBlock() instanceof AtlasConduitBlock) return PillarTone.ICE;
        // An expander gives a tone only while FORMED; an unformed one counts as no pillar.
        if (state.getBlock() instanceof ChannelExpanderBlock exp && state.getValue(ChannelExpanderBlock.FORMED)) {
            return exp.isQuantum() ? PillarTone.QUANTUM : PillarTone.BLUE;
        }
        return null;
    }

    /** Whether the part has a horizontally facing unculled quad drawn with the given core sprite. */
    private static boolean hasPillarCoreQuads(BlockStateModelPart part, Identifier spriteId) {
        for (BakedQuad q : part.getQuads(null)) {
            if (q.direction().getAxis().isHorizontal()
                    && q.materialInfo().sprite().contents().name().equals(spriteId)) return true;
        }
        return false;
    }

    /**
     * Smoothstep 3u²−2u³: 0 at u=0, 0.5 at u=0.5, 1 at u=1, with zero slope at both ends.
     */
    private static float hermite(float u) {
        return u * u * (3f - 2f * u);
    }

    /**
     * Builds the gradient part for one part and tone combination: every horizontally facing core quad is
     * re-emitted as GRAD_STRIPS slices in the bottom and/or top band, textured with the neighbour's core
     * sprite and faded out toward the middle of the block.
     */
    private static Optional<PillarGradientPart> buildGradient(GradientKey key) {
        TextureAtlasSprite baseSprite = textures.apply(key.self().spriteId);
        TextureAtlasSprite downSprite = key.down() != null ? textures.apply(key.down().spriteId) : null;
        TextureAtlasSprite upSprite = key.up() != null ? textures.apply(key.up().spriteId) : null;
        // A gradient needs the base sprite for the UV fractions and at least one neighbour sprite
        // to draw.
        if (baseSprite == null || (downSprite == null && upSprite == null)) return Optional.empty();

        List<BakedQuad> out = new ArrayList<>();
        for (BakedQuad q : key.part().getQuads(null)) {
            if (!q.direction().getAxis().isHorizontal()
                    || !q.materialInfo().sprite().contents().name().equals(key.self().spriteId)) continue;
            if (downSprite != null) {
                for (int s = 0; s < GRAD_STRIPS; s++) {
                    float f0 = s / (float) GRAD_STRIPS;
                    float f1 = (s + 1) / (float) GRAD_STRIPS;
                    // The bottom band covers y 0 to 13/32. With four strips the boundaries are at
                    // 0, 13/128, 26/128, 39/128 and 13/32.
                    float yLo = GRAD_SPAN * f0;
                    float yHi = GRAD_SPAN * f1;
                    // opaque at the bottom edge, fading out upward
                    int aLo = Math.round((1f - hermite(0.5f + 0.5f * f0)) * 255f);
                    int aHi = Math.round((1f - hermite(0.5f + 0.5f * f1)) * 255f);
                    out.add(sliceGradientQuad(q, baseSprite, downSprite, yLo, yHi, aLo, aHi));
                }
            }
            if (upSprite != null) {
                for (int s = 0; s < GRAD_STRIPS; s++) {
                    float f0 = s / (float) GRAD_STRIPS;
                    float f1 = (s + 1) / (float) GRAD_STRIPS;
                    // The top band mirrors the bottom one, covering 1−13/32 = 19/32 up to 1.
                    float yLo = 1f - GRAD_SPAN + GRAD_SPAN * f0;
                    float yHi = 1f - GRAD_SPAN + GRAD_SPAN * f1;
                    // transparent at the lower end of the band, fading in toward the top edge
                    int aLo = Math.round(hermite(0.5f * f0) * 255f);
                    int aHi = Math.round(hermite(0.5f * f1) * 255f);
                    out.add(sliceGradientQuad(q, baseSprite, upSprite, yLo, yHi, aLo, aHi));
                }
            }
        }
        if (out.isEmpty()) return Optional.empty();
        return Optional.of(new PillarGradientPart(key.part().particleMaterial(), List.copyOf(out)));
    }

    /**
     * One horizontal slice of a core quad: each vertex is placed at height fraction yLo (lower vertices)
     * or yHi (upper vertices) between its nearest lower and upper corners. UVs are taken as fractions of
     * the base sprite and mapped into the over sprite; the alpha goes into the vertex colour.
     */
    private static BakedQuad sliceGradientQuad(BakedQuad q, TextureAtlasSprite baseSprite, TextureAtlasSprite overSprite,
                                               float yLo, float yHi, int aLo, int aHi) {
        Direction d = q.direction();
        int[] bot = new int[4]; // nearest lower corner of each vertex
        int[] top = new int[4]; // nearest upper corner of each vertex
        for (int i = 0; i < 4; i++) {
            float xi = q.position(i).x(), zi = q.position(i).z();
            int bestB = 0;
            int bestT = 0;
            float distB = Float.MAX_VALUE;
            float distT = Float.MAX_VALUE;
            // corners on the same vertical edge are those closest in the horizontal plane
            for (int k = 0; k < 4; k++) {
                float dx = q.position(k).x() - xi, dz = q.position(k).z() - zi;
                float dist = dx * dx + dz * dz;
                // Corners are split into lower and upper by the block midpoint, so a core quad
                // must span across y=0.5.
                if (q.position(k).y() < 0.5f) {
                    if (dist < distB) {
                        distB = dist;
                        bestB = k;
                    }
                } else if (dist < distT) {
                    distT = dist;
                    bestT = k;
                }
            }
            bot[i] = bestB;
            top[i] = bestT;
        }

        Vector3f[] pos = new Vector3f[4];
        long[] uv = new long[4];
        int[] col = new int[4];
        float baseU0 = baseSprite.getU0(), baseDU = baseSprite.getU1() - baseU0;
        float baseV0 = baseSprite.getV0(), baseDV = baseSprite.getV1() - baseV0;
        for (int i = 0; i < 4; i++) {
            // Vertices above the midpoint take the slice's upper height and alpha, and the rest
            // take the lower values.
            boolean isTop = q.position(i).y() > 0.5f;
            float ty = isTop ? yHi : yLo;
            int alpha = isTop ? aHi : aLo;
            int b = bot[i], t = top[i];
            Vector3fc pb = q.position(b), pt = q.position(t);
            // The slice lies at fraction ty along the vertical edge from lower to upper corner.
            // GRAD_LIFT is smaller than LIFT, so the glow quads still sit in front of the
            // gradient.
            pos[i] = new Vector3f(
                    Mth.lerp(ty, pb.x(), pt.x()) + d.getStepX() * GRAD_LIFT,
                    Mth.lerp(ty, pb.y(), pt.y()) + d.getStepY() * GRAD_LIFT,
                    Mth.lerp(ty, pb.z(), pt.z()) + d.getStepZ() * GRAD_LIFT);
            // u from the vertex itself, v interpolated between the lower and upper corner
            float uNorm = (UVPair.unpackU(q.packedUV(i)) - baseU0) / baseDU;
            float vBot = (UVPair.unpackV(q.packedUV(b)) - baseV0) / baseDV;
            float vTop = (UVPair.unpackV(q.packedUV(t)) - baseV0) / baseDV;
            float vNorm = Mth.lerp(ty, vBot, vTop);
            uv[i] = UVPair.pack(overSprite.getU(uNorm), overSprite.getV(vNorm));
            // The colour is white with the band alpha in the top byte, so only the opacity of the
            // neighbour texture changes.
            col[i] = alpha << 24 | 0xFFFFFF;
        }

        // Slices are always translucent because their per-vertex alpha must blend. Shade and
        // emission come from the source quad, so they match the lighting of the core.
        BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(overSprite, ChunkSectionLayer.TRANSLUCENT,
                Sheets.translucentBlockItemSheet(), -1, q.materialInfo().shade(), q.materialInfo().lightEmission(), false);
        return new BakedQuad(pos[0], pos[1], pos[2], pos[3], uv[0], uv[1], uv[2], uv[3],
                d, info, q.bakedNormals(), BakedColors.of(col[0], col[1], col[2], col[3]));
    }

    static final class PillarGradientPart implements BlockStateModelPart {
        private final Material.Baked particleMaterial;
        private final List<BakedQuad> unculled;
        private final int materialFlags;

        PillarGradientPart(Material.Baked particleMaterial, List<BakedQuad> unculled) {
            this.particleMaterial = particleMaterial;
            this.unculled = unculled;
            int flags = 0;
            // Flags are OR-combined from the quads, so the part reports every material feature
            // used by its slices.
            for (BakedQuad q : unculled) flags |= q.materialInfo().flags();
            this.materialFlags = flags;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction direction) {
            // Gradient quads are never culled by face, since they lie within the block's side
            // quads.
            return direction == null ? unculled : List.of();
        }

        @Deprecated
        @Override
        public boolean useAmbientOcclusion() {
            return false;
        }

        @Override
        public TriState ambientOcclusion() {
            return TriState.FALSE;
        }

        @Override
        public Material.Baked particleMaterial() {
            return particleMaterial;
        }

        @Override
        public int materialFlags() {
            return materialFlags;
        }
    }
}
