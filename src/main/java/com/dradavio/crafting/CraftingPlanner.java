package com.dradavio.crafting;

import com.dradavio.data.PatternData;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.Ingredients;
import com.dradavio.system.ItemKey;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/**
 * Recipe resolution as a dry run: nothing is extracted. {@link #visit} builds
 * the request tree (pattern cycles cut), then {@link #settle} propagates
 * demand from the targets down to the ingredients. Each node takes what it can
 * from byproducts of other crafts and from storage, turns the rest into crafts
 * of its pattern and asks its inputs via {@link #ask}; what is neither stocked
 * nor craftable ends up in the missing list.
 */
public final class CraftingPlanner {

    /** Total pattern executions accepted in one plan. */
    public static final long MAX_EXECUTIONS = 1L << 50;
    /** Maximum recursion depth when expanding patterns. */
    private static final int MAX_DEPTH = 1024;

    /** A key in the recipe-request tree. */
    private static final class Node {
        final ItemKey key;
        /** Position in {@link #postOrder} — doubles as the {@link #deps} index. */
        int id;
        /**
         * Nodes this node's work depends on, bit per {@link #id}. A node must
         * not be fed byproducts of a producer that depends on it.
         */
        final BitSet deps = new BitSet();
        PatternData pattern;
        List<PatternData.Need> needs = List.of();
        /** Aligned 1:1 with {@link #needs}: the node each need is requested from. */
        List<Node> sources = List.of();
        /** Quantity ordered directly as a target. */
        long ordered;
        /** Quantity requested by consumers. */
        long demand;
        /** Pattern executions set up for this key. */
        long crafts;
        /** Demand has been processed for this node. */
        boolean settled;

        Node(ItemKey key) {
            this.key = key;
        }
    }

    /**
     * Leftover from a craft, consumable by later {@link #ask}s.
     */
    private static final class Byproduct {
        final Node producer;
        long amount;

        Byproduct(Node producer, long amount) {
            this.producer = producer;
            this.amount = amount;
        }
    }

    private final GolemNetwork net;
    private final Map<ItemKey, Long> stock = new HashMap<>();
    /**
     * Set once the whole storage has been copied into {@link #stock}; from
     * then on unknown item keys are treated as not stocked.
     */
    private boolean allItemsLoaded;
    private final Map<ItemKey, List<Byproduct>> surplus = new HashMap<>();
    private final Map<ItemKey, Long> fromStorage = new LinkedHashMap<>();
    private final Map<ItemKey, Long> missing = new LinkedHashMap<>();

    private final Map<ItemKey, Node> nodes = new HashMap<>();
    private final List<Node> postOrder = new ArrayList<>();
    private final Set<ItemKey> onPath = new HashSet<>();
    private long executions;

    private CraftingPlanner(GolemNetwork net) {
        this.net = net;
    }

    /** Loads the whole storage into the planning map, exactly once. */
    private void ensureAllItemsLoaded() {
        if (allItemsLoaded) return;
        allItemsLoaded = true;
        for (var e : net.listItemsForPlanning().entrySet()) {
            stock.putIfAbsent(e.getKey(), e.getValue());
        }
    }

    /** Plan for a single target. */
    public static CraftingPlan plan(GolemNetwork net, ItemKey target, long amount) {
        var one = new LinkedHashMap<ItemKey, Long>();
        one.put(target, amount);
        return plan(net, one);
    }

    /**
     * Plans all targets at once, so shared sub-recipes and stock are resolved
     * together.
     */
    public static CraftingPlan plan(GolemNetwork net, Map<ItemKey, Long> targets) {
        var p = new CraftingPlanner(net);

        // Build the whole tree first, then settle it, so demand is known
        // before byproducts are handed out.
        var wanted = new ArrayList<Map.Entry<ItemKey, Long>>();
        // Non-positive amounts are dropped from planning but still kept in the plan's targets map.
        for (var t : targets.entrySet()) if (t.getValue() > 0) wanted.add(t);
        // Visited in reverse, so the reversed post-order settles roots in `targets` order.
        for (int i = wanted.size() - 1; i >= 0; i--) {
            // Amounts are added, so a key reached both as a target and as an earlier node keeps
            // both orders.
            p.visit(wanted.get(i).getKey(), 0).ordered += wanted.get(i).getValue();
        }
        p.propagateDependencies();
        // Reverse post-order visits every consumer before its sources, so a source's demand is
        // complete before it settles.
        for (int i = p.postOrder.size() - 1; i >= 0; i--) p.settle(p.postOrder.get(i));
        // The targets map is copied so later changes to the caller's map do not alter the plan.
        return new CraftingPlan(new LinkedHashMap<>(targets), p.fromStorage, p.buildSteps(), p.missing);
    }

    /**
     * Completes the {@link Node#deps} transitive closure over the sources,
     * iterated until nothing changes.
     */
    private void propagateDependencies() {
        // At most one pass per node is needed for the closure to converge; the loop stops early
        // once no bit changes.
        for (int pass = 0; pass < postOrder.size(); pass++) {
            boolean changed = false;
            for (Node n : postOrder) {
                int before = n.deps.cardinality();
                for (Node s : n.sources) {
                    n.deps.set(s.id);
                    n.deps.or(s.deps);
                }
                if (n.deps.cardinality() != before) changed = true;
            }
            if (!changed) break;
        }
    }

    /**
     * Collapses the settled tree into steps in post-order, so producers come
     * before their consumers, merging all executions of the same pattern.
     */
    private List<CraftingPlan.Step> buildSteps() {
        var counts = new LinkedHashMap<PatternData, Long>();
        for (Node n : postOrder) {
            // Nodes sharing one pattern, such as several outputs of the same recipe, have their
            // executions summed into one step.
            if (n.crafts > 0) counts.merge(n.pattern, n.crafts, Long::sum);
        }
        List<CraftingPlan.Step> out = new ArrayList<>(counts.size());
        for (var e : counts.entrySet()) out.add(new CraftingPlan.Step(e.getKey(), e.getValue()));
        return out;
    }

    /**
     * Builds the request tree for {@code key} (memoized — a key has one node).
     * Keys without a pattern become leaves; an alternative-set input without
     * a pattern of its own is expanded via a craftable member.
     */
    private Node visit(ItemKey key, int depth) {
        Node known = nodes.get(key);
        if (known != null) return known;
        Node n = new Node(key);
        nodes.put(key, n);

        GolemNetwork.PatternRef ref = net.patternIndex().get(key);
        // Past MAX_DEPTH a craftable key is kept as a leaf, so deep chains end up missing rather
        // than recursing further.
        if (ref != null && depth <= MAX_DEPTH) {
            // While a key is on the path, craftedFor skips it as an alternative; a direct cycle
            // back to it returns the memoized node, which still has no pattern at that point.
            onPath.add(key); // path cut: cycle inputs stay leaves
            n.pattern = ref.data();
            n.needs = ref.data().needs(net.level());
            Node[] src = new Node[n.needs.size()];
            // Children are visited last to first, so the first need ends up with the largest id
            // among new children.
            for (int i = src.length - 1; i >= 0; i--) {
                src[i] = visit(craftedFor(n.needs.get(i)), depth + 1);
            }
            n.sources = List.of(src);
            onPath.remove(key);
        }

        // Post-order on node exit: newly visited children get smaller ids.
        n.id = postOrder.size();
        postOrder.add(n);
        return n;
    }

    /** The expansion target of an input: itself, or a craftable alternative member. */
    private ItemKey craftedFor(PatternData.Need in) {
        Predicate<ItemStack> alt = in.alternatives();
        // Only an alternative input whose encoded key has no pattern is redirected; the first
        // matching craftable key in index order wins.
        if (alt != null && net.patternIndex().get(in.key()) == null) {
            for (ItemKey k : net.patternIndex().keySet()) {
                if (!k.equals(in.key()) && !Ingredients.isFluid(k) && alt.test(k.stack()) && !onPath.contains(k)) {
                    return k;
                }
            }
        }
        return in.key();
    }

    /**
     * Settles one node: covers its demand from byproducts and stock, turns the
     * remainder plus the ordered amount into crafts, records this node's
     * byproducts and asks its inputs. Inputs whose nodes are not settled yet
     * get their {@link Node#demand} raised.
     */
    private void settle(Node n) {
        n.settled = true;
        long demand = n.demand;
        // Byproducts are used before storage so leftovers from other crafts are consumed first.
        long claimed = takeSurplus(n, n.key, demand);
        demand -= claimed;
        long fromS = takeStock(n.key, demand);
        claimed += fromS;
        demand -= fromS;
        // The ordered amount is never covered by storage or byproducts; it is always crafted.
        demand = saturatedAdd(demand, n.ordered);
        // Demand fully covered by byproducts and stock means no crafts and no requests to inputs.
        if (demand <= 0) return;
        if (n.pattern == null) {
            missing.merge(n.key, demand, CraftingPlanner::saturatedAdd); // nothing stocks it, nobody can craft it
            return;
        }

        Map<ItemKey, Long> exactIn = new HashMap<>();
        long selfIn = collectExactInputs(n, exactIn);

        long crafts = computeCrafts(n, demand, selfIn);
        // A negative count means the shortfall was already put in missing; nothing is requested
        // from inputs.
        if (crafts < 0) return;
        executions += crafts;
        n.crafts = crafts;

        // Inputs that are also outputs of the recipe are requested as an
        // upfront amount instead of per craft.
        Map<ItemKey, Long> upfrontNeed = planOutputsAndCatalysts(n, demand, claimed, crafts, exactIn);
        requestIngredients(n, crafts, upfrontNeed);
    }

    /**
     * Sums the per-craft amounts of the inputs without alternatives into
     * {@code exactIn} and returns how much of the node's own item one craft
     * consumes.
     */
    private static long collectExactInputs(Node n, Map<ItemKey, Long> exactIn) {
        long selfIn = 0L;
        for (PatternData.Need in : n.needs) {
            // Alternative inputs are not treated as catalysts because the member actually used is
            // not fixed.
            if (in.alternatives() != null) continue;
            exactIn.merge(in.key(), (long) in.amount(), Long::sum);
            if (in.key().equals(n.key)) selfIn += in.amount();
        }
        return selfIn;
    }

    /**
     * How often the node's recipe must run to cover {@code demand}. A recipe
     * that consumes its own item yields output minus consumption per craft.
     * Returns {@code -1} when the demand cannot be crafted; the shortfall has
     * then already been recorded in {@link #missing}.
     */
    private long computeCrafts(Node n, long demand, long selfIn) {
        // A pattern reporting no output for this key is treated as yielding one per craft,
        // avoiding division by zero.
        int per = Math.max(1, n.pattern.outputCount(n.key));
        long denom;
        if (selfIn > 0) {
            // A recipe that consumes at least as many as it makes can never gain any, so the whole
            // demand is missing.
            if (selfIn >= per) {
                missing.merge(n.key, demand, CraftingPlanner::saturatedAdd);
                return -1;
            }
            denom = per - selfIn;
        } else {
            denom = per;
        }
        // Ceiling division without overflow for positive demand; e.g. demand 10 at 4 per craft
        // gives 3 crafts.
        long crafts = (demand - 1) / denom + 1;
        // Written as a subtraction so the cap check cannot overflow.
        if (crafts > MAX_EXECUTIONS - executions) {
            missing.merge(n.key, demand, CraftingPlanner::saturatedAdd);
            return -1;
        }
        return crafts;
    }

    /**
     * Records the byproducts of all outputs of the node's pattern and returns
     * the upfront requirements for outputs that are also exact inputs.
     */
    private Map<ItemKey, Long> planOutputsAndCatalysts(
            Node n, long demand, long claimed, long crafts, Map<ItemKey, Long> exactIn
    ) {
        Map<ItemKey, Long> upfrontNeed = new HashMap<>();
        for (var out : n.pattern.outputTotals().entrySet()) {
            ItemKey outKey = out.getKey();
            long outPerCraft = out.getValue();
            Long inPerCraftObj = exactIn.get(outKey);
            if (inPerCraftObj != null && inPerCraftObj > 0) {
                planCatalystOutput(n, outKey, inPerCraftObj, outPerCraft, demand, claimed, crafts, upfrontNeed);
            } else {
                // Plain output: whatever exceeds the demand for the node's own key is surplus.
                try {
                    long produced = Math.multiplyExact(crafts, outPerCraft);
                    // Byproducts of the node's own key are output beyond the demanded amount,
                    // including the ordered part.
                    if (outKey.equals(n.key)) produced -= demand; // demanded amount is not a byproduct
                    addSurplus(n, outKey, produced);
                } catch (ArithmeticException ignored) {
                }
            }
        }
        return upfrontNeed;
    }

    /**
     * An output that is also consumed by the same recipe. Its outputs are fed
     * back into later crafts, so only an upfront amount is requested; what is
     * left at the end becomes surplus.
     */
    private void planCatalystOutput(
            Node n, ItemKey outKey, long inPerCraft, long outPerCraft,
            long demand, long claimed, long crafts, Map<ItemKey, Long> upfrontNeed
    ) {
        if (outKey.equals(n.key)) {
            // The node's own item: one craft's input upfront, minus what was already claimed.
            long upfront = Math.max(0L, inPerCraft - claimed);
            upfrontNeed.put(outKey, upfront);
            try {
                long netProduced = Math.multiplyExact(outPerCraft - inPerCraft, crafts);
                // Leftover is upfront plus net gain minus demand; e.g. upfront 1, outputs 3,
                // inputs 2, 5 crafts, demand 4 gives 1 + 5 - 4 = 2.
                long leftover = saturatedAdd(upfront, netProduced - demand);
                addSurplus(n, outKey, leftover);
            } catch (ArithmeticException ignored) {
            }
        } else {
            // Another key that is both consumed and produced.
            try {
                long totalIn = Math.multiplyExact(inPerCraft, crafts);
                long totalOut = Math.multiplyExact(outPerCraft, crafts);
                // The last craft's output arrives too late to feed any craft, so it is excluded
                // from what can be reused.
                long recycled = totalOut - outPerCraft; // output of all but the last craft, reusable as input
                // At least one craft's input is needed to start. E.g. in 2, out 1, 3 crafts:
                // totalIn 6, recycled 2, upfront 4.
                long upfront = Math.max(inPerCraft, totalIn - recycled);
                upfrontNeed.put(outKey, upfront);
                long leftover = totalOut >= totalIn
                        ? saturatedAdd(upfront, totalOut - totalIn)
                        : upfront - (totalIn - totalOut);
                addSurplus(n, outKey, leftover);
            } catch (ArithmeticException tooMuch) {
                // Overflowing amount: an unsatisfiable upfront request.
                upfrontNeed.put(outKey, Long.MAX_VALUE);
            }
        }
    }

    /** Asks every input of the node's pattern at its source node. */
    private void requestIngredients(Node n, long crafts, Map<ItemKey, Long> upfrontNeed) {
        for (int i = 0; i < n.needs.size(); i++) {
            var in = n.needs.get(i);
            // The upfront amount covers this key for all crafts.
            Long up = in.alternatives() == null ? upfrontNeed.get(in.key()) : null;
            long need;
            if (up != null) {
                // Requested once; further needs of the same key ask nothing.
                upfrontNeed.put(in.key(), 0L);
                need = up;
                if (need <= 0) continue;
            } else {
                try {
                    need = Math.multiplyExact(in.amount(), crafts);
                } catch (ArithmeticException tooMuch) {
                    // An overflowing need is marked as an unlimited shortfall; saturating keeps it
                    // at Long.MAX_VALUE.
                    missing.merge(n.sources.get(i).key, Long.MAX_VALUE, (a, b) -> Long.MAX_VALUE);
                    continue;
                }
            }
            ask(n, in, n.sources.get(i), need);
        }
    }

    /**
     * Reserves one input. For alternative sets, surplus and stock of the
     * encoded key come first, then surplus and stock of other members. The
     * rest becomes demand on the source node if it is not settled yet;
     * otherwise its surplus and stock are tried and anything still open is
     * missing.
     */
    private void ask(Node consumer, PatternData.Need in, Node source, long need) {
        long left = need;
        Predicate<ItemStack> alt = in.alternatives();
        if (alt != null) {
            left -= takeSurplus(consumer, in.key(), left);
            left -= takeStock(in.key(), left);
            if (left > 0) {
                for (ItemKey k : surplusAlternatives(consumer, alt, in.key())) {
                    left -= takeSurplus(consumer, k, left);
                    if (left <= 0) break;
                }
            }
            if (left > 0) {
                // The whole storage is loaded only when alternative members are needed, since any
                // stocked item could match.
                ensureAllItemsLoaded();
                for (ItemKey k : alternatives(stock, alt, in.key())) {
                    left -= takeStock(k, left);
                    if (left <= 0) break;
                }
            }
        }
        if (left <= 0) return;
        if (!source.settled) {
            // The source settles later in reverse post-order and covers this along with its other
            // demand.
            source.demand = saturatedAdd(source.demand, left); // handled when the source settles
            return;
        }
        // Source already settled: only its leftovers and the stock remain.
        left -= takeSurplus(consumer, source.key, left);
        left -= takeStock(source.key, left);
        if (left > 0) missing.merge(source.key, left, CraftingPlanner::saturatedAdd);
    }

    private void addSurplus(Node producer, ItemKey key, long amount) {
        if (amount > 0) {
            surplus.computeIfAbsent(key, k -> new ArrayList<>()).add(new Byproduct(producer, amount));
        }
    }

    /**
     * Takes up to {@code want} of a key from recorded byproducts, in the order
     * they were recorded, skipping the consumer's own byproducts and those of
     * producers that depend on the consumer.
     */
    private long takeSurplus(Node consumer, ItemKey key, long want) {
        if (want <= 0) return 0L;
        List<Byproduct> list = surplus.get(key);
        if (list == null) return 0L;
        long got = 0L;
        for (var b : list) {
            // Skipping producers that depend on the consumer keeps a craft from feeding on output
            // that needs the consumer first.
            if (b.amount <= 0 || b.producer == consumer || b.producer.deps.get(consumer.id)) continue;
            long n = Math.min(b.amount, want - got);
            if (n <= 0) continue;
            b.amount -= n;
            got += n;
            // The dependency must be recorded so later takes cannot close a cycle through this
            // producer.
            recordDependency(consumer, b.producer);
            if (got >= want) break;
        }
        return got;
    }

    /**
     * The consumer now depends on the producer, and so does every node that
     * depends on the consumer.
     */
    private void recordDependency(Node consumer, Node producer) {
        consumer.deps.set(producer.id);
        consumer.deps.or(producer.deps);
        // Every node that already depends on the consumer now also depends on the producer,
        // keeping deps closed.
        for (Node n : postOrder) {
            if (n.deps.get(consumer.id)) {
                n.deps.set(producer.id);
                n.deps.or(producer.deps);
            }
        }
    }

    /** Alternative members available as usable surplus, largest amount first. */
    private List<ItemKey> surplusAlternatives(Node consumer, Predicate<ItemStack> alt, ItemKey encoded) {
        var available = new HashMap<ItemKey, Long>();
        for (var e : surplus.entrySet()) {
            ItemKey k = e.getKey();
            if (k.equals(encoded) || Ingredients.isFluid(k) || !alt.test(k.stack())) {
                continue;
            }
            long sum = 0;
            for (var b : e.getValue()) {
                if (b.amount > 0 && b.producer != consumer && !b.producer.deps.get(consumer.id)) {
                    sum = saturatedAdd(sum, b.amount);
                }
            }
            if (sum > 0) available.put(k, sum);
        }
        var out = new ArrayList<>(available.keySet());
        // Most plentiful first, so a need is filled from as few members as possible.
        out.sort((a, b) -> Long.compare(available.get(b), available.get(a)));
        return out;
    }

    /** Sum that clamps to {@code Long.MAX_VALUE} on overflow. */
    private static long saturatedAdd(long a, long b) {
        long sum = a + b;
        return sum < 0 ? Long.MAX_VALUE : sum;
    }

    private long takeStock(ItemKey key, long want) {
        if (want <= 0) return 0L;
        // Unknown keys are counted on the network and cached, except item keys
        // once the whole storage has been loaded.
        Long haveObj = stock.get(key);
        long have;
        if (haveObj == null) {
            // Once storage is fully loaded, an absent item key means none is stocked; fluids are
            // still counted on the network.
            if (allItemsLoaded && !Ingredients.isFluid(key)) return 0L;
            have = net.countOf(key);
            // Cached so later takes draw down the same balance instead of recounting storage.
            stock.put(key, have);
        } else {
            have = haveObj;
        }
        long n = Math.min(have, want);
        if (n > 0) {
            stock.put(key, have - n);
            fromStorage.merge(key, n, Long::sum);
        }
        // A negative count from the network takes nothing.
        return Math.max(0L, n);
    }

    /**
     * Stocked members of an alternative set in the planning map, most plentiful
     * first.
     */
    private static List<ItemKey> alternatives(
            Map<ItemKey, Long> in, Predicate<ItemStack> alt, ItemKey encoded
    ) {
        List<ItemKey> out = new ArrayList<>();
        for (var e : in.entrySet()) {
            ItemKey k = e.getKey();
            // The encoded key is skipped because the caller took its stock already.
            if (e.getValue() > 0 && !k.equals(encoded) && !Ingredients.isFluid(k) && alt.test(k.stack())) {
                out.add(k);
            }
        }
        out.sort((a, b) -> Long.compare(in.get(b), in.get(a)));
        return out;
    }

}
