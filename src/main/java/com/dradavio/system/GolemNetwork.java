package com.dradavio.system;

import com.dradavio.blockentity.AtlasCoreBlockEntity;
import com.dradavio.blockentity.BusBlockEntity;
import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.blockentity.CopperDriveBayBlockEntity;
import com.dradavio.blockentity.CryoJarBlockEntity;
import com.dradavio.blockentity.PatternProviderBlockEntity;
import com.dradavio.blockentity.PeriscopeBlockEntity;
import com.dradavio.blockentity.SecurityTerminalBlockEntity;
import com.dradavio.blocks.CableBushingBlock;
import com.dradavio.blocks.ChannelExpanderBlock;
import com.dradavio.blocks.JarForm;
import com.dradavio.config.GolemConfig;
import com.dradavio.crafting.CraftingCpu;
import com.dradavio.crafting.CraftingJob;
import com.dradavio.crafting.CraftingPlan;
import com.dradavio.data.PatternData;
import com.dradavio.security.SecurityPermission;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The network around an atlas core: the nodes linked to it, its channel capacity and usage, the
 * storage, crafting and source devices on it, and its security terminals.
 *
 * <p>Caching, scanning, storage and crafting are delegated to {@link NetworkCache},
 * {@link NetworkScanner}, {@link NetworkStorage} and {@link NetworkCrafting}.</p>
 */
@EventBusSubscriber(modid = "golem_logix")
public final class GolemNetwork {

    /**
     * Cached once because Direction.values() hands back a fresh array on every call; callers must
     * not write into it.
     */
    static final Direction[] DIRECTIONS = Direction.values();
    /** Upper bound on the number of nodes in one network. */
    public static final int MAX_NODES = 16384;
    /** Channels a core carries by itself, without a tower; a tower carries 16. */
    public static final int BARE_CORE_CHANNELS = 8;
    public static final int TOWER_CHANNELS = 16;

    /**
     * A node is identified by its level as well as its position, so equal positions in two
     * dimensions stay distinct keys.
     */
    public record Node(Level level, BlockPos pos) {
    }

    public record External(Level level, BlockPos target, Direction face, int priority, BlockPos periscope,
            @Nullable PeriscopeBlockEntity owner) {
    }

    public record PatternRef(PatternData data, @Nullable PatternProviderBlockEntity provider) {
    }

    /**
     * Outcome of a crafting start; only STARTED comes with a plan worth acting on, the rest say
     * why nothing began.
     */
    public enum StartType {
        STARTED,
        OFFLINE,
        NO_PATTERN,
        MISSING,
        NO_CPU,
        RESERVE_FAILED
    }

    public record StartResult(StartType type, @Nullable CraftingPlan plan) {
    }

    final Level level;
    final BlockPos start;

    @Nullable
    Level coreLevel;
    @Nullable
    BlockPos corePos;
    @Nullable
    AtlasCoreBlockEntity core;

    /** The base structure around the core; {@code null} while none was found. */
    @Nullable
    AtlasStructure.Result structure;

    boolean tower;

    /**
     * Channels a cable bushing segment carries; exitCapacity returns this for every bushing.
     */
    int lineCapacity = BARE_CORE_CHANNELS;

    /** Channels the network can carry. */
    int channelCapacity = BARE_CORE_CHANNELS;

    /** Channels actually in use on the network. */
    int channelsUsed;

    int deviceCount;

    /**
     * One listing shared by every caller in the same tick, rebuilt when the tick, storage epoch,
     * disk epoch sum or disk index changes.
     */
    @Nullable
    private Map<ItemKey, Long> sharedList;
    /**
     * Starting at -1 means the first call never matches a real tick or epoch and always builds the
     * list.
     */
    private long sharedListTick = -1;
    private long sharedListEpoch = -1;
    private long sharedListDiskEpoch = -1;
    @Nullable
    private NetworkStorage.DiskIndex sharedListIndex;

    @Nullable
    ChannelCalculation channels;

    // Nodes are keyed per (level, pos) so positions from different levels never collide.

    GolemNetwork(Level level, BlockPos start) {
        this.level = level;
        this.start = start;
    }

    Node node(BlockPos pos) {
        return new Node(level, pos);
    }

    /**
     * This network's persistence anchor: the core's dimension and position. {@code null} for
     * networks without a core and on the client.
     */
    @Nullable
    GlobalPos anchor() {
        // Only a server-side network with a known core has an anchor; both core fields must be
        // set, since either alone gives no position.
        return level.isClientSide() || coreLevel == null || corePos == null
                ? null : GlobalPos.of(coreLevel.dimension(), corePos);
    }

    void bumpEpoch() {
        NetworkCache.bumpEpoch(this);
    }

    public static long storageEpoch() {
        return NetworkCache.storageEpoch();
    }

    public long networkEpoch() {
        return NetworkCache.networkEpoch(this);
    }

    public static GolemNetwork get(Level level, BlockPos start) {
        return NetworkCache.get(level, start);
    }

    public static GolemNetwork refresh(Level level, BlockPos start) {
        return NetworkCache.refresh(level, start);
    }

    /** Raw, uncached scan. */
    public static GolemNetwork scan(Level level, BlockPos start) {
        return NetworkScanner.scan(level, start);
    }

    @Nullable
    public static GolemNetwork aroundRemoved(Level level, BlockPos pos) {
        return NetworkCache.aroundRemoved(level, pos);
    }

    public static void clearCache() {
        NetworkCache.clearCache();
    }

    public static void patternsChanged() {
        NetworkCache.patternsChanged();
    }

    public static void nodesChanged(Level level, BlockPos pos) {
        NetworkCache.nodesChanged(level, pos);
    }

    public static void forgetAll() {
        NetworkCache.forgetAll();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        NetworkCache.onLevelUnload(event);
    }

    public static void onBlockChanged(Level level, BlockPos pos, BlockState state) {
        NetworkCache.onBlockChanged(level, pos, state);
    }

    public static void processChanges(Level level) {
        NetworkCache.processChanges(level);
    }

    public void syncActiveVisuals(boolean active) {
        NetworkScanner.syncActiveVisuals(this, active);
    }

    /**
     * nodeList, nodeStates, capacities and controller are parallel and share the index stored in
     * nodeIndex; they must grow and shrink together.
     */
    final List<Node> nodeList = new ArrayList<>();

    // Node → index into nodeList and nodeStates.
    final Map<Node, Integer> nodeIndex = new HashMap<>();
    final List<BlockState> nodeStates = new ArrayList<>();
    /**
     * Read only through an index from nodeIndex, so it must hold at least as many entries as
     * nodeList once channels are computed.
     */
    int[] capacities = new int[0];

    /** Nodes whose capacity is reported as unlimited. */
    boolean[] controller = new boolean[0];

    final Set<Node> activeDevices = new HashSet<>();
    final List<CopperDriveBayBlockEntity> bays = new ArrayList<>();
    final List<External> externals = new ArrayList<>();
    final List<PatternProviderBlockEntity> providers = new ArrayList<>();
    final List<CardCatalogBlockEntity> catalogs = new ArrayList<>();
    final List<BusBlockEntity> buses = new ArrayList<>();
    final List<CraftingCpu> cpus = new ArrayList<>();
    final List<SourceHelper.Supplier> sources = new ArrayList<>();
    int gigaJars;
    int reactors;
    int resonators;
    final List<SecurityTerminalBlockEntity> securityTerminals = new ArrayList<>();
    final Map<Node, Block> peripherals = new HashMap<>();
    int telegraphLinks;
    @Nullable
    Map<ItemKey, PatternRef> patternIndex;
    int patternIndexEpoch;
    long networkEpoch;
    @Nullable
    NetworkStorage.DiskIndex diskIndex;

    /**
     * Channel state of one position.
     *
     * @param member       part of the network
     * @param needsChannel device that needs a channel (cost > 0) to run
     * @param hasChannel   was granted a channel
     * @param load         channels flowing through this block
     * @param capacity     how many it can carry: -1 = unlimited
     * @param missing      why no channel (NONE = granted or not needed)
     * @param bottleneck   the link limiting the flow here, if any
     */
    public record NodeChannels(boolean member, boolean needsChannel, boolean hasChannel, int load, int capacity,
            ChannelCalculation.Missing missing, @Nullable BlockPos bottleneck) {
    }

    // == Query API ==

    public Level level() {
        return level;
    }

    public boolean hasCore() {
        return corePos != null;
    }

    @Nullable
    public BlockPos corePos() {
        return corePos;
    }

    @Nullable
    public Level coreLevel() {
        return coreLevel;
    }

    @Nullable
    public AtlasCoreBlockEntity core() {
        return core;
    }

    public boolean isOnline() {
        return core != null && core.isPowered();
    }

    public boolean isTower() {
        return tower;
    }

    public int channelCapacity() {
        return channelCapacity;
    }

    public int channelsUsed() {
        return channelsUsed;
    }

    public int deviceCount() {
        return deviceCount;
    }

    public int telegraphLinks() {
        return telegraphLinks;
    }

    /** Whether a base structure was found and is valid. */
    public boolean structureValid() {
        return structure != null && structure.valid();
    }

    public int lineCapacity() {
        return lineCapacity;
    }

    @Nullable
    public AtlasStructure.Result structure() {
        return structure;
    }

    public boolean contains(BlockPos pos) {
        // Looks the position up in this network's own level; a node added from another level is
        // not found here, so use contains(Level, BlockPos) for those.
        return nodeIndex.containsKey(node(pos));
    }

    /** Membership for the level you hold: two dimensions in one network must not collide. */
    public boolean contains(Level level, BlockPos pos) {
        return nodeIndex.containsKey(new Node(level, pos));
    }

    /** Channels currently flowing through {@code pos}. */
    public int loadAt(BlockPos pos) {
        Integer i = nodeIndex.get(node(pos));

        // Zero both for positions outside the network and while channels have not been calculated.
        return i != null && channels != null ? channels.load(i) : 0;
    }

    /** Capacity of {@code pos}, −1 = unlimited or unknown. */
    public int capacityAt(BlockPos pos) {
        Integer i = nodeIndex.get(node(pos));

        // Controller nodes report -1 rather than their stored capacity, so callers must treat -1
        // as unlimited, not as zero.
        return i == null || channels == null || controller[i] ? -1 : capacities[i];
    }

    /**
     * Channels one segment leaving {@code pos} can take: a cable bushing carries the line
     * capacity, an expander its exit capacity, other nodes their own capacity. For a position
     * outside the network the block in the world is used.
     */
    public int exitCapacity(BlockPos pos) {
        Integer idx = nodeIndex.get(node(pos));

        // A member uses the state captured at scan time; otherwise the live block is read, but
        // only if its chunk is loaded, so an unloaded position gives null and falls through to
        // capacity 0.
        Block b = idx != null ? nodeStates.get(idx).getBlock()
                : level.isLoaded(pos) ? level.getBlockState(pos).getBlock() : null;

        if (b instanceof CableBushingBlock) return lineCapacity;

        if (b instanceof ChannelExpanderBlock ex) return NetworkScanner.expanderExit(this, ex);

        // The -1 for unlimited or unknown becomes 0 here, so an unknown outside position offers no
        // channels to a segment.
        return Math.max(0, capacityAt(pos));
    }

    /** True when {@code pos} is the network's own core. */
    public boolean isPrimaryCore(BlockPos pos) {
        // Compared by reference, since a network is built from one Level and the core's level is
        // that same object when both share a dimension.
        return coreLevel == level && pos.equals(corePos);
    }

    public NodeChannels channelsAt(BlockPos pos) {
        Integer i = nodeIndex.get(node(pos));

        if (i == null)
            return new NodeChannels(false,false,false,0,-1, ChannelCalculation.Missing.NONE, null);

        BlockState state = nodeStates.get(i);

        // The cast holds because only GolemNode blocks are recorded as nodes.
        boolean needs = ((GolemNode) state.getBlock()).channelCost(state) > 0;

        if (channels == null)
            return new NodeChannels(true, needs, false,0,-1, ChannelCalculation.Missing.NONE, null);

        // A negative value means no bottleneck; otherwise it is an index into nodeList.
        int b = channels.bottleneck(i);


        return new NodeChannels(
                true, needs, channels.granted(i), channels.load(i),
                controller[i] ? -1 : capacities[i],
                channels.missing(i),
                b >= 0 ? nodeList.get(b).pos() : null
        );
    }

    /** Did the device at this position get its channel? */
    public boolean isDeviceActive(BlockPos pos) {
        return activeDevices.contains(node(pos));
    }

    public boolean isDeviceActive(Level level, BlockPos pos) {
        return activeDevices.contains(new Node(level, pos));
    }

    /** Cryo jars on the network that are part of a joined form. */
    public List<CryoJarBlockEntity> joinedJars() {
        var out = new ArrayList<CryoJarBlockEntity>();

        for (SourceHelper.Supplier s : sources)
            if (s instanceof CryoJarBlockEntity j && !j.isRemoved() && j.form() != JarForm.SINGLE) out.add(j);

        return out;
    }

    /** All source suppliers on the network. */
    public java.util.List<SourceHelper.Supplier> sources() {
        return sources;
    }

    /** A Giga Jar on the network: sources cost less. */
    public boolean hasGigaJar() {
        return gigaJars > 0;
    }

    public int gigaJarCount() {
        return gigaJars;
    }

    /** A Zen Reactor on the network: extra channels. */
    public boolean hasReactor() {
        return reactors > 0;
    }

    public int reactorCount() {
        return reactors;
    }

    /** How much cheaper source is, in percent: GIGA_SOURCE_DISCOUNT while a Giga Jar is on the network. */
    public int sourceDiscountPercent() {
        return SourceDiscount.discountPercent(hasGigaJar(), GolemConfig.GIGA_SOURCE_DISCOUNT.get());
    }

    /** Extra channels a Zen Reactor adds, in percent of the base; none without one. */
    public int channelBonusPercent() {
        return ChannelCalculation.bonusPercent(hasReactor(), GolemConfig.REACTOR_CHANNEL_BONUS.get());
    }

    /** A base grant scaled by the network's reactor bonus. */
    public int scaleChannels(int base) {
        return ChannelCalculation.scale(base, channelBonusPercent());
    }

    /** The core's source discount, or a fallback when there is no core. */
    SourceDiscount sourceDiscount() {
        return core != null ? core.sourceDiscount() : fallbackDiscount;
    }

    private final SourceDiscount fallbackDiscount = new SourceDiscount();

    public boolean hasResonator() {
        return resonators > 0;
    }

    public boolean hasInfiniteSource() {
        for (var s : sources) if (s.infinite()) return true;

        return false;
    }

    /** Rank of a bus: highest priority first, ties broken by position. */
    public int busRank(BusBlockEntity bus) {
        // Built lazily on first use and kept for the life of this network object, so buses must
        // not change priority or membership while it is cached.
        if (busRanks == null) {
            var sorted = new ArrayList<>(buses);

            // Higher priority ranks first; equal priorities fall back to packed position, so the
            // order is the same on every call.
            sorted.sort(Comparator.comparingInt(BusBlockEntity::getPriority).reversed()
                    .thenComparingLong(b -> b.getBlockPos().asLong()));

            // Keyed by object identity, so only the exact block entity instances from the scan are
            // ranked.
            Map<BusBlockEntity, Integer> ranks = new IdentityHashMap<>();

            for (int i = 0; i < sorted.size(); i++) ranks.put(sorted.get(i), i);

            busRanks = ranks;
        }

        // A bus not in this network ranks 0, the same as the highest-ranked bus.
        return busRanks.getOrDefault(bus, 0);
    }

    @Nullable
    private Map<BusBlockEntity, Integer> busRanks;

    public List<CraftingCpu> cpus() {
        return cpus;
    }

    public List<PatternProviderBlockEntity> providers() {
        return providers;
    }

    public List<CardCatalogBlockEntity> catalogs() {
        return catalogs;
    }

    /**
     * Why this position cannot use the network, or {@code null} when it can: no atlas core,
     * the core without power, or the device at this position without a channel.
     */
    @Nullable
    public String accessError(@Nullable BlockPos devicePos) {
        // The order sets which message a player sees: no core first, then no power, then no
        // channel.
        if (!hasCore()) return "message.golem_logix.no_core";

        if (!isOnline()) return "message.golem_logix.no_power";

        // A null position skips the channel check and tests the network only.
        if (devicePos != null && !isDeviceActive(devicePos)) return "message.golem_logix.no_channels";

        return null;
    }

    // == Security ==

    /** The first security terminal still present; {@code null} if the network has none. */
    @Nullable
    public SecurityTerminalBlockEntity security() {
        // Entries may outlive their block, so removed terminals are passed over instead of ending
        // the search.
        for (SecurityTerminalBlockEntity sec : securityTerminals) if (!sec.isRemoved()) return sec;

        return null;
    }

    public List<SecurityTerminalBlockEntity> securityTerminals() {
        return securityTerminals;
    }

    public boolean hasSecurityTerminal() {
        for (SecurityTerminalBlockEntity sec : securityTerminals) if (!sec.isRemoved()) return true;

        return false;
    }

    /**
     * Whether {@code player} may do {@code perm} here. Every terminal on the network must allow it
     * — the most restrictive wins. A creative player with game master rights always passes.
     */
    public boolean hasPermission(@Nullable Player player, SecurityPermission perm) {
        // Without a live terminal, or without a player to judge (automation), every action passes.
        if (!hasSecurityTerminal() || player == null) return true;

        // Only a creative player who can also use game master blocks bypasses the lock; creative
        // alone does not.
        if (player.isCreative() && player.canUseGameMasterBlocks()) return true;

        // Any single live terminal that refuses wins, even if others allow.
        for (SecurityTerminalBlockEntity sec : securityTerminals) if (!sec.isRemoved() && !sec.hasPermission(player, perm)) return false;

        return true;
    }

    /** {@link #accessError(BlockPos)} plus the security gate: absence, then power, then channel, then the lock. */
    @Nullable
    public String accessError(@Nullable BlockPos devicePos, @Nullable Player player) {
        String err = accessError(devicePos);

        if (err != null) return err;

        // The lock is checked only after the network is reachable, so a player never sees a denial
        // for a network that would not work anyway.
        if (player != null && !hasPermission(player, SecurityPermission.BUILD))
            return "message.golem_logix.security_denied";

        return null;
    }

    /** All items stored on the network, by key. */
    public Map<ItemKey, Long> listItems() {
        return NetworkStorage.listItems(this);
    }

    /** {@link #listItems} cached for the current tick and storage state. Do not mutate the result. */
    public Map<ItemKey, Long> listItemsShared() {
        // Without a server, game time stands in as the tick counter.
        long now = level.getServer() != null ? level.getServer().getTickCount() : level.getGameTime();

        long epoch = NetworkCache.storageEpoch();

        NetworkStorage.DiskIndex curIndex = NetworkStorage.currentIndex(this);
        // The epoch sum changes when any disk's contents change, which the global storage epoch
        // alone may not catch.
        long diskEpoch = curIndex.diskItemEpochSum();

        if (sharedList == null || sharedListTick != now || sharedListEpoch != epoch
                || sharedListDiskEpoch != diskEpoch || sharedListIndex != curIndex) {
            sharedList = NetworkStorage.listItems(this, curIndex);
            sharedListTick = now;
            sharedListEpoch = epoch;
            sharedListDiskEpoch = diskEpoch;
            sharedListIndex = curIndex;
        }

        return sharedList;
    }

    /**
     * Stock map for crafting-job planning: the live {@link #listItems()} when external
     * inventories are attached, the cached shared copy otherwise.
     */
    public Map<ItemKey, Long> listItemsForPlanning() {
        // External inventories can change with no epoch bump, so planning reads them live rather
        // than trusting a listing cached for the tick.
        return externals.isEmpty() ? listItemsShared() : listItems();
    }

    public long itemCountOf(ItemKey key) {
        return NetworkStorage.itemCountOf(this, key);
    }

    /** Total item capacity of the network's disks. */
    public long itemCapacity() {
        return NetworkStorage.diskCapacity(this, false);
    }

    /** Items stored on the network's disks. */
    public long itemsStoredOnDisks() {
        return NetworkStorage.diskStored(this, false);
    }

    public long fluidCapacity() {
        return NetworkStorage.diskCapacity(this, true);
    }

    public long fluidStoredOnDisks() {
        return NetworkStorage.diskStored(this, true);
    }

    /** Offer an item to the network. Returns what did not fit. */
    public ItemStack insertItem(ItemStack input, boolean simulate) {
        return insertItem(input, simulate, null);
    }

    /** As {@link #insertItem(ItemStack, boolean)}, sparing {@code skipTarget}. */
    public ItemStack insertItem(ItemStack input, boolean simulate, @Nullable BlockPos skipTarget) {
        return NetworkStorage.insertItem(this, input, simulate, skipTarget);
    }

    /** Pull up to {@code amount} of {@code template} from the network. */
    public ItemStack extractItem(ItemStack template, int amount, boolean simulate) {
        return extractItem(template, amount, simulate, null);
    }

    /** As {@link #extractItem(ItemStack, int, boolean)}, sparing {@code skipTarget}. */
    public ItemStack extractItem(ItemStack template, int amount, boolean simulate, @Nullable BlockPos skipTarget) {
        return NetworkStorage.extractItem(this, template, amount, simulate, skipTarget);
    }

    /** Fluids stored on the network. */
    public List<FluidStack> listFluids() {
        return NetworkStorage.listFluids(this);
    }

    /** Fluid insertion. Returns the amount taken. */
    public int insertFluid(FluidStack input, boolean simulate) {
        return insertFluid(input, simulate, null);
    }

    /** As {@link #insertFluid(FluidStack, boolean)}, sparing {@code skipTarget}. */
    public int insertFluid(FluidStack input, boolean simulate, @Nullable BlockPos skipTarget) {
        return NetworkStorage.insertFluid(this, input, simulate, skipTarget);
    }

    /** Fluid extraction. */
    public FluidStack extractFluid(FluidStack template, int amount, boolean simulate) {
        return extractFluid(template, amount, simulate, null);
    }

    /** As {@link #extractFluid(FluidStack, int, boolean)}, sparing {@code skipTarget}. */
    public FluidStack extractFluid(FluidStack template, int amount, boolean simulate, @Nullable BlockPos skipTarget) {
        return NetworkStorage.extractFluid(this, template, amount, simulate, skipTarget);
    }

    /** Source currently available on the network. */
    public long cryoSourceAvailable() {
        return NetworkStorage.cryoSourceAvailable(this);
    }

    /** Total stored amount of a specific fluid. */
    public long fluidCountOf(FluidStack fluid) {
        return NetworkStorage.fluidCountOf(this, fluid);
    }

    /** Total stored amount of a specific fluid, by type. */
    public long fluidCountOf(Fluid fluid) {
        // The amount of 1 only builds a stack to name the fluid; the count is taken from storage.
        return NetworkStorage.fluidCountOf(this, new FluidStack(fluid, 1));
    }

    public long countOf(ItemKey key) {
        return NetworkStorage.countOf(this, key);
    }

    // == Source ==

    /** Whether the network can supply {@code amount} source. */
    public boolean hasSource(int amount) {
        return NetworkStorage.hasSource(this, amount);
    }

    /** Consumes {@code amount} source from the network. */
    public boolean consumeSource(int amount) {
        return NetworkStorage.consumeSource(this, amount);
    }

    // == Crafting ==

    /** Craftable items mapped to their patterns. */
    public Map<ItemKey, PatternRef> patternIndex() {
        return NetworkCrafting.patternIndex(this);
    }

    public boolean canCraft(ItemKey key) {
        return patternIndex().containsKey(key);
    }

    public List<PatternProviderBlockEntity> providersFor(PatternData pattern) {
        return NetworkCrafting.providersFor(this, pattern);
    }

    /** Start crafting a single target with no requester. */
    public StartResult startCrafting(ItemKey target, long amount) {
        // Insertion order is kept so targets are planned in the order given.
        var one = new LinkedHashMap<ItemKey, Long>();

        one.put(target, amount);

        return startCrafting(one, null, null);
    }

    /** Plan and start crafting for a set of targets. */
    public StartResult startCrafting(Map<ItemKey, Long> targets,
            @Nullable UUID requester, @Nullable GlobalPos bus) {
        return NetworkCrafting.startCrafting(this, targets, requester, bus);
    }

    /** An idle crafting CPU, or {@code null}. */
    @Nullable
    public CraftingCpu freeCpu() {
        return NetworkCrafting.freeCpu(this);
    }

    /** A running job that wants another CPU's help, or {@code null}. */
    @Nullable
    public CraftingJob jobWantingHelp() {
        return NetworkCrafting.jobWantingHelp(this);
    }

    public long giveBack(ItemKey key, long amount) {
        return NetworkCrafting.giveBack(this, key, amount);
    }

    public boolean providerBusy(GlobalPos provider) {
        return NetworkCrafting.providerBusy(this, provider);
    }

    public boolean busCraftPending(GlobalPos bus, ItemKey key) {
        return NetworkCrafting.busCraftPending(this, bus, key);
    }

    // == Autocrafting machine hook ==

    /** How much more of this item the network's crafting wants. */
    public int machineWants(ItemStack stack) {
        return NetworkCrafting.machineWants(this, ItemKey.of(stack));
    }

    /** {@link #machineWants} for a fluid. 0 for the empty FluidStack. */
    public int machineWantsFluid(FluidStack fluid) {
        // An empty stack is turned away before a key is built, which would otherwise stand for no
        // fluid at all.
        return fluid.isEmpty() ? 0 : NetworkCrafting.machineWants(this, Ingredients.fluidKey(fluid));
    }

    /** Inserts a machine's output into the network. Returns what did not fit. */
    public ItemStack insertFromMachine(ItemStack stack) {
        return insertFromMachine(stack, null, null);
    }

    /** As {@link #insertFromMachine(ItemStack)}, sparing {@code skipTarget}. */
    public ItemStack insertFromMachine(ItemStack stack, @Nullable BlockPos skipTarget) {
        return insertFromMachine(stack, skipTarget, null);
    }

    /** As {@link #insertFromMachine(ItemStack, BlockPos)}, attributed to {@code provider}. */
    public ItemStack insertFromMachine(ItemStack stack, @Nullable BlockPos skipTarget, @Nullable GlobalPos provider) {
        return NetworkCrafting.insertFromMachine(this, stack, skipTarget, provider);
    }

    /** The fluid sibling of {@link #insertFromMachine}, sparing {@code skipTarget}. Returns the amount taken. */
    public int insertFluidFromMachine(FluidStack fluid, @Nullable BlockPos skipTarget) {
        return NetworkCrafting.insertFluidFromMachine(this, fluid, skipTarget, null);
    }

    /** As {@link #insertFluidFromMachine(FluidStack, BlockPos)}, attributed to {@code provider}. */
    public int insertFluidFromMachine(FluidStack fluid, @Nullable BlockPos skipTarget, @Nullable GlobalPos provider) {
        return NetworkCrafting.insertFluidFromMachine(this, fluid, skipTarget, provider);
    }
}
