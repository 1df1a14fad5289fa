package com.dradavio.system;

import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.blockentity.PatternProviderBlockEntity;
import com.dradavio.crafting.CraftingCpu;
import com.dradavio.crafting.CraftingJob;
import com.dradavio.crafting.CraftingPlan;
import com.dradavio.crafting.CraftingPlanner;
import com.dradavio.data.PatternData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Crafting coordination for a {@code GolemNetwork}: the pattern index, CPU and helper
 * selection, plan start with its pre-flight, reservation and rollback, plus machine intake.
 */
final class NetworkCrafting {

    private NetworkCrafting() {}

    /** Output→pattern index (catalog patterns provider-less), rebuilt lazily when the pattern epoch changes. */
    static Map<ItemKey, GolemNetwork.PatternRef> patternIndex(GolemNetwork net) {
        int epoch = NetworkCache.patternEpoch();
        // The index is rebuilt only when the global pattern epoch moves; removed providers and
        // catalogs are skipped during the rebuild.
        if (net.patternIndex == null || net.patternIndexEpoch != epoch) {
            net.patternIndexEpoch = epoch;
            net.patternIndex = new LinkedHashMap<>();
            for (PatternProviderBlockEntity provider : net.providers) {
                if (provider.isRemoved()) continue;
                for (PatternData pattern : provider.getPatterns()) {
                    // putIfAbsent keeps the first pattern seen for each output, so providers win
                    // over catalogs and earlier providers win over later ones.
                    for (ItemKey out : pattern.outputTotals().keySet()) net.patternIndex.putIfAbsent(out, new GolemNetwork.PatternRef(pattern, provider));
                }
            }
            for (CardCatalogBlockEntity catalog : net.catalogs) {
                if (catalog.isRemoved()) continue;
                for (PatternData pattern : catalog.patterns()) {
                    // Catalog patterns carry a null provider, so callers must resolve the provider
                    // themselves, for example through providersFor.
                    for (ItemKey out : pattern.outputTotals().keySet()) net.patternIndex.putIfAbsent(out, new GolemNetwork.PatternRef(pattern, null));
                }
            }
        }
        return net.patternIndex;
    }

    /** Providers that can run a pattern: identical first, same-recipe fallback after. */
    static List<PatternProviderBlockEntity> providersFor(GolemNetwork net, PatternData pattern) {
        List<PatternProviderBlockEntity> exact = new ArrayList<>();
        List<PatternProviderBlockEntity> same = null;
        for (PatternProviderBlockEntity provider : net.providers) {
            if (provider.isRemoved()) continue;
            if (provider.hasPattern(pattern)) exact.add(provider);
            else {
                for (PatternData p : provider.getPatterns()) {
                    if (p.sameRecipe(pattern)) {if (same == null) same = new ArrayList<>(); same.add(provider); break;}
                }
            }
        }
        // Exact matches stay ahead of same-recipe fallbacks; each provider appears at most once
        // because the inner loop breaks on the first match.
        if (same != null) exact.addAll(same);
        return exact;
    }

    /** An idle CPU that can run on this network. */
    @Nullable
    static CraftingCpu freeCpu(GolemNetwork net) {
        for (CraftingCpu c : net.cpus)
            if (!c.isRemoved() && c.isIdle() && c.canRun(net)) return c;
        return null;
    }

    /** The running job with the most remaining executions that wants help on a CPU accepting help; null when none or no time is left this cycle. */
    @Nullable
    static CraftingJob jobWantingHelp(GolemNetwork net) {
        CraftingJob best = null; long most = 0;
        for (CraftingCpu c : net.cpus) {
            CraftingJob job = c.isRemoved() ? null : c.getJob();
            // The comparison is strict, so on a tie the first CPU in list order wins, and jobs
            // with zero remaining executions are never picked.
            if (job != null && job.wantsHelp() && job.remainingExecutions() > most && c.acceptsHelp() && c.canRun(net)) { best = job; most = job.remainingExecutions(); }
        }
        // no time budget left in this cycle → no helper
        return best != null && CraftLoad.nanosLeft(net.level) > 0 ? best : null;
    }

    /** Start a plan against the pattern index. Pre-flight: every target crafts, a free CPU exists, the plan is stock-feasible — only a planned MISSING records a bus failure. */
    static GolemNetwork.StartResult startCrafting(GolemNetwork net, Map<ItemKey, Long> targets,
                                         @Nullable UUID requester, @Nullable GlobalPos bus) {
        if (!net.isOnline()) return new GolemNetwork.StartResult(GolemNetwork.StartType.OFFLINE, null);
        if (targets.isEmpty()) return new GolemNetwork.StartResult(GolemNetwork.StartType.NO_PATTERN, null);
        for (ItemKey t : targets.keySet())
            if (!net.canCraft(t)) return new GolemNetwork.StartResult(GolemNetwork.StartType.NO_PATTERN, null);
        long now = net.level.getGameTime();
        if (bus != null) {
            // these checks don't record a failure: a busy CPU or a bus still backing off
            // returns early without planning
            if (freeCpu(net) == null) return new GolemNetwork.StartResult(GolemNetwork.StartType.NO_CPU, null);
            if (OrderBackoff.waiting(bus.dimension(), bus.pos(), targets.keySet(), now, net.networkEpoch()))
                return new GolemNetwork.StartResult(GolemNetwork.StartType.MISSING, null);
        }
        CraftingPlan plan = CraftingPlanner.plan(net, targets);
        // Only here, after real planning, does a bus record a failure; the checks above leave its
        // backoff state unchanged.
        if (!plan.missing().isEmpty()) {
            if (bus != null)
                OrderBackoff.failed(bus.dimension(), bus.pos(), targets.keySet(), now, net.networkEpoch());
            return new GolemNetwork.StartResult(GolemNetwork.StartType.MISSING, plan);
        }
        // Success resets the bus backoff before the step and CPU checks, so an empty plan or a
        // busy CPU below does not count as a failure.
        if (bus != null) OrderBackoff.succeeded(bus.dimension(), bus.pos(), targets.keySet());
        if (plan.steps().isEmpty()) return new GolemNetwork.StartResult(GolemNetwork.StartType.NO_PATTERN, plan);
        // The CPU is looked up again, since the check above runs only for bus requests.
        CraftingCpu cpu = freeCpu(net);
        if (cpu == null) return new GolemNetwork.StartResult(GolemNetwork.StartType.NO_CPU, plan);
        // A null result means stock ran short between planning and reservation; anything partly
        // taken has already been given back.
        Map<ItemKey, Long> reserved = reserveAll(net, plan, cpu);
        if (reserved == null) return new GolemNetwork.StartResult(GolemNetwork.StartType.RESERVE_FAILED, plan);
        cpu.startJob(new CraftingJob(plan, reserved).requestedBy(requester, bus));
        return new GolemNetwork.StartResult(GolemNetwork.StartType.STARTED, plan);
    }

    /** Reserve the plan's stock draws, cryo fluids last, rolling back partial reservations on failure. */
    @Nullable
    private static Map<ItemKey, Long> reserveAll(GolemNetwork net, CraftingPlan plan, CraftingCpu cpu) {
        // Every entry is recounted before anything is extracted, so a plain shortfall returns null
        // with nothing taken and nothing to roll back.
        for (Map.Entry<ItemKey, Long> e : plan.fromStorage().entrySet())
            if (net.countOf(e.getKey()) < e.getValue()) return null; // raced since planning
        // cryo fluids sort last
        List<Map.Entry<ItemKey, Long>> order = new ArrayList<>(plan.fromStorage().entrySet());
        // Boolean keys sort false before true, so non-cryo entries come first and keep their
        // relative order because List.sort is stable.
        order.sort(Comparator.comparing(e -> Ingredients.isFluid(e.getKey())
                && CryoSource.is(Ingredients.fluid(e.getKey(), 1))));
        Map<ItemKey, Long> reserved = new LinkedHashMap<>();
        for (Map.Entry<ItemKey, Long> e : order) {
            long got = reserve(net, e.getKey(), e.getValue());
            if (got > 0) reserved.merge(e.getKey(), got, Long::sum);
            // A short draw still keeps what it got in the map, so the rollback below returns that
            // partial amount as well as every earlier entry.
            if (got < e.getValue()) {
                rollbackReserved(net, cpu, reserved);
                return null;
            }
        }
        return reserved;
    }

    /** Give reserved stock back to storage; items that don't fit drop at the CPU, or at the core when the CPU has no level. */
    private static void rollbackReserved(GolemNetwork net, CraftingCpu cpu, Map<ItemKey, Long> reserved) {
        Level cpuLevel = cpu.cpuLevel();
        Level dropLevel = cpuLevel != null ? cpuLevel : net.coreLevel;
        BlockPos dropPos = cpuLevel != null ? cpu.cpuPos() : net.corePos;
        for (Map.Entry<ItemKey, Long> r : reserved.entrySet()) {
            long leftover = giveBack(net, r.getKey(), r.getValue());
            // Fluid leftovers are never dropped and are simply lost; items drop only when a level
            // and position are both known.
            if (leftover > 0 && !Ingredients.isFluid(r.getKey()) && dropLevel != null && dropPos != null) {
                // A max stack size below one is clamped to one so the drop loop always advances
                // and cannot spin forever.
                int maxStack = Math.max(1, r.getKey().stack().getMaxStackSize());
                while (leftover > 0) {
                    int chunk = (int) Math.min(leftover, maxStack);
                    Containers.dropItemStack(dropLevel, dropPos.getX() + 0.5, dropPos.getY() + 1, dropPos.getZ() + 0.5,
                            r.getKey().toStack(chunk));
                    leftover -= chunk;
                }
            }
        }
    }

    /** Pull up to {@code amount} of an ingredient from storage (split extraction, no simulate); returns the got amount. */
    private static long reserve(GolemNetwork net, ItemKey key, long amount) {
        long left = amount;
        boolean fluid = Ingredients.isFluid(key);
        while (left > 0) {
            // Each pass asks for at most one billion so the amount fits the int extract APIs; a
            // 3,000,000,000 request takes at least three passes, and a zero return ends the loop
            // rather than spinning.
            int chunk = (int) Math.min(left, 1_000_000_000L);
            int got = fluid ? net.extractFluid(Ingredients.fluid(key, 1), chunk, false).getAmount()
                    : net.extractItem(key.stack(), chunk, false).getCount();
            if (got <= 0) break; // starved
            left -= got;
        }
        return amount - left;
    }

    /** Tries to return the amount to storage; the non-fitting remainder is returned (callers drop items). */
    static long giveBack(GolemNetwork net, ItemKey key, long amount) {
        long n = amount;
        while (n > 0) {
            int chunk = (int) Math.min(n, 1_000_000_000L);
            int stored = Ingredients.isFluid(key)
                    ? net.insertFluid(Ingredients.fluid(key, chunk), false)
                    : chunk - net.insertItem(key.toStack(chunk), false).getCount();
            n -= stored;
            // A partial insert means storage is full, so the loop stops and the untaken remainder,
            // including later chunks, goes back to the caller.
            if (stored < chunk) break;
        }
        return n;
    }

    // ---------- machine output (CPU intake) ----------

    /** Whether a running CPU's job has something in flight at the provider. */
    static boolean providerBusy(GolemNetwork net, GlobalPos provider) {
        for (CraftingCpu cpu : net.cpus)
            if (!cpu.isRemoved() && cpu.getJob() != null && cpu.getJob().hasInFlight(provider)) return true;
        return false;
    }

    /** Whether any network CPU's running job was requested by this bus and still targets the key. */
    static boolean busCraftPending(GolemNetwork net, GlobalPos bus, ItemKey key) {
        for (CraftingCpu cpu : net.cpus) {
            CraftingJob job = cpu.isRemoved() ? null : cpu.getJob();
            if (job != null && bus.equals(job.requesterBus()) && job.targets().containsKey(key)) return true;
        }
        return false;
    }

    /** Amount of an item still wanted by all CPUs, capped at int range. */
    static int machineWants(GolemNetwork net, ItemKey key) {
        long n = 0;
        for (CraftingCpu cpu : net.cpus) if (!cpu.isRemoved()) n += cpu.wants(key);
        // The sum is kept as a long and clamped, so many large wants saturate at Integer.MAX_VALUE
        // instead of wrapping negative.
        return (int) Math.min(n, Integer.MAX_VALUE);
    }

    /** CPUs absorb what they take from the stack — the provider's in-flight amounts first —
     *  and the rest flows into storage. */
    static ItemStack insertFromMachine(GolemNetwork net, ItemStack stack, @Nullable BlockPos skipTarget, @Nullable GlobalPos provider) {
        ItemStack rest = stack;
        if (provider != null && !rest.isEmpty()) { // amounts in flight at this provider first
            ItemKey key = ItemKey.of(rest);
            for (CraftingCpu cpu : net.cpus) {
                if (rest.isEmpty()) break;
                CraftingJob job = cpu.isRemoved() ? null : cpu.getJob();
                long own = job == null ? 0 : job.inFlightAmount(provider, key);
                if (own <= 0) continue;
                // Each CPU is offered only its own in-flight amount at this provider, so one job
                // cannot take output that belongs to another job there.
                int cap = (int) Math.min(rest.getCount(), own);
                ItemStack leftover = cpu.absorb(rest.copyWithCount(cap), provider);
                int taken = cap - leftover.getCount();
                // A fresh copy is made instead of shrinking in place, so the caller's stack is
                // never changed.
                if (taken > 0) rest = rest.copyWithCount(rest.getCount() - taken);
            }
        }
        // The second pass offers whatever remains to every CPU, including those already visited in
        // the first pass.
        for (CraftingCpu cpu : net.cpus) {
            if (rest.isEmpty()) break;
            if (cpu.isRemoved()) continue;
            rest = cpu.absorb(rest, provider);
        }
        // What no CPU absorbed goes to storage, skipping skipTarget, and any part that does not
        // fit is returned to the caller.
        return net.insertItem(rest, false, skipTarget);
    }

    /** Fluid counterpart of {@link #insertFromMachine}; returns the amount taken. */
    static int insertFluidFromMachine(GolemNetwork net, FluidStack fluid, @Nullable BlockPos skipTarget, @Nullable GlobalPos provider) {
        if (fluid.isEmpty()) return 0;
        int taken = 0;
        if (provider != null) { // amounts in flight at this provider first
            ItemKey key = Ingredients.fluidKey(fluid);
            for (CraftingCpu cpu : net.cpus) {
                if (taken >= fluid.getAmount()) break;
                CraftingJob job = cpu.isRemoved() ? null : cpu.getJob();
                long own = job == null ? 0 : job.inFlightAmount(provider, key);
                if (own <= 0) continue;
                int cap = (int) Math.min(fluid.getAmount() - taken, own);
                taken += cpu.absorbFluid(fluid.copyWithAmount(cap), provider);
            }
        }
        for (CraftingCpu cpu : net.cpus) {
            if (taken >= fluid.getAmount()) break;
            if (cpu.isRemoved()) continue;
            taken += cpu.absorbFluid(fluid.copyWithAmount(fluid.getAmount() - taken), provider);
        }
        // Storage is tried only for the part the CPUs left, and the result counts both what the
        // CPUs took and what storage took.
        return taken >= fluid.getAmount() ? taken
                : taken + net.insertFluid(fluid.copyWithAmount(fluid.getAmount() - taken), false, skipTarget);
    }

}
