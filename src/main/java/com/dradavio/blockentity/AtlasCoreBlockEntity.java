package com.dradavio.blockentity;

import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModSounds;
import com.dradavio.system.AtlasStructure;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.Ingredients;
import com.dradavio.system.ItemKey;
import com.dradavio.system.NbtBridge;
import com.dradavio.system.SourceDiscount;
import com.dradavio.system.SourceHelper;
import com.dradavio.system.Transfers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * The DradaVio core — one per Atlas. It powers, validates and dresses the
 * golem network formed around it.
 *
 * <p>On the server tick it recomputes the golem network (throttled to
 * once a second) and keeps the Atlants' visuals in sync.
 */
@EventBusSubscriber(modid = "golem_logix")
public class AtlasCoreBlockEntity extends BlockEntity {

    /** Re-pick the cargo shown above the core at most this often on epoch changes (seconds). */
    private static final int CARGO_SECONDS = 15;

    /** Cargo slots above the core, split between items and fluids. */
    private static final int CARGO_ITEMS = 12;
    private static final int CARGO_FLUIDS = 4;

    /** Re-assert the Atlants' visuals at least this often (seconds). */
    private static final int VISUAL_RESYNC_SECONDS = 60;

    /**
     * Index of live cores keyed by core id (see {@link #id}): each tracked
     * core is also remembered against its level so a level unload evicts its
     * entries. Generic in the core and level types.
     */
    public static final class LiveRegistry<T, L> {
        /**
         * Liveness is checked lazily on lookup and track; stale entries are skipped by findLive
         * and pruned by track, not by a timer.
         */
        private final Predicate<T> isLive;
        private final Map<UUID, List<T>> byId = new HashMap<>();
        private final IdentityHashMap<T, UUID> idOf = new IdentityHashMap<>();
        private final IdentityHashMap<T, L> levelOf = new IdentityHashMap<>();

        public LiveRegistry(Predicate<T> isLive) {
            this.isLive = isLive;
        }

        public void track(T core, L level, UUID coreId) {
            levelOf.put(core, level);
            UUID prevId = idOf.put(core, coreId);
            // A core re-keyed under a new id must leave its old id's list, or findLive on the old
            // id could still return it.
            if (prevId != null && !prevId.equals(coreId)) removeEntry(prevId, core);
            List<T> list = byId.computeIfAbsent(coreId, k -> new ArrayList<>(1));
            boolean present = false;
            List<T> stale = null;
            // One pass over the list both detects this core (by identity) and collects dead
            // entries, so tracking also prunes cores that are no longer live.
            for (T existing : list) {
                if (existing == core) present = true;
                else if (!isLive.test(existing)) {
                    if (stale == null) stale = new ArrayList<>(1);
                    stale.add(existing);
                }
            }
            if (stale != null) {
                // untrack can empty the list and remove it from byId, so the list is fetched again
                // below; adding to the stale reference would lose the core.
                for (T dead : stale) untrack(dead);
                list = byId.computeIfAbsent(coreId, k -> new ArrayList<>(1));
            }
            // Tracking the same instance twice under one id never adds a duplicate entry.
            if (!present) list.add(core);
        }

        public void untrack(T core) {
            levelOf.remove(core);
            UUID prevId = idOf.remove(core);
            if (prevId != null) removeEntry(prevId, core);
        }

        /**
         * Drop every entry tracked under {@code unloaded}. A no-op for a null
         * level or when nothing is tracked.
         */
        public void evictLevel(@Nullable L unloaded) {
            if (unloaded == null || levelOf.isEmpty()) return;
            List<T> toRemove = null;
            // Keys are collected first and untracked afterwards, because untrack removes from
            // levelOf and would break iteration over its entry set.
            for (Map.Entry<T, L> entry : levelOf.entrySet()) {
                // Levels are compared by identity, matching the IdentityHashMap used for levelOf.
                if (entry.getValue() == unloaded) {
                    if (toRemove == null) toRemove = new ArrayList<>();
                    toRemove.add(entry.getKey());
                }
            }
            if (toRemove != null) {
                for (T core : toRemove) untrack(core);
            }
        }

        /** First live tracked core with {@code coreId}, or null. */
        @Nullable
        public T findLive(UUID coreId) {
            List<T> list = byId.get(coreId);
            if (list == null) return null;
            // Several instances can share one id, for example a reloaded core next to a stale one;
            // the first live one wins, in insertion order.
            for (T candidate : list) {
                if (isLive.test(candidate)) return candidate;
            }
            return null;
        }

        public void clear() {
            byId.clear();
            idOf.clear();
            levelOf.clear();
        }

        private void removeEntry(UUID coreId, T core) {
            List<T> list = byId.get(coreId);
            if (list == null) return;
            // Identity, not equals(): untracking one core must never evict a co-keyed twin.
            list.removeIf(e -> e == core);
            if (list.isEmpty()) byId.remove(coreId);
        }
    }

    private static final LiveRegistry<AtlasCoreBlockEntity, Level> LIVE_CORES =
            new LiveRegistry<>(AtlasCoreBlockEntity::isLive);

    /** Stable network id: the key the registry tracks this core under (its NBT
     *  form is {@link #saveTag}'s {@code CoreId}). Assigned lazily. */
    @Nullable
    private UUID id;

    private boolean powered = false;
    private int channelsUsed = 0;
    private int channelCapacity = 0;
    private int devices = 0;
    private int sourcePerSecond = 0;
    private int sourcePerSecondHundredths = 0;
    private boolean infiniteSource = false;
    private boolean hasGigaJar = false;
    private boolean hasReactor = false;
    private boolean tower = false;
    private int gigaDiscountPercent = 0;
    private int reactorBonusPercent = 0;
    /** Fractional discount credit; see {@link SourceDiscount}. */
    private final SourceDiscount sourceDiscount = new SourceDiscount();
    private boolean duplicate = false;
    /** {@link #duplicate} as of the last update — a mismatch is a topology change. */
    private boolean wasDuplicate = false;
    private boolean formed = false;

    /** True once the first server tick has run; that first tick forces a full update. */
    private boolean initialized = false;

    // -- client-side animation / visuals ----------------------------------
    /** Orbit phase of the core's charge motes. Public for the renderer. */
    public float orbit = 0F;
    /** Client-side light smoothing state, touched only by the renderer. */
    public transient long clientLightTick = Long.MIN_VALUE;
    public transient int clientAboveLight;

    /** Sample of the network's contents shown above the core. */
    private List<ItemStack> cargoItems = List.of();
    private List<ItemStack> cargoFluids = List.of();
    private int secondsSinceCargo = CARGO_SECONDS;
    /** Network epoch at the last cargo pick, and the decoration-disk epoch too. */
    private long cargoEpoch = Long.MIN_VALUE;
    private long cargoDiskEpoch = Long.MIN_VALUE;
    /** Bumped by {@link #onDiskChanged} when a decoration disk changes, so the
     *  cargo refreshes right away. */
    private long diskEpoch = 0;

    /** The Atlants' visuals have been synced since load or since the core
     *  last was a duplicate. */
    private boolean visualsSynced = false;
    /** Seconds since the last {@code syncActiveVisuals} push; reaching
     *  {@link #VISUAL_RESYNC_SECONDS} re-asserts them. */
    private int secondsSinceSync = 0;

    /** Times {@code syncActiveVisuals} has run. */
    private int visualSyncCount = 0;

    /** Times {@code pickCargo} has run. */
    private int cargoPickCount = 0;

    public AtlasCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ATLAS_CORE.get(), pos, state);
    }

    /**
     * This core's stable network id. Lazily assigned and persisted, so a core
     * reloaded from disk resolves to the same id again.
     */
    public UUID id() {
        if (id == null) {
            id = UUID.randomUUID();
            // Mark a server-side lazy assignment dirty so it is written on the next save.
            if (level != null && !level.isClientSide()) setChanged();
        }
        return id;
    }

    // ---------------------------------------------------------------
    // Live-core registry: the instances of this core that are actually
    // in a server level, keyed by network id.
    // ---------------------------------------------------------------

    /** A core is live while it is on a server level, not removed, and its position is loaded. */
    private static boolean isLive(@Nullable AtlasCoreBlockEntity core) {
        // A null core or a core with no level is never live; the level null check also guards the
        // later calls on core.
        Level level = core == null ? null : core.getLevel();
        return level != null && !level.isClientSide()
                && !core.isRemoved() && level.isLoaded(core.getBlockPos());
    }

    /** The live instance of the core with this id, or null if none. */
    @Nullable
    public static AtlasCoreBlockEntity findLive(UUID coreId) {
        return LIVE_CORES.findLive(coreId);
    }

    /** Drop the live-core registry. */
    public static void clearLiveCores() {
        LIVE_CORES.clear();
    }

    /** Evicts the cores of an unloading server level from the registry. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Client levels are ignored since client cores are never tracked.
        if (event.getLevel() instanceof Level unloaded && !unloaded.isClientSide()) {
            LIVE_CORES.evictLevel(unloaded);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server instances are tracked; calling id() here may mint the id and mark the core
        // dirty.
        if (level != null && !level.isClientSide()) LIVE_CORES.track(this, level, id());
    }

    @Override
    public void onChunkUnloaded() {
        unregisterLive();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        unregisterLive();
        super.setRemoved();
    }

    private void unregisterLive() {
        // Untracks when the level is null too, so a core detached before removal still leaves the
        // registry.
        if (level == null || !level.isClientSide()) LIVE_CORES.untrack(this);
    }

    public boolean isPowered() {
        return powered;
    }

    public int getChannelsUsed() {
        return channelsUsed;
    }

    public int getChannelCapacity() {
        return channelCapacity;
    }

    public int getDevices() {
        return devices;
    }

    public int getSourcePerSecond() {
        return sourcePerSecond;
    }

    /** Exact per-second rate in hundredths, synced. */
    public int getSourcePerSecondHundredths() {
        return sourcePerSecondHundredths;
    }

    /** The "source used/sec" readout, formatted from the synced hundredths. */
    public String formattedSourcePerSecond() {
        return SourceDiscount.formatRate(sourcePerSecondHundredths);
    }

    public SourceDiscount sourceDiscount() {
        return sourceDiscount;
    }

    public boolean hasGigaJar() {
        return hasGigaJar;
    }

    public boolean hasReactor() {
        return hasReactor;
    }

    public boolean isTower() {
        return tower;
    }

    public int getGigaDiscountPercent() {
        return gigaDiscountPercent;
    }

    public int getReactorBonusPercent() {
        return reactorBonusPercent;
    }

    public boolean isInfiniteSource() {
        return infiniteSource;
    }

    public boolean isFormed() {
        return formed;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    /** Cached cargo shown above the core — folded into the tile update tag. */
    public List<ItemStack> cargoItems() {
        return cargoItems;
    }

    public List<ItemStack> cargoFluids() {
        return cargoFluids;
    }

    /** Visual re-assertions so far (see {@link #VISUAL_RESYNC_SECONDS}). */
    public int visualSyncCount() {
        return visualSyncCount;
    }

    /** Cargo re-picks so far. */
    public int cargoPickCount() {
        return cargoPickCount;
    }

    /** Counter bumped when a decoration disk changes. */
    long diskEpoch() {
        return diskEpoch;
    }

    void onDiskChanged() {
        diskEpoch++;
    }

    /** A bounded, spread sample of the network's contents. Returns whether the
     *  rendered cargo actually changed. */
    private boolean pickCargo(GolemNetwork net) {
        cargoPickCount++;
        List<ItemStack> items = new ArrayList<>();
        Map<ItemKey, Long> all = net.listItemsShared();
        // Step spreads the sample across the map: with 50 keys and 12 slots the step is 4, so keys
        // 0, 4, 8 and on are taken. Fewer than 12 keys gives step 1.
        int step = Math.max(1, all.size() / CARGO_ITEMS);
        int i = 0;
        // Fluid keys are skipped here; fluids are shown as filled buckets below.
        for (ItemKey key : all.keySet()) {
            // The counter advances for fluid keys too, so skipped fluids still consume sample
            // positions and fewer than 12 items may be shown.
            if (i++ % step != 0) continue;
            if (Ingredients.isFluid(key)) continue;
            items.add(key.toStack(1));
            if (items.size() >= CARGO_ITEMS) break;
        }
        // Fluids render as filled buckets; fluids without a bucket are left out.
        List<ItemStack> fluids = new ArrayList<>();
        for (FluidStack f : net.listFluids()) {
            if (fluids.size() >= CARGO_FLUIDS) break;
            ItemStack bucket = Transfers.filledBucket(f);
            if (!bucket.isEmpty()) fluids.add(bucket);
        }
        // Compared before replacing the cache so an identical re-pick does not trigger a client
        // update.
        boolean changed = !ItemStack.listMatches(items, cargoItems)
                || !ItemStack.listMatches(fluids, cargoFluids);
        // Immutable copies, since these lists are handed out by cargoItems() and cargoFluids().
        cargoItems = List.copyOf(items);
        cargoFluids = List.copyOf(fluids);
        return changed;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AtlasCoreBlockEntity be) {
        // Idle power hum, offset by position so a grid of cores doesn't pulse in unison.
        if (be.powered && (level.getGameTime() + pos.asLong()) % 100L == 0L) {
            level.playSound(null, pos, ModSounds.VACUUM_HUM.get(), SoundSource.BLOCKS, 0.35F, 1F);
        }

        // Update once a second; the very first tick always runs a forced update.
        if (be.initialized && (level.getGameTime() + pos.asLong()) % 20L != 0L) return;
        // The first tick after load forces a network refresh, since cached state comes from disk
        // or the update tag.
        boolean first = !be.initialized;
        be.initialized = true;
        be.update(level, pos, first);
    }

    /**
     * Re-derive network state right now (bypassing the tick throttle).
     */
    public void refresh(Level level, BlockPos pos) {
        update(level, pos, true);
    }

    private void update(Level level, BlockPos pos, boolean force) {
        GolemNetwork net = resolveNetwork(level, pos, force);
        // The duplicate flag must be settled before power, visuals and cargo, which all branch on
        // it.
        duplicate = !net.isPrimaryCore(pos);
        if (!duplicate && !net.hasGigaJar()) sourceDiscount.reset(); // remembered discount is void without a jar
        // Duplicates draw no source and are never powered.
        int cost = duplicate ? 0 : powerCost(net);
        // consumeSource is only reached for a primary core, so a duplicate never drains the
        // network.
        boolean newPowered = !duplicate && net.consumeSource(cost);
        // A duplicate checks its own structure; the primary uses the network's.
        boolean newFormed = duplicate
                ? AtlasStructure.check(level, pos).valid()
                : net.structure() != null && net.structure().valid();
        // wasDuplicate, not duplicate, is compared here, because the duplicate field has already
        // been overwritten for this update.
        boolean topologyChanged = newFormed != formed || net.channelsUsed() != channelsUsed
                || net.channelCapacity() != channelCapacity || net.deviceCount() != devices
                || duplicate != wasDuplicate;
        if (duplicate) {
            // Force a resync and a cargo re-pick once this core is primary again.
            visualsSynced = false;
            cargoEpoch = Long.MIN_VALUE;
            cargoDiskEpoch = Long.MIN_VALUE;
        } else if (force || !visualsSynced || newPowered != powered || topologyChanged
                || ++secondsSinceSync >= VISUAL_RESYNC_SECONDS) {
            net.syncActiveVisuals(newPowered);
            visualsSynced = true;
            secondsSinceSync = 0;
            visualSyncCount++;
        }
        // The Atlants are oriented only on the transition to formed, not on every update.
        if (newFormed && !formed) AtlasStructure.orientAtlants(level, pos);
        AtlasStructure.dress(level, pos, newFormed);

        // With source not required, the core reports an infinite source and a zero drain.
        boolean newInfinite = net.hasInfiniteSource() || !SourceHelper.sourceRequired();
        boolean newGiga = !duplicate && net.hasGigaJar();
        boolean newReactor = !duplicate && net.hasReactor();
        boolean newTower = !duplicate && net.isTower();
        int newDiscount = duplicate ? 0 : net.sourceDiscountPercent();
        int newChannelBonus = duplicate ? 0 : net.channelBonusPercent();
        // The advertised drain is the effective rate after the jar discount.
        int newSpsHundredths = newInfinite ? 0
                : SourceDiscount.effectiveCostHundredths(cost, newDiscount);
        // The whole-number rate is rounded from the hundredths: 1250 hundredths gives 13.
        int newSps = newInfinite ? 0 : (int) Math.round(newSpsHundredths / 100.0);
        // Computed against the old field values, so every comparison must come before the
        // assignments below.
        boolean persistedChanged = topologyChanged || newPowered != powered
                || newInfinite != infiniteSource || newSps != sourcePerSecond
                || newSpsHundredths != sourcePerSecondHundredths
                || newGiga != hasGigaJar || newReactor != hasReactor || newTower != tower
                || newDiscount != gigaDiscountPercent || newChannelBonus != reactorBonusPercent;
        // Cargo re-pick: immediately on force, topology or disk changes; on an epoch
        // change at most every CARGO_SECONDS; and unconditionally every 60 seconds.
        boolean cargoChanged = false;
        if (!duplicate) {
            // The counter caps at VISUAL_RESYNC_SECONDS so it cannot overflow while it waits.
            if (secondsSinceCargo < VISUAL_RESYNC_SECONDS) secondsSinceCargo++;
            long epoch = net.networkEpoch();
            if (force || cargoEpoch == Long.MIN_VALUE || topologyChanged
                    || diskEpoch != cargoDiskEpoch
                    || (epoch != cargoEpoch && secondsSinceCargo >= CARGO_SECONDS)
                    || secondsSinceCargo >= VISUAL_RESYNC_SECONDS) {
                cargoEpoch = epoch;
                cargoDiskEpoch = diskEpoch;
                secondsSinceCargo = 0;
                cargoChanged = pickCargo(net);
            }
        }
        // All fields are committed only after every change check has read their old values.
        wasDuplicate = duplicate;
        powered = newPowered;
        formed = newFormed;
        channelsUsed = net.channelsUsed();
        channelCapacity = net.channelCapacity();
        devices = net.deviceCount();
        infiniteSource = newInfinite;
        sourcePerSecond = newSps;
        sourcePerSecondHundredths = newSpsHundredths;
        hasGigaJar = newGiga;
        hasReactor = newReactor;
        tower = newTower;
        gigaDiscountPercent = newDiscount;
        reactorBonusPercent = newChannelBonus;

        // Only persist actual changes; cargo changes are synced to clients but not saved.
        if (persistedChanged) setChanged();
        // Cargo-only changes are sent to clients without marking the core dirty.
        if (persistedChanged || cargoChanged) BlockEntities.sendUpdate(this);
    }

    /**
     * Resolves this core's network. Outside a forced refresh, a primary core
     * whose structure no longer matches the network's re-scans its nodes.
     */
    private static GolemNetwork resolveNetwork(Level level, BlockPos pos, boolean force) {
        GolemNetwork net = force
                ? GolemNetwork.refresh(level, pos)
                : GolemNetwork.get(level, pos);
        // The check is skipped on a forced update, which has just refreshed the network anyway.
        if (!force && net.isPrimaryCore(pos)
                && !Objects.equals(AtlasStructure.check(level, pos), net.structure())) {
            // The nodes are invalidated before the refresh so the refresh re-scans them instead of
            // returning the cached network.
            GolemNetwork.nodesChanged(level, pos);
            net = GolemNetwork.refresh(level, pos);
        }
        return net;
    }

    /** Steady source cost of the whole network: a base cost for the core, plus
     *  channels (rounded up) and telegraph links. */
    public static int powerCost(GolemNetwork net) {
        // Channel cost is rounded up once over the total: 3 channels at 0.5 each cost 2, not 3
        // separate halves.
        return GolemConfig.CORE_SOURCE_PER_SECOND.get()
                + (int) Math.ceil(net.channelsUsed()
                        * GolemConfig.CHANNEL_SOURCE_PER_SECOND.get())
                + net.telegraphLinks() * GolemConfig.TELEGRAPH_SOURCE_PER_SECOND.get();
    }

    /** The body of {@link #saveAdditional}, also used for the update tag. */
    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Mint the id now if it was never assigned, so a reload keeps the same id.
        if (id == null && (level == null || !level.isClientSide())) id = UUID.randomUUID();
        if (id != null) tag.store("CoreId", UUIDUtil.CODEC, id);
        tag.putBoolean("Powered", powered);
        tag.putBoolean("Formed", formed);
        tag.putInt("ChannelsUsed", channelsUsed);
        tag.putInt("ChannelCapacity", channelCapacity);
        tag.putInt("Devices", devices);
        tag.putInt("SourcePerSecond", sourcePerSecond);
        tag.putInt("SourcePerSecondHundredths", sourcePerSecondHundredths);
        tag.putInt("SourceCredit", sourceDiscount.creditHundredths());
        tag.putBoolean("InfiniteSource", infiniteSource);
        tag.putBoolean("HasGigaJar", hasGigaJar);
        tag.putBoolean("HasReactor", hasReactor);
        tag.putBoolean("Tower", tower);
        tag.putInt("GigaDiscount", gigaDiscountPercent);
        tag.putInt("ReactorBonus", reactorBonusPercent);
        tag.putBoolean("Duplicate", duplicate);
    }

    /** NBT of the cached cargo, for the tile update tag only — never disk. */
    private static ListTag writeStacks(List<ItemStack> stacks, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack s : stacks) list.add(NbtBridge.saveItem(s, registries));
        return list;
    }

    private static List<ItemStack> readStacks(ListTag list, HolderLookup.Provider registries) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = NbtBridge.loadItem(registries, list.getCompoundOrEmpty(i))
                    .orElse(ItemStack.EMPTY);
            if (!s.isEmpty()) out.add(s);
        }
        return List.copyOf(out);
    }

    /** The body of {@link #loadAdditional}, also used for the update tag. */
    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        UUID loadedId = tag.read("CoreId", UUIDUtil.CODEC).orElse(null);
        // An id that matches the current one is left alone, avoiding a needless untrack and
        // re-track.
        if (loadedId != null && !loadedId.equals(id)) {
            // Re-home the registry entry under the loaded id; re-track only if
            // this core is on a server level and not removed.
            if (level == null || !level.isClientSide()) LIVE_CORES.untrack(this);
            id = loadedId;
            if (level != null && !level.isClientSide() && !isRemoved()) {
                LIVE_CORES.track(this, level, id);
            }
        }
        powered = tag.getBooleanOr("Powered", false);
        formed = tag.getBooleanOr("Formed", false);
        channelsUsed = tag.getIntOr("ChannelsUsed", 0);
        channelCapacity = tag.getIntOr("ChannelCapacity", 0);
        devices = tag.getIntOr("Devices", 0);
        sourcePerSecond = tag.getIntOr("SourcePerSecond", 0);
        // Older tags without hundredths fall back to the whole rate times 100.
        sourcePerSecondHundredths = tag.getIntOr("SourcePerSecondHundredths", sourcePerSecond * 100);
        sourceDiscount.setCreditHundredths(tag.getIntOr("SourceCredit", 0));
        infiniteSource = tag.getBooleanOr("InfiniteSource", false);
        hasGigaJar = tag.getBooleanOr("HasGigaJar", false);
        hasReactor = tag.getBooleanOr("HasReactor", false);
        tower = tag.getBooleanOr("Tower", false);
        gigaDiscountPercent = tag.getIntOr("GigaDiscount", 0);
        reactorBonusPercent = tag.getIntOr("ReactorBonus", 0);
        duplicate = tag.getBooleanOr("Duplicate", false);
        // Syncing wasDuplicate stops the next update from seeing a false topology change.
        wasDuplicate = duplicate;
        // Cargo only arrives with the update tag; disk saves don't carry it.
        if (tag.contains("CargoItems")) {
            cargoItems = readStacks(tag.getListOrEmpty("CargoItems"), registries);
            cargoFluids = readStacks(tag.getListOrEmpty("CargoFluids"), registries);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveTag(tag, registries);
        // Cargo goes only into the update tag; saveTag leaves it out, so disk saves never carry
        // it.
        tag.put("CargoItems", writeStacks(cargoItems, registries));
        tag.put("CargoFluids", writeStacks(cargoFluids, registries));
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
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

    /** Breaking the core undresses the structure before the shared removal handling. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Undress the structure while it is still present, then run the shared removal handling.
        if (level != null && !level.isClientSide()) AtlasStructure.dress(level, pos, false);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
