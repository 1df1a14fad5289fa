package com.dradavio.blockentity;

import com.dradavio.blocks.CoolingCoprocessorBlock;
import com.dradavio.blocks.GolemProperties;
import com.dradavio.config.GolemConfig;
import com.dradavio.crafting.CraftingCpu;
import com.dradavio.crafting.CraftingJob;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModSounds;
import com.dradavio.network.CraftDonePayload;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;
import com.dradavio.system.NbtBridge;
import com.dradavio.upgrade.RedstoneControl;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.Containers;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Cryo-Calculator: start one craft; it runs until done (no queue). */
public class CryoCalculatorBlockEntity extends BlockEntity implements CraftingCpu, Clearable {

    public static final int CYCLE_TICKS = 4;
    public static final int BASE_WORKERS = 1;
    public static final int WORKERS_PER_COPROCESSOR = 2;
    /** Extra workers per SPEED upgrade. */
    public static final int WORKERS_PER_COMPRESSED = 4;
    public static final int FOREMAN_MIN_TICKS = 60;

    /** The job this CPU last lent steps to while idle. */
    @Nullable private CraftingJob helped;
    private long helpUntil; // game-time the lent visual expires
    private static final int HELP_HOLD = 20; // ~1s — keeps visuals continuous across the 4-tick leases

    private static final int BOOST_HOLD = 60; // ~3 s — a lane that batched stays in overclock

    @Nullable private CraftingJob job;
    /** Adjacent cooling coprocessors, recounted every second. */
    private int coprocessors = 0;
    /** Live, synced: a job is running here right now (drives the block's ACTIVE state). */
    private boolean active = false;
    /** Item-only: CPU upgrades. */
    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.CALCULATOR, this);
    private final RedstoneControl redstone = new RedstoneControl();
    /** Last job-display item sent to the client. */
    private ItemStack sentCurrent = ItemStack.EMPTY;
    private long lastCurrentSync = -100L;
    /** Visual hold — keeps the in-progress item on screen a beat after a cycle lands, so the 4-tick bursts
     *  don't flicker. */
    private final VisualHold hold = new VisualHold();
    /** Server-only: a batch of more than one execution extends the overclock until this game-time. */
    private long boostUntil = 0;

    // Client-side view state, fed by the block update packet.
    /** Multi-CPU lanes: this CPU accepts help requests (no redstone upgrade). */
    @Override
    public boolean acceptsHelp() { return !upgrades.has(UpgradeType.REDSTONE); }

    /** Synced: the last batch here was overclocked (the renderer uses it for the spin). */
    private boolean boosted = false;

    public boolean isBoosted() { return boosted; }
    private boolean clientHasJob = false;
    private ItemStack clientCurrent = ItemStack.EMPTY;
    /** Client-side floor so the item doesn't blink between synced flags. */
    private ItemStack visualItem = ItemStack.EMPTY;
    private final CraftingCpus.Animation animation = new CraftingCpus.Animation();

    public float spin = 0f;
    public float spinPrev = 0f;
    public float foreman = 0f;
    public float foremanPrev = 0f;

    /** Client-side: animation work timer, carried between client ticks. */
    public int visualWorkTimer = 0;
    private boolean devWorking = false;
    private ItemStack devItem = ItemStack.EMPTY;

    public CryoCalculatorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRYO_CALCULATOR.get(), pos, state);
    }

    @Override
    public boolean isIdle() { return job == null; }

    @Override
    @Nullable public CraftingJob getJob() { return job; }

    @Override
    public BlockPos cpuPos() { return worldPosition; }

    @Override
    @Nullable public Level cpuLevel() { return getLevel(); }

    @Override public int getCoprocessors() { return coprocessors; }

    public boolean isActive() { return active; }

    @Override
    public int getWorkers() { return BASE_WORKERS + WORKERS_PER_COPROCESSOR * coprocessors + WORKERS_PER_COMPRESSED * upgrades.count(UpgradeType.SPEED); }

    public int getCompressed() { return upgrades.count(UpgradeType.SPEED); }

    public UpgradeContainer getUpgrades() { return upgrades; }

    /** Positional spec: 0 = redstone mode. */
    public ContainerData menuData() {
        return new ContainerData() {
            // There is only one slot, so the index is ignored and always returns the redstone
            // mode.
            @Override public int get(int i) { return redstone.mode().ordinal(); }

            @Override public void set(int i, int v) {
                redstone.setMode(RedstoneMode.byId(v)); setChanged();
            }

            @Override public int getCount() { return 1; }
        };
    }

    @Override
    public void startJob(CraftingJob newJob) {
        this.job = newJob;
        if (level != null) hold.show(newJob.current().stack(), level.getGameTime());
        setChanged();
        syncToClient();
    }

    // ---- CraftingCpu ----

    @Override
    public long wants(ItemKey key) { return job == null ? 0 : job.wants(key); }

    @Override
    public ItemStack absorb(ItemStack stack, @Nullable GlobalPos provider) {
        if (job == null) return stack;
        ItemStack rest = job.absorb(stack, provider);
        if (rest.getCount() != stack.getCount()) setChanged();
        return rest;
    }

    @Override
    public int absorbFluid(FluidStack fluid, @Nullable GlobalPos provider) {
        int n = job == null ? 0 : job.absorbFluid(fluid, provider);
        if (n > 0) setChanged();
        return n;
    }

    @Override
    public void cancelJob() {
        if (job == null || level == null || level.isClientSide()) return;
        CraftingCpus.refundAndDrop(level, worldPosition, job,
                GolemNetwork.get(level, worldPosition), 1.0); // full refund
        job = null;
        setChanged();
        syncToClient();
    }

    public void dropContents() {
        if (level == null || level.isClientSide()) return;
        double cx = worldPosition.getX() + 0.5, cy = worldPosition.getY() + 0.5, cz = worldPosition.getZ() + 0.5;
        for (int i = 0; i < upgrades.getContainerSize(); i++)
            if (!upgrades.getItem(i).isEmpty()) Containers.dropItemStack(level, cx, cy, cz, upgrades.removeItemNoUpdate(i));
        if (job == null) return;
        CraftingCpus.refundAndDrop(level, worldPosition, job,
                GolemNetwork.aroundRemoved(level, worldPosition), 0.5);
        // Upgrades are dropped before the job so they come out even when no job is running.
        job = null;
    }

    @Override
    public void clearContent() {
        BlockEntities.clearContainers(upgrades);
        // Drops nothing: the job is discarded without a refund.
        job = null;
    }

    private void syncToClient() { BlockEntities.sendUpdate(this); }

    /** Should this CPU ding? Only when enabled and the job ran many cycles or was requested by a player. */
    public static boolean dings(CraftingJob job) {
        return GolemConfig.TYPEWRITER_DING.get() && (job.doneExecutions() >= 16 || job.requester() != null);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CryoCalculatorBlockEntity be) {
        long time = level.getGameTime();
        boolean hasRedstone = be.upgrades.has(UpgradeType.REDSTONE);
        boolean powered = BlockEntities.pollRedstone(level, pos, hasRedstone, be.redstone);
        // Coprocessors are recounted once a second, staggered by position; getWorkers may use a
        // count up to 20 ticks old.
        if ((time + pos.asLong()) % 20 == 0) be.refreshCoprocessors(level, pos);

        boolean wasActive = be.active;
        boolean needSync = false;
        if (be.job == null) {
            // No own job → lend a cycle to a job that wants help.
            if ((time + pos.asLong()) % CYCLE_TICKS == 0 && !hasRedstone) needSync = be.lendSteps(level, pos, time);
            // Leases last one cycle but helpUntil holds for 20 ticks, so the CPU reads as running
            // between pulses instead of toggling every cycle.
            be.active = time < be.helpUntil; // stay "running" across the lease gaps
        } else if ((time + pos.asLong()) % CYCLE_TICKS == 0) {
            needSync = be.tickOwnJob(level, pos, hasRedstone, powered, time);
        }

        // Batching overclocks the lane for a beat.
        boolean boostedNow = time < be.boostUntil && (be.active || be.job == null);
        if (boostedNow != be.boosted) {
            be.boosted = boostedNow;
            needSync = true;
        }
        if (wasActive != be.active) {
            needSync = true;
            // The ACTIVE block state is changed only on a real flip, since each setBlock costs a
            // block update.
            syncActiveBlockState(level, pos, state, be.active);
        }
        // Without this sync the client would keep showing the held item after the hold window
        // closes, because nothing else changes then.
        if (be.hold.ended(time)) {
            needSync = true; // clear the lingering held item once it expires
        }
        if (needSync) be.syncToClient();
    }

    private void refreshCoprocessors(Level level, BlockPos pos) {
        int n = 0;
        for (Direction dir : BlockEntities.DIRECTIONS) {
            BlockPos p = pos.relative(dir);
            // Unloaded neighbours are skipped, not counted, so the count (and worker total) can
            // drop while a side chunk is unloaded.
            if (!level.isLoaded(p)) continue;
            BlockState ns = level.getBlockState(p);
            if (ns.getBlock() instanceof CoolingCoprocessorBlock) {
                n++;
                // Make sure a coprocessor placed without its block entity gets one.
                ensureCoprocessorEntity(level, p, ns);
            }
        }
        this.coprocessors = n;
    }

    private boolean tickOwnJob(Level level, BlockPos pos, boolean hasRedstone, boolean powered, long time) {
        GolemNetwork net = GolemNetwork.get(level, pos);
        boolean ok = net.isOnline() && net.isDeviceActive(pos);
        boolean allowed = redstone.allows(hasRedstone, powered, ok);
        active = ok && allowed;
        // Off-grid or inactive: active is already false and the job is left untouched, so it
        // resumes exactly where it stopped.
        if (!ok) return false; // fully cut (off-grid / broken) — the job freezes, nothing to sync

        if (!allowed) {
            // REDSTONE PAUSE: the job holds (not cancelled, nothing returns) until the signal allows.
            if (job.status() != CraftingJob.Status.PAUSED) { job.setStatus(CraftingJob.Status.PAUSED); return true; }
            return false;
        }

        // Status and executed count are taken before the tick so the deltas below can drive sound,
        // boost and sync.
        CraftingJob.Status before = job.status();
        long doneBefore = job.doneExecutions();
        job.tick(net, getWorkers());
        long done = job.doneExecutions() - doneBefore;
        if (done != 0) level.playSound(null, pos, ModSounds.RELAY_CLICK.get(), SoundSource.BLOCKS, 0.3f, 1.2f); // quiet per-craft feedback
        // More than one execution in a single cycle counts as a batch and holds the overclock for
        // 60 ticks.
        if (done > 1) boostUntil = time + BOOST_HOLD; // overclocked batch → hold the lane spin
        // The current item stays on display even during a batch.
        boolean needSync = hold.show(job.current().stack(), time);
        if (job.isDone()) {
            if (dings(job)) level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.7f, 1.8f);
            notifyFinished(level, job); // tell the requesting player
            // The job is cleared only after the ding and notification, which both read the
            // finished job.
            job = null;
            active = false;
        }
        setChanged(); // persist progress so a relog/restart doesn't remove the craft mid-job
        // A finished job always syncs, as job is null by then; a current-item change syncs at most
        // every 10 ticks via currentChanged.
        return needSync || job == null || job.status() != before || currentChanged(time);
    }

    private static void syncActiveBlockState(Level level, BlockPos pos, BlockState state, boolean active) {
        if (!state.hasProperty(GolemProperties.ACTIVE) || state.getValue(GolemProperties.ACTIVE) == active) return;
        // Flag 18 sends the change to clients without notifying neighbours, since only the visual
        // property changes.
        level.setBlock(pos, state.setValue(GolemProperties.ACTIVE, active), 18);
    }

    /** Lease: tick a job that wants help for ONE interval. Only used when there is no own job. */
    private boolean lendSteps(Level level, BlockPos pos, long time) {
        GolemNetwork net = GolemNetwork.get(level, pos);
        if (!net.isOnline() || !net.isDeviceActive(pos)) return false; // same check as the job loop
        CraftingJob target = net.jobWantingHelp();
        if (target == null) return false;

        long before = target.doneExecutions();
        target.tick(net, getWorkers());
        long done = target.doneExecutions() - before;
        // A tick that executed nothing does not claim the job, so helpedJob and the visuals stay
        // off.
        if (done <= 0) return false; // nothing executed → try again next time

        helped = target;
        helpUntil = time + HELP_HOLD;
        level.playSound(null, pos, ModSounds.RELAY_CLICK.get(), SoundSource.BLOCKS, 0.3f, 1.2f); // same per-craft feedback
        if (done > 1) boostUntil = time + BOOST_HOLD; // batch → hold the overclock
        return hold.show(target.current().stack(), time); // rolling client hold across the lease pulses
    }

    /** What this CPU just lent capacity to (null the moment the lease expires). */
    @Nullable public CraftingJob helpedJob() {
        // Reports the lent job only inside the hold window and while that job is unfinished.
        return level != null && level.getGameTime() < helpUntil && helped != null && !helped.isDone() ? helped : null;
    }

    /** True when the job's current item differs from the one last sent, at most once every 10 ticks. */
    private boolean currentChanged(long time) {
        // Rate limit: with lastCurrentSync starting at -100 the first check always passes.
        if (job == null || time - lastCurrentSync < 10) return false;
        if (ItemStack.isSameItemSameComponents(job.current().stack(), sentCurrent)) return false;
        lastCurrentSync = time;
        return true;
    }

    /** Sends the finished targets (up to 8) to the requesting player, if online. */
    public static void notifyFinished(Level level, CraftingJob done) {
        if (done.requester() == null || !(level instanceof ServerLevel sl)) return;
        ServerPlayer player = sl.getServer().getPlayerList().getPlayer(done.requester());
        if (player == null) return;
        List<ItemStack> items = new ArrayList<>();
        for (var e : done.targets().entrySet()) {
            // Counts above Integer.MAX_VALUE are clamped so the cast cannot wrap negative.
            items.add(e.getKey().toStack((int) Math.min(e.getValue(), Integer.MAX_VALUE)));
            // The payload carries at most 8 targets; the rest are left out.
            if (items.size() >= 8) break;
        }
        PacketDistributor.sendToPlayer(player, new CraftDonePayload(items));
    }

    private static void ensureCoprocessorEntity(Level level, BlockPos p, BlockState state) {
        LevelChunk chunk = level.getChunkAt(p);
        // CHECK only looks for an existing entity without creating one, so the forced creation and
        // update below run once per missing entity.
        if (chunk.getBlockEntity(p, LevelChunk.EntityCreationType.CHECK) == null) {
            level.getBlockEntity(p); // forces lazy creation
            level.sendBlockUpdated(p, state, state, Block.UPDATE_ALL);
        }
    }

    // ---- Persistence ----

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (job != null) tag.put("Job", job.save(registries));
        tag.put("Upgrades", upgrades.createTag(registries));
        redstone.save(tag);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        job = tag.contains("Job") ? CraftingJob.load(tag.getCompoundOrEmpty("Job"), registries,
                level != null ? level.dimension() : null) : null;
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
        redstone.load(tag);
    }

    @Override
    public void setLevel(Level level) { // resolve legacy null job dims as soon as we're bound
        super.setLevel(level);
        // Jobs loaded before a level was known get their dimension filled in here.
        if (job != null && level != null) job.resolveLegacyDimension(level.dimension());
    }

    /** Debug visual: force the working state and show the given item. */
    public void setVisualWorkForDev(boolean on, @Nullable String item) {
        this.devWorking = on;
        this.devItem = CraftingCpus.resolveDevItem(item);
        setChanged();
        syncToClient();
    }

    // ---- Client sync ----

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        long now = level == null ? 0 : level.getGameTime();
        boolean showing = hold.active(now);
        // Active also covers the hold window, so the client keeps animating briefly after a cycle
        // lands or a job ends.
        tag.putBoolean("Active", devWorking || active || showing);
        tag.putBoolean("Boosted", devWorking || boosted);
        tag.putBoolean("HasJob", devWorking || job != null);
        // Dev item first, then the job's current item, then the held item.
        sentCurrent = devWorking && !devItem.isEmpty() ? devItem
                : job != null ? job.current().stack() : hold.item(now);
        if (!sentCurrent.isEmpty()) tag.put("Current", NbtBridge.saveItem(sentCurrent, registries));
        return tag;
    }

    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        this.active = tag.getBooleanOr("Active", false);
        this.boosted = tag.getBooleanOr("Boosted", false);
        this.clientHasJob = tag.getBooleanOr("HasJob", false);
        this.clientCurrent = tag.contains("Current")
                ? NbtBridge.loadItem(lookupProvider, tag.getCompoundOrEmpty("Current")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    public boolean clientHasJob() { return clientHasJob; }

    public ItemStack clientCurrent() { return clientCurrent; }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** The target of the running job, or null when idle. */
    @Nullable public ItemKey targetKey() { return job == null ? null : job.target(); }

    /** The client-side icon to render (synced current, floored by the last-seen item so jitter can't blank it). */
    public ItemStack clientDisplayItem() {
        return !clientCurrent.isEmpty() ? clientCurrent : visualItem;
    }

    /** Client-side tick: advances the spin/foreman animation and the floored display item. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, CryoCalculatorBlockEntity be) {
        // Prefers the synced block-state property and falls back to the synced flag when the block
        // has no ACTIVE property.
        boolean on = state.hasProperty(GolemProperties.ACTIVE) ? state.getValue(GolemProperties.ACTIVE) : be.active;
        boolean activeNow = on || !be.clientCurrent.isEmpty();
        // The last non-empty synced item is kept as a floor so brief empty syncs don't blank the
        // display.
        if (activeNow && !be.clientCurrent.isEmpty()) be.visualItem = be.clientCurrent;
        // The work timer is passed in and copied back so it survives across client ticks on this
        // entity.
        be.animation.visualWorkTimer = be.visualWorkTimer;
        // The display floor is cleared only when the animation reports it has wound down.
        if (be.animation.tick(activeNow, be.boosted)) be.visualItem = ItemStack.EMPTY;
        be.spin = be.animation.spin;
        be.spinPrev = be.animation.spinPrev;
        be.foreman = be.animation.foreman;
        be.foremanPrev = be.animation.foremanPrev;
        be.visualWorkTimer = be.animation.visualWorkTimer;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, this::saveTag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag);
    }

    public void handleUpdateTag(ValueInput input) {
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag);
    }

    public void onDataPacket(Connection net,
                             ValueInput input) {
        handleUpdateTag(input);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
