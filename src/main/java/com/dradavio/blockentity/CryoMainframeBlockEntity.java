/*
 * Runs a multiblock crafting mainframe whose crafting cores come from the calculator items
 * installed in it. Each calculator yields a configured number of Core objects, and each Core holds
 * at most one CraftingJob and serves the network as a CraftingCpu. The server tick checks the
 * structure every 20 ticks and runs tickCycle every 4. A cycle first ticks the cores' own jobs,
 * then lends idle cores to network jobs that want help, filling two display shelves and updating
 * the boost and active flags. Client updates are throttled by comparing live state with the values
 * last written in getUpdateTag. Clients read those tags into the client fields that drive the
 * door, head and spin animation.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.CryoMainframeBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.crafting.CraftingCpu;
import com.dradavio.crafting.CraftingJob;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModSounds;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;
import com.dradavio.system.MainframeStructure;
import com.dradavio.system.NbtBridge;
import com.dradavio.upgrade.RedstoneControl;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Clearable is met by clearContent, which drops core jobs without refunding them and empties both
 * containers.
 */
public class CryoMainframeBlockEntity extends BlockEntity implements Clearable {

    /**
     * Each slot holds at most one calculator, because the container's max stack size is 1.
     */
    public static final int CALC_SLOTS = 12;

    /**
     * Accepts only the cryo calculator item. Any change calls syncCores(true), so removing a
     * calculator removes cores from the tail and refunds their jobs.
     */
    private final OwnedContainer calculators = new OwnedContainer(CALC_SLOTS, this,
            s -> s.is(ModBlocks.CRYO_CALCULATOR.get().asItem())) {
        @Override public int getMaxStackSize() { return 1; }
        @Override public void setChanged() { super.setChanged(); syncCores(true); }
    };
    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.MAINFRAME, this);
    private final RedstoneControl redstone = new RedstoneControl();
    public static final int EVENT_VIEWERS = 1;

    /** Ticks the boost visual is held after a tick that finished more than one execution. */
    private static final int BOOST_HOLD = 60;

    private final ViewerTracker viewerTracker = new ViewerTracker();

    /** Open/close animation driver. */
    public float doors, doorsPrev;
    /** Copied from {@link #animation} each client tick. */
    public float spin, spinPrev;
    /** Copied from {@link #animation} each client tick. */
    public float foreman, foremanPrev;
    public int visualWorkTimer = 0;
    public final float[][] golemSmooth = new float[3][6];

    /** Atlant head rotations per shelf, updated on the client. */
    public final float[][] heads = { {0, 0}, {0, 0} };
    /**
     * Previous-tick copy of heads for interpolation; clientTick copies it just before re-tracking
     * each head while formed.
     */
    public final float[][] headsPrev = { {0, 0}, {0, 0} };

    /**
     * Core i always sits at list position i, because syncCores only adds or removes at the tail.
     * saveTag and loadTag rely on this to match jobs to cores by index.
     */
    private final List<Core> cores = new ArrayList<>();

    /** True while online, allowed and working on an own job or helping recently. */
    private boolean active;  

    /**
     * The sent* flags are the values last written into an update tag, and summaryChanged compares
     * against them.
     */
    private boolean boosted, sentActive, sentBoosted;

    /**
     * Game-time deadlines. boostUntil becomes time + 60 when a tick finishes more than one
     * execution. helpUntil becomes time + 20 after a lend that makes progress, so the mainframe
     * stays active for 20 ticks after helping.
     */
    private long boostUntil, helpUntil;
    /**
     * Starts at -100 so the first 10-tick throttle in summaryChanged passes right away, since time
     * - (-100) >= 10.
     */
    private long lastSync = -100;
    /**
     * Starts at -1 so the first comparison differs from any real count and forces an initial sync.
     */
    private int sentCores = -1, sentBusy = -1, sentCalcs = -1, sentWorkers = -1;
    @Nullable private Item sentItem0, sentItem1;

    /** Display shelves; see {@link VisualHold}. */
    private final VisualHold[] holds = { new VisualHold(), new VisualHold() };

    /**
    * One crafting core; cores are ticked in {@link #tickCycle}.
    */
    public final class Core implements CraftingCpu {
        /**
         * Position in cores; core() reports index + 1, so cores are numbered from 1 outside this
         * class.
         */
        private final int index;
        @Nullable private CraftingJob job;

        Core(int index) { this.index = index; }

        @Override @Nullable public CraftingJob getJob() { return job; }

        /**
         * Replaces any current job without refunding it, then marks dirty and sends a client
         * update at once.
         */
        @Override public void startJob(CraftingJob newJob) {
            this.job = newJob;
            setChanged();
            syncNow();
        }

        /**
         * Does nothing on the client or when idle; otherwise it refunds, which always clears the
         * job.
         */
        @Override public void cancelJob() {
            if (job == null || level == null || level.isClientSide()) {
                return;
            }
            refund();
            setChanged();
            syncNow();
        }

        /** Refunds the job through the network on the server. Always clears {@link #job}. */
        private void refund() {
            if (job == null || level == null || level.isClientSide()) {
                job = null;
                return;
            }
            // Uses the network at the mainframe's current position with factor 1.0, unlike the 0.5
            // passed when the block is removed.
            GolemNetwork net = GolemNetwork.get(level, worldPosition);
            CraftingCpus
                    .refundAndDrop(level, worldPosition, job, net, 1.0);
            job = null;
        }

        /** How much of an item this core's job still needs. */
        @Override public long wants(ItemKey key) {
            return job == null ? 0 : job.wants(key);
        }

        @Override
        public ItemStack absorb(ItemStack stack, @Nullable GlobalPos provider) {
            // With no job the whole stack comes back, meaning nothing was taken.
            if (job == null) return stack;
            ItemStack rest = job.absorb(stack, provider);
            // Marks dirty only when something was absorbed; for example, 16 offered and 10
            // returned means 6 taken.
            if (rest.getCount() != stack.getCount()) setChanged();
            return rest;
        }

        @Override
        public int absorbFluid(FluidStack fluid, @Nullable GlobalPos provider) {
            // Amount taken from the fluid; zero without a job, and the entity is marked dirty only
            // when it is positive.
            int n = job == null ? 0 : job.absorbFluid(fluid, provider);
            if (n > 0) {
                setChanged();
            }
            return n;
        }

        @Override
        public boolean isRemoved() {
            // A core dropped from cores by syncCores reports itself removed even while the block
            // entity still exists, so holders stop feeding a stale core.
            return CryoMainframeBlockEntity.this.isRemoved()
                    || !cores.contains(this);
        }

        /** Only when formed and not under redstone control. */
        @Override
        public boolean acceptsHelp() {
            return formed() && !upgrades.has(UpgradeType.REDSTONE);
        }

        @Override public BlockPos cpuPos() { return worldPosition; }
        @Override public @Nullable Level cpuLevel() { return getLevel(); }
        @Override public int core() { return index + 1; }
        @Override public int getWorkers() { return workersPerCore(); }
        @Override public int getCoprocessors() {
            // For example, 2 SPEED upgrades with a multiplier of 3 give 6 coprocessors.
            return upgrades.count(UpgradeType.SPEED) * coprocessorMultiplier();
        }

        /** Runs only when formed and active on the network. */
        @Override
        public boolean canRun(GolemNetwork net) {
            Level l = cpuLevel();
            return formed() && l != null
                    && net.isDeviceActive(l, worldPosition);
        }
    }

    public CryoMainframeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRYO_MAINFRAME.get(), pos, state);
    }

    public OwnedContainer getCalculators() { return calculators; }
    public UpgradeContainer getUpgrades() { return upgrades; }
    public List<Core> cores() { return cores; }

    /** Whether the multiblock is formed. */
    public boolean formed() {
        // False when the state lacks the FORMED property, for example after the block was
        // replaced.
        BlockState s = getBlockState();
        return s.hasProperty(CryoMainframeBlock.FORMED)
                && s.getValue(CryoMainframeBlock.FORMED);
    }

    /**
     * Counts non-empty slots; with a stack limit of 1 this equals the number of calculators.
     */
    public int calculatorCount() {
        int n = 0;
        for (int i = 0; i < calculators.getContainerSize(); i++) {
            if (!calculators.getItem(i).isEmpty()) {
                n++;
            }
        }
        return n;
    }


    /**
     * Read from config on each call; the core target is calculators times this value.
     */
    public static int coresPerCalculator() {
        return GolemConfig.MAINFRAME_CORES_PER_CALCULATOR.get();
    }


    public static int coprocessorMultiplier() {
        return GolemConfig.MAINFRAME_COPROCESSOR_MULTIPLIER.get();
    }

    /** One base worker plus four per effective coprocessor. */
    public int workersPerCore() {
        // For example, 2 SPEED upgrades with a multiplier of 3 give 1 + 4 * 2 * 3 = 25 workers.
        return 1 + 4 * upgrades.count(UpgradeType.SPEED)
                * coprocessorMultiplier();
    }

    public boolean isBoosted() { return boosted; }

    public int busyCores() {
        int n = 0;
        for (Core c : cores) {
            if (c.job != null) {
                n++;
            }
        }
        return n;
    }

    /** Matches the core count to the installed calculators; removed cores may refund their jobs. */
    private void syncCores(boolean refund) {
        // For example, 3 calculators at 2 cores each give a target of 6, so a list of 8 loses the
        // cores at indexes 7 and then 6. Without refund, the jobs of removed cores are simply
        // discarded. The network cache is cleared only on the server and only when the size
        // changed.
        int target = calculatorCount() * coresPerCalculator();
        boolean changed = cores.size() != target;
        while (cores.size() < target) {
            cores.add(new Core(cores.size()));
        }
        while (cores.size() > target) {
            Core gone = cores.remove(cores.size() - 1);
            if (gone.job != null && refund) {
                gone.refund();
            }
        }
        if (changed && level != null && !level.isClientSide()) {
            GolemNetwork.clearCache();
        }
    }

    /**
     * Six values for the menu. Only index 0, the redstone mode, is writable, mapped through
     * RedstoneMode.byId; the rest are derived on each read.
     */
    public ContainerData menuData() {
        return new ContainerData() {
            @Override public int get(int index) {
                return switch (index) {
                    case 0 -> redstone.mode().ordinal();
                    case 1 -> cores.size();
                    case 2 -> busyCores();
                    case 3 -> workersPerCore();
                    case 4 -> calculatorCount();
                    case 5 -> coprocessorMultiplier();
                    default -> 0;
                };
            }

            @Override public void set(int index, int value) {
                if (index == 0) {
                    redstone.setMode(RedstoneMode.byId(value));
                    setChanged();
                }
            }

            @Override public int getCount() { return 6; }
        };
    }


    /** @see ViewerTracker */
    public int viewers() { return viewerTracker.viewers(); }

    /**
     * The sound callback is handed to ViewerTracker, which decides whether and when it plays.
     */
    public void startOpen() {
        viewerTracker.open(this, () -> {
            level.playSound(null, worldPosition, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.7F, 1.3F);
            level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6F, 1.6F);
        });
    }

    public void stopOpen() {
        viewerTracker.close(this, () -> level.playSound(null, worldPosition, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.7F, 1.3F));
    }

    /**
     * The viewer tracker gets the first chance at each block event; anything it does not handle
     * falls through to the default.
     */
    @Override public boolean triggerEvent(int id, int param) {
        return viewerTracker.handleEvent(id, param) || super.triggerEvent(id, param);
    }

    /** Refund jobs and drop everything when the block is removed. */
    public void dropContents() {
        // Jobs are refunded at factor 0.5 through the network found around the removed position.
        // They are nulled before the containers are emptied, so any core resync cannot refund them
        // a second time.
        if (level == null || level.isClientSide()) return;
        GolemNetwork refundTo = GolemNetwork.aroundRemoved(level, worldPosition);
        for (Core c : cores) {
            if (c.job != null) {
                CraftingCpus
                        .refundAndDrop(level, worldPosition, c.job, refundTo, 0.5);
                c.job = null;
            }
        }
        // Drop calculators and upgrades.
        double x = worldPosition.getX() + 0.5;
        double y = worldPosition.getY() + 0.5;
        double z = worldPosition.getZ() + 0.5;
        dropContainer(calculators, x, y, z);
        dropContainer(upgrades, x, y, z);
        cores.clear();
    }

	@Override
	public void clearContent() { 
		for (Core c : cores) {
			c.job = null;
		}
		cores.clear();
		BlockEntities.clearContainers(calculators, upgrades);
	}

    /**
     * Each non-empty slot is taken out of the container and spawned as an item entity at the given
     * point.
     */
    private void dropContainer(Container container, double x, double y, double z) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (!container.getItem(i).isEmpty()) {
                Containers.dropItemStack(
                		level, x, y, z, container.removeItemNoUpdate(i));
            }
        }
    }

    // Server tick: structure + cycle


    public static void serverTick(Level level, BlockPos pos, BlockState state, CryoMainframeBlockEntity be) {
    	// Adding pos.asLong() staggers the 20-tick and 4-tick schedules between mainframes at
    	// different positions.
    	long time = level.getGameTime();
    	if ((time + pos.asLong()) % 20 == 0) {
    	    be.checkStructure(level, pos, state.getValue(CryoMainframeBlock.FACING));
    	}
    	boolean hasRedstone = be.upgrades.has(UpgradeType.REDSTONE);
        // Redstone is polled every tick, while the cycle runs only every fourth tick.
        boolean powered = BlockEntities.pollRedstone(
        		level, pos, hasRedstone, be.redstone);
        // Captured before the cycle so a change in active forces a sync below.
        boolean wasActive = be.active;
        boolean needSync = false;
        // The crafting cycle runs every 4 ticks.
        if ((time + pos.asLong()) % 4 == 0) {
        	needSync = be.tickCycle(level, pos, hasRedstone, powered, time);
        }
        // Boost shows only while active or while no own job is running.
        boolean boostedNow = time < be.boostUntil && (be.active || be.busyCores() == 0);
        if (boostedNow != be.boosted || wasActive != be.active) {
	        be.boosted = boostedNow;
	        needSync = true;
        }
        // A shelf whose hold just ended needs a sync so clients stop showing its item.
        for (VisualHold h : be.holds) {
        	needSync |= h.ended(time);
        }
        if (needSync) {
        	be.syncNow();
        }
    }

    /**
    * Skipped while any cell is unloaded, so unloading never breaks the structure.
    */
    private void checkStructure(Level level, BlockPos pos, Direction facing) {
        // Forms or disassembles only when the FORMED state and the structure check disagree.
        if (!BlockEntities.allLoaded(level, MainframeStructure.CELLS.length,
        		i -> MainframeStructure.cellPos(pos, facing, i))) {
            return;
        }
        boolean valid = MainframeStructure.valid(level, pos, facing);
        if (formed() && !valid) {
            MainframeStructure.disassemble(level, pos, facing, null);
        } else if (!formed() && valid) {
            MainframeStructure.form(level, pos, facing);
        }
    }

    /**
     * One cycle: ticks the own cores' jobs, then lends idle cores to network jobs
     * that want help. Returns whether clients need an update.
     */
    private boolean tickCycle(Level level, BlockPos pos, boolean hasRedstone,
       boolean powered, long time) {
        boolean hasOwnJob = busyCores() > 0;
        // For example, a formed mainframe with idle cores and a redstone upgrade cannot work, so
        // active drops to false.
        boolean canWork = formed() && (hasOwnJob
                // With a redstone upgrade, idle cores are not lent out.
                || !cores.isEmpty() && !hasRedstone);
        if (!canWork) {
            active = false;
            return summaryChanged(time);
        }
        GolemNetwork net = GolemNetwork.get(level, pos);
        boolean ok = net.isOnline() && net.isDeviceActive(pos);
        // The third argument is true only when the network is usable and an own job exists.
        boolean allowed = redstone.allows(hasRedstone, powered, ok && hasOwnJob);
        int workers = workersPerCore();
        // Scratch state is reset every cycle so shelves are handed out again from 0.
        cycleShelf = 0;
        cycleClicked = false; cycleNeedSync = false;
        tickOwnCores(level, net, ok, allowed, workers, time);
        // Lending needs a usable network and no redstone upgrade, matching acceptsHelp.
        if (ok && !hasRedstone) {
            lendIdleCores(net, workers, time);
        }
        if (cycleClicked) {
            level.playSound(null, pos, ModSounds.RELAY_CLICK.get(),
                    SoundSource.BLOCKS, 0.3F, 1.0F);
        }
        if (hasOwnJob) setChanged();

        // Helping counts as active until helpUntil, even without an own job.
        active = ok && allowed && (busyCores() > 0 || time < helpUntil);
        return cycleNeedSync || summaryChanged(time);
    }

    /** Per-cycle scratch state for {@link #tickCycle}. */
    private int cycleShelf;
    private boolean cycleClicked, cycleNeedSync;

    /** Own cores: each busy core takes the next free display shelf. */
    private void tickOwnCores(Level level, GolemNetwork net, boolean ok, boolean allowed, int workers, long time) {
        for (Core core : cores) {
            CraftingJob job = core.job;
            if (job == null) continue;
            // Only the first two busy cores get a shelf; the rest get -1. Shelves are claimed
            // before the ok check, so items still show while offline.
            int myShelf = cycleShelf < holds.length ? cycleShelf++ : -1;
            if (myShelf >= 0 && holds[myShelf].show(job.current().stack(), time)) {
                cycleNeedSync = true;
            }
            if (!ok) {
                continue;
            }
            if (!allowed) {
                // Pausing triggers a sync only on the transition, not on every cycle.
                if (job.status() != CraftingJob.Status.PAUSED) {
                    job.setStatus(CraftingJob.Status.PAUSED);
                    cycleNeedSync = true;
                }
                continue;
            }
            CraftingJob.Status before = job.status();
            long doneBefore = job.doneExecutions();
            job.tick(net, workers);
            // Refreshes the shelf with the job's new current item; this result does not request a
            // sync.
            if (myShelf >= 0) holds[myShelf].show(job.current().stack(), time);
            long done = job.doneExecutions() - doneBefore;
            if (done > 0) cycleClicked = true;
            // More than one execution in a single tick starts a 60-tick boost hold.
            if (done > 1) boostUntil = time + BOOST_HOLD;
            if (job.isDone()) {
                // A finished job frees its core right away, so the core can be lent out later in
                // the same cycle.
                CryoCalculatorBlockEntity.notifyFinished(level, job);
                core.job = null;
                cycleNeedSync = true;
            } else if (job.status() != before) {
            	cycleNeedSync = true;
            }
        }
    }

    /** Idle cores help network jobs that want help. */
    private void lendIdleCores(GolemNetwork net, 
    		int workers, long time) {
        // Each idle core gives one tick to whatever job jobWantingHelp returns, which may be the
        // same job each time. The loop stops when no job wants help or a tick makes no progress.
        for (int idle = cores.size() - busyCores(); idle > 0; idle--) {
            CraftingJob target = net.jobWantingHelp();
            if (target == null) break;
            long before = target.doneExecutions();
            target.tick(net, workers);
            long done = target.doneExecutions() - before;
            if (done <= 0) break;          // no progress, stop lending
            cycleClicked = true;
            helpUntil = time + 20;
            if (done > 1) boostUntil = time + BOOST_HOLD;
            // Short-circuiting advances cycleShelf only while a shelf is left.
            if (cycleShelf < holds.length
                    && holds[cycleShelf++].show(target.current().stack(), time)) {
                cycleNeedSync = true;
            }
        }
    }

    // Sync.

    /** Significant state or current core items changed; throttled to once per 10 ticks. */
    private boolean summaryChanged(long time) {
        // Collects the current items of the first two busy cores in core order, as getUpdateTag
        // does, and compares Item instances by identity.
        if (time - lastSync < 10) return false;
        int busy = 0;
        Item item0 = null;
        Item item1 = null;
        
        for (Core c : cores) {
            if (c.job != null) {
                if (busy == 0) item0 = c.job.current().stack().getItem();
                else if (busy == 1) item1 = c.job.current().stack().getItem();
                busy++;
            }
        }
        return cores.size() != sentCores
                || busy != sentBusy
                || active != sentActive
                || boosted != sentBoosted
                || calculatorCount() != sentCalcs
                || workersPerCore() != sentWorkers
                || item0 != sentItem0
                || item1 != sentItem1;
    }

    private void recordSentSummary() {
        // Called from getUpdateTag, so every tag built, whether from syncNow or another source,
        // resets the baseline.
        int busy = 0;
        Item item0 = null;
        Item item1 = null;
        for (Core c : cores) {
            if (c.job != null) {
                if (busy == 0) item0 = c.job.current().stack().getItem();
                else if (busy == 1) item1 = c.job.current().stack().getItem();
                busy++;
            }
        }
        sentCores = cores.size();
        sentBusy = busy;
        sentActive = active;
        sentBoosted = boosted;
        sentCalcs = calculatorCount();
        sentWorkers = workersPerCore();
        sentItem0 = item0;
        sentItem1 = item1;
    }

    private void syncNow() {
        // Server only. It stamps lastSync so summaryChanged waits 10 ticks before the next check.
        if (level == null || level.isClientSide()) return;
        lastSync = level.getGameTime();
        BlockEntities.sendUpdate(this);
    }

    // Client animation.

    private final CraftingCpus.Animation animation = new CraftingCpus.Animation();

    private int clientCores, clientBusy, clientCalcs, clientWorkers;
    private boolean clientBoosted;
    /**
     * Shelf items from the last update tag; empty when the tag lacked the key.
     */
    private final ItemStack[] clientCurrent = {ItemStack.EMPTY, ItemStack.EMPTY};
    /**
     * Last non-empty item per shelf, kept until animation.tick reports that the animation has
     * settled.
     */
    private final ItemStack[] visualItems = {ItemStack.EMPTY, ItemStack.EMPTY};

    public int clientCores() { return clientCores; }
    public int clientBusy() { return clientBusy; }
    public int clientCalcs() { return clientCalcs; }
    public int clientWorkers() { return clientWorkers; }

    public ItemStack clientCurrent(int shelf) { return clientCurrent[shelf]; }

    /** Live shelf item, else the last one shown until the animation settles. */
    public ItemStack clientDisplayItem(int shelf) {
        return !clientCurrent[shelf].isEmpty() ? clientCurrent[shelf] : visualItems[shelf];
    }
    
    public static void clientTick(Level level, BlockPos pos, BlockState state, CryoMainframeBlockEntity be) {
        // Head tracking runs only while the multiblock is formed.
        if (state.getValue(CryoMainframeBlock.FORMED)) {
            Direction facing = state.getValue(CryoMainframeBlock.FACING);
            for (int k = 0; k < 2; k++) {
                be.headsPrev[k][0] = be.heads[k][0];
                be.headsPrev[k][1] = be.heads[k][1];
                BlockPos head = MainframeStructure.cellPos(pos, facing, MainframeStructure.ATLANTS[k], 1, 0);
                AtlantHeadBlockEntity.track(level, head, facing, be.heads[k]);
            }
        }
        be.doorsPrev = be.doors;
        // Doors move +0.09 per tick while open and -0.07 while closed, clamped to [0, 1]. A full
        // open takes 12 ticks and a full close 15.
        be.doors = Math.max(0F, Math.min(1F, be.doors + (be.viewerTracker.isClientOpen() ? 0.09F : -0.07F)));
        // The animation runs while any core is busy or either shelf has an item.
        boolean on = be.clientBusy > 0 || !be.clientCurrent[0].isEmpty() || !be.clientCurrent[1].isEmpty();
        if (on) {
            for (int i = 0; i < 2; i++) if (!be.clientCurrent[i].isEmpty()) be.visualItems[i] = be.clientCurrent[i];
        }
        // The timer is handed to the animation and read back after the tick, so its changes carry
        // over between ticks.
        be.animation.visualWorkTimer = be.visualWorkTimer;
        if (be.animation.tick(on, be.clientBoosted)) {
            be.visualItems[0] = ItemStack.EMPTY;
            be.visualItems[1] = ItemStack.EMPTY;
        }
        be.spin = be.animation.spin;
        be.spinPrev = be.animation.spinPrev;
        be.foreman = be.animation.foreman;
        be.foremanPrev = be.animation.foremanPrev;
        be.visualWorkTimer = be.animation.visualWorkTimer;
    }

    // NBT: core jobs survive reloads.

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Only busy cores are written, each tagged with its core index; idle cores are rebuilt
        // from the calculators on load.
        tag.put("Calculators", calculators.createTag(registries));
        tag.put("Upgrades", upgrades.createTag(registries));
        ListTag jobs = new ListTag();
        for (Core c : cores) {
            if (c.job != null) {
                CompoundTag e = new CompoundTag();
                e.putInt("Core", c.index);
                e.put("Job", c.job.save(registries));
                jobs.add(e);
            }
        }
        tag.put("Jobs", jobs);
        redstone.save(tag);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Order matters: containers are loaded, cores are rebuilt from them without refund, then
        // jobs are placed by index. An entry whose index is outside the rebuilt core count is
        // skipped, and a missing index defaults to 0.
        cores.clear();
        calculators.fromTag(tag.getListOrEmpty("Calculators"), registries);
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
        syncCores(false);
        ListTag jobs = tag.getListOrEmpty("Jobs");
        // The level may not be set yet; setLevel resolves the dimension then.
        ResourceKey<Level> defaultDim =
                level != null ? level.dimension() : null;
        for (int i = 0; i < jobs.size(); i++) {
            CompoundTag e = jobs.getCompoundOrEmpty(i);
            int idx = e.getIntOr("Core", 0);
            if (idx >= 0 && idx < cores.size()) {
                cores.get(idx).job = CraftingJob.load(e.getCompoundOrEmpty("Job"), registries, defaultDim);
            }
        }
        redstone.load(tag);
    }

    /**
     * Gives jobs loaded before the level was known their dimension once it is known.
     */
    @Override public void setLevel(Level level) {
        super.setLevel(level);
        // Correct dimension.
        if (level != null) {
            ResourceKey<Level> dim = level.dimension();
            for (Core c : cores) {
                if (c.job != null) c.job.resolveLegacyDimension(dim);
            }
        }
    }

    /**
     * Dev-only visual override, applied in {@link #getUpdateTag(HolderLookup.Provider)}.
     */
    private boolean devWorking;
    private ItemStack devItem0 = ItemStack.EMPTY, devItem1 = ItemStack.EMPTY;

    /**
     * Forces Busy to 2 and Boosted to true in update tags, and shows the resolved items on the
     * shelves.
     */
    public void setVisualWorkForDev(boolean on, @Nullable String item0, @Nullable String item1) {
        devWorking = on;
        devItem0 = CraftingCpus.resolveDevItem(item0);
        devItem1 = CraftingCpus.resolveDevItem(item1);
        setChanged();
        syncNow();
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putInt("Cores", cores.size());
        long now = level == null ? 0 : level.getGameTime();
        int showing = 0;
        for (VisualHold h : holds) {
            showing += h.active(now) ? 1 : 0;
        }
        // Busy is at least the number of active holds, so clients keep animating while a shelf
        // item is held.
        tag.putInt("Busy", devWorking ? 2 : Math.max(busyCores(), showing));
        tag.putInt("Calcs", calculatorCount());
        tag.putInt("Workers", workersPerCore());
        tag.putBoolean("Boosted", devWorking || boosted);
        tag.putBoolean("Open", viewerTracker.isOpen());
        if (devWorking) {
            if (!devItem0.isEmpty()) {
            	tag.put("Cur0", NbtBridge.saveItem(devItem0, registries));
            }
            if (!devItem1.isEmpty()) {
            	tag.put("Cur1", NbtBridge.saveItem(devItem1, registries));
            }
        } else {
            // Live job items first, then held items on the remaining shelves.
            int shown = 0;
            for (Core c : cores) {
                if (c.job != null && shown < 2) {
                    ItemStack cur = c.job.current().stack();
                    if (!cur.isEmpty()) tag.put("Cur" + shown, NbtBridge.saveItem(cur, registries));
                    shown++;
                }
            }
            for (int i = shown; i < 2; i++) {
                ItemStack held = holds[i].item(now);
                if (!held.isEmpty()) tag.put("Cur" + i, NbtBridge.saveItem(held, registries));
            }
        }
        recordSentSummary();
        return tag;
    }

    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing keys fall back to 0, false or empty, so an absent Cur key clears that shelf.
        clientCores = tag.getIntOr("Cores", 0);
        clientBusy = tag.getIntOr("Busy", 0);
        clientCalcs = tag.getIntOr("Calcs", 0);
        clientWorkers = tag.getIntOr("Workers", 0);
        clientBoosted = tag.getBooleanOr("Boosted", false);
        viewerTracker.setClientOpen(tag.getBooleanOr("Open", false));
        // Slots
        for (int i = 0; i < 2; i++) {
            String key = "Cur" + i;
            // An item that fails to load also clears the shelf.
            clientCurrent[i] = tag.contains(key)
            		? NbtBridge.loadItem(registries,
            		tag.getCompoundOrEmpty(key))
            				.orElse(ItemStack.EMPTY)
            				: ItemStack.EMPTY;
        }
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Snapshot in an immutable map; the values are computed at call time.
     */
    public Map<String, Integer> stats() {
        return Map.of("cores", cores.size(), "busy", busyCores(),
                "workers", workersPerCore(), "calcs", calculatorCount());
    }
    
    @Override 
    protected void saveAdditional(ValueOutput output) { 
    	super.saveAdditional(output); 
    	// Bridges the ValueOutput API to the CompoundTag-based saveTag.
    	BlockEntities.save(this, output, this::saveTag); 
    }
    @Override 
    protected void loadAdditional(ValueInput input) { 
    	super.loadAdditional(input); 
    	// The cast selects the BiConsumer overload of BlockEntities.load.
    	BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag); 
    }
    public void handleUpdateTag(ValueInput input) { 
    	// Update tags go to readUpdateTag, not loadTag, so clients only fill the client display
    	// fields and never rebuild cores or jobs.
    	BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag);
    }

    /**
     * Block entity data packets are handled the same way as update tags.
     */
    @Override public void onDataPacket(Connection net, ValueInput input) { handleUpdateTag(input); }

    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
