/*
 * Builds a GolemNetwork by walking the block graph breadth-first from a start position, across
 * loaded blocks and telegraph partners in other levels. walkGraph accepts nodes, records their
 * links and block entities, and notes unlinked neighbours with block entities as possible sources.
 * buildLinkTable then turns the recorded links into per-node index arrays. collectSources resolves
 * the possible sources, and configureCore picks a primary core, sets capacities and runs channel
 * allocation. The walk shares a WalkState whose per-level caches key positions by their packed
 * long. syncActiveVisuals later pushes the allocation result back into block states and pipe
 * lamps.
 */
package com.dradavio.system;

import com.dradavio.blockentity.AtlasCoreBlockEntity;
import com.dradavio.blockentity.BusBlockEntity;
import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.blockentity.CopperDriveBayBlockEntity;
import com.dradavio.blockentity.CryoCalculatorBlockEntity;
import com.dradavio.blockentity.CryoDiodeBlockEntity;
import com.dradavio.blockentity.CryoJarBlockEntity;
import com.dradavio.blockentity.CryoMainframeBlockEntity;
import com.dradavio.blockentity.EternalFrostResonatorBlockEntity;
import com.dradavio.blockentity.PatternProviderBlockEntity;
import com.dradavio.blockentity.PeriscopeBlockEntity;
import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.blockentity.SecurityTerminalBlockEntity;
import com.dradavio.blocks.AtlasConduitBlock;
import com.dradavio.blocks.AtlasCoreBlock;
import com.dradavio.blocks.CableBushingBlock;
import com.dradavio.blocks.ChannelExpanderBlock;
import com.dradavio.blocks.CryoCalculatorBlock;
import com.dradavio.blocks.GolemProperties;
import com.dradavio.blocks.JarForm;
import com.dradavio.blocks.PeriscopeStorageBusBlock;
import com.dradavio.blocks.SnowPipeBlock;
import com.dradavio.blocks.TelegraphBlock;
import com.dradavio.config.GolemConfig;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Flood-fills one network from a start node and collects its participants,
 *  storage, buses, sources, structure, capacity and channel allocation. */
final class NetworkScanner {
    /** A neighbouring block entity that was not linked into the graph;
     *  fromSide is its face toward the network. */
    private record SourceCandidate(Level level, BlockPos pos, Direction fromSide) {}

    /**
     * Per-level caches keyed by packed position, so positions in different levels never collide.
     */
    private static final class LevelScratch {
        /** States are cached for loaded positions only. */
        final Long2ObjectOpenHashMap<BlockState> states = new Long2ObjectOpenHashMap<>(64);
        /**
         * Holds -1 for a position not yet looked up; a position without a pipe block entity caches
         * 0, so it is not re-queried.
         */
        final Long2IntOpenHashMap plugMasks = new Long2IntOpenHashMap(64);
        /**
         * Maps a position to its seen id, or -1 if it has never been enqueued.
         */
        final Long2IntOpenHashMap seenIds = new Long2IntOpenHashMap(64);

        LevelScratch() {
            // fastutil maps return 0 for a missing key by default, but 0 is a valid mask and a
            // valid id, so -1 marks absence instead.
            this.plugMasks.defaultReturnValue(-1);
            this.seenIds.defaultReturnValue(-1);
        }

        /**
         * Lazily reads and caches the plug mask, in which bit dir.ordinal() set means that face is
         * plugged.
         */
        int plugMask(Level lvl, BlockPos pos, long posLong) {
            var mask = this.plugMasks.get(posLong);
            if (mask < 0) {
                mask = lvl.getBlockEntity(pos) instanceof PipeBlockEntity p ? p.plugMask() : 0;
                this.plugMasks.put(posLong, mask);
            }
            return mask;
        }
    }

    /**
     * Breadth-first walk state indexed by seen id, a dense counter over every enqueued position,
     * including positions later rejected. seenToNodeIdx maps a seen id to its index in
     * net.nodeList, or -1 while it is unprocessed or rejected.
     */
    private static final class WalkState {
        final Level localLevel;
        final LevelScratch localScratch = new LevelScratch();
        @Nullable
        Map<Level, LevelScratch> otherScratches;
        /**
         * seenNodes and seenToNodeIdx are parallel arrays and always grow together.
         */
        GolemNetwork.Node[] seenNodes = new GolemNetwork.Node[64];
        int[] seenToNodeIdx = new int[64];
        int seenCount;
        /**
         * Each seen id is appended exactly once when first enqueued, so qTail always equals
         * seenCount and the queue never needs to wrap.
         */
        int[] queue = new int[64];
        int qHead;
        int qTail;

        /**
         * Links of all accepted nodes, stored as seen ids and concatenated in node order. Node i's
         * run is flatLinks[linkEnd[i-1], linkEnd[i]), and node 0's run starts at 0.
         */
        int[] flatLinks = new int[256];
        int flatLen;
        int[] linkEnd = new int[64];

        WalkState(Level localLevel) {
            this.localLevel = localLevel;
        }

        LevelScratch scratchFor(Level lvl) {
            if (lvl == this.localLevel) return this.localScratch;
            if (this.otherScratches == null) this.otherScratches = new IdentityHashMap<>(2);
            // Gives a level its own cache on first use, so seen ids stay unique per level while
            // staying dense across all levels.
            return this.otherScratches.computeIfAbsent(lvl, k -> new LevelScratch());
        }

        @Nullable
        LevelScratch scratchIfPresent(Level lvl) {
            if (lvl == this.localLevel) return this.localScratch;
            return this.otherScratches == null ? null : this.otherScratches.get(lvl);
        }

        /**
         * Deduplicates by position. A position already seen returns its old id and is not queued
         * again. For example, the start gets id 0, and a neighbour reached twice keeps the id from
         * its first enqueue.
         */
        int enqueue(LevelScratch scratch, Level lvl, BlockPos pos, long posLong) {
            var id = scratch.seenIds.get(posLong);
            if (id >= 0) return id;
            id = this.seenCount++;
            scratch.seenIds.put(posLong, id);
            if (id >= this.seenNodes.length) {
                var nextCap = this.seenNodes.length * 2;
                this.seenNodes = Arrays.copyOf(this.seenNodes, nextCap);
                this.seenToNodeIdx = Arrays.copyOf(this.seenToNodeIdx, nextCap);
            }
            // The caller may pass a mutable probe, so a frozen copy is stored.
            this.seenNodes[id] = new GolemNetwork.Node(lvl, pos.immutable());
            this.seenToNodeIdx[id] = -1;
            if (this.qTail >= this.queue.length) this.queue = Arrays.copyOf(this.queue, this.queue.length * 2);
            this.queue[this.qTail++] = id;
            return id;
        }

        /**
         * Appends to the run of the node currently being processed; finishNodeLinks must be called
         * before the next node starts adding links.
         */
        void addFlatLink(int targetSeenId) {
            if (this.flatLen >= this.flatLinks.length) {
                this.flatLinks = Arrays.copyOf(this.flatLinks, this.flatLinks.length * 2);
            }
            this.flatLinks[this.flatLen++] = targetSeenId;
        }

        void finishNodeLinks(int nodeIdx) {
            // Called once per accepted node in index order, so linkEnd stays aligned with
            // nodeList.
            if (nodeIdx >= this.linkEnd.length) {
                this.linkEnd = Arrays.copyOf(this.linkEnd, this.linkEnd.length * 2);
            }
            this.linkEnd[nodeIdx] = this.flatLen;
        }
    }

    private NetworkScanner() {
    }

    /**
     * The steps must run in this order. buildLinkTable needs the final seenToNodeIdx.
     * collectSources uses seenIds to skip candidates that became nodes. configureCore needs both
     * the link table and the list of cores.
     */
    static GolemNetwork scan(Level level, BlockPos start) {
        var net = new GolemNetwork(level, start.immutable());
        var walk = new WalkState(level);
        List<GolemNetwork.Node> cores = new ArrayList<>();
        List<SourceCandidate> sourceCandidates = new ArrayList<>();

        walkGraph(net, walk, cores, sourceCandidates);
        var links = buildLinkTable(net, walk);
        collectSources(net, walk, sourceCandidates);
        configureCore(net, cores, links);
        return net;
    }

    private static void walkGraph(GolemNetwork net, WalkState walk,
                                  List<GolemNetwork.Node> cores,
                                  List<SourceCandidate> sourceCandidates) {
        walk.enqueue(walk.localScratch, net.level, net.start, net.start.asLong());

        var probe = new BlockPos.MutableBlockPos();
        // Stops once MAX_NODES nodes are accepted. Entries still queued keep seenToNodeIdx -1, so
        // links to them are dropped later.
        while (walk.qHead < walk.qTail && net.nodeList.size() < GolemNetwork.MAX_NODES) {
            var curSeenId = walk.queue[walk.qHead++];
            var node = walk.seenNodes[curSeenId];
            var lvl = node.level();
            var pos = node.pos();
            var posLong = pos.asLong();
            var scratch = walk.scratchFor(lvl);
            var state = scratch.states.get(posLong);
            if (state == null) {
                // An unloaded position is skipped without caching a state. Its seen id stays
                // registered, so it is not retried during this scan.
                if (!lvl.isLoaded(pos)) continue;
                state = lvl.getBlockState(pos);
                scratch.states.put(posLong, state);
            }

            var block = state.getBlock();
            // A rejected position adds no links and calls no finishNodeLinks, so node indexes stay
            // contiguous.
            if (!(block instanceof GolemNode)) {
                continue;
            }

            // nodeList, nodeStates and the nodeIndex values share this index, which equals
            // acceptance order.
            var curNodeIdx = net.nodeList.size();
            walk.seenToNodeIdx[curSeenId] = curNodeIdx;
            net.nodeIndex.put(node, curNodeIdx);
            net.nodeList.add(node);
            net.nodeStates.add(state);

            if (block instanceof AtlasCoreBlock) cores.add(node);

            // Plugged faces of a pipe are neither followed as links nor
            // inspected for sources.
            int blockedFaces = 0;
            // Pipes only contribute their plug mask; every other node has its block entity sorted
            // into the network lists.
            if (block instanceof SnowPipeBlock) {
                blockedFaces = scratch.plugMask(lvl, pos, posLong);
            } else {
                recordNodeBlockEntity(net, lvl, pos, state, block);
            }

            for (var dir : GolemNetwork.DIRECTIONS) {
                probe.setWithOffset(pos, dir);
                long nextLong = probe.asLong();
                var nextState = scratch.states.get(nextLong);
                if (nextState == null) {
                    if (!lvl.isLoaded(probe)) continue;
                    nextState = lvl.getBlockState(probe);
                    scratch.states.put(nextLong, nextState);
                }

                // Both facing sides must agree. For dir NORTH, this node's NORTH bit must be
                // clear, and a neighbouring pipe's SOUTH bit must also be clear.
                boolean linked = (blockedFaces & (1 << dir.ordinal())) == 0
                        && GolemNode.linked(state, nextState, dir);
                if (linked && nextState.getBlock() instanceof SnowPipeBlock
                        && (scratch.plugMask(lvl, probe, nextLong) & (1 << dir.getOpposite().ordinal())) != 0) {
                    linked = false;
                }
                if (linked) {
                    var nextSeenId = walk.enqueue(scratch, lvl, probe, nextLong);
                    walk.addFlatLink(nextSeenId);
                } else if ((blockedFaces & (1 << dir.ordinal())) == 0 && nextState.hasBlockEntity()
                        && !(nextState.getBlock() instanceof SnowPipeBlock)) {
                    sourceCandidates.add(new SourceCandidate(lvl, probe.immutable(), dir.getOpposite()));
                }
            }

            // Only the master side expands telegraph partners. Every partner is linked and
            // enqueued in its own level's cache.
            if (block instanceof TelegraphBlock && TelegraphBlock.isMaster(state)) {
                for (var p : TelegraphLinks.partners(lvl, pos)) {
                    var pn = p.node();
                    var pScratch = walk.scratchFor(pn.level());
                    var pSeenId = walk.enqueue(pScratch, pn.level(), pn.pos(), pn.pos().asLong());
                    walk.addFlatLink(pSeenId);
                    // Only partners toward the host count as telegraph links.
                    if (p.toHost()) net.telegraphLinks++;
                }
            }
            walk.finishNodeLinks(curNodeIdx);
        }
    }

    /**
     * Sorts a node's block entity into the first matching network list. A mainframe contributes
     * all of its cores as CPUs, and a security terminal is added only if the list does not already
     * hold it. The periscope check runs independently of that chain.
     */
    private static void recordNodeBlockEntity(GolemNetwork net, Level lvl, BlockPos pos,
                                              BlockState state, Block block) {
        var be = state.hasBlockEntity() ? lvl.getBlockEntity(pos) : null;
        if (be instanceof CopperDriveBayBlockEntity bay) net.bays.add(bay);
        else if (be instanceof BusBlockEntity bus) net.buses.add(bus);
        else if (be instanceof PatternProviderBlockEntity provider) net.providers.add(provider);
        else if (be instanceof CardCatalogBlockEntity catalog) net.catalogs.add(catalog);
        else if (be instanceof CryoCalculatorBlockEntity cpu) net.cpus.add(cpu);
        else if (be instanceof CryoMainframeBlockEntity mainframe) net.cpus.addAll(mainframe.cores());
        else if (be instanceof SecurityTerminalBlockEntity sec
                && !net.securityTerminals.contains(sec)) net.securityTerminals.add(sec);

        if (block instanceof PeriscopeStorageBusBlock) {
            var facing = state.getValue(PeriscopeStorageBusBlock.FACING);
            var target = pos.relative(facing);
            // The faced block is inspected only when loaded. A GolemNode in front is already part
            // of the graph and is not treated as a peripheral.
            if (lvl.isLoaded(target)) {
                var ts = lvl.getBlockState(target);
                if (!(ts.getBlock() instanceof GolemNode)) {
                    // The peripheral is recorded even when its storage is disabled.
                    net.peripherals.put(new GolemNetwork.Node(lvl, target), ts.getBlock());
                    var pb = be instanceof PeriscopeBlockEntity p ? p : null;
                    if (pb == null || pb.storageEnabled()) {
                        // The side passed points back at the periscope. Priority falls back to 0
                        // when no PeriscopeBlockEntity is present.
                        net.externals.add(new GolemNetwork.External(lvl, target, facing.getOpposite(),
                                pb == null ? 0 : pb.getPriority(), pos, pb));
                    }
                }
            }
        }
    }

    /**
     * Converts each flat run into an array of node indexes, dropping seen ids that never became
     * nodes. For example, a run of seen ids {1, 2, 5}, where 2 was unloaded, yields an array of
     * length 2 copied down from 3.
     */
    private static int[][] buildLinkTable(GolemNetwork net, WalkState walk) {
        var count = net.nodeList.size();
        var links = new int[count][];
        var start = 0;
        for (int i = 0; i < count; i++) {
            int end = walk.linkEnd[i];
            var idx = new int[end - start];
            var n = 0;
            for (int k = start; k < end; k++) {
                int j = walk.seenToNodeIdx[walk.flatLinks[k]];
                if (j >= 0) idx[n++] = j;
            }
            // Copies only when something was dropped; otherwise the original array is reused.
            links[i] = n == idx.length ? idx : Arrays.copyOf(idx, n);
            start = end;
        }
        return links;
    }

    /**
     * Resolves candidates into sources, resonators and peripherals. A candidate yielding no
     * supplier is recorded nowhere.
     */
    private static void collectSources(GolemNetwork net, WalkState walk,
                                       List<SourceCandidate> sourceCandidates) {
        if (sourceCandidates.isEmpty()) return;

        // Several blocks can share one owner; each owner is collected only once.
        Set<BlockEntity> seenSources = new HashSet<>();
        for (var cand : sourceCandidates) {
            var scratch = walk.scratchIfPresent(cand.level);
            if (scratch != null) {
                int sid = scratch.seenIds.get(cand.pos.asLong());
                // A candidate that the walk accepted as a node is part of the network, not a
                // source.
                if (sid >= 0 && walk.seenToNodeIdx[sid] >= 0) continue;
            }

            var be = cand.level.getBlockEntity(cand.pos);
            // The block entity is re-read here because the candidate was only known to have one in
            // the cached state.
            if (be == null) continue;
            var owner = SourceHelper.owner(be);
            if (seenSources.contains(owner)) continue;

            if (be instanceof EternalFrostResonatorBlockEntity) {
                // Resonators are counted, not added to the source list.
                seenSources.add(owner);
                net.resonators++;
                net.peripherals.put(new GolemNetwork.Node(cand.level, cand.pos), be.getBlockState().getBlock());
                continue;
            }

            // Diodes are directional, so they get a supplier for the face touching the network.
            var s = be instanceof CryoDiodeBlockEntity diode
                    ? diode.asSupplier(cand.fromSide)
                    : SourceHelper.asSupplier(be);
            if (s != null) {
                seenSources.add(owner);
                net.sources.add(s);
                // Giga jars and super jars (reactors) are counted separately.
                if (s instanceof CryoJarBlockEntity jar && !jar.isRemoved()) {
                    var form = jar.form();
                    if (form == JarForm.GIGA) net.gigaJars++;
                    else if (form == JarForm.SUPER) net.reactors++;
                }
                net.peripherals.put(new GolemNetwork.Node(cand.level, cand.pos),
                        be.getBlockState().getBlock());
            }
        }
    }

    /**
     * Without a core this returns early: capacities stay unset, channels stays null and the device
     * lists are not pruned.
     */
    private static void configureCore(GolemNetwork net, List<GolemNetwork.Node> cores, int[][] links) {
        var primary = primaryCore(net, cores);
        if (primary == null) return;

        net.coreLevel = primary.level();
        net.corePos = primary.pos();
        // core is null if the block entity at the primary core position is missing or of another
        // type.
        net.core = net.coreLevel.getBlockEntity(net.corePos) instanceof AtlasCoreBlockEntity c ? c : null;

        // A formed structure scales line capacity with its expanders;
        // otherwise a tower gets 16 lines and a lone core 8.
        if (net.structure.valid()) {
            // For example, if the config gives 32 line channels, 8 per expander with 2 expanders,
            // and 16 per quantum expander with 1, baseLine is 32 + 16 + 16 = 64 before scaling.
            // Total capacity is that times BUSHINGS.
            var baseLine = GolemConfig.LINE_CHANNELS.get() + GolemConfig.EXPANDER_BONUS.get() * net.structure.expanders()
                    + GolemConfig.QUANTUM_BONUS.get() * net.structure.quantumExpanders();
            net.lineCapacity = net.scaleChannels(baseLine);
            net.channelCapacity = net.lineCapacity * AtlasStructure.BUSHINGS;
        } else {
            net.tower = AtlasStructure.isTower(net.coreLevel, net.corePos);
            net.lineCapacity = net.scaleChannels(net.tower ? GolemNetwork.TOWER_CHANNELS : GolemNetwork.BARE_CORE_CHANNELS);
            net.channelCapacity = net.lineCapacity;
        }

        // Must run after the capacity fields are set, since allocateChannels reads lineCapacity
        // and channelCapacity.
        allocateChannels(net, links, net.nodeIndex.get(primary));

        // Keeps only devices that won a channel. Externals are matched by their periscope
        // position, not their target.
        net.bays.removeIf(b -> !net.activeDevices.contains(new GolemNetwork.Node(b.getLevel(), b.getBlockPos())));
        net.externals.removeIf(e -> !net.activeDevices.contains(new GolemNetwork.Node(e.level(), e.periscope())));
        net.providers.removeIf(p -> !net.activeDevices.contains(new GolemNetwork.Node(p.getLevel(), p.getBlockPos())));
        net.catalogs.removeIf(p -> !net.activeDevices.contains(new GolemNetwork.Node(p.getLevel(), p.getBlockPos())));
    }

    /**
     * Sets net.structure to the chosen core's check result as a side effect, and returns null when
     * there are no cores.
     */
    @Nullable
    private static GolemNetwork.Node primaryCore(GolemNetwork net, List<GolemNetwork.Node> cores) {
        if (cores.isEmpty()) {
            return null;
        }
        if (cores.size() == 1) {
            var only = cores.get(0);
            net.structure = AtlasStructure.check(only.level(), only.pos());
            return only;
        }
        GolemNetwork.Node best = null;
        // Ordering by dimension id and then position makes the choice independent of walk order.
        Comparator<GolemNetwork.Node> order = Comparator.<GolemNetwork.Node, String>comparing(n -> n.level().dimension().identifier().toString())
                .thenComparing(GolemNetwork.Node::pos);
        for (var c : cores) {
            var r = AtlasStructure.check(c.level(), c.pos());
            // A core whose structure is valid beats one whose structure is not; between equals,
            // the lower in order wins. && binds tighter than ||, and the best == null test
            // short-circuits before net.structure is read.
            var better = best == null
                    || r.valid() && !net.structure.valid()
                    || r.valid() == net.structure.valid() && order.compare(c, best) < 0;
            if (better) {
                best = c;
                net.structure = r;
            }
        }
        return best;
    }

    /** Extra lines an expander brings: valid structure only. */
    static int expanderExit(GolemNetwork net, ChannelExpanderBlock ex) {
        // net.structure is set only when a core was found, hence the null check.
        if (net.structure == null || !net.structure.valid()) return 0;
        var base = ex.isQuantum() ? GolemConfig.QUANTUM_EXIT.get() : GolemConfig.EXPANDER_EXIT.get();
        return net.scaleChannels(base);
    }

    /**
     * True for nodes in the core's level inside a 3x3 column from the core's layer down three
     * blocks. For example, with the core at y 64, that covers x and z within one of the core and y
     * from 61 to 64.
     */
    private static boolean inArray(GolemNetwork net, GolemNetwork.Node n) {
        if (n.level() != net.coreLevel) {
            return false;
        }
        var pos = n.pos();
        var dy = net.corePos.getY() - pos.getY();
        return Math.abs(pos.getX() - net.corePos.getX()) <= 1
                && Math.abs(pos.getZ() - net.corePos.getZ()) <= 1
                && dy >= 0
                && dy <= 3;
    }

    /**
     * Builds per-node capacity, tier and need arrays in nodeList order, runs ChannelCalculation,
     * and marks granted nodes as active devices.
     */
    private static void allocateChannels(GolemNetwork net, int[][] links, int coreIdx) {
        var n = net.nodeList.size();
        var formed = net.structure.valid();
        net.controller = new boolean[n];
        net.capacities = new int[n];
        var tiers = new int[n];
        var needs = new boolean[n];
        // The core and the structure nodes reachable from it form the controller.
        var controllerNodes = findControllerNodes(net, links, coreIdx, formed);

        int deviceChannels = net.scaleChannels(GolemConfig.DEVICE_CHANNELS.get());
        // Telegraphs get 16 * 4 channels before scaling.
        int telegraphChannels = net.scaleChannels(16 * 4);
        for (var i = 0; i < n; i++) {
            var state = net.nodeStates.get(i);
            var b = state.getBlock();
            // The cast holds because walkGraph only accepts GolemNode blocks. deviceCount counts
            // nodes whose channel cost is positive.
            needs[i] = ((GolemNode) b).channelCost(state) > 0;
            if (needs[i]) {
                net.deviceCount++;
            }
            if (net.controller[i]) {
                // Controller nodes have unlimited capacity.
                net.capacities[i] = Integer.MAX_VALUE;
                tiers[i] = 0;
            } else if (b instanceof AtlasCoreBlock) {
                net.capacities[i] = 0;
                tiers[i] = 2;
            } else if (b instanceof CableBushingBlock || b instanceof AtlasConduitBlock) {
                net.capacities[i] = net.lineCapacity;
                tiers[i] = 0;
            } else if (b instanceof ChannelExpanderBlock ex) {
                net.capacities[i] = expanderExit(net, ex);
                tiers[i] = 0;
            } else if (b instanceof SnowPipeBlock pipe) {
                net.capacities[i] = net.scaleChannels(pipe.channelCapacity());
                tiers[i] = pipe.isDense() ? 0 : 1;
            } else if (b instanceof TelegraphBlock) {
                net.capacities[i] = telegraphChannels;
                tiers[i] = 0;
            } else {
                net.capacities[i] = deviceChannels;
                tiers[i] = 2;
            }
        }
        net.channels = new ChannelCalculation(links, net.capacities, tiers, needs,
                controllerNodes, net.channelCapacity);
        net.channelsUsed = net.channels.used();
        for (var i = 0; i < n; i++) {
            if (net.channels.granted(i)) {
                net.activeDevices.add(net.nodeList.get(i));
            }
        }
    }

    /**
     * Breadth-first search from the core. Unformed, it spreads only through conduits in the core's
     * level; formed, through any structure part in inArray except other cores. Only the core and
     * such conduits are flagged as controller, so the returned array is the core plus reached
     * conduits, in visit order. The flags written to net.controller are what allocateChannels
     * reads afterwards.
     */
    private static int[] findControllerNodes(GolemNetwork net, int[][] links, int coreIdx, boolean formed) {
        var n = net.nodeList.size();
        var controllerNodes = new int[n];
        var controllerCount = 0;
        var seen = new boolean[n];
        // Each node is marked seen before it is queued, so a queue of n entries is always enough.
        var queue = new int[n];
        var qHead = 0;
        var qTail = 0;
        queue[qTail++] = coreIdx;
        seen[coreIdx] = true;
        net.controller[coreIdx] = true;
        while (qHead < qTail) {
            var i = queue[qHead++];
            if (net.controller[i]) {
                controllerNodes[controllerCount++] = i;
            }
            for (var j : links[i]) {
                var b = net.nodeStates.get(j).getBlock();
                var conduit = b instanceof AtlasConduitBlock
                        && net.nodeList.get(j).level() == net.coreLevel;
                var inside = formed
                        ? inArray(net, net.nodeList.get(j)) && b instanceof AtlasPart && !(b instanceof AtlasCoreBlock)
                        : conduit;
                if (!seen[j] && inside) {
                    seen[j] = true;
                    net.controller[j] = conduit;
                    queue[qTail++] = j;
                }
            }
        }
        return Arrays.copyOf(controllerNodes, controllerCount);
    }

    /**
     * Reflects the allocation in the world for loaded nodes only. Node i here is the same index
     * the channel calculation used.
     */
    static void syncActiveVisuals(GolemNetwork net, boolean active) {
        for (var i = 0; i < net.nodeList.size(); i++) {
            var n = net.nodeList.get(i);
            if (!n.level().isLoaded(n.pos())) {
                continue;
            }
            var state = n.level().getBlockState(n.pos());
            if (state.getBlock() instanceof SnowPipeBlock pipe
                    && SnowPipeBlock.hasLamp(state, n.pos())
                    && n.level().getBlockEntity(n.pos()) instanceof PipeBlockEntity be) {
                // Falls back to the pipe's own scaled capacity when there is no allocation or i is
                // outside the capacity array.
                var lampCap = net.channels != null && i < net.capacities.length
                        ? net.capacities[i] : net.scaleChannels(pipe.channelCapacity());
                // Shows zero load when the network is inactive or has no allocation.
                be.setLamp(active && net.channels != null ? net.channels.load(i) : 0, lampCap);
            }
            if (state.hasProperty(GolemProperties.ACTIVE) && state.getBlock() instanceof GolemNode node
                    && !(state.getBlock() instanceof CryoCalculatorBlock)) {
                // Devices that need channels light up when granted; other nodes light up when
                // reached. Calculators are excluded from this update.
                boolean on = active && net.channels != null
                        && (node.channelCost(state) > 0 ? net.channels.granted(i) : net.channels.reached(i));
                if (state.getValue(GolemProperties.ACTIVE) != on) {
                    // Writes only on change. Flags 18 are 2 (send to clients) plus 16 (skip
                    // neighbour shape updates).
                    n.level().setBlock(n.pos(), state.setValue(GolemProperties.ACTIVE, on), 18);
                }
            }
        }
    }
}
