/*
 * Runs one bus that either pushes items and fluids from the golem network into the block it faces
 * (export) or pulls them out of that block into the network (import), chosen by whether its block
 * is an InjectorExportBusBlock. serverTick applies the timing, stagger, network, redstone, target
 * and load-budget checks in turn, then runOperation sizes the per-run budgets and calls doImport
 * or doExport. After the move, updatePace sets the next run, backing off when nothing moved and
 * sleeping until a storage epoch changes. The nine filter slots act as allow or deny lists on
 * import and as per-slot requests with optional keep amounts on export. Their fluid lookups are
 * cached until setChanged marks them dirty.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.InjectorExportBusBlock;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModSounds;
import com.dradavio.menu.BusMenu;
import com.dradavio.system.BusLoad;
import com.dradavio.system.Fuzzy;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;
import com.dradavio.system.TargetCaps;
import com.dradavio.system.Transfers;
import com.dradavio.upgrade.BusSpeed;
import com.dradavio.upgrade.RedstoneControl;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Clearable;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jetbrains.annotations.Nullable;

public class BusBlockEntity extends BlockEntity implements Clearable {

    public static final int FILTER_SLOTS = 9;

    /**
     * Minimum ticks between two rounds of craft dispatch in dispatchCraftOrders.
     */
    private static final int CRAFT_REQUEST_COOLDOWN = 40;
    private static final int SOUND_COOLDOWN = 10;
    /**
     * Upper bound, in ticks, on the idle backoff delay computed in updatePace.
     */
    private static final int MAX_IDLE_TICKS = 200;
    private static final int MAX_IDLE_CRAFT_TICKS = 40;
    /**
     * Caps idleSteps, the shift exponent of the backoff, and also the number of consecutive
     * load-budget deferrals before a run is forced.
     */
    private static final int MAX_IDLE_STEPS = 8;
    /**
     * Under light load the period doubles each run but never beyond this many ticks.
     */
    private static final int MAX_LIGHT_TICKS = 20;
    /**
     * Upper bound on the elapsed ticks credited to one run when a run was delayed.
     */
    private static final int CREDIT_TICKS = 20;
    /**
     * Load units below which a run counts as light; twice this value or more counts as heavy and
     * halves the period.
     */
    private static final int LIGHT_LOAD = 16;

    /**
     * The predicate accepts every stack, so any item can serve as a filter.
     */
    private final OwnedContainer filters = new OwnedContainer(FILTER_SLOTS, this, stack -> true);
    private final UpgradeContainer upgrades;
    private final RedstoneControl redstone = new RedstoneControl();

    /**
     * Refilled by BlockEntities.fillSlotOrder at the start of each export run; it fixes the order
     * in which filter slots are visited.
     */
    private final int[] slotOrder = new int[FILTER_SLOTS];
    /**
     * Parallel to the filter slots: a non-empty entry marks a fluid filter, while an empty entry
     * marks an item filter or an empty slot. The constructor fills it with FluidStack.EMPTY so no
     * entry is ever null.
     */
    private final FluidStack[] filterFluids = new FluidStack[FILTER_SLOTS];

    private boolean filterCacheDirty = true;
    private boolean hasItemFilter;
    private boolean hasFluidFilter;
    /**
     * Guards the cached hasRedstone value; loadTag and setChanged set it.
     */
    private boolean upgradesDirty = true;
    private boolean hasRedstone;

    /**
     * Amount moved in the current run: items plus stored fluid. fluidMoved is the fluid share of
     * it, so updatePace can weight fluid separately.
     */
    private int moved = 0;

    /**
     * Export slot order mode, kept in 0..2 by floorMod. In mode 1 an export stops after the first
     * slot that moves anything, and next records the slot to resume from.
     */
    private int order = 0;
    private int next;

    /**
     * Consulted only by import: true inverts the filter result.
     */
    private boolean denyList;

    private int priority = 0;

    /**
     * Starts far in the past so the first sound and the first craft request are not held back by
     * their cooldowns.
     */
    private long lastSound = -1000L;
    private long lastCraftRequest = -1000L;

    /**
     * Pacing state: idleSteps counts consecutive empty runs, period is the current delay between
     * runs, and nextRun is the game time when the bus may run again. lastRun feeds the tick
     * credit, and deferrals counts skips caused by the load budget.
     */
    private int idleSteps;
    private int period;
    private long nextRun;
    private long lastRun;
    private int deferrals;

    /**
     * Sleep state: set by an idle run together with snapshots of the global and per-network
     * storage and disk epochs. wokeFromStorageChange compares those snapshots to wake early.
     */
    private boolean sleeping;
    private boolean sleepWaitStorage;
    private long sleepEpoch;
    private long sleepNetworkEpoch;
    private long sleepDiskEpoch;
    private long sleepNetworkDiskEpoch;

    /**
     * opItems and opFluid are this run's budgets, scaled by elapsed time in runOperation.
     */
    private int fluidMoved;
    private int opItems;
    private int opFluid;

    public int operations;

    /**
     * Passed back into TargetCaps.of on each run so the previous lookup can be reused.
     */
    @Nullable private TargetCaps caps;

    public BusBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BUS.get(), pos, state);
        Arrays.fill(filterFluids, FluidStack.EMPTY);
        // The upgrade spec is chosen once from the block at construction, by the same test
        // isExport uses.
        this.upgrades = new UpgradeContainer(
                state.getBlock() instanceof InjectorExportBusBlock ? UpgradeSpec.EXPORT_BUS : UpgradeSpec.IMPORT_BUS,
                this);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int value) {
        this.priority = Mth.clamp(value, -999, 999);
        setChanged();
        // Only the server clears the network cache, since the priority presumably affects routing
        // there.
        if (level != null && !level.isClientSide()) {
            GolemNetwork.clearCache();
        }
    }

    public UpgradeContainer getUpgrades() {
        return upgrades;
    }

    @Override
    public void clearContent() {
        // Only the upgrade container is cleared; the filter slots are left as they are.
        BlockEntities.clearContainers(upgrades);
    }

    public boolean idle() {
        return idleSteps > 0;
    }

    /**
     * Zeroing nextRun makes the next tick run at once. Zeroing period makes serverTick raise it
     * back to the interval, which also re-applies the stagger.
     */
    public void wake() {
        idleSteps = 0;
        period    = 0;
        nextRun   = 0;
        sleeping  = false;
        sleepWaitStorage = false;
    }

    /**
     * Unlike setChanged, this wakes only a sleeping bus, so a bus merely waiting out its period
     * keeps its schedule.
     */
    public void nudge() {
        if (sleeping) {
            wake();
        }
    }

    @Override
    public void setChanged() {
        // Any content change, including every menu setting, invalidates both caches and wakes the
        // bus so the change takes effect on the next tick.
        super.setChanged();
        filterCacheDirty = true;
        upgradesDirty    = true;
        wake();
    }

    public RedstoneControl redstone() {
        return redstone;
    }

    /**
     * Index 2 carries two meanings: the export order for export buses and the deny-list flag for
     * import buses.
     */
    public ContainerData menuData() {
        return new ContainerData() {
            @Override public int get(int index) {
                return index == 0 ? priority
                        : index == 1 ? redstone.mode().ordinal()
                        : isExport() ? order : (denyList ? 1 : 0);
            }
            @Override public void set(int index, int value) {
                if (index == 0) {
                    setPriority(value);
                } else if (index == 1) {
                    redstone.setMode(RedstoneMode.byId(value));
                    setChanged();
                } else if (isExport()) {
                    // floorMod keeps the order in 0..2 even for negative input, e.g. -1 becomes 2.
                    // next is reset so the new order starts from slot 0.
                    order = Math.floorMod(value, 3);
                    next = 0;
                    setChanged();
                } else {
                    denyList = value != 0;
                    setChanged();
                }
            }
            @Override public int getCount() {
                return 3;
            }
        };
    }

    public OwnedContainer getFilters() {
        return filters;
    }

    public boolean isExport() {
        return getBlockState().getBlock() instanceof InjectorExportBusBlock;
    }

    public int interval() {
        return BusSpeed.interval(upgrades.count(UpgradeType.SPEED));
    }

    public int itemsPerOperation() {
        return BusSpeed.items(upgrades.count(UpgradeType.SPEED));
    }

    public int fluidPerOperation() {
        return BusSpeed.fluid(upgrades.count(UpgradeType.SPEED));
    }

    private boolean fuzzy() {
        return upgrades.has(UpgradeType.FUZZY);
    }

    /**
     * Caches the upgrade lookup until setChanged or loadTag marks the upgrades dirty.
     */
    private boolean hasRedstone() {
        if (upgradesDirty) {
            hasRedstone = upgrades.has(UpgradeType.REDSTONE);
            upgradesDirty = false;
        }
        return hasRedstone;
    }

    /**
     * The checks run in a fixed order, and each early return after nextRun is set still leaves the
     * bus scheduled. Redstone is polled on every tick, even when the bus is not yet due.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BusBlockEntity be) {
        boolean hasRedstone = be.hasRedstone();
        boolean powered = BlockEntities.pollRedstone(level, pos, hasRedstone, be.redstone);
        long now = level.getGameTime();

        // A bus that is not yet due can still run early, but only when a storage change wakes it
        // from sleep.
        if (now < be.nextRun && !be.wokeFromStorageChange(level, pos)) return;

        GolemNetwork net = GolemNetwork.get(level, pos);

        int interval = be.interval();
        if (be.period < interval) be.period = interval;
        // Stagger buses on the same network so they don't all run on the same tick.
        if (be.period == interval && be.deferrals == 0) {
            // Example: interval 4, now 10, busRank 1 gives phase floorMod(9, 4) = 1, so nextRun is
            // 13. At tick 13 the phase is 0 and the bus runs. Deferred retries skip this step so
            // they are not pushed further back.
            int phase = Math.floorMod(now - net.busRank(be), interval);
            if (phase != 0) {
                be.nextRun = now + (interval - phase);
                return;
            }
        }
        // Scheduled before the network, redstone and target checks, so a bus that bails out still
        // retries after one period.
        be.nextRun = now + be.period;
        if (!net.isOnline() || !net.isDeviceActive(pos)) return;
        if (!be.redstone.allows(hasRedstone, powered, false)) return;

        Direction facing = state.getValue(DirectionalBlock.FACING);
        BlockPos target = pos.relative(facing);
        if (!level.isLoaded(target)) return;

        // The caps lookup is given a liveness check and the bus's wake method as a callback.
        be.caps = TargetCaps.of(be.caps, (ServerLevel) level, target, facing.getOpposite(),
                () -> !be.isRemoved(), be::wake);
        ResourceHandler<ItemResource> items = be.caps.items();
        ResourceHandler<FluidResource> fluids = be.caps.fluids();
        if (items == null && fluids == null) return;

        // While the global load budget is exceeded, the run is retried on the next tick, up to
        // MAX_IDLE_STEPS times in a row. After that it runs anyway, and runOperation resets the
        // count.
        if (be.deferrals < MAX_IDLE_STEPS && BusLoad.overBudget(level)) {
            be.deferrals++;
            be.nextRun = now + 1;
            BusLoad.deferred();
            return;
        }
        be.runOperation(level, pos, net, target, items, fluids, interval, hasRedstone, powered, now);
    }

    /**
     * Only sleeping buses qualify, and an import bus qualifies only when its sleep began because
     * the network refused items. The cheap global epochs are checked first; they are
     * re-snapshotted even when the network check fails, so this network is looked up again only
     * after the next global change.
     */
    private boolean wokeFromStorageChange(Level level, BlockPos pos) {
        if (!sleeping || (!isExport() && !sleepWaitStorage)) return false;
        long globalEpoch = GolemNetwork.storageEpoch();
        long globalDisk = CopperDriveBayBlockEntity.diskChangeEpoch();
        if (globalEpoch == sleepEpoch && globalDisk == sleepDiskEpoch) return false;
        sleepEpoch = globalEpoch;
        sleepDiskEpoch = globalDisk;
        GolemNetwork net = GolemNetwork.get(level, pos);
        long netDisk = net.core() != null ? net.core().diskEpoch() : 0;
        if (net.networkEpoch() == sleepNetworkEpoch && netDisk == sleepNetworkDiskEpoch) return false;
        wake();
        return true;
    }

    private void runOperation(Level level, BlockPos pos, GolemNetwork net, BlockPos target,
                              @Nullable ResourceHandler<ItemResource> items,
                              @Nullable ResourceHandler<FluidResource> fluids,
                              int interval, boolean hasRedstone, boolean powered, long now) {
        deferrals = 0;
        sleepWaitStorage = false;
        // Credit the time since the last run (capped) so slowed-down buses still move their share.
        long ticks = Math.max(interval, Math.min(Math.max(interval, CREDIT_TICKS), now - lastRun));
        opItems = (int) ((long) itemsPerOperation() * ticks / interval);
        opFluid = (int) ((long) fluidPerOperation() * ticks / interval);
        moved = 0;
        fluidMoved = 0;
        operations++;
        // The wall-clock time of the move is reported to BusLoad, which decides later deferrals.
        long started = System.nanoTime();
        if (isExport()) {
            doExport(level, net, target, items, fluids);
        } else {
            doImport(level, pos, net, target, items, fluids);
        }
        BusLoad.ran(level, System.nanoTime() - started);
        lastRun = now;
        updatePace(level, pos, net, interval, hasRedstone, powered, now);
    }

    private void updatePace(Level level, BlockPos pos, GolemNetwork net, int interval,
                            boolean hasRedstone, boolean powered, long now) {
        // An empty run backs off exponentially. Example: interval 4, idleSteps now 3 gives 4 << 3
        // = 32, under the cap of 200, so the next run is 32 ticks away. With a crafting upgrade
        // the cap is 40, so craft requests are retried sooner. The epoch snapshots let
        // wokeFromStorageChange cut the wait short.
        if (moved == 0) {
            idleSteps = Math.min(MAX_IDLE_STEPS, idleSteps + 1);
            period = interval;
            int maxIdle = isExport() && upgrades.has(UpgradeType.CRAFTING)
                    ? MAX_IDLE_CRAFT_TICKS : MAX_IDLE_TICKS;
            nextRun = now + Math.max(interval, Math.min(maxIdle, interval << idleSteps));
            sleeping = true;
            sleepEpoch = GolemNetwork.storageEpoch();
            sleepNetworkEpoch = net.networkEpoch();
            sleepDiskEpoch = CopperDriveBayBlockEntity.diskChangeEpoch();
            sleepNetworkDiskEpoch = net.core() != null ? net.core().diskEpoch() : 0;
            return;
        }
        idleSteps = 0;
        sleeping = false;
        sleepWaitStorage = false;

        // Fluid counts at one sixty-second of an item. Example: 1000 fluid and no items gives load
        // 16, which is not light, so the period stays. Below 16 the period doubles up to 20; at 32
        // or more it halves, but it never drops below the interval.
        int load = (moved - fluidMoved) + fluidMoved / 62;
        if (load < LIGHT_LOAD) {
            period = Math.max(interval, Math.min(MAX_LIGHT_TICKS, period * 2));
        } else if (load >= LIGHT_LOAD * 2) {
            period = Math.max(interval, period / 2);
        }
        nextRun = now + period;
        // Called again with true only after something moved this run.
        redstone.allows(hasRedstone, powered, true);

        // The sound is limited to once per 10 ticks, and the extra scurry sound plays on about one
        // run in three.
        if (now - lastSound >= SOUND_COOLDOWN) {
            lastSound = now;
            level.playSound(null, pos, isExport() ? ModSounds.PNEUMATIC_INJECT.get() : ModSounds.VACUUM_SUCTION.get(),
                    SoundSource.BLOCKS, 0.25f, 1.0f);
            if (level.getRandom().nextInt(3) == 0) {
                level.playSound(null, pos, ModSounds.TUBE_SCURRY.get(), SoundSource.BLOCKS, 0.2f, 1.0f);
            }
        }
    }

    /**
     * Rebuilds the cache only when dirty. A non-empty slot counts as a fluid filter when
     * BlockEntities.ghostFluid yields a fluid for it, and as an item filter otherwise.
     */
    private void ensureFilterCache() {
        if (!filterCacheDirty) return;
        boolean items = false;
        boolean fluids = false;
        for (int i = 0; i < FILTER_SLOTS; i++) {
            ItemStack f = filters.getItem(i);
            FluidStack fluid = BlockEntities.ghostFluid(f);
            filterFluids[i] = fluid;
            if (!f.isEmpty()) {
                if (fluid.isEmpty()) items = true;
                else fluids = true;
            }
        }
        hasItemFilter = items;
        hasFluidFilter = fluids;
        filterCacheDirty = false;
    }

    private void doImport(Level level, BlockPos pos, GolemNetwork net, BlockPos target,
                          @Nullable ResourceHandler<ItemResource> items,
                          @Nullable ResourceHandler<FluidResource> fluids) {
        ensureFilterCache();
        boolean noFilters = !hasItemFilter && !hasFluidFilter;
        // With a deny list, items are scanned even if only fluid filters exist, since nothing is
        // denied to them. With no filters at all, everything passes.
        if (items != null && (denyList || noFilters || hasItemFilter)) {
            importItems(level, pos, net, target, items, noFilters);
        }
        if (fluids != null && (denyList || noFilters || hasFluidFilter)) {
            importFluids(net, target, fluids, noFilters);
        }
    }

    /**
     * Each source slot is drained in chunks of at most one stack until the budget runs out.
     * Example: budget 64 and 100 cobblestone give a chunk of 64. The machine wants 10 and the
     * network would store 50 of the other 54, so 60 are accepted and only 60 are really extracted.
     */
    private void importItems(Level level, BlockPos pos, GolemNetwork net, BlockPos target,
                             ResourceHandler<ItemResource> items, boolean noFilters) {
        boolean fuzzy = fuzzy();
        int budget = opItems;
        for (int i = 0; i < items.size() && budget > 0; i++) {
            while (budget > 0) {
                ItemResource r = items.getResource(i);
                int amt = items.getAmountAsInt(i);
                if (r.isEmpty() || amt <= 0) break;
                int takeMax = Math.min(Math.min(budget, amt),
                        Math.max(1, r.getMaxStackSize()));
                ItemStack inSlot = r.toStack(takeMax);
                if (!passesItemImport(inSlot, noFilters, fuzzy)) break;

                int simGot;
                // The simulation transaction is closed without a commit, so the source is left
                // unchanged.
                try (Transaction simTx = Transaction.openRoot()) {
                    simGot = items.extract(i, r, inSlot.getCount(), simTx);
                }
                if (simGot <= 0) break;
                ItemStack sim = r.toStack(simGot);
                int wanted = Math.min(sim.getCount(), net.machineWants(sim));
                // Machine demand is served first. Only the rest is simulated into storage, and
                // accepted adds both.
                ItemStack restSim = net.insertItem(sim.copyWithCount(sim.getCount() - wanted), true, target);
                int accepted = wanted + (sim.getCount() - wanted - restSim.getCount());
                if (accepted <= 0) {
                    // The network refused everything, so an import bus that sleeps after this run
                    // may be woken by a storage change.
                    sleepWaitStorage = true;
                    break;
                }

                int got;
                try (Transaction tx = Transaction.openRoot()) {
                    got = items.extract(i, r, accepted, tx);
                    if (got > 0) tx.commit();
                }
                if (got <= 0) break;
                // Whatever the network does not take goes back into the source, and anything the
                // source also refuses is dropped as an item at the bus.
                ItemStack leftover = net.insertFromMachine(r.toStack(got), target);
                int stored = got - leftover.getCount();
                if (!leftover.isEmpty()) {
                    ItemStack back = Transfers.insertItem(items, leftover, true, false);
                    if (!back.isEmpty()) Block.popResource(level, pos, back);
                }
                budget -= got;
                moved += stored;
                // A shortfall means the network or the slot ran short, so the next slot is tried.
                // A full chunk loops to take more from the same slot.
                if (stored < accepted || got < takeMax) break;
            }
        }
    }

    /**
     * Same simulate, extract and store sequence as importItems, but with one pass per tank. Fluid
     * the network refuses is put back into the source rather than dropped.
     */
    private void importFluids(GolemNetwork net, BlockPos target, ResourceHandler<FluidResource> fluids,
                              boolean noFilters) {
        int budget = opFluid;
        for (int i = 0; i < fluids.size() && budget > 0; i++) {
            FluidResource r = fluids.getResource(i);
            int amt = fluids.getAmountAsInt(i);
            if (r.isEmpty() || amt <= 0) continue;
            FluidStack f = r.toStack(Math.min(budget, amt));
            if (!passesFluidImport(f, noFilters)) continue;

            int simGot;
            try (Transaction simTx = Transaction.openRoot()) {
                simGot = fluids.extract(i, r, f.getAmount(), simTx);
            }
            if (simGot <= 0) continue;
            FluidStack sim = r.toStack(simGot);
            int wanted = Math.min(sim.getAmount(), net.machineWantsFluid(sim));
            int accepted = wanted + net.insertFluid(sim.copyWithAmount(sim.getAmount() - wanted), true, target);
            if (accepted <= 0) {
                sleepWaitStorage = true;
                continue;
            }

            int got;
            try (Transaction tx = Transaction.openRoot()) {
                got = fluids.extract(i, r, accepted, tx);
                if (got > 0) tx.commit();
            }
            if (got <= 0) continue;
            int stored = net.insertFluidFromMachine(r.toStack(got), target);
            if (stored < got) {
                Transfers.insertFluid(fluids, r.toStack(got - stored), false);
            }
            budget -= got;
            moved += stored;
            fluidMoved += stored;
        }
    }

    /**
     * The first item filter that matches decides: allowed for an allow list, refused for a deny
     * list. When none matches, only a deny list lets the stack through. Fluid filter slots are
     * skipped.
     */
    private boolean passesItemImport(ItemStack stack, boolean noFilters, boolean fuzzy) {
        if (noFilters) return true;
        for (int i = 0; i < FILTER_SLOTS; i++) {
            ItemStack f = filters.getItem(i);
            if (!f.isEmpty() && filterFluids[i].isEmpty() && Fuzzy.matches(f, stack, fuzzy)) {
                return !denyList;
            }
        }
        return denyList;
    }

    private boolean passesFluidImport(FluidStack fluid, boolean noFilters) {
        if (noFilters) return true;
        for (int i = 0; i < FILTER_SLOTS; i++) {
            FluidStack ff = filterFluids[i];
            if (!ff.isEmpty() && FluidStack.isSameFluidSameComponents(ff, fluid)) {
                return !denyList;
            }
        }
        return denyList;
    }

    /**
     * Visits filter slots in slotOrder with separate item and fluid budgets. Item slots that found
     * nothing in the network may queue craft requests, which are sent together after the loop.
     */
    private void doExport(Level level, GolemNetwork net, BlockPos target,
                          @Nullable ResourceHandler<ItemResource> items, @Nullable ResourceHandler<FluidResource> fluids) {
        ensureFilterCache();
        int itemBudget = opItems;
        int fluidBudget = opFluid;
        Map<ItemKey, Long> toCraft = null;
        Set<ItemKey> netKeys = null;
        boolean fuzzy = fuzzy();
        BlockEntities.fillSlotOrder(slotOrder, order, next, level.getRandom());
        for (int slot : slotOrder) {
            ItemStack filter = filters.getItem(slot);
            if (filter.isEmpty()) continue;
            FluidStack fluidFilter = filterFluids[slot];
            if (!fluidFilter.isEmpty()) {
                if (fluids == null || fluidBudget <= 0) continue;
                int filled = exportFluidSlot(net, target, fluids, filter, fluidFilter, fluidBudget);
                fluidBudget -= filled;
                moved += filled;
                fluidMoved += filled;
                // Example in mode 1: a move from slot 8 sets next to (8 + 1) % 9 = 0.
                if (filled > 0 && order == 1) {
                    next = (slot + 1) % FILTER_SLOTS;
                    break;
                }
                continue;
            }
            if (items == null || itemBudget <= 0) continue;
            int cap = remainingItemCap(items, filter, itemBudget, fuzzy);
            if (cap <= 0) continue;
            // The network key set is fetched at most once per run, and only when a fuzzy upgrade
            // needs it.
            if (fuzzy && netKeys == null) netKeys = net.listItemsShared().keySet();
            ItemStack want = Fuzzy.plain(filter).copyWithCount(1);
            int slotMoved = exportItemSlot(level, net, target, items, filter, want, cap, fuzzy, netKeys);
            // exportItemSlot returns -1 when the network held none of the wanted item, which
            // counts as zero moved but marks the slot as a craft candidate.
            boolean nothingInNetwork = slotMoved < 0;
            if (nothingInNetwork) slotMoved = 0;
            itemBudget -= slotMoved;
            moved += slotMoved;

            if (slotMoved > 0 && order == 1) {
                next = (slot + 1) % FILTER_SLOTS;
                break;
            }
            if (nothingInNetwork && upgrades.has(UpgradeType.CRAFTING)) {
                ItemKey key = ItemKey.of(want);
                // A craft is queued only if the target would accept one item, the network can
                // craft it, and no craft for this bus and item is already pending. Example: stack
                // size 64, 8 items per operation and cap 20 give an order for 8.
                if (Transfers.insertItem(items, want, true, true).isEmpty()
                        && net.canCraft(key)
                        && !net.busCraftPending(GlobalPos.of(level.dimension(), worldPosition), key)) {
                    if (toCraft == null) toCraft = new LinkedHashMap<>();
                    int perStack = Math.max(1, want.getMaxStackSize());
                    toCraft.put(key, (long) Math.min(perStack, Math.min(itemsPerOperation(), cap)));
                }
            }
        }
        dispatchCraftOrders(level, net, toCraft);
    }

    /**
     * Respects the filter's keep amount. Example: keep 1000 with 400 already present caps the move
     * at 600, or at the budget if that is smaller. It simulates extraction and insertion, moves
     * only the accepted amount, and returns any excess to the network.
     */
    private int exportFluidSlot(GolemNetwork net, BlockPos target, ResourceHandler<FluidResource> fluids,
                                ItemStack filter, FluidStack fluidFilter, int budget) {
        int cap = budget;
        int keep = BusMenu.keep(filter);
        if (keep > 0) {
            long have = countMatchingFluid(fluids, fluidFilter);
            if (have >= keep) return 0;
            cap = (int) Math.min(cap, keep - have);
        }
        FluidStack sim = net.extractFluid(fluidFilter, cap, true, target);
        if (sim.isEmpty()) return 0;
        int accepted = Transfers.insertFluid(fluids, sim, true);
        if (accepted <= 0) return 0;
        FluidStack real = net.extractFluid(fluidFilter, accepted, false, target);
        if (real.isEmpty()) return 0;
        int filled = Transfers.insertFluid(fluids, real, false);
        if (filled < real.getAmount()) {
            net.insertFluid(real.copyWithAmount(real.getAmount() - filled), false, target);
        }
        return filled;
    }

    /**
     * Sums every tank in the target that holds the filter fluid.
     */
    private static long countMatchingFluid(ResourceHandler<FluidResource> fluids, FluidStack fluidFilter) {
        long have = 0;
        for (int t = 0; t < fluids.size(); t++) {
            FluidResource r = fluids.getResource(t);
            int amt = fluids.getAmountAsInt(t);
            if (!r.isEmpty() && amt > 0 && r.matches(fluidFilter)) have += amt;
        }
        return have;
    }

    /**
     * Counts matching items already in the target and returns how many more may be sent. Example:
     * keep 32, 20 present, budget 64 gives 12. A keep of zero or less means no limit.
     */
    private static int remainingItemCap(ResourceHandler<ItemResource> items, ItemStack filter, int budget,
                                        boolean fuzzy) {
        int keep = BusMenu.keep(filter);
        if (keep <= 0) return budget;
        long have = 0;
        for (int s = 0; s < items.size(); s++) {
            ItemResource r = items.getResource(s);
            int amt = items.getAmountAsInt(s);
            if (!r.isEmpty() && amt > 0 && Fuzzy.matches(filter, r.toStack(1), fuzzy)) have += amt;
        }
        return have >= keep ? 0 : (int) Math.min(budget, keep - have);
    }

    /**
     * Scratch state shared by the exportSingleItem calls of one exportItemSlot call; it is reset
     * at the start of each one.
     */
    private int exportMoved;
    private boolean exportFound;
    private boolean exportBlocked;

    // Returns the number of items moved, or -1 if the network held none of the wanted items.
    private int exportItemSlot(Level level, GolemNetwork net, BlockPos target, ResourceHandler<ItemResource> items,
                               ItemStack filter, ItemStack want, int cap, boolean fuzzy,
                               @Nullable Set<ItemKey> netKeys) {
        exportMoved = 0;
        exportFound = false;
        exportBlocked = false;
        exportSingleItem(level, net, target, items, want, cap);
        // With fuzzy matching, other network items that match the filter are tried after the exact
        // item. The exact one is skipped, and the loop stops once the target blocks or the cap is
        // reached.
        if (fuzzy && !exportBlocked && cap - exportMoved > 0 && netKeys != null) {
            for (ItemKey k : Fuzzy.candidates(filter, netKeys, true)) {
                if (k.matches(want)) continue;
                exportSingleItem(level, net, target, items, k.toStack(1), cap);
                if (exportBlocked || cap - exportMoved <= 0) break;
            }
        }
        return exportFound ? exportMoved : -1;
    }

    /**
     * Moves one item type in chunks of at most a stack. The cap is measured against exportMoved,
     * so it is shared across all templates of the slot. Any part of a real extraction the target
     * refuses goes back to the network, or is dropped at the bus if the network refuses too.
     */
    private void exportSingleItem(Level level, GolemNetwork net, BlockPos target, ResourceHandler<ItemResource> items,
                                  ItemStack template, int cap) {
        int maxStack = Math.max(1, template.getMaxStackSize());
        while (cap - exportMoved > 0) {
            int ask = Math.min(cap - exportMoved, maxStack);
            ItemStack sim = net.extractItem(template, ask, true, target);
            if (sim.isEmpty()) return;
            exportFound = true;
            ItemStack restSim = Transfers.insertItem(items, sim, true, true);
            int accepted = sim.getCount() - restSim.getCount();
            if (accepted <= 0) {
                exportBlocked = true;
                return;
            }
            ItemStack real = net.extractItem(template, accepted, false, target);
            if (real.isEmpty()) return;
            int realCount = real.getCount();
            ItemStack rest = Transfers.insertItem(items, real, true, false);
            if (!rest.isEmpty()) {
                ItemStack unreturned = net.insertItem(rest, false, target);
                if (!unreturned.isEmpty()) Block.popResource(level, worldPosition, unreturned);
            }
            exportMoved += realCount - rest.getCount();
            // A chunk smaller than requested means the network or the target ran short, so no
            // further chunk or fuzzy alternative is tried.
            if (accepted < ask) {
                exportBlocked = true;
                return;
            }
        }
    }

    private void dispatchCraftOrders(Level level, GolemNetwork net, @Nullable Map<ItemKey, Long> toCraft) {
        long now = level.getGameTime();
        // The cooldown is measured from the last dispatch attempt, whether or not any order
        // started.
        if (toCraft == null || now - lastCraftRequest < CRAFT_REQUEST_COOLDOWN) return;
        lastCraftRequest = now;
        GlobalPos busPos = GlobalPos.of(level.dimension(), worldPosition);
        for (var e : toCraft.entrySet()) {
            // Stops sending the remaining orders once one is refused because no CPU is free.
            if (BlockEntities.requestCraft(net, busPos, e.getKey(), e.getValue()).type()
                    == GolemNetwork.StartType.NO_CPU) break;
        }
    }

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Filters", filters.createTag(registries));
        tag.put("Upgrades", upgrades.createTag(registries));
        tag.putInt("Priority", priority);
        tag.putInt("Order", order);
        tag.putInt("Next", next);
        tag.putBoolean("DenyList", denyList);
        redstone.save(tag);
    }

    /**
     * Order and next are normalised with floorMod so stored values outside range still index
     * correctly. Both caches are marked dirty directly, since setChanged is not called here.
     */
    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        filters.fromTag(tag.getListOrEmpty("Filters"), registries);
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
        priority = tag.getIntOr("Priority", 0);
        order = Math.floorMod(tag.getIntOr("Order", 0), 3);
        next = Math.floorMod(tag.getIntOr("Next", 0), FILTER_SLOTS);
        denyList = tag.getBooleanOr("DenyList", false);
        redstone.load(tag);
        filterCacheDirty = true;
        upgradesDirty = true;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Serialisation goes through BlockEntities.save, which calls saveTag with a compound tag.
        BlockEntities.save(this, output, this::saveTag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, this::loadTag);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
