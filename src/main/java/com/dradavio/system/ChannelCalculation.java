package com.dradavio.system;

import java.util.Arrays;

/**
 * The network's physical Channels as a pure grant calculation. The root can
 * serve at most {@code rootCapacity} devices, and every node on the path from
 * a controller to a granted device carries at most its own capacity. The
 * calculation reports exactly which limit stopped an otherwise reachable
 * device.
 */
public final class ChannelCalculation {

    public static final int ROOT = -1;
    /** Not reachable from any controller. */
    public static final int UNREACHED = -2;
    /** Sentinel that disables a topology limit. */
    public static final int UNLIMITED = Integer.MAX_VALUE;
    public static final int TIER_DENSE = 0;
    public static final int TIER_PIPE = 1;
    public static final int TIER_DEVICE = 2;

    public enum Missing { NONE, NETWORK_FULL, BOTTLENECK, NO_ROUTE }

    private final int[][] links;
    private final int[] capacity;
    private final int[] tier;
    private final boolean[] needs;
    private final int rootCapacity;
    private final int[] parent;
    private final int[] load;
    private final boolean[] granted;
    private final boolean[] reached;
    private final Missing[] missing;
    private final int[] bottleneck;
    private int used;

    /**
     * The bonus applies only while a reactor is present; negative configured percentages count as
     * zero.
     */
    public static int bonusPercent(boolean hasReactor, int configuredPercent) {
        return hasReactor ? Math.max(0, configuredPercent) : 0;
    }

    public static int scale(int base, int bonusPercent) {
        if (base <= 0 || bonusPercent <= 0) return base;
        if (base == UNLIMITED) return UNLIMITED;
        // Worked in long so the product cannot overflow, then clamped to int. Example: base 32
        // with a 25% bonus gives 40. UNLIMITED and non-positive bases pass through unchanged.
        return (int) Math.min(Integer.MAX_VALUE, (base * (100L + bonusPercent)) / 100L);
    }

    private static final class IntQueue {
        private int[] data = new int[16];
        private int head;
        private int tail;

        boolean isEmpty() { return head == tail; }

        void add(int value) {
            // Doubles its storage when full; polled slots are never reused, so the array grows
            // with the total number of adds.
            if (tail == data.length) data = Arrays.copyOf(data, data.length * 2);
            data[tail++] = value;
        }

        int poll() { return data[head++]; }
    }

    public ChannelCalculation(int[][] links, int[] capacity, int[] tier,
                              boolean[] needs, int[] controllers, int rootCapacity) {
        int n = links.length;
        this.links = links;
        this.capacity = capacity;
        this.tier = tier;
        this.needs = needs;
        this.rootCapacity = rootCapacity;
        parent = new int[n];
        load = new int[n];
        granted = new boolean[n];
        reached = new boolean[n];
        missing = new Missing[n];
        bottleneck = new int[n];
        Arrays.fill(parent, UNREACHED);
        Arrays.fill(missing, Missing.NONE);
        Arrays.fill(bottleneck, ROOT);
        run(controllers);
    }

    /** Breadth-first discovery from all controllers at once, draining the
     *  lower tiers' queues before the higher ones. */
    private void run(int[] controllers) {
        IntQueue[] queues = {new IntQueue(), new IntQueue(), new IntQueue()};
        // All controllers are marked reached before any neighbour is visited, so no controller is
        // ever claimed as a device or given a parent.
        for (int c : controllers) reached[c] = true;
        for (int c : controllers) {
            // Direct neighbours of a controller hang from ROOT and start at the dense tier.
            for (int next : links[c]) if (!reached[next]) visit(next, ROOT, TIER_DENSE, queues);
        }
        // The tier queues are drained in order, and visits can only add to the current queue or a
        // higher one, so no lower queue refills once drained.
        for (int tierIndex = 0; tierIndex < queues.length; tierIndex++) {
            IntQueue queue = queues[tierIndex];
            while (!queue.isEmpty()) {
                int node = queue.poll();
                for (int next : links[node]) if (!reached[next]) visit(next, node, tierIndex, queues);
            }
        }
        for (int i = 0; i < needs.length; i++) {
            // Only devices that were never reached are marked NO_ROUTE; devices that were reached
            // keep the result claim gave them.
            if (needs[i] && !reached[i]) missing[i] = Missing.NO_ROUTE;
        }
    }

    private void visit(int node, int from, int currentTier, IntQueue[] queues) {
        reached[node] = true;
        parent[node] = from;
        // Devices claim in discovery order, so nearer, lower-tier devices take root capacity and
        // path capacity before later ones.
        if (needs[node]) claim(node);
        // A node is queued at no lower tier than the path that reached it, so
        // tiers never decrease along a path.
        queues[Math.max(tier[node], currentTier)].add(node);
    }

    private void claim(int device) {
        // Root capacity is checked before the path, so a full network reports NETWORK_FULL even
        // where a node on the path is also full.
        if (used >= rootCapacity) { missing[device] = Missing.NETWORK_FULL; return; }
        for (int i = device; i != ROOT; i = parent[i]) {
            // The first full node walking up from the device is recorded as the bottleneck, and
            // nothing is charged unless the whole path fits.
            if (load[i] >= capacity[i]) {
                missing[device] = Missing.BOTTLENECK;
                bottleneck[device] = i;
                return;
            }
        }
        // Every node on the path, the device included, carries one more channel.
        for (int i = device; i != ROOT; i = parent[i]) load[i]++;
        used++;
        granted[device] = true;
    }

    public int used() { return used; }
    public int load(int node) { return load[node]; }
    public boolean granted(int node) { return granted[node]; }
    public boolean reached(int node) { return reached[node]; }
    public int parent(int node) { return parent[node]; }
    public Missing missing(int node) { return missing[node]; }
    public int bottleneck(int node) { return bottleneck[node]; }
}
