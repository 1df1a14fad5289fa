/*
 * Picks which horizontal pipe terminal in a neighbourhood hosts a warehouse room, and draws or
 * bakes that room's furniture as scaled block boxes. isWarehouse ranks each terminal by a hashed
 * score, and a terminal qualifies only if no pipe terminal within a radius-3 sphere scores lower.
 * Results are memoised in static per-direction maps that are wiped when the level, the client
 * topology epoch, the elapsed game time or the entry count says so. renderDecorations draws the
 * furniture at once through SnowPipeRenderer.renderBlockBox with the given light, except for
 * emissive pieces that use WARM_LIGHT. bakeDecorations emits the same boxes into one
 * VertexConsumer through bakeBox, split into a warm pass and a non-warm pass. The dense flag
 * selects a wider, taller interior with extra props.
 */
package com.dradavio.client;

import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.client.render.BlockQuads;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;

import java.lang.ref.WeakReference;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Hub-room (warehouse) decorations drawn inside pipes. */
final class PipeWarehouseRenderer {

    /**
     * Neighbours count only when dx²+dy²+dz² ≤ 9, so (3,0,0) and (2,2,1) are scanned but (2,2,2),
     * at 12, is not.
     */
    private static final int WAREHOUSE_RADIUS = 3;
    /**
     * The maps are cleared once game time is more than 400 ticks past the last clear, so a cached
     * answer lives at most 400 ticks even when the epoch does not change.
     */
    private static final long CACHE_TTL_TICKS = 400L;
    /**
     * The size test runs before an insert, so the maps can reach 1025 entries; the next call then
     * clears them.
     */
    private static final int MAX_CACHE_ENTRIES = 1024;
    /** Full-bright lightmap value used by all warm emissive decorations. */
    private static final int WARM_LIGHT = 0xF000F0;

    /**
     * Indexed by Direction ordinal and keyed by BlockPos.asLong. The DOWN and UP slots stay empty
     * because vertical directions return before any lookup.
     */
    private static final Long2BooleanOpenHashMap[] WAREHOUSE_CACHE = new Long2BooleanOpenHashMap[6];
    /**
     * Total entries across all six maps; it is incremented only on a cache miss.
     */
    private static int warehouseCacheSize = 0;
    /**
     * Held weakly so the cache does not keep a level alive; once it is collected, get() yields
     * null, the level check fails and the maps are cleared.
     */
    private static WeakReference<Level> warehouseLevel = new WeakReference<>(null);
    private static int lastTopologyEpoch = -1;
    private static long lastCacheClearTime = 0;
    /**
     * A single mutable position reused for every neighbour probe, so the scan allocates no
     * BlockPos. Its coordinates are read inside hasLowerScoreTerminal before the next set.
     */
    private static final BlockPos.MutableBlockPos PROBE_POS = new BlockPos.MutableBlockPos();

    static {
        for (int i = 0; i < WAREHOUSE_CACHE.length; i++) {
            WAREHOUSE_CACHE[i] = new Long2BooleanOpenHashMap();
        }
    }

    private PipeWarehouseRenderer() {
    }

    /**
     * Resetting the level reference guarantees that the next isWarehouse call fails the level
     * check and reinitialises, whatever the epoch or time.
     */
    static void clearCache() {
        clearMaps();
        warehouseLevel = new WeakReference<>(null);
        lastTopologyEpoch = -1;
        lastCacheClearTime = 0;
    }

    /**
     * Empties only the maps and the counter; the level, epoch and time stamps are left for the
     * caller to reset.
     */
    private static void clearMaps() {
        for (Long2BooleanOpenHashMap map : WAREHOUSE_CACHE) {
            map.clear();
        }
        warehouseCacheSize = 0;
    }

    static boolean isWarehouse(final Level level, final BlockPos pos, final Direction dir) {
        if (!dir.getAxis().isHorizontal()) return false;
        final long gameTime = level.getGameTime();
        int epoch = PipeBlockEntity.clientTopologyEpoch();
        // The gameTime < lastCacheClearTime test covers time moving backwards, which would
        // otherwise give a negative difference that never exceeds the TTL.
        if (warehouseLevel.get() != level || lastTopologyEpoch != epoch
                || gameTime < lastCacheClearTime ||
                gameTime - lastCacheClearTime > CACHE_TTL_TICKS || warehouseCacheSize > MAX_CACHE_ENTRIES) {
            clearMaps();
            warehouseLevel = new WeakReference<>(level);
            lastTopologyEpoch = epoch;
            lastCacheClearTime = gameTime;
        }
        Long2BooleanOpenHashMap byDir = WAREHOUSE_CACHE[dir.ordinal()];
        long key = pos.asLong();
        // containsKey is needed because a missing key reads as false from the map, which would
        // look like a cached "not a warehouse".
        if (byDir.containsKey(key)) return byDir.get(key);
        long myScore = warehouseScore(pos, dir);
        // Other terminals on the same pipe are compared first; skipping dir keeps the terminal
        // from being compared with itself.
        boolean isSmallest = !hasLowerScoreTerminal(level, pos, dir, myScore);
        // Each loop condition also tests isSmallest, so the scan stops at the first neighbour that
        // holds a lower-scoring terminal.
        for (int dx = -WAREHOUSE_RADIUS; dx <= WAREHOUSE_RADIUS && isSmallest; dx++) {
            for (int dy = -WAREHOUSE_RADIUS; dy <= WAREHOUSE_RADIUS && isSmallest; dy++) {
                for (int dz = -WAREHOUSE_RADIUS; dz <= WAREHOUSE_RADIUS && isSmallest; dz++) {
                    int distSq = dx * dx + dy * dy + dz * dz;
                    if (distSq > WAREHOUSE_RADIUS * WAREHOUSE_RADIUS) continue;
                    // The centre is skipped because its own terminals were already checked with
                    // dir excluded.
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    PROBE_POS.set(
                            pos.getX() + dx,
                            pos.getY() + dy,
                            pos.getZ() + dz);
                    // A null skipDir means every terminal of the neighbouring pipe competes.
                    if (hasLowerScoreTerminal(level, PROBE_POS, null, myScore)) {
                        isSmallest = false;
                    }
                }
            }
        }
        byDir.put(key, isSmallest);
        warehouseCacheSize++;
        return isSmallest;
    }

    private static boolean hasLowerScoreTerminal(final Level level, final BlockPos pos, final Direction skipDir, final long myScore) {
        // Positions without a PipeBlockEntity have no terminals and never disqualify.
        if (!(level.getBlockEntity(pos) instanceof PipeBlockEntity pipe)) return false;
        int mask = SnowPipeRenderer.terminalMask(pipe, pipe.getBlockState());
        for (int i = 0; i < SnowPipeRenderer.DIRS.length; i++) {
            // Bit i of the mask marks DIRS[i] as a terminal. Only a strictly lower score
            // disqualifies, so two terminals with equal scores would both qualify.
            if ((mask & (1 << i)) != 0
                    && SnowPipeRenderer.DIRS[i] != skipDir
                    && warehouseScore(pos, SnowPipeRenderer.DIRS[i]) < myScore) return true;
        }
        return false;
    }

    private static long warehouseScore(final BlockPos pos, final Direction dir) {
        long x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // Products are computed in long, and * binds before ^, so the score is the XOR of four
        // products with no int overflow. Example: (0,0,0) facing NORTH (ordinal 2) scores 2000006.
        // The direction term separates terminals on the same block.
        return x * 73856093L ^ y * 19349663L ^ z * 83492791L ^ dir.ordinal() * 1000003L;
    }

    static void renderDecorations(
            final PoseStack pose,
            final MultiBufferSource buffers,
            final boolean dense,
            final int light) {
        // These are the room's interior bounds in block-local units: dense floor 0.14, ceiling
        // 0.86, walls 0.15 and 0.85; sparse 0.27, 0.73, 0.28 and 0.72.
        final float floorY = dense ? 0.14f : 0.27f;
        final float ceilY = dense ? 0.86f : 0.73f;
        final float leftX = dense ? 0.15f : 0.28f;
        final float rightX = dense ? 0.85f : 0.72f;

        renderDeckAndTrusses(pose, buffers, dense, floorY, ceilY, leftX, rightX, light);
        renderWallRackAndGauge(pose, buffers, dense, floorY, leftX, rightX, light);
        renderLanternAndCargo(pose, buffers, dense, floorY, ceilY, leftX, rightX, light);
        renderMonorail(pose, buffers, dense, ceilY, light);
    }

    private static void renderDeckAndTrusses(final PoseStack pose, final MultiBufferSource buffers,
            final boolean dense, final float floorY, final float ceilY,
            final float leftX, final float rightX, final int light) {
        final float deckWidth = dense ? 0.60f : 0.30f;
        // The deck is centred at z 0.54 with length 0.54, so it spans z 0.27..0.81. Its centre at
        // floorY+0.01 with height 0.02 puts its underside on the floor.
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.DARK_OAK_PLANKS.defaultBlockState(),
                0.5, floorY + 0.01f, 0.54f, deckWidth, 0.02f, 0.54f, light);
        final float pillarThick = dense ? 0.040f : 0.028f;
        final float pillarH = ceilY - floorY;
        final float pillarMidY = (floorY + ceilY) / 2.0f;
        final BlockState rib = Blocks.CUT_COPPER_SLAB.defaultBlockState();
        // There are two truss frames, at z 0.28 and 0.68. Each pillar is centred at mid-height
        // with height ceilY−floorY so it spans floor to ceiling, and it is offset by half its
        // thickness so its outer face is flush with the wall; the dense left pillar spans x
        // 0.15..0.19.
        for (float z : new float[]{0.28f, 0.68f}) {
            SnowPipeRenderer.renderBlockBox(pose, buffers, rib, leftX + pillarThick / 2, pillarMidY, z, pillarThick, pillarH, pillarThick, light);
            SnowPipeRenderer.renderBlockBox(pose, buffers, rib, rightX - pillarThick / 2, pillarMidY, z, pillarThick, pillarH, pillarThick, light);
            // The ceiling beam matches the deck width and hangs from ceilY−0.035 to ceilY−0.005.
            SnowPipeRenderer.renderBlockBox(pose, buffers, rib, 0.5, ceilY - 0.02f, z, deckWidth, 0.03f, pillarThick, light);
        }
    }

    private static void renderWallRackAndGauge(final PoseStack pose, final MultiBufferSource buffers,
            final boolean dense, final float floorY,
            final float leftX, final float rightX, final int light) {
        final float rackDepth = dense ? 0.09f : 0.05f;
        // Offsetting by half the depth puts the rack's back face flush against the left wall.
        final float rackX = leftX + rackDepth / 2;
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.DARK_OAK_SLAB.defaultBlockState(),
                rackX, floorY + 0.12f, 0.46f, rackDepth, 0.02f, 0.32f, light);
        // The two shelves are centred at z 0.38 and 0.52, each 0.14 wide, so they meet at z 0.45.
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.BOOKSHELF.defaultBlockState(),
                rackX, floorY + 0.07f, 0.38f, rackDepth * 0.9f, 0.09f, 0.14f, light);
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.CHISELED_BOOKSHELF.defaultBlockState(),
                rackX, floorY + 0.07f, 0.52f, rackDepth * 0.9f, 0.09f, 0.14f, light);
        if (dense) {
            SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.DARK_OAK_SLAB.defaultBlockState(),
                    rackX, floorY + 0.26f, 0.46f, rackDepth, 0.02f, 0.32f, light);
            SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.AMETHYST_CLUSTER.defaultBlockState(),
                    rackX, floorY + 0.20f, 0.38f, rackDepth * 0.8f, 0.11f, 0.12f, WARM_LIGHT);
            SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE.defaultBlockState(),
                    rackX, floorY + 0.28f, 0.52f, rackDepth * 0.8f, 0.02f, 0.12f, light);
        }
        final float rightWallDist = dense ? 0.060f : 0.040f;
        // The copper housing is flush with the right wall. In the dense layout it spans
        // floorY+0.19..0.37, and the rod below, centred at 0.42 with height 0.10, starts exactly
        // at 0.37 and sits on top of it.
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.COPPER_BLOCK.defaultBlockState(),
                rightX - rightWallDist / 2, floorY + (dense ? 0.280f : 0.160f),
                0.42f, rightWallDist, dense ? 0.180f : 0.120f, 0.14f, light);
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.LIGHTNING_ROD.defaultBlockState(),
                rightX - rightWallDist / 2, floorY + (dense ? 0.420f : 0.260f),
                0.42f, 0.025f, dense ? 0.100f : 0.060f, 0.025f, light);
    }

    private static void renderLanternAndCargo(final PoseStack pose, final MultiBufferSource buffers,
            final boolean dense, final float floorY, final float ceilY,
            final float leftX, final float rightX, final int light) {
        final float lanternY = ceilY - (dense ? 0.150f : 0.100f);
        // The chain hangs above the lantern. In the dense layout the chain spans ceilY−0.08..−0.02
        // and the lantern spans ceilY−0.21..−0.09.
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.IRON_CHAIN.defaultBlockState(),
                0.5, ceilY - (dense ? 0.050f : 0.030f), 0.32f, 0.025f, dense ? 0.060f : 0.040f, 0.025f, WARM_LIGHT);
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.LANTERN.defaultBlockState(),
                0.5, lanternY, 0.32f, dense ? 0.10f : 0.07f, dense ? 0.12f : 0.08f, dense ? 0.10f : 0.07f, WARM_LIGHT);
        final float barrelS = dense ? 0.16f : 0.10f;
        // This overload takes one size for all three axes.
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.BARREL.defaultBlockState(),
                rightX - (dense ? 0.12f : 0.08f), floorY + (dense ? 0.100f : 0.060f),
                0.28f, barrelS, light);
        if (dense) {
            SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.BARREL.defaultBlockState(),
                    rightX - 0.11f, floorY + 0.07f, 0.44f, 0.13f, light);
        }
        final float chestS = dense ? 0.15f : 0.09f;
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.CHEST.defaultBlockState(),
                leftX + (dense ? 0.12f : 0.08f), floorY + (dense ? 0.08f : 0.05f), 0.28f, chestS, light);
        final float rawS = dense ? 0.09f : 0.05f;
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.RAW_COPPER_BLOCK.defaultBlockState(),
                leftX + (dense ? 0.11f : 0.07f), floorY + (dense ? 0.20f : 0.12f), 0.28f, rawS, light);
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.HEAVY_CORE.defaultBlockState(),
                leftX + (dense ? 0.12f : 0.08f), floorY + 0.04f, 0.65f, dense ? 0.08f : 0.05f,
                dense ? 0.05f : 0.03f, dense ? 0.08f : 0.05f, light);
    }

    private static void renderMonorail(final PoseStack pose, final MultiBufferSource buffers,
            final boolean dense, final float ceilY, final int light) {
        final float railSpan = dense ? 0.090f : 0.055f;
        final float railY = ceilY - 0.035f;
        final float railThick = dense ? 0.035f : 0.022f;
        // The rails run along z 0.27..0.81, the same span as the deck.
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.CUT_COPPER_SLAB.defaultBlockState(),
                0.5f - railSpan, railY, 0.54f, railThick, railThick, 0.54f, light);
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.CUT_COPPER_SLAB.defaultBlockState(),
                0.5f + railSpan, railY, 0.54f, railThick, railThick, 0.54f, light);
        // The crossbar width is railSpan*2 + railThick*1.5; in the dense layout that is 0.2325
        // against the rails' outer span of 0.215, so it overhangs each rail slightly.
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.COPPER_BLOCK.defaultBlockState(),
                0.5, railY - 0.005f, 0.26f, railSpan * 2 + railThick * 1.5f, railThick * 1.4f, 0.04f, light);
        SnowPipeRenderer.renderBlockBox(pose, buffers, Blocks.COPPER_BLOCK.defaultBlockState(),
                0.5, railY - 0.020f, 0.40f, dense ? 0.14f : 0.09f, dense ? 0.04f : 0.025f,
                dense ? 0.12f : 0.08f, light);
    }

    // === Baked variants (0..1 local space) ===

    static void bakeDecorations(final PoseStack pose, final VertexConsumer vc, final boolean dense, final boolean warmOnly) {
        // These numbers copy the render methods' layout; the baked and immediate paths agree only
        // while both sets stay identical.
        final float floorY = dense ? 0.14f : 0.27f;
        final float ceilY = dense ? 0.86f : 0.73f;
        final float leftX = dense ? 0.15f : 0.28f;
        final float rightX = dense ? 0.85f : 0.72f;
        final float rackDepth = dense ? 0.09f : 0.05f;
        final float rackX = leftX + rackDepth / 2;

        // The warm pass is exactly the set of pieces that renderDecorations draws with WARM_LIGHT.
        // A call with warmOnly true and a call with false together cover the full room.
        if (warmOnly) {
            if (dense) {
                bakeBox(pose, vc, Blocks.AMETHYST_CLUSTER.defaultBlockState(), rackX, floorY + 0.20f, 0.38f, rackDepth * 0.8f, 0.11f, 0.12f);
            }
            final float lanternY = ceilY - (dense ? 0.150f : 0.100f);
            bakeBox(pose, vc, Blocks.IRON_CHAIN.defaultBlockState(), 0.5f, ceilY - (dense ? 0.050f : 0.030f), 0.32f, 0.025f, dense ? 0.060f : 0.040f, 0.025f);
            bakeBox(pose, vc, Blocks.LANTERN.defaultBlockState(), 0.5f, lanternY, 0.32f, dense ? 0.10f : 0.07f, dense ? 0.12f : 0.08f, dense ? 0.10f : 0.07f);
            // Returning here keeps the warm pieces out of the non-warm pass.
            return;
        }

        final float deckWidth = dense ? 0.60f : 0.30f;
        bakeBox(pose, vc, Blocks.DARK_OAK_PLANKS.defaultBlockState(), 0.5f, floorY + 0.01f, 0.54f, deckWidth, 0.02f, 0.54f);
        final float pillarThick = dense ? 0.040f : 0.028f;
        final float pillarH = ceilY - floorY;
        final float pillarMidY = (floorY + ceilY) / 2.0f;
        final BlockState rib = Blocks.CUT_COPPER_SLAB.defaultBlockState();
        for (float z : new float[]{0.28f, 0.68f}) {
            bakeBox(pose, vc, rib, leftX + pillarThick / 2, pillarMidY, z, pillarThick, pillarH, pillarThick);
            bakeBox(pose, vc, rib, rightX - pillarThick / 2, pillarMidY, z, pillarThick, pillarH, pillarThick);
            bakeBox(pose, vc, rib, 0.5f, ceilY - 0.02f, z, deckWidth, 0.03f, pillarThick);
        }
        bakeBox(pose, vc, Blocks.DARK_OAK_SLAB.defaultBlockState(), rackX, floorY + 0.12f, 0.46f, rackDepth, 0.02f, 0.32f);
        bakeBox(pose, vc, Blocks.BOOKSHELF.defaultBlockState(), rackX, floorY + 0.07f, 0.38f, rackDepth * 0.9f, 0.09f, 0.14f);
        bakeBox(pose, vc, Blocks.CHISELED_BOOKSHELF.defaultBlockState(), rackX, floorY + 0.07f, 0.52f, rackDepth * 0.9f, 0.09f, 0.14f);
        if (dense) {
            bakeBox(pose, vc, Blocks.DARK_OAK_SLAB.defaultBlockState(), rackX, floorY + 0.26f, 0.46f, rackDepth, 0.02f, 0.32f);
            bakeBox(pose, vc, Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE.defaultBlockState(), rackX, floorY + 0.28f, 0.52f, rackDepth * 0.8f, 0.02f, 0.12f);
        }
        final float rightWallDist = dense ? 0.060f : 0.040f;
        bakeBox(pose, vc, Blocks.COPPER_BLOCK.defaultBlockState(), rightX - rightWallDist / 2, floorY + (dense ? 0.280f : 0.160f), 0.42f, rightWallDist, dense ? 0.180f : 0.120f, 0.14f);
        bakeBox(pose, vc, Blocks.LIGHTNING_ROD.defaultBlockState(), rightX - rightWallDist / 2, floorY + (dense ? 0.420f : 0.260f), 0.42f, 0.025f, dense ? 0.100f : 0.060f, 0.025f);
        final float barrelS = dense ? 0.16f : 0.10f;
        bakeBox(pose, vc, Blocks.BARREL.defaultBlockState(), rightX - (dense ? 0.12f : 0.08f), floorY + (dense ? 0.100f : 0.060f), 0.28f, barrelS, barrelS, barrelS);
        if (dense) {
            bakeBox(pose, vc, Blocks.BARREL.defaultBlockState(), rightX - 0.11f, floorY + 0.07f, 0.44f, 0.13f, 0.13f, 0.13f);
        }
        final float chestS = dense ? 0.15f : 0.09f;
        bakeBox(pose, vc, Blocks.CHEST.defaultBlockState(), leftX + (dense ? 0.12f : 0.08f), floorY + (dense ? 0.08f : 0.05f), 0.28f, chestS, chestS, chestS);
        final float rawS = dense ? 0.09f : 0.05f;
        bakeBox(pose, vc, Blocks.RAW_COPPER_BLOCK.defaultBlockState(), leftX + (dense ? 0.11f : 0.07f), floorY + (dense ? 0.20f : 0.12f), 0.28f, rawS, rawS, rawS);
        bakeBox(pose, vc, Blocks.HEAVY_CORE.defaultBlockState(), leftX + (dense ? 0.12f : 0.08f), floorY + 0.04f, 0.65f, dense ? 0.08f : 0.05f, dense ? 0.05f : 0.03f, dense ? 0.08f : 0.05f);

        final float railSpan = dense ? 0.090f : 0.055f;
        final float railY = ceilY - 0.035f;
        final float railThick = dense ? 0.035f : 0.022f;
        // rib is the same cut copper slab that renderMonorail uses for the rails.
        bakeBox(pose, vc, rib, 0.5f - railSpan, railY, 0.54f, railThick, railThick, 0.54f);
        bakeBox(pose, vc, rib, 0.5f + railSpan, railY, 0.54f, railThick, railThick, 0.54f);
        bakeBox(pose, vc, Blocks.COPPER_BLOCK.defaultBlockState(), 0.5f, railY - 0.005f, 0.26f, railSpan * 2 + railThick * 1.5f, railThick * 1.4f, 0.04f);
        bakeBox(pose, vc, Blocks.COPPER_BLOCK.defaultBlockState(), 0.5f, railY - 0.020f, 0.40f, dense ? 0.14f : 0.09f, dense ? 0.04f : 0.025f, dense ? 0.12f : 0.08f);
    }

    /** Bakes one block box centred at (x, y, z) and scaled to (sx, sy, sz). */
    private static void bakeBox(final PoseStack pose, final VertexConsumer vc, final BlockState state,
            final float x, final float y, final float z, final float sx, final float sy, final float sz) {
        pose.pushPose();
        // Translate, then scale, then shift by −0.5 maps a block-space point p to x + s·(p − 0.5),
        // so the unit cube is centred on (x, y, z). For example, x = 0.5 and s = 0.54 give
        // 0.23..0.77.
        pose.translate(x, y, z);
        pose.scale(sx, sy, sz);
        pose.translate(-0.5f, -0.5f, -0.5f);
        BlockQuads.draw(pose.last(), vc, state, 0, OverlayTexture.NO_OVERLAY);
        // Popping restores the caller's pose, so each box starts from the same base matrix.
        pose.popPose();
    }
}
