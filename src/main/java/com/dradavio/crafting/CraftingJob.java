package com.dradavio.crafting;

import com.dradavio.blockentity.PatternProviderBlockEntity;
import com.dradavio.config.GolemConfig;
import com.dradavio.data.PatternData;
import com.dradavio.system.CraftLoad;
import com.dradavio.system.CryoSource;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.Ingredients;
import com.dradavio.system.ItemKey;
import com.dradavio.system.NbtBridge;
import com.dradavio.system.Recipes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * One job: turns a {@link CraftingPlan} into results. Ticking takes inputs from the job's
 * own inventory to run each step — machine steps through their providers, crafting steps
 * through a {@link CraftingRecipe} — collects everything produced into that inventory, and
 * gives it back to the network when all steps are done.
 */
public class CraftingJob {
    /** Lifecycle of a job. */
    public enum Status {
        /** Working through the steps. */
        RUNNING,
        /** Waiting on machine outputs or a busy machine. */
        WAITING_MACHINE,
        /** A machine step has no provider. */
        NO_PROVIDER,
        /** The network lacks the source a step needs. */
        NO_SOURCE,
        /** A crafting step has no recipe, or no step could run at all. */
        INVALID_PATTERN,
        /** Finished; some items could not be given back to the network yet. */
        DELIVERING,
        /** Everything delivered. */
        DONE,
        /** Providers are held off by redstone. */
        PAUSED,
        /** No provider accepted the work. */
        NO_MACHINE
    }

    /**
     * One step's run state: its pattern and how many executions are still ahead, plus a
     * one-entry memo of its last crafting result. The memo is keyed by the recipe map's
     * identity and the input list's content. Machine steps don't use it.
     */
    public static final class StepState {
        public final PatternData pattern;
        public long remaining;

        // Memo; not saved.
        private RecipeMap lastRecipes;
        private List<ItemStack> lastCells;
        private List<ItemStack> lastResult;

        public StepState(PatternData pattern, long remaining) {
            this.pattern = pattern;
            this.remaining = remaining;
        }

        /**
         * Crafting result for {@code cells}, from the memo when nothing changed. {@code null}
         * means no recipe matches; the caller must park the job. Failures are not memoized.
         */
        @Nullable
        public List<ItemStack> craft(Level level, List<ItemStack> cells) {
            RecipeMap recipes = Recipes.map(level);
            // A cache hit needs the same recipe map instance and equal cell contents; a reloaded
            // recipe map has a new identity, so a reload always recomputes.
            if (lastRecipes == recipes && lastCells != null
                    && ItemStack.listMatches(lastCells, cells)) {
                return lastResult;
            }
            List<ItemStack> result = craftResult(level, cells);
            // Only successes are memoized, so a cell list that failed once is retried every call
            // rather than answering null from the memo.
            lastRecipes = result == null ? null : recipes;
            lastCells = result == null ? null : cells;
            lastResult = result;
            return result;
        }
    }

    /**
     * Work pushed into a provider's machine and not back yet: the outputs the job is owed
     * from that provider. Stored by global position so it survives save/load.
     */
    public static final class InFlight {
        public final GlobalPos provider;
        public final Map<ItemKey, Long> left = new LinkedHashMap<>();
        // Loaded from a save without a dimension; rebound by resolveLegacyDimension.
        final boolean legacyDim;

        InFlight(GlobalPos provider) {
            this(provider, false);
        }

        InFlight(GlobalPos provider, boolean legacyDim) {
            this.provider = GlobalPos.of(provider.dimension(), provider.pos().immutable());
            this.legacyDim = legacyDim;
        }
    }

    // The plan: targets are what was ordered, steps are the executions still to run.
    private final Map<ItemKey, Long> targets = new LinkedHashMap<>();
    private final List<StepState> steps = new ArrayList<>();
    /** Reserved ingredients + produced items, awaiting consumption or delivery. */
    private final Map<ItemKey, Long> inventory = new LinkedHashMap<>();
    /** Outputs owed by machines but not yet received. */
    private final Map<ItemKey, Long> awaiting = new LinkedHashMap<>();
    /** Machine work pushed and not back yet, per provider. */
    private final List<InFlight> inFlight = new ArrayList<>();
    private long totalExecutions;
    private long doneExecutions;
    private Status status = Status.RUNNING;
    @Nullable
    private UUID requester;
    // The requesting bus, by global position.
    @Nullable
    private GlobalPos requesterBus;
    // Bus loaded without a dimension; resolved by resolveLegacyDimension.
    private boolean legacyBusDim;
    @Nullable
    private ItemKey current;

    // True when the last tick used up all its workers with steps still to run.
    private boolean starved;

    public CraftingJob(CraftingPlan plan, Map<ItemKey, Long> reserved) {
        targets.putAll(plan.targets());
        for (CraftingPlan.Step s : plan.steps()) {
            steps.add(new StepState(s.pattern(), s.times()));
            totalExecutions += s.times();
        }
        inventory.putAll(reserved);
    }

    private CraftingJob() {}

    /** Records the requesting player and their bus. */
    public CraftingJob requestedBy(@Nullable UUID player, @Nullable GlobalPos bus) {
        this.requester = player;
        this.requesterBus = bus == null ? null : GlobalPos.of(bus.dimension(), bus.pos().immutable());
        this.legacyBusDim = false;
        return this;
    }

    public ItemKey target() { return targets.keySet().iterator().next(); }
    public long amount() { return targets.values().iterator().next(); }
    /** Every ordered item with its amount. */
    public Map<ItemKey, Long> targets() { return targets; }
    @Nullable
    public UUID requester() { return requester; }
    @Nullable
    public GlobalPos requesterBus() { return requesterBus; }

    /**
     * Binds a legacy save's dimension-less bus position and provider assignments to the
     * given dimension.
     */
    public void resolveLegacyDimension(ResourceKey<Level> dimension) {
        if (legacyBusDim && requesterBus != null) {
            requesterBus = GlobalPos.of(dimension, requesterBus.pos());
            legacyBusDim = false;
        }
        for (int i = 0; i < inFlight.size(); i++) {
            InFlight old = inFlight.get(i);
            if (old.legacyDim) {
                InFlight rebound = new InFlight(GlobalPos.of(dimension, old.provider.pos()), false);
                rebound.left.putAll(old.left);
                inFlight.set(i, rebound);
            }
        }
    }

    /** What the job is working on right now — the last step's primary output, else the target. */
    public ItemKey current() { return current != null ? current : target(); }
    public long totalExecutions() { return totalExecutions; }
    public long doneExecutions() { return doneExecutions; }

    public Status status() {
        return status;
    }

    /** Sets the status directly. */
    public void setStatus(Status status) {
        this.status = status;
    }

    public Map<ItemKey, Long> inventory() {
        return inventory;
    }

    public List<StepState> steps() {
        return steps;
    }

    public Map<ItemKey, Long> awaiting() {
        return awaiting;
    }

    public boolean isDone() {
        return status == Status.DONE;
    }

    /** True when the last tick ran out of workers with steps left and the job is running. */
    public boolean wantsHelp() {
        return starved && status == Status.RUNNING;
    }

    /** Step executions still to run. */
    public long remainingExecutions() {
        return totalExecutions - doneExecutions;
    }

    /** Output still awaited for one item. */
    public long wants(ItemKey key) {
        return awaiting.getOrDefault(key, 0L);
    }

    /** Sum of everything still awaited. */
    public long awaitingTotal() {
        long n = 0;
        for (long v : awaiting.values()) {
            n += v;
        }
        return n;
    }

    public boolean hasInFlight(GlobalPos provider) {
        for (InFlight f : inFlight) {
            if (f.provider.equals(provider)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasInFlight(GlobalPos provider, ItemKey key) {
        return inFlightAmount(provider, key) > 0;
    }

    /** Outputs still owed from {@code provider}. */
    public long inFlightAmount(GlobalPos provider, ItemKey key) {
        long total = 0;
        for (InFlight f : inFlight) {
            if (provider.equals(f.provider)) {
                total += f.left.getOrDefault(key, 0L);
            }
        }
        return total;
    }

    /**
     * A machine output is coming in: takes what this job is waiting for and returns the rest.
     * When the source provider is known, its promise is settled first.
     */
    public ItemStack absorb(ItemStack stack) {
        return absorb(stack, null);
    }

    public ItemStack absorb(ItemStack stack, @Nullable GlobalPos provider) {
        if (awaiting.isEmpty() || stack.isEmpty()) return stack;
        ItemKey key = ItemKey.of(stack);
        int take = absorbAmount(key, stack.getCount(), provider);
        return take == 0 ? stack : stack.copyWithCount(stack.getCount() - take);
    }

    /**
     * Fluid analog of {@link #absorb}: returns how much of the fluid was absorbed.
     */
    public int absorbFluid(FluidStack fluid) {
        return absorbFluid(fluid, null);
    }

    public int absorbFluid(FluidStack fluid, @Nullable GlobalPos provider) {
        if (awaiting.isEmpty() || fluid.isEmpty()) return 0;
        return absorbAmount(Ingredients.fluidKey(fluid), fluid.getAmount(), provider);
    }

    private int absorbAmount(ItemKey key, int available, @Nullable GlobalPos provider) {
        long awaited = awaiting.getOrDefault(key, 0L);
        if (awaited <= 0) return 0;
        // The cast is bounded by available, which is an int, so it cannot overflow even when far
        // more is awaited.
        int take = (int) Math.min(awaited, available);
        awaited -= take;
        if (awaited <= 0) awaiting.remove(key); else awaiting.put(key, awaited);
        inventory.merge(key, (long) take, Long::sum);
        // Settling follows the awaiting update, so the job-wide count and the per-provider
        // promises drop by the same amount.
        settleInFlight(key, take, provider);
        return take;
    }

    // Settle a received output against promises. When the output's known source is a
    // promised provider, that exact promise is charged before any other.
    private void settleInFlight(ItemKey key, long amount, @Nullable GlobalPos provider) {
        // The named provider is charged first; anything it did not owe falls through to a pass
        // over every promise in insertion order.
        if (provider != null) amount = settleInFlightPass(key, amount, provider);
        if (amount > 0) settleInFlightPass(key, amount, null);
    }

    private long settleInFlightPass(ItemKey key, long amount, @Nullable GlobalPos onlyProvider) {
        var it = inFlight.iterator();
        while (it.hasNext() && amount > 0) {
            InFlight f = it.next();
            if (onlyProvider != null && !onlyProvider.equals(f.provider)) continue;
            long owed = f.left.getOrDefault(key, 0L);
            if (owed <= 0) continue;
            long settle = Math.min(owed, amount);
            amount -= settle;
            if (owed - settle <= 0) f.left.remove(key); else f.left.put(key, owed - settle);
            // A promise with nothing left is dropped, so inFlight only ever holds providers that
            // still owe something.
            if (f.left.isEmpty()) it.remove();
        }
        return amount;
    }

    /**
     * Runs up to {@code workers} step executions within this tick's time slice, then updates
     * the status and delivers if finished.
     */
    public void tick(GolemNetwork net, int workers) {
        if (status == Status.DONE) return;
        Level level = net.level();
        int stepSource = GolemConfig.CRAFT_STEP_SOURCE.get();
        Status blocked = null;
        int budget = workers;
        // Time slice: at least one execution runs before it is checked.
        long started = System.nanoTime();
        long nanosLeft = CraftLoad.nanosLeft(level);
        boolean outOfTime = false;
        for (StepState s : steps) {
            if (s.remaining <= 0) continue;
            List<PatternProviderBlockEntity> candidates = null; // lazily, at most once per step
            for (; budget > 0 && s.remaining > 0; budget--) {
                // The check is skipped while budget equals workers, so the first execution always
                // runs even when the slice is already spent.
                if (budget < workers && System.nanoTime() - started >= nanosLeft) {
                    outOfTime = true;
                    break; // from the budget loop
                }
                // Inputs are only resolved here; nothing leaves the inventory until the step
                // succeeds and calls consume.
                Taken taken = take(s.pattern, level);
                if (taken == null) {
                    break; // waiting for missing ingredients
                }
                Status failure;
                if (s.pattern.crafting()) {
                    failure = runCraftingStep(s, taken, net, level, stepSource);
                } else {
                    if (candidates == null) {
                        // Looked up once per step and reused across its executions in this tick.
                        candidates = net.providersFor(s.pattern);
                    }
                    failure = runProcessingStep(s, taken, candidates, net, stepSource);
                }
                if (failure != null) {
                    blocked = failure;
                    break; // from the budget loop; failures re-check next tick
                }
                ItemStack primary = s.pattern.primaryOutput();
                if (!primary.isEmpty()) {
                    current = ItemKey.of(primary);
                }
                // Counters advance only after a successful run, so a blocked execution is retried
                // whole next tick.
                s.remaining--;
                doneExecutions++;
            }
            // The outer loop stops with the budget or the slice; otherwise it moves on to the next
            // step when this one is blocked or finished.
            if (budget <= 0 || outOfTime) {
                break;
            }
        }
        boolean allStepsIssued = allStepsIssued();
        updateStatus(net, allStepsIssued, blocked, budget, workers, outOfTime);
        // Only a fully spent budget with steps left counts as starved.
        starved = budget <= 0 && !allStepsIssued;
        CraftLoad.ran(System.nanoTime() - started);
    }

    // One crafting step: consume its inputs and add the crafted outputs. Returns the reason it
    // couldn't advance, or null on success.
    @Nullable
    private Status runCraftingStep(StepState s, Taken taken, GolemNetwork net, Level level, int stepSource) {
        List<ItemStack> result = s.craft(level, taken.stacks());
        // Checked before the source is spent, so a bad recipe costs nothing.
        if (result == null) return Status.INVALID_PATTERN;
        // Source is consumed before the inputs, so a missing source leaves the inventory
        // untouched.
        if (!net.consumeSource(stepSource)) return Status.NO_SOURCE;
        consume(taken);
        for (ItemStack r : result) {
            add(inventory, r);
        }
        return null;
    }

    // One machine step: find a provider that takes the inputs, consume them and the source,
    // and record the outputs owed. Returns the blocking reason, or null if a push happened.
    @Nullable
    private Status runProcessingStep(StepState s, Taken taken, List<PatternProviderBlockEntity> candidates,
            GolemNetwork net, int stepSource) {
        if (candidates.isEmpty()) return Status.NO_PROVIDER;
        // Only checked here; the source is actually consumed after a provider accepts the push.
        if (!net.hasSource(stepSource)) return Status.NO_SOURCE;
        PatternProviderBlockEntity provider = null;
        List<ItemStack> pushed = null;
        Status why = Status.NO_MACHINE;
        for (PatternProviderBlockEntity p : candidates) {
            // Busy blocking providers and redstone-paused ones are skipped in favour of the next.
            if (p.isBlocking() && net.providerBusy(providerPos(p, net.level()))) {
                why = Status.WAITING_MACHINE;
                continue;
            }
            if (!p.redstoneAllows(false)) {
                // PAUSED only replaces the default, so a busy machine elsewhere keeps
                // WAITING_MACHINE as the reported reason.
                if (why == Status.NO_MACHINE) {
                    why = Status.PAUSED;
                }
                continue;
            }
            // A provider with a machine that refuses the push means the machine is busy.
            if (p.hasMachine()) {
                why = Status.WAITING_MACHINE;
            }
            pushed = p.tryPush(s.pattern, taken.stacks());
            if (pushed != null) {
                provider = p;
                break;
            }
        }
        if (provider == null) return why;
        // Called with true only for the provider that took the push; candidates were probed with
        // false beforehand.
        provider.redstoneAllows(true);
        net.consumeSource(stepSource);
        consume(taken);
        // Whatever tryPush hands back is returned to the job inventory rather than lost.
        for (ItemStack back : pushed) {
            add(inventory, back);
        }
        GlobalPos pos = providerPos(provider, net.level());
        InFlight f = inFlightOf(pos);
        // Each output is owed once per execution, both overall and from this provider.
        for (var out : s.pattern.outputTotals().entrySet()) {
            awaiting.merge(out.getKey(), (long) out.getValue(), Long::sum);
            f.left.merge(out.getKey(), (long) out.getValue(), Long::sum);
        }
        // A pattern with no outputs leaves an empty promise; it is removed so inFlight never holds
        // empty entries.
        if (f.left.isEmpty()) inFlight.remove(f);
        return null;
    }

    // True once every step has run all its executions.
    private boolean allStepsIssued() {
        for (StepState s : steps) {
            if (s.remaining > 0) {
                return false;
            }
        }
        return true;
    }

    // Delivers when everything is issued and nothing is awaited; otherwise picks the status
    // that best explains why work stopped.
    private void updateStatus(GolemNetwork net, boolean allStepsIssued, @Nullable Status blocked,
            int budget, int workers, boolean outOfTime) {
        // Delivery needs every execution issued and every machine output received; order of the
        // later branches decides which reason wins.
        if (allStepsIssued && awaiting.isEmpty()) {
            deliver(net);
        } else if (blocked != null && budget > 0 && !outOfTime) {
            status = blocked;
        } else if (!awaiting.isEmpty() && budget > 0 && !outOfTime) {
            status = Status.WAITING_MACHINE;
        } else if (!allStepsIssued && awaiting.isEmpty() && blocked == null && budget > 0
                && budget == workers && !outOfTime) {
            // Nothing ran with the whole budget, nothing is awaited and nothing blocked:
            // the remaining steps can never run.
            status = Status.INVALID_PATTERN;
        } else {
            status = Status.RUNNING;
        }
    }

    /** A provider's position in its own level, or in the fallback level if it has none. */
    private static GlobalPos providerPos(PatternProviderBlockEntity provider, Level fallbackLevel) {
        // A provider without a level takes the network's level, so its position still has a
        // dimension.
        Level lvl = provider.getLevel() != null ? provider.getLevel() : fallbackLevel;
        return GlobalPos.of(lvl.dimension(), provider.getBlockPos());
    }

    private InFlight inFlightOf(GlobalPos provider) {
        for (InFlight f : inFlight) {
            if (f.provider.equals(provider)) return f;
        }
        InFlight f = new InFlight(provider);
        inFlight.add(f);
        return f;
    }

    private void deliver(GolemNetwork net) {
        current = null;
        boolean left = false;
        // Keys are copied first because the loop removes and replaces entries in inventory.
        List<ItemKey> keys = new ArrayList<>(inventory.keySet());
        for (ItemKey key : keys) {
            // giveBack returns what the network did not take; that remainder stays for a later
            // delivery.
            long n = net.giveBack(key, inventory.get(key));
            // Leftover cryo fluid is discarded instead of being held for delivery.
            if (n > 0 && !isCryo(key)) {
                inventory.put(key, n);
                left = true;
            } else {
                inventory.remove(key);
            }
        }
        // DELIVERING keeps the job alive; the status is reset by the next tick, which delivers
        // again once allStepsIssued and awaiting are still clear.
        status = left ? Status.DELIVERING : Status.DONE;
    }

    private static boolean isCryo(ItemKey key) {
        return Ingredients.isFluid(key)
                && CryoSource.is(Ingredients.fluid(key, 1));
    }

    /**
     * Returns the job's inventory through {@code net} when it is online, then hands back
     * whatever is left as max-stack-sized item stacks for the caller to drop. Clears the job.
     */
    public List<ItemStack> refundAll(@Nullable GolemNetwork net) {
        List<ItemStack> overflow = new ArrayList<>();
        for (var e : inventory.entrySet()) {
            // With no network, or one offline, the whole amount falls through to the drop list.
            long n = net != null && net.isOnline()
                    ? net.giveBack(e.getKey(), e.getValue())
                    : e.getValue();
            // Fluids can't be dropped as items.
            if (Ingredients.isFluid(e.getKey())) continue;
            while (n > 0) {
                // Max stack size is clamped to at least one so the loop always progresses; e.g.
                // 130 with a stack of 64 gives 64, 64 and 2.
                int chunk = (int) Math.min(n, Math.max(1, e.getKey().stack().getMaxStackSize()));
                overflow.add(e.getKey().toStack(chunk));
                n -= chunk;
            }
        }
        // Fluid amounts skipped above are discarded here along with every pending promise.
        inventory.clear();
        awaiting.clear();
        inFlight.clear();
        return overflow;
    }

    // --- runtime helpers ---

    // What one execution takes from the inventory: the stacks handed to the recipe or
    // pushed to the machine, and the amount used per item identity.
    private record Taken(List<ItemStack> stacks, Map<ItemKey, Long> used) {}

    // Resolve a step's inputs against the inventory; null when something is missing.
    // Crafting steps keep empty cells so the grid layout stays intact.
    @Nullable
    private Taken take(PatternData pattern, Level level) {
        List<ItemStack> inputs = pattern.inputs();
        Map<ItemKey, Long> used = new LinkedHashMap<>(inputs.size() * 2);
        List<ItemStack> stacks = new ArrayList<>(inputs.size());
        for (int i = 0; i < inputs.size(); i++) {
            ItemStack s = inputs.get(i);
            if (s.isEmpty()) {
                if (pattern.crafting()) {
                    // Processing patterns drop empty cells instead, so only crafting keeps
                    // positions aligned with the 3x3 grid.
                    stacks.add(ItemStack.EMPTY); // keep grid gaps
                }
                continue;
            }
            ItemKey key = Ingredients.key(s);
            long amount = Ingredients.amount(s);
            if (Ingredients.isFluid(key)) {
                // Fluids match exactly.
                if (free(key, used) < amount) return null;
                used.merge(key, amount, Long::sum);
                stacks.add(s);
                continue;
            }
            Predicate<ItemStack> alt = pattern.matcher(i, level);
            if (alt == null) {
                // No alternatives: exact match only.
                if (free(key, used) < amount) return null;
                used.merge(key, amount, Long::sum);
                // Amount is cast to int for the stack; the pattern's per-slot amount is assumed to
                // fit.
                stacks.add(key.toStack((int) amount));
                continue;
            }
            // Fuzzy slot: the exact item first, then any stocked item the slot accepts.
            // Crafting fills a slot from a single item; processing may mix several.
            if (!takeFuzzy(key, amount, alt, pattern.crafting(), used, stacks)) return null;
        }
        return new Taken(stacks, used);
    }

    private boolean takeFuzzy(ItemKey key, long amount, Predicate<ItemStack> alt, boolean crafting,
            Map<ItemKey, Long> used, List<ItemStack> stacks) {
        long rest = amount;
        long first = Math.min(rest, free(key, used));
        // For crafting a partial fill is refused, since one grid cell must hold one item;
        // processing accepts a partial and keeps looking.
        if (first > 0 && (!crafting || first >= rest)) {
            used.merge(key, first, Long::sum);
            stacks.add(key.toStack((int) first));
            rest -= first;
            if (rest <= 0) return true;
        }
        // Alternatives are tried in inventory insertion order, skipping the exact key already
        // tried and all fluids.
        for (ItemKey k : inventory.keySet()) {
            if (k.equals(key) || Ingredients.isFluid(k)) continue;
            if (!alt.test(k.stack())) continue;
            long n = Math.min(rest, free(k, used));
            if (n > 0 && (!crafting || n >= rest)) {
                used.merge(k, n, Long::sum);
                stacks.add(k.toStack((int) n));
                rest -= n;
                if (rest <= 0) return true;
            }
        }
        return false; // nothing accepted filled the slot
    }

    private long free(ItemKey key, Map<ItemKey, Long> used) {
        // May go negative only if used exceeds stock, which the callers prevent by checking before
        // merging.
        return inventory.getOrDefault(key, 0L) - used.getOrDefault(key, 0L);
    }

    private void consume(Taken taken) {
        for (var in : taken.used().entrySet()) {
            long left = inventory.getOrDefault(in.getKey(), 0L) - in.getValue();
            // Entries at zero or below are removed, so inventory never keeps empty counts.
            if (left <= 0) {
                inventory.remove(in.getKey());
            } else {
                inventory.put(in.getKey(), left);
            }
        }
    }

    private static void add(Map<ItemKey, Long> map, ItemStack stack) {
        if (!stack.isEmpty()) {
            map.merge(Ingredients.key(stack), (long) Ingredients.amount(stack), Long::sum);
        }
    }

    /**
     * Crafts the given cells as a 3x3 grid: the result followed by any non-empty remaining
     * items, or null when no recipe matches or the result is empty.
     */
    @Nullable
    public static List<ItemStack> craftResult(Level level, PatternData pattern) {
        return craftResult(level, pattern.inputs());
    }

    @Nullable
    public static List<ItemStack> craftResult(Level level, List<ItemStack> cells) {
        List<ItemStack> grid = new ArrayList<>(cells);
        while (grid.size() < 9) grid.add(ItemStack.EMPTY);
        CraftingInput input = CraftingInput.of(3, 3, grid);
        Optional<RecipeHolder<CraftingRecipe>> recipe = Recipes.find(level, RecipeType.CRAFTING, input);
        if (recipe.isEmpty()) return null;
        List<ItemStack> out = new ArrayList<>();
        ItemStack result = recipe.get().value().assemble(input);
        // An empty assembled result counts as no match, so callers never see an empty first entry.
        if (result.isEmpty()) return null;
        out.add(result);
        for (ItemStack rem : recipe.get().value().getRemainingItems(input)) {
            if (!rem.isEmpty()) out.add(rem);
        }
        return out;
    }

    // --- persistence ---

    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // The legacy single Target and Amount are still written so older loaders read the first
        // target.
        tag.put("Target", NbtBridge.saveItem(target().toStack(1), provider));
        tag.putLong("Amount", amount());
        tag.put("Targets", saveMap(targets, provider));
        tag.putLong("Total", totalExecutions);
        tag.putLong("Done", doneExecutions);
        tag.putString("Status", status.name());
        if (requester != null) tag.store("Requester", UUIDUtil.CODEC, requester);
        if (requesterBus != null) {
            tag.putLong("RequesterBus", requesterBus.pos().asLong());
            tag.putString("RequesterBusDim", requesterBus.dimension().identifier().toString());
        }

        ListTag stepList = new ListTag();
        RegistryOps<Tag> ops = provider.createSerializationContext(NbtOps.INSTANCE);
        for (StepState s : steps) {
            CompoundTag t = new CompoundTag();
            // A pattern that fails to encode is saved without a Pattern entry and is dropped on
            // load.
            PatternData.CODEC.encodeStart(ops, s.pattern).result().ifPresent(p -> t.put("Pattern", p));
            t.putLong("Remaining", s.remaining);
            stepList.add(t);
        }
        tag.put("Steps", stepList);

        tag.put("Inventory", saveMap(inventory, provider));
        tag.put("Awaiting", saveMap(awaiting, provider));
        ListTag flights = new ListTag();
        for (InFlight f : inFlight) {
            CompoundTag t = new CompoundTag();
            t.putLong("Provider", f.provider.pos().asLong());
            t.putString("Dim", f.provider.dimension().identifier().toString());
            t.put("Left", saveMap(f.left, provider));
            flights.add(t);
        }
        tag.put("InFlight", flights);
        return tag;
    }

    private static ListTag saveMap(Map<ItemKey, Long> map, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (var e : map.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.put("Item", NbtBridge.saveItem(e.getKey().toStack(1), provider));
            t.putLong("Count", e.getValue());
            list.add(t);
        }
        return list;
    }

    private static void loadMap(ListTag list, Map<ItemKey, Long> map, HolderLookup.Provider provider) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            ItemStack stack = NbtBridge.loadItem(provider, t.getCompoundOrEmpty("Item")).orElse(ItemStack.EMPTY);
            long count = t.getLongOr("Count", 0L);
            // Empty items and non-positive counts are skipped; duplicate keys add up.
            if (!stack.isEmpty() && count > 0) {
                map.merge(ItemKey.of(stack), count, Long::sum);
            }
        }
    }

    /** Loads a saved job. Older saves with a single "Target"/"Amount" pair load as a
     * one-target order; null when no target can be read. */
    @Nullable
    public static CraftingJob load(CompoundTag tag, HolderLookup.Provider provider) {
        return load(tag, provider, null);
    }

    /**
     * As {@link #load(CompoundTag, HolderLookup.Provider)}, with a default dimension for
     * positions saved without one. When {@code defaultDim} is null those positions use the
     * overworld and are marked for {@link #resolveLegacyDimension}.
     */
    @Nullable
    public static CraftingJob load(CompoundTag tag, HolderLookup.Provider provider,
                                   @Nullable ResourceKey<Level> defaultDim) {
        CraftingJob job = new CraftingJob();
        loadMap(tag.getListOrEmpty("Targets"), job.targets, provider);
        // Targets wins when present; the single-target fields are read only if it yields nothing.
        if (job.targets.isEmpty()) { // legacy order format
            ItemStack target = NbtBridge.loadItem(provider, tag.getCompoundOrEmpty("Target")).orElse(ItemStack.EMPTY);
            if (target.isEmpty()) return null;
            job.targets.put(ItemKey.of(target), tag.getLongOr("Amount", 0L));
        }
        job.totalExecutions = tag.getLongOr("Total", 0L);
        job.doneExecutions = tag.getLongOr("Done", 0L);
        try {
            // An unknown or missing status name falls back to RUNNING.
            job.status = Status.valueOf(tag.getStringOr("Status", ""));
        } catch (IllegalArgumentException ex) {
            job.status = Status.RUNNING;
        }
        job.requester = tag.read("Requester", UUIDUtil.CODEC).orElse(null);
        ResourceKey<Level> fallbackDim = defaultDim != null ? defaultDim : Level.OVERWORLD;
        if (tag.contains("RequesterBus")) {
            BlockPos busPos = BlockPos.of(tag.getLongOr("RequesterBus", 0L));
            ResourceKey<Level> busDim = parseDim(tag.getStringOr("RequesterBusDim", ""));
            // No dimension saved: use the fallback, marked for later resolution if there was no default.
            if (busDim == null) {
                busDim = fallbackDim;
                // Marked legacy only without a caller default; with a default the position is
                // taken as final.
                job.legacyBusDim = defaultDim == null;
            }
            job.requesterBus = GlobalPos.of(busDim, busPos);
        }

        ListTag stepList = tag.getListOrEmpty("Steps");
        RegistryOps<Tag> ops = provider.createSerializationContext(NbtOps.INSTANCE);
        for (int i = 0; i < stepList.size(); i++) {
            CompoundTag t = stepList.getCompoundOrEmpty(i);
            Optional<PatternData> pattern = PatternData.CODEC.parse(ops, t.get("Pattern")).result();
            // Steps whose pattern cannot be parsed are silently dropped, while Total and Done stay
            // as saved.
            pattern.ifPresent(p -> job.steps.add(new StepState(p, t.getLongOr("Remaining", 0L))));
        }

        loadMap(tag.getListOrEmpty("Inventory"), job.inventory, provider);
        loadMap(tag.getListOrEmpty("Awaiting"), job.awaiting, provider);
        ListTag flights = tag.getListOrEmpty("InFlight");
        for (int i = 0; i < flights.size(); i++) {
            CompoundTag t = flights.getCompoundOrEmpty(i);
            BlockPos provPos = BlockPos.of(t.getLongOr("Provider", 0L));
            ResourceKey<Level> provDim = parseDim(t.getStringOr("Dim", ""));
            boolean legacy = false;
            if (provDim == null) {
                provDim = fallbackDim;
                legacy = defaultDim == null;
            }
            InFlight f = new InFlight(GlobalPos.of(provDim, provPos), legacy);
            loadMap(t.getListOrEmpty("Left"), f.left, provider);
            // Only a provider that still owes something is kept.
            if (!f.left.isEmpty()) job.inFlight.add(f);
        }
        return job;
    }

    /** Parses a saved dimension id — null for a blank or unparsable id. */
    @Nullable
    static ResourceKey<Level> parseDim(String raw) {
        if (raw.isEmpty()) return null;
        // tryParse yields null on a malformed id, which callers treat like a missing dimension.
        Identifier id = Identifier.tryParse(raw);
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }
}
