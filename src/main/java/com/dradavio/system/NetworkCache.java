package com.dradavio.system;

import com.dradavio.blockentity.EternalFrostResonatorBlockEntity;
import com.dradavio.blocks.PeriscopeStorageBusBlock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * The per-level network cache and its invalidation, plus the {@code get}/{@code refresh}/{@code aroundRemoved}
 * accessors.
 */
final class NetworkCache {

	/** Per-level: position → cached network, plus the known-block mirror. */
	private static final class LevelCache {
		final Map<BlockPos, CacheEntry> byPos = new HashMap<>();
		/** Server-side mirror of each scanned node's and peripheral's block — see {@link #onBlockChanged}. */
		final Map<BlockPos, Block> known = new HashMap<>();
	}

	private record CacheEntry(GolemNetwork network, long time, int version) {
	}

	private static final Map<Level, LevelCache> SERVER_CACHE = new WeakHashMap<>();
	private static final Map<Level, LevelCache> CLIENT_CACHE = new WeakHashMap<>();
	/** Positions changed since the last {@link #processChanges} pass, per level. */
	private static final Map<Level, Set<BlockPos>> CHANGED = new WeakHashMap<>();
	/** Latest storage epoch per network anchor. */
	private static final Map<GlobalPos, Long> EPOCHS = new HashMap<>();

	private static final int CACHE_TTL = 100; // game ticks (5 s)

	// Cache-entry version. The server's is bumped by every invalidation; the client's is a constant 0
	// (see versionFor), so client entries only expire through the TTL.
	private static int serverVersion = 0;
	private static long storageEpoch;

	private NetworkCache() {
	}

	// ── Pattern-epoch counter ──

	private static volatile int patternEpoch = 0;

	static long storageEpoch() {
		return storageEpoch;
	}

	static int patternEpoch() {
		return patternEpoch;
	}

	static void patternsChanged() {
		// Volatile makes the value visible across threads, but ++ is not atomic, so concurrent
		// calls can lose an increment.
		patternEpoch++;
	}

	static void clearCache() {
		serverVersion++;
	}

	/** Gives {@code net} a new storage epoch and records it under the network's anchor. */
	static void bumpEpoch(GolemNetwork net) {
		long e = ++storageEpoch;
		net.networkEpoch = e;
		GlobalPos anchor = net.anchor();
		if (anchor != null) {
			// Past 65536 anchors the map is wiped. networkEpoch then falls back to each network's
			// own epoch until it is bumped again.
			if (EPOCHS.size() > 65536) EPOCHS.clear();
			EPOCHS.put(anchor, e);
		}
	}

	/** The epoch recorded for the network's anchor, falling back to the network's own. */
	static long networkEpoch(GolemNetwork net) {
		GlobalPos anchor = net.anchor();
		if (anchor != null) {
			Long e = EPOCHS.get(anchor);
			if (e != null) return e;
		}
		return net.networkEpoch;
	}

	private static LevelCache cacheOf(Level level) {
		return (level.isClientSide() ? CLIENT_CACHE : SERVER_CACHE).computeIfAbsent(level, l -> new LevelCache());
	}

	/** The version new entries get: serverVersion on the server, 0 on the client. */
	private static int versionFor(Level level) {
		return level.isClientSide() ? 0 : serverVersion;
	}

	// ── Resolve / refresh / around ──

	static GolemNetwork get(Level level, BlockPos start) {
		LevelCache cache = cacheOf(level);
		long now = level.getGameTime();

		CacheEntry entry = cache.byPos.get(start);
		// `now >= entry.time` also expires entries when game time goes backwards.
		if (entry != null && entry.version == versionFor(level)
			&& now - entry.time < CACHE_TTL && now >= entry.time)
			return entry.network;

		GolemNetwork net = NetworkScanner.scan(level, start);
		// The old entry, even when stale, is passed on so the fresh scan can keep its epoch when
		// nothing structural changed.
		return remember(level, inherit(level, entry, net), now);
	}

	/** Force-rescan, replacing the cached entry for {@code start}. */
	static GolemNetwork refresh(Level level, BlockPos start) {
		CacheEntry before = cacheOf(level).byPos.get(start);
		return remember(level, inherit(level, before, NetworkScanner.scan(level, start)), level.getGameTime());
	}

	/**
	 * The network around a node being removed: scans from each loaded neighboring node and returns the first
	 * online network, or null. The result is not cached.
	 */
	@Nullable
	static GolemNetwork aroundRemoved(Level level, BlockPos pos) {
		for (Direction d : GolemNetwork.DIRECTIONS) {
			BlockPos n = pos.relative(d);
			if (!level.isLoaded(n) || !(level.getBlockState(n).getBlock() instanceof GolemNode)) continue;
			GolemNetwork net = NetworkScanner.scan(level, n);
			if (net.isOnline()) return net;
		}
		return null;
	}

	// ── Invalidation ──

	/**
	 * A node block changed at {@code pos}. Bumps the global version and queues the position for one
	 * coalesced rescan.
	 */
	static void nodesChanged(Level level, BlockPos pos) {
		// Server-side only.
		if (level.isClientSide()) return;
		serverVersion++;
		CHANGED.computeIfAbsent(level, l -> new HashSet<>()).add(pos.immutable());
	}

	/** Forget all cached networks, epochs and pending changes, and bump the global version. */
	static void forgetAll() {
		OrderBackoff.forget();
		BusLoad.forget();
		CraftLoad.forget();
		DiskStore.forgetCachedServer();
		EPOCHS.clear();
		SERVER_CACHE.clear();
		CHANGED.clear();
		serverVersion++;
	}

	/**
	 * A level is unloading. On the client its cache is dropped. On the server its cache and pending changes
	 * are dropped, every other level's cached networks are cleared and the version is bumped.
	 */
	static void onLevelUnload(LevelEvent.Unload event) {
		if (!(event.getLevel() instanceof Level unloaded)) return;
		if (unloaded.isClientSide()) {
			CLIENT_CACHE.remove(unloaded);
			return;
		}
		SERVER_CACHE.remove(unloaded);
		CHANGED.remove(unloaded);
		// Networks can span levels, so entries in other levels may point at the unloaded one. They
		// are dropped rather than checked one by one.
		for (LevelCache c : SERVER_CACHE.values()) c.byPos.clear();
		serverVersion++;
	}

	/**
	 * A block state changed. Invalidates only when it touches the network topology: a node block changed, or
	 * a peripheral candidate next to a known node appeared, vanished or changed block. The position is then
	 * queued for a rescan.
	 */
	static void onBlockChanged(Level level, BlockPos pos, BlockState state) {
		// Server-side only.
		if (level.isClientSide()) return;

		LevelCache cache = SERVER_CACHE.get(level);
		Block was = cache == null ? null : cache.known.get(pos);
		Block now;
		if (state.getBlock() instanceof GolemNode) now = state.getBlock();
		else now = cache != null && peripheralCandidate(level, pos, state, cache) ? state.getBlock() : null;
		// Both sides are the same block instance or both null, so the topology is unchanged and
		// nothing is queued. A state change within one node block also lands here.
		if (was == now) return;

		// With no server cache for the level yet, the mirror can't be updated, but the change is
		// still queued below.
		if (cache != null) {
			if (now == null) cache.known.remove(pos);
			else cache.known.put(pos.immutable(), now);
		}

		serverVersion++;
		CHANGED.computeIfAbsent(level, l -> new HashSet<>()).add(pos.immutable());
	}

	/**
	 * Rescans each node at or next to a changed position once, replacing its cache entry.
	 */
	static void processChanges(Level level) {
		Set<BlockPos> positions = CHANGED.remove(level);
		if (positions == null) return;
		Set<BlockPos> done = new HashSet<>();
		for (BlockPos pos : positions) {
			rescanIfNode(level, pos, done);
			for (Direction d : GolemNetwork.DIRECTIONS) rescanIfNode(level, pos.relative(d), done);
		}
	}

	private static void rescanIfNode(Level level, BlockPos pos, Set<BlockPos> done) {
		if (done.contains(pos) || !level.isLoaded(pos)) return;
		if (!(level.getBlockState(pos).getBlock() instanceof GolemNode)) return;
		GolemNetwork net = refresh(level, pos);
		// Every same-level node of the rescanned cluster is marked done, so one changed cluster is
		// scanned once per pass, however many of its positions changed.
		done.add(pos);
		for (GolemNetwork.Node n : net.nodeList)
			if (n.level() == level) done.add(n.pos());
		net.syncActiveVisuals(net.isOnline());
	}

	// ── Internals ──

	/**
	 * Carries the previous entry's epoch over to {@code fresh} when the version is unchanged or the topology
	 * is the same; otherwise assigns a new epoch. Server-side only.
	 */
	private static GolemNetwork inherit(Level level, @Nullable CacheEntry before, GolemNetwork fresh) {
		if (before == null || level.isClientSide()) return fresh;
		// A matching version means no invalidation happened since the entry was made; only an
		// expiry forced this rescan, so the epoch is kept.
		if (before.version == versionFor(level) || sameTopology(before.network, fresh)) {
			fresh.networkEpoch = before.network.networkEpoch();
			return fresh;
		}
		bumpEpoch(fresh);
		return fresh;
	}

	/**
	 * Structural comparison of two scans: same core, same counts, the same node blocks matched by position,
	 * and the same peripherals, devices and port lists.
	 */
	private static boolean sameTopology(GolemNetwork a, GolemNetwork b) {
		if (a.coreLevel != b.coreLevel || !Objects.equals(a.corePos, b.corePos)) return false;
		if (a.nodeList.size() != b.nodeList.size() || a.activeDevices.size() != b.activeDevices.size()
			|| a.bays.size() != b.bays.size() || a.externals.size() != b.externals.size()
			|| a.providers.size() != b.providers.size() || a.catalogs.size() != b.catalogs.size()
			|| a.cpus.size() != b.cpus.size() || a.peripherals.size() != b.peripherals.size()
			|| a.sources.size() != b.sources.size()
			|| a.gigaJars != b.gigaJars || a.reactors != b.reactors
			|| a.channelCapacity != b.channelCapacity || a.telegraphLinks != b.telegraphLinks)
			return false;
		for (int i = 0; i < a.nodeList.size(); i++) {
			// Nodes are matched by position through b's index, not by list order, so a scan that
			// visits nodes in another order still compares equal.
			Integer j = b.nodeIndex.get(a.nodeList.get(i));
			if (j == null || a.nodeStates.get(i).getBlock() != b.nodeStates.get(j).getBlock()) return false;
		}
		// The lists are compared without regard to order.
		return a.peripherals.equals(b.peripherals) && a.activeDevices.equals(b.activeDevices)
			&& sameElements(a.bays, b.bays) && sameElements(a.externals, b.externals)
			&& sameElements(a.providers, b.providers) && sameElements(a.catalogs, b.catalogs)
			&& sameElements(a.cpus, b.cpus);
	}

	/**
	 * Same size and same elements, in order or as sets. The set compare ignores duplicates.
	 */
	private static <T> boolean sameElements(List<T> a, List<T> b) {
		int n = a.size();
		if (n != b.size()) return false;
		if (n == 0) return true;
		// Size 0 or 1 is decided directly, avoiding two HashSets. For larger lists the set check
		// lets [x,x,y] equal [x,y,y].
		if (n == 1) return Objects.equals(a.get(0), b.get(0));
		return a.equals(b) || new HashSet<>(a).equals(new HashSet<>(b));
	}

	private static GolemNetwork remember(Level level, GolemNetwork net, long now) {
		LevelCache cache = cacheOf(level);
		// Prunes only when over 65536 entries: drops entries older than 1200 ticks (12 × TTL) or
		// stamped in the future.
		if (cache.byPos.size() > 65536)
			cache.byPos.values().removeIf(c -> now - c.time > CACHE_TTL * 12L || now < c.time);

		CacheEntry entry = new CacheEntry(net, now, versionFor(level));
		// Index the entry under the start and every same-level node of the scanned cluster.
		cache.byPos.put(net.start, entry);
		for (GolemNetwork.Node n : net.nodeList)
			if (n.level() == level) cache.byPos.put(n.pos(), entry);
		if (!level.isClientSide()) {
			// Seed the server-side known-block mirror with the scanned nodes and peripherals.
			for (int i = 0; i < net.nodeList.size(); i++) {
				GolemNetwork.Node n = net.nodeList.get(i);
				knownOf(n.level()).put(n.pos(), net.nodeStates.get(i).getBlock());
			}
			for (Map.Entry<GolemNetwork.Node, Block> p : net.peripherals.entrySet())
				knownOf(p.getKey().level()).put(p.getKey().pos(), p.getValue());
		}
		return net;
	}

	private static Map<BlockPos, Block> knownOf(Level level) {
		LevelCache c = cacheOf(level);
		// Bounded by wiping, which also bumps the version.
		if (c.known.size() > 262144) {
			c.known.clear();
			serverVersion++;
		}
		return c.known;
	}

	/**
	 * True when {@code pos} could be catalogued as a peripheral: it carries a block entity, is next to a known
	 * node, and is either faced by a periscope storage bus or is a resonator or a source supplier.
	 */
	private static boolean peripheralCandidate(Level level, BlockPos pos, BlockState state, LevelCache cache) {
		if (!state.hasBlockEntity()) return false;
		boolean nearNode = false;
		boolean faced = false;
		BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
		for (Direction d : GolemNetwork.DIRECTIONS) {
			neighbor.setWithOffset(pos, d);
			Block b = cache.known.get(neighbor);
			if (!(b instanceof GolemNode)) continue;
			nearNode = true;
			// The mirror says a bus stood here, but the live state is re-read for FACING and must
			// still be a bus facing pos.
			if (b instanceof PeriscopeStorageBusBlock && level.isLoaded(neighbor)) {
				BlockState ns = level.getBlockState(neighbor);
				faced |= ns.getBlock() instanceof PeriscopeStorageBusBlock && ns.getValue(PeriscopeStorageBusBlock.FACING) == d.getOpposite();
			}
		}
		if (!nearNode) return false;
		if (faced) return true;
		BlockEntity be = level.getBlockEntity(pos);
		// The block-entity checks run only when pos is next to a known node and no facing bus was
		// found.
		return be instanceof EternalFrostResonatorBlockEntity || be != null && SourceHelper.asSupplier(be) != null;
	}
}
