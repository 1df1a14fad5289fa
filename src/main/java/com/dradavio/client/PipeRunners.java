package com.dradavio.client;

import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.blocks.SnowPipeBlock;
import com.dradavio.system.ClientRenderMath;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/// Computes, deterministically on the client, where each Snow Pipe cargo will be and
/// which way it faces, based only on the pipe network and the game clock.
///
/// A cargo travels a closed tour that walks every mutual pipe link of its component
/// out and back, turning around in place where the walk reverses. A pipe without pipe
/// neighbours gets a cargo that walks between its own links.
public final class PipeRunners {

    /**
     * The graph walk stops at MAX_PIPES, so a larger network gets a tour over only part of it.
     */
    private static final int MAX_PIPES = 192;
    private static final int LIFETIME = 400;
    private static final int MAX_CACHE_ENTRIES = 4096;
    /// Ticks per block.
    private static final int TICKS_PER_BLOCK = 26;
    /// Ticks per trip for a pipe without pipe neighbours.
    private static final int LONELY_TRIP = 60;
    /// Fraction of a lonely trip spent walking; the rest is the turn.
    private static final float LONELY_WALK = 0.48F;

    private static final Direction[] DIRS = Direction.values();
    /**
     * Every pipe in a tour maps to the same Component, so one build serves the whole network.
     */
    private static final Map<BlockPos, Component> CACHE = new HashMap<>();
    private static WeakReference<Level> cachedLevel = new WeakReference<>(null);
    /**
     * The cache is dropped whenever the level or the client topology epoch changes.
     */
    private static int lastTopologyEpoch = -1;

    private PipeRunners() {}

    private static final class Component {
        long expires;
        /// Closed tour: period+1 positions; tour[period] == tour[0].
        BlockPos[] tour = new BlockPos[0];
        int period;
        /// Turn-arounds (in-place direction changes) per cycle, at least one.
        int turns;
        /// Per tour step: index of the trip within the cycle, plus how far along
        /// that trip the cargo is.
        int[] tripAtStep = new int[0];
        float[] tripProgressAtStep = new float[0];
    }

    /// @param dx    station offset from the shape center, in block units
    /// @param dy    station offset from the shape center, in block units
    /// @param dz    station offset from the shape center, in block units
    /// @param incomingCargo trip ID of the cargo's current trip
    /// @param outgoingCargo trip ID the cargo will have after its next turn
    /// @param tripProgress  0..1 through its current trip
    public record Spot(float dx, float dy, float dz, Direction heading, float turnProgress,
                       int incomingCargo, int outgoingCargo, float tripProgress) {
        /**
         * A negative turnProgress marks walking; locate passes -1 for walks.
         */
        public boolean isTurning() {
            return turnProgress >= 0.0F;
        }
    }

    public static void clear() {
        CACHE.clear();
        cachedLevel = new WeakReference<>(null);
        lastTopologyEpoch = -1;
    }

    /// How far from the pipe center a cargo stands while turning, by its direction of travel.
    private static float stationDist(Direction tripDir) {
        return switch (tripDir) {
            case UP -> 0.22F;
            case DOWN -> 0.0F;
            default -> 0.35F;
        };
    }

    private static Component getOrBuild(Level level, BlockPos pos) {
        long now = level.getGameTime();
        int epoch = PipeBlockEntity.clientTopologyEpoch();
        // The check runs before any lookup so stale tours from an older topology are never
        // returned.
        if (cachedLevel.get() != level || lastTopologyEpoch != epoch) {
            CACHE.clear();
            cachedLevel = new WeakReference<>(level);
            lastTopologyEpoch = epoch;
        }
        Component comp = CACHE.get(pos);
        // An expiry more than two lifetimes ahead also counts as stale, as after the game clock
        // jumps back.
        if (comp == null || comp.expires < now || comp.expires - now > LIFETIME * 2L) {
            // Past the size cap the whole cache is dropped instead of evicting entries one by one.
            if (CACHE.size() > MAX_CACHE_ENTRIES) {
                CACHE.clear();
            }
            comp = build(level, pos);
            // The expiry is staggered by position hash so neighbouring networks do not all rebuild
            // on the same tick.
            comp.expires = ClientRenderMath
                    .staggeredRunnerExpiry(now, LIFETIME, pos.hashCode());
            for (BlockPos member : comp.tour) {
                CACHE.put(member, comp);
            }
            // The queried pos is stored too, since it may lie outside the tour, e.g. past the
            // MAX_PIPES cap.
            CACHE.put(pos.immutable(), comp);
        }
        return comp;
    }

    /// Could a cargo be on this pipe at this tick or the next?
    /// A pipe without pipe neighbours always has its own cargo, so it always answers true.
    public static boolean mayVisit(Level level, BlockPos pos, long gameTime) {
        Component comp = getOrBuild(level, pos);
        if (comp.period == 0) {
            return true;
        }
        int cycle = TICKS_PER_BLOCK * comp.period;
        // floorMod keeps the remainder non-negative even for a negative game time.
        long rem = Math.floorMod(gameTime, (long) cycle);
        int i0 = (int) (rem / TICKS_PER_BLOCK);
        // i0 + 1 never exceeds period, since tour holds period + 1 positions.
        if (pos.equals(comp.tour[i0]) || pos.equals(comp.tour[i0 + 1])) {
            return true;
        }
        // About to cross a step boundary? Also count the next step's edge.
        int i1 = (int) (((rem + 1) % cycle) / TICKS_PER_BLOCK);
        return i1 != i0 && (pos.equals(comp.tour[i1]) || pos.equals(comp.tour[i1 + 1]));
    }

    /// Where the cargo is for this pipe at this fractional tick, or null if it is
    /// presently on a different edge of the loop. Pipes without pipe neighbours always answer
    /// unless they have no links at all.
    @Nullable
    public static Spot locate(Level level, BlockPos pos, BlockState state, long gameTime, float partialTick) {
        Component comp = getOrBuild(level, pos);
        if (comp.period == 0) {
            return locateLonely(state, gameTime, partialTick);
        }
        int cycle = TICKS_PER_BLOCK * comp.period;
        long cycleIndex = Math.floorDiv(gameTime, (long) cycle);
        // s is the position in steps along the tour; cycleIndex counts whole cycles.
        double s = ((double) Math.floorMod(gameTime, (long) cycle) + partialTick) / (double) TICKS_PER_BLOCK;
        // Adding partialTick can push s to a full period, so it wraps into the next cycle.
        if (s >= comp.period) {
            s -= comp.period;
            cycleIndex++;
        }
        // The min guards against float rounding leaving s just below period but casting past it.
        int i = Math.min(comp.period - 1, (int) s);
        float frac = (float) (s - i);
        BlockPos a = comp.tour[i];
        BlockPos b = comp.tour[i + 1];
        // Trip IDs keep counting across cycles.
        int trip = (int) (cycleIndex * comp.turns) + comp.tripAtStep[i];
        int inCargo = trip;
        int outCargo = trip + 1;

        // A repeated node in the tour is a turn-around step.
        if (a.equals(b)) {
            // Station: the cargo turns around in place at a.
            if (!a.equals(pos)) {
                return null;
            }
            // The step before a turn arrives from the neighbour, so prev gives the direction of
            // arrival.
            BlockPos prev = comp.tour[(i - 1 + comp.period) % comp.period];
            Direction dIn = step(a.getX() - prev.getX(), a.getY() - prev.getY(), a.getZ() - prev.getZ());
            if (dIn == null) {
                dIn = Direction.NORTH;
            }
            float sd = stationDist(dIn);
            return new Spot(dIn.getStepX() * sd, dIn.getStepY() * sd, dIn.getStepZ() * sd,
                    dIn, frac, inCargo, outCargo, 1.0F);
        }

        Direction d = step(b.getX() - a.getX(), b.getY() - a.getY(), b.getZ() - a.getZ());
        if (d == null) {
            return null; // non-adjacent tour should be impossible; fail invisible
        }
        // Next to a turn the cargo walks from or to its turning station instead of the
        // pipe center; the step is split between a and b by distance.
        boolean prevWasTurn = comp.tour[(i - 1 + comp.period) % comp.period].equals(a);
        boolean nextIsTurn = comp.tour[(i + 2) % comp.period].equals(b);
        float sStart = prevWasTurn ? -stationDist(d.getOpposite()) : 0.0F;
        float sEnd = nextIsTurn ? stationDist(d) : 0.0F;
        // k is the share of the step spent in a, e.g. no stations give 0.5/(0.5+0.5) = 0.5.
        float k = (0.5F - sStart) / ((0.5F - sStart) + (0.5F + sEnd));
        float tripStart = comp.tripProgressAtStep[i];
        float tripEnd = comp.tripProgressAtStep[i + 1];
        // Progress at i + 1 falls below that at i only when step i + 1 is a turn or the cycle
        // start.
        if (tripEnd < tripStart) {
            tripEnd = 1.0F; // the next step starts a new trip: run to the end of this one
        }
        float tripProgress = Mth.lerp(frac, tripStart, tripEnd);
        // Signed distance along d from the center of the pipe currently holding the cargo.
        float dist;
        // Before k the cargo is still inside a; after it, inside b.
        if (frac < k) {
            if (!a.equals(pos)) {
                return null;
            }
            dist = Mth.lerp(frac / k, sStart, 0.5F);
        } else {
            if (!b.equals(pos)) {
                return null;
            }
            // Inside b the distance starts at -0.5, the face shared with a.
            dist = Mth.lerp((frac - k) / (1.0F - k), -0.5F, sEnd);
        }
        return new Spot(d.getStepX() * dist, d.getStepY() * dist, d.getStepZ() * dist, d, -1.0F,
                inCargo, outCargo, tripProgress);
    }

    @Nullable
    private static Spot locateLonely(BlockState state, long gameTime, float partialTick) {
        int mask = 0;
        Direction first = null;
        int count = 0;
        for (int i = 0; i < DIRS.length; i++) {
            if (SnowPipeBlock.linked(state, DIRS[i])) {
                mask |= 1 << i;
                if (count++ == 0) {
                    first = DIRS[i];
                }
            }
        }
        if (count == 0) {
            return null; // no links: nothing to see
        }
        long k = Math.floorDiv(gameTime, (long) LONELY_TRIP);
        // 60 is LONELY_TRIP; each trip moves between two of the pipe's link directions.
        float phase = (float) (((double) Math.floorMod(gameTime, (long) LONELY_TRIP) + partialTick) / LONELY_TRIP);
        if (phase >= 1.0F) {
            phase -= 1.0F;
            k++;
        }
        // With a single link the cargo walks out and back.
        int n = count == 1 ? 2 : count;
        int fromIdx = Math.floorMod(k, n);
        int toIdx = Math.floorMod(k + 1, n);
        Direction from = count == 1 ? (fromIdx == 0 ? first : first.getOpposite()) : nthDir(mask, fromIdx);
        Direction to = count == 1 ? (toIdx == 0 ? first : first.getOpposite()) : nthDir(mask, toIdx);
        int trip = (int) k;
        if (phase >= LONELY_WALK) {
            float sd = stationDist(to);
            // 0.52 is 1 - LONELY_WALK, so turn runs from 0 to 1 over the rest of the trip.
            float turn = (phase - LONELY_WALK) / 0.52F;
            return new Spot(to.getStepX() * sd, to.getStepY() * sd, to.getStepZ() * sd, to, turn,
                    trip + 1, trip + 2, 1.0F);
        }
        // Walk from the previous station through the center to the next one.
        float t = phase / LONELY_WALK;
        float sdFrom = stationDist(from);
        float sdTo = stationDist(to);
        float along = t * (sdFrom + sdTo);
        // Past the center the cargo walks toward the next station; a zero station distance (DOWN)
        // keeps it at the center.
        if (along >= sdFrom && sdTo > 0.0F) {
            float dist = along - sdFrom;
            return new Spot(to.getStepX() * dist, to.getStepY() * dist, to.getStepZ() * dist,
                    to, -1.0F, trip, trip + 1, t);
        }
        float dist = sdFrom - along;
        // Before the center the cargo heads away from the previous station, so it faces
        // from.getOpposite().
        return new Spot(from.getStepX() * dist, from.getStepY() * dist, from.getStepZ() * dist,
                from.getOpposite(), -1.0F, trip, trip + 1, t);
    }

    private static Direction nthDir(int mask, int index) {
        int seen = 0;
        for (int i = 0; i < DIRS.length; i++) {
            if ((mask & 1 << i) != 0) {
                if (seen == index) {
                    return DIRS[i];
                }
                seen++;
            }
        }
        return Direction.NORTH; // unreachable for valid index
    }

    private static Component build(Level level, BlockPos origin) {
        BlockPos root = origin.immutable();
        Map<BlockPos, EnumMap<Direction, BlockPos>> graph = collectPipeGraph(level, root);
        Component comp = new Component();
        // A lone pipe leaves period at 0, which sends callers to the lonely path.
        if (graph.size() <= 1) {
            // Singleton: identity tour, handled by the lonely-period path.
            comp.tour = new BlockPos[]{root};
            return comp;
        }
        comp.tour = buildClosedTour(graph, selectStart(graph));
        comp.period = comp.tour.length - 1;
        indexTrips(comp);
        return comp;
    }

    /// BFS from the anchor over mutual pipe links, in fixed direction order, capped at MAX_PIPES.
    private static Map<BlockPos, EnumMap<Direction, BlockPos>> collectPipeGraph(Level level, BlockPos root) {
        Map<BlockPos, EnumMap<Direction, BlockPos>> graph = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(root);
        graph.put(root, new EnumMap<>(Direction.class));
        // Positions already queued are still expanded after the cap, so links between known pipes
        // are kept.
        while (!queue.isEmpty() && graph.size() < MAX_PIPES) {
            BlockPos p = queue.poll();
            BlockState ps = level.getBlockState(p);
            // A non-pipe root ends up as a singleton graph.
            if (!(ps.getBlock() instanceof SnowPipeBlock)) {
                continue;
            }
            for (Direction dir : DIRS) {
                // Only PIPE links count.
                if (SnowPipeBlock.link(ps, dir) != SnowPipeBlock.Link.PIPE) {
                    continue;
                }
                BlockPos n = p.relative(dir);
                BlockState ns = level.getBlockState(n);
                if (!(ns.getBlock() instanceof SnowPipeBlock)
                        || SnowPipeBlock.link(ns, dir.getOpposite()) != SnowPipeBlock.Link.PIPE) {
                    continue; // not a mutual pipe link
                }
                if (!graph.containsKey(n)) {
                    if (graph.size() >= MAX_PIPES) {
                        continue;
                    }
                    graph.put(n, new EnumMap<>(Direction.class));
                    queue.add(n);
                }
                // Both directions are recorded, so each adjacency map stays symmetric.
                graph.get(p).put(dir, n);
                graph.get(n).put(dir.getOpposite(), p);
            }
        }
        return graph;
    }

    /// Start at the dead end with the lowest packed position, or at the lowest
    /// position if there is no dead end.
    private static BlockPos selectStart(Map<BlockPos, EnumMap<Direction, BlockPos>> graph) {
        BlockPos start = null;
        BlockPos any = null;
        for (BlockPos p : graph.keySet()) {
            if (any == null || p.asLong() < any.asLong()) {
                any = p;
            }
            // A dead end has exactly one mutual pipe link.
            if (graph.get(p).size() == 1 && (start == null || p.asLong() < start.asLong())) {
                start = p;
            }
        }
        return start != null ? start : any;
    }

    private static BlockPos[] buildClosedTour(Map<BlockPos, EnumMap<Direction, BlockPos>> graph, BlockPos start) {
        List<BlockPos> raw = new ArrayList<>(graph.size() * 2);
        // The DFS walk crosses every tree edge twice, so raw has 2(V-1)+1 entries.
        dfs(start, graph, new HashSet<>(), raw);
        // raw: a DFS walk from start back to start.

        // Where the walk reverses (the same pipe on both sides), repeat the node so
        // the cargo turns around in place there.
        int n = raw.size() - 1; // closed-ring length, raw.get(n) == raw.get(0)
        List<BlockPos> cyc = new ArrayList<>(raw.size() * 2);
        for (int k = 0; k < n; k++) {
            BlockPos here = raw.get(k);
            cyc.add(here);
            // A node whose previous and next neighbours match is where the walk reverses, such as
            // a dead end.
            if (raw.get((k - 1 + n) % n).equals(raw.get((k + 1) % n))) {
                cyc.add(here);
            }
        }
        // Rotate so the tour begins at the first turn.
        int first = 0;
        // If no node repeats, first stays 0 and the tour keeps its DFS order.
        for (int k = 0; k + 1 < cyc.size(); k++) {
            if (cyc.get(k).equals(cyc.get(k + 1))) {
                first = k;
                break;
            }
        }
        List<BlockPos> tour = new ArrayList<>(cyc.size() + 1);
        for (int k = 0; k < cyc.size(); k++) {
            tour.add(cyc.get((first + k) % cyc.size()));
        }
        // The closing copy of the first node gives period + 1 positions.
        tour.add(tour.get(0));
        return tour.toArray(new BlockPos[0]);
    }

    /// Number the trips between turn-arounds and stamp the whole cycle with them, so a
    /// walk's trip (and its progress) can be named from game time alone.
    private static void indexTrips(Component comp) {
        comp.tripAtStep = new int[comp.tour.length];
        comp.tripProgressAtStep = new float[comp.tour.length];
        // Steps where the cargo turns in place; fall back to step 0 if there are none.
        List<Integer> turnSteps = new ArrayList<>();
        for (int k = 0; k < comp.period; k++) {
            if (comp.tour[k].equals(comp.tour[k + 1])) {
                turnSteps.add(k);
            }
        }
        if (turnSteps.isEmpty()) {
            // With no turn step, step 0 counts as the single turn, so turns is at least one.
            turnSteps.add(0);
        }
        int m = turnSteps.size();
        comp.turns = m;
        for (int ti = 0; ti < m; ti++) {
            int tCurr = turnSteps.get(ti);
            int tNext = ti + 1 < m ? turnSteps.get(ti + 1) : comp.period;
            // The turn belongs to trip ti at full progress.
            comp.tripAtStep[tCurr] = ti;
            comp.tripProgressAtStep[tCurr] = 1.0F;
            // The walk after it runs progress from 0 toward 1.
            int walkSteps = tNext - tCurr - 1;
            for (int s = 0; s < walkSteps; s++) {
                comp.tripAtStep[tCurr + 1 + s] = ti;
                comp.tripProgressAtStep[tCurr + 1 + s] = (float) s / walkSteps;
            }
        }
        // The closing position wraps back to the start of the cycle.
        comp.tripAtStep[comp.period] = comp.tripAtStep[0];
        comp.tripProgressAtStep[comp.period] = 0.0F;
    }

    private static void dfs(BlockPos p, Map<BlockPos, EnumMap<Direction, BlockPos>> graph,
                            Set<BlockPos> seen, List<BlockPos> tour) {
        seen.add(p);
        tour.add(p);
        // EnumMap iterates in Direction order, so the walk is the same on every build.
        for (BlockPos n : graph.get(p).values()) {
            if (!seen.contains(n)) {
                dfs(n, graph, seen, tour);
                // The parent is appended again after each child, recording the return step.
                tour.add(p);
            }
        }
    }

    @Nullable
    private static Direction step(int dx, int dy, int dz) {
        // Only unit steps along one axis map to a direction; any other offset gives null.
        if (dx == 0 && dz == 0) {
            return dy == 1 ? Direction.UP : (dy == -1 ? Direction.DOWN : null);
        }
        if (dy == 0 && dz == 0) {
            return dx == 1 ? Direction.EAST : (dx == -1 ? Direction.WEST : null);
        }
        if (dx == 0 && dy == 0) {
            return dz == 1 ? Direction.SOUTH : (dz == -1 ? Direction.NORTH : null);
        }
        return null;
    }
}
