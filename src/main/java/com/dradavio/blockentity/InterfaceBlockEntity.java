package com.dradavio.blockentity;

import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModSounds;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.system.CryoSource;
import com.dradavio.system.Fuzzy;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;
import com.dradavio.system.NbtBridge;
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
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.CombinedResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Network interface block. Keeps up to nine configured items or fluids stocked from the network,
 * and pushes anything inserted into its inbox or intake tank into the network.
 *
 * <p>Intake runs whenever something is buffered, retrying after {@value #INTAKE_RETRY} ticks when
 * nothing moved. Restocking runs on the upgrade-dependent interval. When a pass moves nothing it
 * sleeps: for {@value #SATISFIED_TICKS} ticks if every slot is satisfied, otherwise with a doubling
 * backoff (at most {@value #MAX_IDLE_STEPS} doublings, capped at {@value #MAX_IDLE_TICKS} ticks, less
 * with the crafting upgrade) that ends early when the network's storage or disks change. While the
 * network is offline, work is retried no faster than every {@value #OFFLINE_RETRY_TICKS} ticks.
 */
public class InterfaceBlockEntity extends BlockEntity implements Clearable {

    public static final int SLOTS = 9;
    /** Capacity of the intake tank in millibuckets. */
    public static final int TANK = 16000;
    /** Fluids are charged in millibuckets; one unit of a slot's ghost count is one bucket. */
    public static final int MB_PER_BUCKET = 1000;
    /** Largest wanted amount of a fluid slot, in millibuckets. */
    public static final int MAX_FLUID = 256000;
    /** Block event id announcing that the interface moved something. */
    public static final int EVENT_WORK = 1;
    /** Synced data slots: mode, slot-mode mask, 9 fluid levels in 10 mB units, then two 15-bit halves of each slot amount. */
    public static final int DATA_SIZE = 2 + SLOTS * 3;
    public static final int DATA_FLUID = 2;
    public static final int DATA_AMOUNT_LO = DATA_FLUID + SLOTS;
    public static final int DATA_AMOUNT_HI = DATA_AMOUNT_LO + SLOTS;
    /** Minimum ticks between two batches of craft requests. */
    private static final int CRAFT_REQUEST_COOLDOWN = 40;
    private static final int SOUND_COOLDOWN = 12;
    private static final int EVENT_COOLDOWN = 8;
    /** Ticks to wait before retrying intake after nothing could be moved. */
    private static final int INTAKE_RETRY = 5;
    /** Recheck delay once every slot holds its wanted stock. */
    private static final int SATISFIED_TICKS = 200;
    /** Ceiling of the idle backoff while slots stay short. */
    private static final int MAX_IDLE_TICKS = 120;
    /** Maximum number of interval doublings during the idle backoff. */
    private static final int MAX_IDLE_STEPS = 6;
    /** Offline retry no faster than a second, however small the interval upgrades shrink it. */
    private static final int OFFLINE_RETRY_TICKS = 20;

    /** Ghost config slots: the wanted item, or a stack carrying the wanted fluid. */
    private final OwnedContainer config = new OwnedContainer(SLOTS, this, slot -> true) {
        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Ghost stacks may reach 64 whatever the item's own limit. amount() still caps targets
            // at the item's stack size.
            return 64;
        }

        @Override
        public void setChanged() {
            // Any ghost change may change which slots are fluid slots, so the cache is invalidated
            // and the restock woken.
            invalidateConfigCache();
            super.setChanged();
        }
    };
    /** The stocked buffer. */
    private final OwnedContainer stock = new OwnedContainer(SLOTS, this, slot -> true) {
        @Override
        public void setChanged() {
            wakeStock();
            super.setChanged();
        }
    };
    /** Everything imported lands here and ships out on the next cycle. */
    private final OwnedContainer inbox = new OwnedContainer(SLOTS, this, slot -> true) {
        @Override
        public void setChanged() {
            inboxDirty = true;
            nextIntake = 0L; // an import always gets its intake cycle
            super.setChanged();
        }
    };
    private final UpgradeContainer upgrades;
    private final RedstoneControl redstone = new RedstoneControl();

    /** Freshly imported fluids, flushed into the network on the next intake cycle. */
    private final FluidStacksResourceHandler tank = new FluidStacksResourceHandler(1, TANK) {
        @Override
        protected void onContentsChanged(int index, FluidStack previousContents) {
            nextIntake = 0L; // every change opens an intake window (see hasIntake)
            setChanged();
        }
    };
    /** Per-slot wanted amounts: items for item slots, millibuckets for fluid slots; 0 falls back to the ghost count. */
    private final int[] amount = new int[SLOTS];
    /** Per-slot fluid stock. Capacity is the greater of the wanted amount and the current contents. */
    private final FluidStacksResourceHandler fluidStock = new FluidStacksResourceHandler(SLOTS, MAX_FLUID) {
        @Override
        protected int getCapacity(int index, FluidResource resource) {
            // Never below the current contents. After a target is lowered, the surplus stays put
            // until restockFluids returns it.
            return Math.max(wantedFluid(index), getAmountAsInt(index));
        }

        @Override
        protected void onContentsChanged(int index, FluidStack previousContents) {
            wakeStock();
            setChanged();
        }
    };
    /** The interface's mode bits: slot {@code i} is switched to item mode when bit {@code i} is set. */
    private int itemModeMask = 0;
    /** Ghost fluid of each config slot, cached until the config or the mode bits change. */
    private final FluidStack[] cachedFluids = new FluidStack[SLOTS];
    /** Bit {@code i} set when slot {@code i} stocks fluid; cached together with {@link #cachedFluids}. */
    private int fluidSlotMask = 0;
    /** Set by {@link #invalidateConfigCache}. Starts dirty so the first query parses the ghosts. */
    private boolean configCacheDirty = true;

    /** Stock is extract-only, the inbox insert-only. */
    private final ResourceHandler<ItemResource> itemResources = new CombinedResourceHandler<>(
            Transfers.extractOnly(VanillaContainerWrapper.of(stock)),
            Transfers.insertOnly(VanillaContainerWrapper.of(inbox)));
    /**
     * Tank accepts inserts only, fluid stock allows extraction only.
     */
    private final ResourceHandler<FluidResource> fluidResources =
            new CombinedResourceHandler<>(Transfers.insertOnly(tank), Transfers.extractOnly(fluidStock));

    /**
     * Earliest game time for the next intake cycle. {@code 0} means "as soon as something is buffered";
     * a flush that moved nothing pushes it {@link #INTAKE_RETRY} ticks ahead.
     */
    private long nextIntake = 0L;

    /** Whether {@link #inboxHasItems} needs recomputing. */
    private boolean inboxDirty = true;
    private boolean inboxHasItems = false;
    /** Whether {@link #hasRedstone} needs recomputing from the upgrades. */
    private boolean upgradesDirty = true;
    /** The upgrade inventory holds a redstone card (see {@link #upgradesDirty}). */
    private boolean hasRedstone = false;
    /** Earliest game time for the next restock pass. */
    private long nextRestock = 0L;
    /** Consecutive unsatisfied passes that moved nothing. */
    private int idleSteps = 0;
    /** A completed dry pass parked the restock until the network can say otherwise. */
    private boolean stockSleeping = false;
    /** The last parked dry pass had no unresolved shortfall. */
    private boolean stockSatisfied = false;
    /** Epochs observed when the restock went to sleep. */
    private long sleepEpoch = 0L;
    private long sleepNetworkEpoch = 0L;
    private long sleepDiskEpoch = 0L;
    /** Disk epoch of the network core, 0 without a core. */
    private long sleepNetworkDiskEpoch = 0L;
    /** Set when a pass leaves any slot short or any excess unreturned. */
    private boolean stockUnsatisfied = false;
    /** Number of restock passes run. */
    private int restockRuns = 0;
    /**
     * The start value lies far in the past, so the first sound, event or craft request is never
     * held back by a cooldown.
     */
    private long lastSound = -1000L;
    private long lastEvent = -1000L;
    /** Game time of the last batch of craft requests. */
    private long lastCraftRequest = -1000L;
    private long clientLastWork = -1000L;
    private int clientSpeed = 0;

    /** Client-side animation state, with the previous tick's values for interpolation. */
    public float activity, activityPrev, phase, phasePrev, spin, spinPrev;

    public InterfaceBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.INTERFACE.get(), pos, state);
        // Filled so no entry is ever null before the first rebuild.
        Arrays.fill(cachedFluids, FluidStack.EMPTY);
        upgrades = new UpgradeContainer(UpgradeSpec.INTERFACE, this, () -> {
            // A new card may change the speed, redstone or crafting behaviour, so the redstone
            // cache is invalidated and the restock re-armed.
            upgradesDirty = true;
            wakeStock();
            BlockEntities.sendUpdate(this); // speed change retimes the animation
        });
    }

    /** Item handler: extract from the stock, insert into the inbox. */
    public ResourceHandler<ItemResource> itemResources() {
        return itemResources;
    }

    /** Fluid handler: insert into the intake tank, extract from the fluid stock. */
    public ResourceHandler<FluidResource> fluidResources() {
        return fluidResources;
    }

    /** Contents of the intake tank. */
    public FluidStack tankFluid() {
        return Transfers.getFluid(tank, 0);
    }

    public OwnedContainer getConfig() { return config; }
    public OwnedContainer getStock() { return stock; }
    public OwnedContainer getInbox() { return inbox; }
    public UpgradeContainer getUpgrades() { return upgrades; }
    @Override
    public void clearContent() {
        BlockEntities.clearContainers(stock, inbox, upgrades);
    }

    /** Whether slot {@code i} is switched to item mode. */
    public boolean itemMode(int i) {
        return i >= 0 && i < SLOTS && (itemModeMask & (1 << i)) != 0;
    }

    /** Flip the slot's mode, converting its amount to the new unit. */
    public void toggleMode(int i) {
        if (i < 0 || i >= SLOTS) return;
        int mask = itemModeMask ^ (1 << i);
        // Conversion runs before the mask is replaced, with both masks passed in explicitly.
        modesChanged(itemModeMask, mask);
        itemModeMask = mask;
        invalidateConfigCache();
        setChanged();
    }

    /** Ghost fluid of a config stack, or empty. */
    public static FluidStack containedFluid(ItemStack cfg) {
        return BlockEntities.ghostFluid(cfg);
    }

    /**
     * Rebuilds the cached ghost fluids and the fluid-slot mask together, only when the config or
     * the mode bits changed.
     */
    private void ensureConfigCache() {
        if (!configCacheDirty) return;
        int mask = 0;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack cfg = config.getItem(i);
            FluidStack fluid = cfg.isEmpty() ? FluidStack.EMPTY : containedFluid(cfg);
            cachedFluids[i] = fluid;
            // Fluid ghosts always stock fluid; other fluid containers unless switched to item mode.
            if (!cfg.isEmpty() && (FluidGhostItem.is(cfg) || (!itemMode(i) && !fluid.isEmpty()))) {
                mask |= 1 << i;
            }
        }
        fluidSlotMask = mask;
        configCacheDirty = false;
    }

    private FluidStack cachedFluid(int i) {
        ensureConfigCache();
        return cachedFluids[i];
    }

    /** Call after any change of config content or mode bits; also wakes the restock. */
    private void invalidateConfigCache() {
        configCacheDirty = true;
        wakeStock();
    }

    public boolean isStockSleeping() {
        return stockSleeping;
    }

    public int restockRuns() {
        return restockRuns;
    }

    /** Re-arm the restock pass immediately. */
    public void wakeStock() {
        idleSteps = 0;
        nextRestock = 0L;
        stockSleeping = false;
        stockSatisfied = false;
    }

    /** Whether slot {@code i} stocks fluid. */
    public boolean isFluidSlot(int i) {
        if (i < 0 || i >= SLOTS) return false;
        ensureConfigCache();
        return (fluidSlotMask & (1 << i)) != 0;
    }

    /** Fluid currently stocked in slot {@code i}. */
    public FluidStack fluidStock(int i) {
        return i >= 0 && i < SLOTS ? Transfers.getFluid(fluidStock, i) : FluidStack.EMPTY;
    }

    /**
     * Target stock: items for item slots, millibuckets for fluid slots (where an unset amount means
     * the ghost count in buckets). Capped at the max stack size or {@link #MAX_FLUID}.
     */
    public int amount(int i) {
        if (i < 0 || i >= SLOTS) return 0;
        ItemStack cfg = config.getItem(i);
        if (cfg.isEmpty()) return 0;
        if (isFluidSlot(i)) {
            // An unset fluid amount uses the ghost count as buckets, so a ghost of 4 wants 4000
            // mB.
            return Math.min(MAX_FLUID, amount[i] > 0 ? amount[i] : cfg.getCount() * MB_PER_BUCKET);
        }
        return Math.min(cfg.getMaxStackSize(), amount[i] > 0 ? amount[i] : cfg.getCount());
    }

    /** Set the slot's ghost (a single item) and its wanted amount; an empty stack clears the slot. */
    public void setSlot(int i, ItemStack stack, int count) {
        if (i < 0 || i >= SLOTS) return;
        if (stack.isEmpty()) {
            config.setItem(i, ItemStack.EMPTY);
            amount[i] = 0;
        } else {
            config.setItem(i, stack.copyWithCount(1));
            // The ghost is set first, so setAmount clamps in the unit of the new content.
            setAmount(i, count);
        }
        setChanged();
    }

    /** Set the wanted amount, clamped to the slot's unit. */
    public void setAmount(int i, int value) {
        if (i < 0 || i >= SLOTS) return;
        ItemStack cfg = config.getItem(i);
        if (cfg.isEmpty()) {
            amount[i] = 0;
            return;
        }
        // Never stored as 0 once set, because 0 means "use the ghost count".
        amount[i] = isFluidSlot(i)
                ? Math.max(1, Math.min(MAX_FLUID, value))
                : Math.max(1, Math.min(cfg.getMaxStackSize(), value));
        wakeStock();
        setChanged();
    }

    /**
     * Convert stored amounts between items and millibuckets for the fluid-bearing slots whose mode
     * bit changed.
     */
    private void modesChanged(int oldMask, int newMask) {
        for (int i = 0; i < SLOTS; i++) {
            int bit = 1 << i;
            // Only slots that hold a fluid and whose bit flipped are converted. Fluid ghosts
            // always stock fluid, so their unit never changes.
            if ((oldMask & bit) == (newMask & bit) || cachedFluid(i).isEmpty()
                    || FluidGhostItem.is(config.getItem(i))) continue;
            // An unset amount falls back to the ghost count in the old unit: buckets for a fluid
            // slot, items for an item slot. A fluid ghost of 4 with no amount counts as 4000 mB.
            int cur = amount[i] > 0 ? amount[i] : config.getItem(i).getCount()
                    * ((oldMask & bit) == 0 ? MB_PER_BUCKET : 1);
            boolean nowItem = (newMask & bit) != 0;
            // Switching to item mode divides by 1000 and never drops below 1, so 500 mB becomes 1
            // item and 4000 mB becomes 4, capped at the stack size. Switching back multiplies by
            // 1000, so 3 items become 3000 mB.
            amount[i] = nowItem
                    ? Math.max(1, Math.min(config.getItem(i).getMaxStackSize(), cur / MB_PER_BUCKET))
                    : Math.max(1, Math.min(MAX_FLUID, cur * MB_PER_BUCKET));
        }
    }

    /** Millibucket target for a fluid slot, zero otherwise. */
    public int wantedFluid(int i) {
        return isFluidSlot(i) ? amount(i) : 0;
    }

    /** Item target for an item slot — zero for blanks and fluid slots. */
    public int wanted(int i) {
        ItemStack c = config.getItem(i);
        return !c.isEmpty() && !isFluidSlot(i) ? amount(i) : 0;
    }

    public int interval() {
        return BusSpeed.interval(upgrades.count(UpgradeType.SPEED));
    }

    /** Items moved per restock pass. */
    public int itemsPerOperation() {
        return BusSpeed.items(upgrades.count(UpgradeType.SPEED));
    }

    /** Millibuckets moved per restock pass. */
    public int fluidPerOperation() {
        return BusSpeed.fluid(upgrades.count(UpgradeType.SPEED));
    }

    /** Exposes mode, slot-mode mask, 9 fluid levels (10 mB units, capped at 32767), and two 15-bit
     *  halves of each slot amount. */
    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                if (index == 0) return redstone.mode().ordinal();
                if (index == 1) return itemModeMask;
                // Levels go out in 10 mB units, so a full 256000 mB slot reads 25600. That stays
                // under the 32767 cap.
                if (index < DATA_AMOUNT_LO) return Math.min(32767, fluidStock.getAmountAsInt(index - DATA_FLUID) / 10);
                if (index < DATA_AMOUNT_HI) return amount(index - DATA_AMOUNT_LO) & 0x7FFF;
                // Amounts above 15 bits are split across two slots, so each half stays under
                // 32768. For example 256000 is sent as high 7 and low 26624, and 7 * 32768 + 26624
                // restores it.
                return (amount(index - DATA_AMOUNT_HI) >> 15) & 0x7FFF;
            }

            @Override
            public void set(int index, int value) {
                if (index == 0) {
                    redstone.setMode(RedstoneMode.byId(value));
                    wakeStock(); // mode switches (especially into pulse) must never inherit stale sleep
                    setChanged();
                } else if (index == 1) {
                    // Only the nine slot bits survive: 0x1FF, or 511.
                    int mask = value & ((1 << SLOTS) - 1);
                    modesChanged(itemModeMask, mask);
                    itemModeMask = mask;
                    invalidateConfigCache();
                    setChanged();
                }
            }

            @Override
            public int getCount() {
                return DATA_SIZE;
            }
        };
    }

    private boolean hasRedstone() {
        if (upgradesDirty) { // refresh only when an upgrade swap invalidated the cache
            hasRedstone = upgrades.has(UpgradeType.REDSTONE);
            upgradesDirty = false;
        }
        return hasRedstone;
    }

    // ───────────────────────────────── server tick ─────────────────────────────────

    public static void serverTick(Level level, BlockPos pos, BlockState state, InterfaceBlockEntity be) {
        boolean hasRedstone = be.hasRedstone();
        boolean powered = BlockEntities.pollRedstone(level, pos, hasRedstone, be.redstone);
        long time = level.getGameTime();
        boolean pulseMode = hasRedstone && be.redstone.mode() == RedstoneMode.PULSE;
        boolean stockDue;
        if (be.stockSleeping) {
            // Due once the timer expires or storage changed. The storage check is skipped entirely
            // when the timer has already expired.
            stockDue = !(time < be.nextRestock && !be.wokeFromStorageChange(level, pos));
            // A redstone pulse wakes a sleeping restock.
            if (!stockDue && pulseMode && be.redstone.allows(true, powered, false)) {
                be.wakeStock();
                stockDue = true;
            }
        } else {
            // Runs on interval ticks, offset by position.
            stockDue = time >= be.nextRestock && Math.floorMod(time + pos.asLong(), be.interval()) == 0;
        }
        // In pulse mode a due restock also flushes the intake, and a pending intake also restocks.
        boolean intake = (((pulseMode && stockDue) || time >= be.nextIntake) && be.hasIntake());
        // In pulse mode buffered intake forces a restock as well.
        if (pulseMode && intake) stockDue = true;
        if (!intake && !stockDue) return;
        // Redstone is checked only once there is work, so idle ticks skip the poll result.
        if (!be.redstone.allows(hasRedstone, powered, false)) return;
        GolemNetwork network = GolemNetwork.get(level, pos);
        if (!network.isOnline() || !network.isDeviceActive(pos)) {
            // Network unavailable: retry later.
            if (intake) be.nextIntake = time + INTAKE_RETRY;
            if (stockDue) {
                // Offline retries are not a dry pass, so the sleep flags are cleared rather than
                // kept.
                be.stockSleeping = false;
                be.stockSatisfied = false;
                // Offline retries wait the interval, but at least 20 ticks. Interval 5 waits 20,
                // interval 40 waits 40.
                be.nextRestock = time + Math.max(be.interval(), OFFLINE_RETRY_TICKS);
            }
            return;
        }
        int moved = 0;
        if (intake) {
            // Intake has no item budget; the whole inbox may ship in one pass.
            int intakeMoved = be.flushInbox(network, Integer.MAX_VALUE) + be.flushTank(network);
            moved += intakeMoved;
            // Intake backs off only when nothing at all moved. Partial progress retries on the
            // next tick.
            if (intakeMoved == 0) be.nextIntake = time + INTAKE_RETRY;
        }
        if (stockDue) {
            be.stockUnsatisfied = false;
            be.restockRuns++;
            int restockMoved = be.restock(level, network, be.itemsPerOperation()) + be.restockFluids(network);
            moved += restockMoved;
            // Each stock or fluid change above has already called wakeStock. Scheduling runs last
            // so its decision is the one that stands.
            be.updateStockSleep(network, restockMoved, time);
        }
        if (moved > 0) {
            be.redstone.allows(hasRedstone, powered, true);
            be.signalWork(level, pos, state, time);
        }
    }

    private boolean wokeFromStorageChange(Level level, BlockPos pos) {
        // A satisfied sleep ignores storage changes. It ends only on its timer, a pulse, or a
        // local change that calls wakeStock.
        if (!stockSleeping || stockSatisfied) return false;
        long globalEpoch = GolemNetwork.storageEpoch();
        long globalDisk = CopperDriveBayBlockEntity.diskChangeEpoch();
        // Cheap global check first. The stored global epochs are updated right away, so the
        // network is looked up once per global change, not every tick.
        if (globalEpoch == sleepEpoch && globalDisk == sleepDiskEpoch) return false;
        sleepEpoch = globalEpoch;
        sleepDiskEpoch = globalDisk;
        GolemNetwork network = GolemNetwork.get(level, pos);
        long networkDisk = network.core() != null ? network.core().diskEpoch() : 0L;
        // Only a change on this network, or on its core's disks, wakes the restock. Changes
        // elsewhere merely refresh the global marks.
        if (network.networkEpoch() == sleepNetworkEpoch && networkDisk == sleepNetworkDiskEpoch) return false;
        wakeStock();
        return true;
    }

    /** Schedules the next restock: right away after moving something, a long pause when satisfied,
     *  otherwise a doubling backoff that remembers the epochs for an early wake. */
    private void updateStockSleep(GolemNetwork network, int restockMoved, long now) {
        if (restockMoved > 0) {
            idleSteps = 0;
            nextRestock = 0L;
            stockSleeping = false;
            stockSatisfied = false;
            return;
        }
        // A dry pass with no shortfall sleeps 200 ticks without recording epochs.
        if (!stockUnsatisfied) {
            idleSteps = 0;
            stockSleeping = true;
            stockSatisfied = true;
            nextRestock = now + SATISFIED_TICKS;
            return;
        }
        // Capping the steps at six keeps the shift at 64 times the interval at most.
        idleSteps = Math.min(MAX_IDLE_STEPS, idleSteps + 1);
        int interval = interval();
        int maxIdle = upgrades.has(UpgradeType.CRAFTING) ? 40 : MAX_IDLE_TICKS;
        // Backoff grows as interval << idleSteps, at least one interval and at most the cap. With
        // interval 5 the pauses run 10, 20, 40, 80, then 120 for good; with the crafting upgrade
        // they stop at 40. If the interval itself exceeds the cap, the interval wins.
        nextRestock = now + Math.max(interval, Math.min(maxIdle, interval << idleSteps));
        stockSleeping = true;
        stockSatisfied = false;
        sleepEpoch = GolemNetwork.storageEpoch();
        sleepNetworkEpoch = network.networkEpoch();
        sleepDiskEpoch = CopperDriveBayBlockEntity.diskChangeEpoch();
        sleepNetworkDiskEpoch = network.core() != null ? network.core().diskEpoch() : 0L;
    }

    /** Tells clients about the work (for the animation) and plays the sound, each rate-limited. */
    private void signalWork(Level level, BlockPos pos, BlockState state, long now) {
        if (now - lastEvent >= EVENT_COOLDOWN) {
            lastEvent = now;
            level.blockEvent(pos, state.getBlock(), EVENT_WORK, upgrades.count(UpgradeType.SPEED));
        }
        if (now - lastSound >= SOUND_COOLDOWN) {
            lastSound = now;
            level.playSound(null, pos, ModSounds.VACUUM_SUCTION.get(), SoundSource.BLOCKS, 0.18f, 1.2f);
        }
    }

    private boolean hasIntake() {
        if (inboxDirty) {
            // The inbox is rescanned only after it changed. The tank amount is read directly on
            // every call.
            inboxHasItems = !inbox.isEmpty();
            inboxDirty = false;
        }
        return inboxHasItems || tank.getAmountAsInt(0) > 0;
    }

    /** Pushes inbox items into the network, up to {@code budget}. Returns how many were accepted;
     *  zero makes the caller back off. */
    private int flushInbox(GolemNetwork network, int budget) {
        int moved = 0;
        for (int i = 0; i < SLOTS && budget > 0; i++) {
            ItemStack in = inbox.getItem(i);
            if (in.isEmpty()) continue;
            int send = Math.min(budget, in.getCount());
            // Sends a copy, and removes from the inbox only what the network stored.
            ItemStack leftover = network.insertFromMachine(in.copyWithCount(send));
            int stored = send - leftover.getCount();
            if (stored > 0) {
                in.shrink(stored);
                // The shrink happens in place, so setChanged is called by hand. That also clears
                // nextIntake, so a successful flush keeps intake running every tick.
                inbox.setChanged();
                moved += stored;
                budget -= stored;
            }
        }
        return moved;
    }

    /** Pushes the intake tank into the network and removes only what was stored. */
    private int flushTank(GolemNetwork network) {
        FluidStack f = tankFluid();
        if (f.isEmpty()) return 0;
        int stored = network.insertFluidFromMachine(f.copy(), null);
        if (stored > 0) {
            // Keep whatever the network did not take.
            int left = Math.max(0, f.getAmount() - stored);
            tank.set(0, left == 0 ? FluidResource.EMPTY : tank.getResource(0), left);
        }
        return stored;
    }

    /** Returns off-target fluid to the network, then tops fluid slots up within the per-pass budget. */
    private int restockFluids(GolemNetwork network) {
        int moved = 0;
        int budget = fluidPerOperation();
        for (int i = 0; i < SLOTS; i++) {
            FluidStack have = fluidStock(i);
            FluidStack want = isFluidSlot(i) ? cachedFluid(i) : FluidStack.EMPTY;
            if (!have.isEmpty()) {
                // For the wanted fluid only the amount above target is surplus. Any other fluid is
                // surplus in full.
                int excess = !want.isEmpty() && FluidStack.isSameFluidSameComponents(want, have)
                        ? have.getAmount() - wantedFluid(i)
                        : have.getAmount();
                if (excess > 0) {
                    int back = network.insertFluid(have.copyWithAmount(excess), false);
                    // Cryo fluid the network refuses is discarded.
                    if (back < excess && CryoSource.is(have)) back = excess;
                    if (back > 0) {
                        int rem = Math.max(0, have.getAmount() - back);
                        fluidStock.set(i, rem == 0 ? FluidResource.EMPTY : FluidResource.of(have), rem);
                        moved += back;
                    }
                    if (back < excess) stockUnsatisfied = true;
                }
            }
            if (want.isEmpty()) continue;
            have = fluidStock(i);
            // Foreign fluid the network would not take back blocks this slot until it is gone.
            if (!have.isEmpty() && !FluidStack.isSameFluidSameComponents(want, have)) {
                stockUnsatisfied = true;
                continue;
            }
            int need = wantedFluid(i) - have.getAmount();
            if (need <= 0) continue;
            // The budget is shared by all slots and also counts fluid returned above. A large
            // return can leave nothing for topping up.
            if (budget - moved <= 0) { stockUnsatisfied = true; continue; }
            FluidStack got = network.extractFluid(want, Math.min(need, budget - moved), false);
            if (!got.isEmpty()) {
                fluidStock.set(i, FluidResource.of(got), have.getAmount() + got.getAmount());
                moved += got.getAmount();
            }
            if (got.getAmount() < need) stockUnsatisfied = true;
        }
        return moved;
    }

    /**
     * Returns off-target items to the network and tops item slots up, moving at most {@code budget}
     * items per pass. Missing items may be queued for crafting.
     */
    private int restock(Level level, GolemNetwork network, int budget) {
        int moved = 0;
        Map<ItemKey, Long> toCraft = null;
        boolean fuzzy = upgrades.has(UpgradeType.FUZZY);
        // Network listing for fuzzy lookups, fetched at most once per pass.
        Set<ItemKey> netKeys = null;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack cfg = config.getItem(i);
            // Excess goes back first, and whatever it returns counts against this pass's budget.
            moved += returnExcessItem(network, i, cfg, fuzzy);
            if (cfg.isEmpty() || isFluidSlot(i)) continue;
            ItemStack have = stock.getItem(i);
            if (!have.isEmpty() && !Fuzzy.matches(cfg, have, fuzzy)) { stockUnsatisfied = true; continue; }
            // The target is capped by the stack size of what is actually held, which can differ
            // from the ghost under fuzzy matching.
            int target = have.isEmpty() ? wanted(i) : Math.min(wanted(i), have.getMaxStackSize());
            int need = target - have.getCount();
            if (need <= 0) continue;
            if (budget - moved <= 0) { stockUnsatisfied = true; continue; }
            // Empty slots ask for the configured item, partly filled ones for more of what they hold.
            ItemStack plain = Fuzzy.plain(cfg).copyWithCount(1);
            int ask = Math.min(need, budget - moved);
            // A partly filled slot asks for more of exactly what it holds, so one slot never mixes
            // fuzzy variants.
            ItemStack got = network.extractItem(have.isEmpty() ? plain : have.copyWithCount(1), ask, false);
            // The fuzzy fallback applies only to empty slots. The network listing is fetched the
            // first time it is needed and reused for the rest of the pass.
            if (got.isEmpty() && fuzzy && have.isEmpty()) {
                if (netKeys == null) netKeys = network.listItemsShared().keySet();
                got = extractFirstFuzzy(network, cfg, netKeys, ask);
            }
            if (got.isEmpty()) {
                stockUnsatisfied = true;
                // The whole shortfall is queued for crafting, not just the budget-limited ask.
                toCraft = queueMissingCraft(network, plain, need, toCraft);
                continue;
            }
            // grow changes the stack in place, so setChanged is called by hand. That also re-arms
            // the restock.
            if (have.isEmpty()) stock.setItem(i, got); else { have.grow(got.getCount()); stock.setChanged(); }
            moved += got.getCount();
            if (got.getCount() < need) stockUnsatisfied = true;
        }
        dispatchCraftOrders(level, network, toCraft);
        return moved;
    }

    private int returnExcessItem(GolemNetwork network, int slot, ItemStack cfg, boolean fuzzy) {
        ItemStack have = stock.getItem(slot);
        if (have.isEmpty()) return 0;
        // A matching stack keeps up to its target. A blank, fluid-mode or non-matching slot
        // returns everything it holds.
        int excess = !cfg.isEmpty() && !isFluidSlot(slot) && Fuzzy.matches(cfg, have, fuzzy)
                ? have.getCount() - Math.min(wanted(slot), have.getMaxStackSize())
                : have.getCount();
        if (excess <= 0) return 0;
        ItemStack rest = network.insertItem(have.copyWithCount(excess), false);
        int returned = excess - rest.getCount();
        if (returned > 0) {
            have.shrink(returned);
            stock.setItem(slot, have.isEmpty() ? ItemStack.EMPTY : have);
        }
        if (returned < excess) stockUnsatisfied = true;
        return returned;
    }

    /** Extracts the first listed network variant that matches a fuzzy config, or returns empty. */
    private static ItemStack extractFirstFuzzy(GolemNetwork network, ItemStack cfg, Set<ItemKey> netKeys, int ask) {
        for (ItemKey k : Fuzzy.candidates(cfg, netKeys, true)) {
            // Asks for at least one and never more than one stack of that variant.
            int limit = Math.min(ask, Math.max(1, k.stack().getMaxStackSize()));
            ItemStack got = network.extractItem(k.toStack(1), limit, false);
            if (!got.isEmpty()) return got;
        }
        return ItemStack.EMPTY;
    }

    /** Queues a craft of a missing item when the crafting upgrade is installed, the network can craft
     *  it and no craft for this interface is already pending. */
    @Nullable
    private Map<ItemKey, Long> queueMissingCraft(GolemNetwork net, ItemStack plain, int need,
                                      @Nullable Map<ItemKey, Long> pending) {
        ItemKey key = ItemKey.of(plain);
        // The world may be unset, in which case the network's world supplies the dimension.
        GlobalPos busPos = GlobalPos.of((level != null ? level : net.level()).dimension(), worldPosition);
        if (upgrades.has(UpgradeType.CRAFTING) && net.canCraft(key) && !net.busCraftPending(busPos, key)) {
            if (pending == null) pending = new LinkedHashMap<>(); // at most one entry per slot
            pending.merge(key, (long) need, Long::sum);
        }
        return pending;
    }

    /** Sends the craft orders queued by {@link #queueMissingCraft}, at most once per
     *  {@link #CRAFT_REQUEST_COOLDOWN} ticks; stops at the first order that finds no free CPU. */
    private void dispatchCraftOrders(Level level, GolemNetwork net, @Nullable Map<ItemKey, Long> pending) {
        long now = level.getGameTime();
        if (pending == null) return;
        // Orders collected during the cooldown are not kept. The map is local and the next pass
        // rebuilds it.
        if (now - lastCraftRequest < CRAFT_REQUEST_COOLDOWN) return;
        lastCraftRequest = now;
        GlobalPos busPos = GlobalPos.of(level.dimension(), worldPosition);
        for (var e : pending.entrySet()) {
            // Later orders are skipped once no crafting CPU is free. They are queued again on a
            // later pass.
            if (BlockEntities.requestCraft(net, busPos, e.getKey(), e.getValue()).type() == GolemNetwork.StartType.NO_CPU) {
                break;
            }
        }
    }

    // ───────────────────────────────── client ─────────────────────────────────

    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == EVENT_WORK) {
            if (level != null && level.isClientSide()) {
                clientLastWork = level.getGameTime();
                clientSpeed = param; // the speed upgrades that just ran set the tempo
            }
            return true; // consumed on both sides
        }
        return super.triggerEvent(id, param);
    }

    /** Ease the animation toward the work target and advance spin/phase at the current tempo. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, InterfaceBlockEntity be) {
        // Activity aims for 1 for 30 ticks after reported work and eases 8% of the gap per tick.
        float target = be.sinceWork(level.getGameTime()) < 30L ? 1f : 0f;
        be.activityPrev = be.activity;
        be.activity += (target - be.activity) * 0.08f;

        // Two speed upgrades give tempo 2.2 and a spin of 28 degrees per tick at full activity.
        float tempo = 1.0f + 0.6f * be.clientSpeed;
        be.phasePrev = be.phase;
        // At tempo 1 and full activity one bob cycle takes 24 ticks.
        be.phase += be.activity * tempo * (float) (Math.PI / 12.0);   // vertical bob
        be.spinPrev = be.spin;
        be.spin += be.activity * (10f + 9f * be.clientSpeed);      // roller rotation (deg/tick)
    }

    /** How many ticks ago the server last reported work. */
    public long sinceWork(long now) { return now - clientLastWork; }

    public int clientSpeed() { return clientSpeed; }

    // ───────────────────────────────── sync ─────────────────────────────────

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Only what the client needs to animate: tempo. Buffers + config come via menuData when a GUI
        // is open.
        tag.putInt("Speed", upgrades.count(UpgradeType.SPEED));
        return tag;
    }

    /** Read tag: reading the speed puts the animation on the correct tempo. */
    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        clientSpeed = tag.getIntOr("Speed", 0);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ───────────────────────────────── NBT ─────────────────────────────────

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Config", config.createTag(registries));
        tag.put("Stock", stock.createTag(registries));
        tag.put("Inbox", inbox.createTag(registries));
        tag.put("Upgrades", upgrades.createTag(registries));
        tag.put("Tank", NbtBridge.saveTank(tank, registries));
        BlockEntities.saveFluidSlots(tag, "FluidStock", fluidStock, registries);
        tag.putInt("ItemModes", itemModeMask);
        tag.putIntArray("Amounts", amount);
        redstone.save(tag);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        config.fromTag(tag.getListOrEmpty("Config"), registries);
        stock.fromTag(tag.getListOrEmpty("Stock"), registries);
        inbox.fromTag(tag.getListOrEmpty("Inbox"), registries);
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
        // The loaded upgrades may differ, so the redstone card is looked up again.
        upgradesDirty = true;
        NbtBridge.loadTank(tank, registries, tag.getCompoundOrEmpty("Tank"));
        BlockEntities.loadFluidSlots(tag, "FluidStock", fluidStock, registries);
        // The mode bits must be loaded before the cache is invalidated and before migration,
        // because both decide which slots are fluid slots.
        itemModeMask = tag.getIntOr("ItemModes", 0);
        invalidateConfigCache(); // cached fluid identities must not survive the ghost content under them
        // A missing array reads as empty. Short arrays leave the remaining slots at 0, and entries
        // past the ninth are ignored.
        int[] am = tag.getIntArray("Amounts").orElse(new int[0]);
        Arrays.fill(amount, 0);
        System.arraycopy(am, 0, amount, 0, Math.min(am.length, SLOTS));
        // Migrate ghosts whose stack size held the wanted count: lift the count into `amount` and
        // reset the ghost to a single item.
        boolean migrated = false;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack cfg = config.getItem(i);
            // A stored amount of zero with a ghost count above one marks an old save. amount(i)
            // reads the count before the ghost is cut to one, and fluid slots multiply it by 1000.
            if (amount[i] == 0 && cfg.getCount() > 1) {
                amount[i] = amount(i);
                // This writes the list directly and skips setChanged, so the cache is invalidated
                // by hand below.
                config.getItems().set(i, cfg.copyWithCount(1));
                migrated = true;
            }
        }
        if (migrated) invalidateConfigCache();
        redstone.load(tag);
    }

    @Override
    protected void saveAdditional(ValueOutput output) { super.saveAdditional(output); BlockEntities.save(this, output, this::saveTag); }

    @Override
    protected void loadAdditional(ValueInput input) { super.loadAdditional(input); BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag); }

    @Override
    public void handleUpdateTag(ValueInput input) { BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag); }

    @Override
    public void onDataPacket(Connection net, ValueInput input) { handleUpdateTag(input); }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
