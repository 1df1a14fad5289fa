package com.dradavio.blockentity;

import com.dradavio.blocks.GolemPlaneBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.FormationBusMath;
import com.dradavio.system.Fuzzy;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;
import com.dradavio.system.NbtBridge;
import com.dradavio.upgrade.RedstoneControl;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.DirectionalPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The <b>Formation Bus</b> places blocks from its nine filter slots into the space it faces, drawing them from the network.
 *
 * <p>A taken block is carried for a short push before it is placed; if placement fails it goes back into the network (or is
 * dropped). With the Fuzzy upgrade any stored variant of a filter may be used, and with the Crafting upgrade the bus asks the
 * network to craft filter blocks that are out of stock. After a scan that finds nothing the bus backs off until a deadline passes
 * or the network's storage epoch changes.
 */
public class FormationBusBlockEntity extends BlockEntity implements GolemPlaneBlock.Waking, Clearable {
    public static final int FILTER_SLOTS = 9;
    public static final int IN_ORDER = 0;
    public static final int ROUND_ROBIN = 1;
    public static final int RANDOM = 2;

    /** interval multiplier 1,0.75,0.5,0.25,0.125 (speed upgrades). */
    private static final double[] INTERVAL_MULT = {1.0, 0.75, 0.5, 0.25, 0.125};
    /** Order-quantity batches to try, largest first. */
    private static final long[] ORDER_BATCHES = {8, 1};
    /** Min ticks between craft requests from this bus (don't spam while one is pending). */
    private static final int CRAFT_REQUEST_COOLDOWN = 40;
    /** Cap for the idle back-off so a newly-available block still shows up within a second or so. */
    private static final int MAX_IDLE_TICKS = 20;
    /** Max consecutive dead scans that lengthen the back-off (bounds the worst-case latency). */
    private static final int MAX_IDLE_STEPS = 5;

    /**
     * The predicate accepts any item. Whether an item is a block is checked when it is extracted,
     * not when it is put in.
     */
    private final OwnedContainer filters = new OwnedContainer(FILTER_SLOTS, this, s -> true);
    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.FORMATION_BUS, this);
    private final RedstoneControl redstone = new RedstoneControl();
    private final int[] slotOrder = new int[FILTER_SLOTS];

    private ItemStack carrying = ItemStack.EMPTY;
    /** {@code level.getGameTime()} when the current push started; {@link #tick} compares it against {@link #pushTicks}. */
    private long pushStart;
    /** Cached push duration so a speed-upgrade change mid-push doesn't stretch an in-flight push. */
    private int pushTicks = 2;
    /** Consecutive dead scans; lengthens the back-off. */
    private int idleSteps;
    /** Game time until which the bus sleeps after an empty scan, unless the storage epoch changes. */
    private long sleepUntil;
    /** {@link GolemNetwork#storageEpoch} when the bus last found nothing; if it changes we wake up even before {@link #sleepUntil}. */
    private long sleepEpoch;
    /** Game time of the last auto-craft request (per bus, not per filter slot). */
    private long lastCraftRequest = -1000;
    /** Fill order; see {@link BlockEntities#fillSlotOrder}. */
    private int order = IN_ORDER;
    /** Round-robin cursor: the slot to resume scanning at. */
    private int next;
    /** If off, the bus will not build into liquid cells (water / lava). Default on (replace). */
    private boolean replaceFluids = true;

    public FormationBusBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FORMATION_BUS.get(), pos, state);
    }

    public boolean replaceFluids() {
        return replaceFluids;
    }

    public void setReplaceFluids(boolean replace) {
        if (replaceFluids != replace) {
            replaceFluids = replace;
            setChanged();
        }
    }

    /** Whether a block may be placed over the existing block state. */
    public static boolean canPlaceInto(boolean replaceFluids, boolean canBeReplaced, boolean fluidEmpty) {
        return FormationBusMath.canPlaceInto(replaceFluids, canBeReplaced, fluidEmpty);
    }

    public boolean canPlaceInto(BlockState state) {
        return canPlaceInto(replaceFluids, state.canBeReplaced(), state.getFluidState().isEmpty());
    }

    public OwnedContainer getFilters() {
        return filters;
    }

    public UpgradeContainer getUpgrades() {
        return upgrades;
    }

    /** The block item currently being pushed toward the target, or empty. */
    public ItemStack carrying() {
        return carrying;
    }

    /** Push progress 0..1 for the renderer. 0 while idle. */
    public float push(float partialTick) {
        if (carrying.isEmpty() || level == null) {
            return 0f;
        }
        return Math.min(1f, (level.getGameTime() - pushStart + partialTick) / pushTicks);
    }

    /* --------------------------------------------------------------------- state sync */

    @Override
    public void wake() {
        idleSteps = 0;
        sleepUntil = 0;
    }

    /**
     * Any persisted change also wakes the bus, so a filter or upgrade edit takes effect on the
     * next interval tick instead of after the back-off.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        wake();
    }

    /** Menu sync: 0 unused, 1 redstone mode, 2 order, 3 replaceFluids (boolean 0/1). */
    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 1 -> redstone.mode().ordinal();
                    case 2 -> order;
                    case 3 -> replaceFluids ? 1 : 0;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                if (index == 1) {
                    redstone.setMode(RedstoneMode.byId(value));
                    setChanged();
                } else if (index == 2) {
                    // Order is kept in 0..2 for any synced value, including negatives. The cursor
                    // resets so the new order starts from slot 0.
                    order = Math.floorMod(value, 3);
                    next = 0;
                    setChanged();
                } else if (index == 3) {
                    setReplaceFluids(value != 0);
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        };
    }

    /** Build interval in ticks, shortened by speed upgrades. */
    public int interval() {
        // Speed count is clamped to the last table entry, so five or more upgrades all give 0.125.
        int speed = Math.min(upgrades.count(UpgradeType.SPEED), INTERVAL_MULT.length - 1);
        // Rounded and floored at 1 tick. For example, a 20-tick config with 3 speed upgrades gives
        // 20 × 0.25 = 5 ticks.
        return Math.max(1, (int) Math.round(GolemConfig.BUS_INTERVAL_TICKS.get() * INTERVAL_MULT[speed]));
    }

    /* --------------------------------------------------------------------- tick */

    public static void serverTick(Level level, BlockPos pos, BlockState state, FormationBusBlockEntity be) {
        be.tick((ServerLevel) level, pos, state);
    }

    private void tick(ServerLevel level, BlockPos pos, BlockState state) {
        boolean hasRedstone = upgrades.has(UpgradeType.REDSTONE);
        boolean powered = BlockEntities.pollRedstone(level, pos, hasRedstone, redstone);
        long now = level.getGameTime();

        Direction facing = state.getValue(DirectionalBlock.FACING);
        BlockPos target = pos.relative(facing);

        /* A push is in flight: place the carried block once its deadline has passed. */
        if (!carrying.isEmpty()) {
            if (now >= pushStart + pushTicks && level.isLoaded(target)) {
                finishPush(level, target, facing);
            }
            return;
        }

        int interval = interval();
        // Staggers buses by position so they don't all scan on the same tick; pos.asLong() may be
        // negative, hence floorMod rather than %.
        if (Math.floorMod(now + pos.asLong(), interval) != 0) {
            return;
        }

        /* Sleep after an empty scan until the deadline passes or the storage epoch changes. */
        if (now < sleepUntil && sleepEpoch == GolemNetwork.storageEpoch()) {
            return;
        }

        GolemNetwork net = GolemNetwork.get(level, pos);
        if (!net.isOnline() || !net.isDeviceActive(pos)) {
            return;
        }
        if (!redstone.allows(hasRedstone, powered, false)) {
            return;
        }
        if (!level.isLoaded(target) || !canPlaceInto(level.getBlockState(target))) {
            /* not a buildable face yet: don't pull, and back off */
            sleep(now, interval);
            return;
        }
        ItemStack taken = take(level, net, target, facing);
        if (taken.isEmpty()) {
            sleep(now, interval);
            return;
        }
        carrying = taken;
        pushStart = now;
        // At least 2 ticks so the renderer always shows some motion. It is frozen here so a later
        // speed change doesn't alter this push.
        pushTicks = Math.max(2, interval);
        setChanged();
        // Called again with true after a successful take, so the redstone pulse state is consumed
        // only when a block was actually pulled.
        redstone.allows(hasRedstone, powered, true);
        // Sync comes after setChanged so the client gets the new carried stack and timing.
        sync();
    }

    /** Back off after a miss; the step resets on {@link #wake}. */
    private void sleep(long now, int interval) {
        // idleSteps is capped at 5, so the shift is at most interval << 5 and cannot overflow for
        // config-sized intervals.
        idleSteps = Math.min(MAX_IDLE_STEPS, idleSteps + 1);
        // Doubles per miss and is capped at MAX_IDLE_TICKS, but never shorter than one interval.
        // With interval 4: 8, 16, 20, 20… With interval 40 the cap is below it, so the sleep stays
        // at 40.
        sleepUntil = now + Math.max(interval, Math.min(MAX_IDLE_TICKS, interval << idleSteps));
        sleepEpoch = GolemNetwork.storageEpoch();
    }

    /* --------------------------------------------------------------------- take / place */

    /**
     * Extracts one block for the first filter (in the configured slot order) that fits the target space. With the Fuzzy upgrade,
     * stored variants of a filter are tried when the exact item is missing. Advances the round-robin cursor past the winning slot.
     * Returns the extracted block item, or empty.
     */
    private ItemStack take(ServerLevel level, GolemNetwork net, BlockPos target, Direction facing) {
        boolean fuzzy = upgrades.has(UpgradeType.FUZZY);
        /* one snapshot per take call (not per slot), and only with the Fuzzy upgrade */
        Set<ItemKey> netKeys = fuzzy ? net.listItemsShared().keySet() : Set.of();
        // Craft requests are made before the scan, so a block that is out of stock now may be
        // available on a later scan.
        orderMissing(level, net);
        BlockEntities.fillSlotOrder(slotOrder, order, next, level.getRandom());
        for (int i : slotOrder) {
            ItemStack filter = filters.getItem(i);
            if (filter.isEmpty()) {
                continue;
            }
            ItemStack want = Fuzzy.plain(filter).copyWithCount(1);
            ItemStack real = tryExtractBlock(level, net, target, facing, want);
            /* Exact filter missed: with Fuzzy, accept any stored variant that fits the face. */
            if (real.isEmpty() && fuzzy) {
                for (ItemKey k : Fuzzy.candidates(filter, netKeys, true)) {
                    // The exact filter item was already tried above, so it is skipped here. The
                    // assignment keeps the first successful extraction in real.
                    if (!k.matches(want) && !(real = tryExtractBlock(level, net, target, facing, k.toStack(1))).isEmpty()) {
                        break;
                    }
                }
            }
            if (!real.isEmpty()) {
                // The cursor moves past the slot that won, whatever the order mode; with
                // round-robin the next scan starts after it.
                next = (i + 1) % FILTER_SLOTS;
                return real;
            }
        }
        return ItemStack.EMPTY;
    }

    /*
     * Extracts one of the given block item if it fits the target space: a simulated extract first, then the real one.
     * Returns empty if it is not a block item, does not fit, or is not available.
     */
    private static ItemStack tryExtractBlock(ServerLevel level, GolemNetwork net, BlockPos target, Direction facing, ItemStack one) {
        if (!(one.getItem() instanceof BlockItem) || !fits(level, target, facing, one)) {
            return ItemStack.EMPTY;
        }
        // A simulated extract comes first, so a block that isn't there is never partly pulled.
        if (net.extractItem(one, 1, true, target).isEmpty()) {
            return ItemStack.EMPTY;
        }
        return net.extractItem(one, 1, false, target);
    }

    /**
     * Auto-craft: for any block filter with no stock on the network, ask the network to craft it, trying the batches in
     * {@link #ORDER_BATCHES} in turn. Opt-in via the Crafting upgrade; rate-limited so a pending job isn't re-requested every pull.
     */
    private void orderMissing(ServerLevel level, GolemNetwork net) {
        long now = level.getGameTime();
        // One cooldown covers every slot on this bus, so at most one round of requests goes out
        // every 40 ticks.
        if (!upgrades.has(UpgradeType.CRAFTING) || now - lastCraftRequest < CRAFT_REQUEST_COOLDOWN) {
            return;
        }
        /* distinct items only; null until needed */
        Set<ItemKey> asked = null;
        for (int i = 0; i < FILTER_SLOTS; i++) {
            ItemStack filter = filters.getItem(i);
            if (filter.isEmpty()) {
                continue;
            }
            ItemStack want = Fuzzy.plain(filter).copyWithCount(1);
            if (!(want.getItem() instanceof BlockItem)) {
                continue;
            }
            ItemKey key = ItemKey.of(want);
            if (asked == null) {
                asked = new HashSet<>();
            }
            var busPos = GlobalPos.of(level.dimension(), worldPosition);
            // Skipped when the item was already asked this round, is in stock, has no recipe, or
            // already has a pending job from this bus.
            if (!asked.add(key)
                    || !net.extractItem(want, 1, true, null).isEmpty()
                    || !net.canCraft(key)
                    || net.busCraftPending(busPos, key)) {
                continue;
            }
            lastCraftRequest = now;
            for (long batch : ORDER_BATCHES) {
                GolemNetwork.StartType s = BlockEntities.requestCraft(net, busPos, key, batch).type();
                // These outcomes end the batch loop: any other result falls back to a smaller
                // batch, from 8 down to 1.
                if (s == GolemNetwork.StartType.STARTED || s == GolemNetwork.StartType.NO_CPU) {
                    break;
                }
            }
        }
    }

    /* --------------------------------------------------------------------- placement mechanics: push */

    /** The placement context for placing into the facing space, looking from the bus toward the target. */
    private static DirectionalPlaceContext context(Level level, BlockPos target, Direction facing, ItemStack stack) {
        return new DirectionalPlaceContext(level, target, facing, stack, facing.getOpposite());
    }

    /** Whether a single block of this item would have a placement state at the target that can survive there. */
    private static boolean fits(Level level, BlockPos target, Direction facing, ItemStack stack) {
        BlockItem item = (BlockItem) stack.getItem();
        BlockState placed = item.getBlock().getStateForPlacement(context(level, target, facing, stack.copyWithCount(1)));
        return placed != null && placed.canSurvive(level, target);
    }

    /**
     * The push has finished: place the carried block into the target. If the target can't take a block right now, keep carrying
     * and retry later; if placement fails, give the block back.
     */
    private void finishPush(ServerLevel level, BlockPos target, Direction facing) {
        BlockState existing = level.getBlockState(target);
        // The target became unplaceable during the push, so the block is kept and placing is tried
        // again on a later tick.
        if (!canPlaceInto(existing)) {
            return;
        }
        ItemStack one = carrying.copyWithCount(1);
        // Places a copy of count 1. Only a result that consumes the action counts as placed;
        // anything else returns the carried stack to the network.
        boolean placed = carrying.getItem() instanceof BlockItem item && item.place(context(level, target, facing, one)).consumesAction();
        if (!placed) {
            /* puts the carried block back into the network */
            giveBack(level);
        }
        carrying = ItemStack.EMPTY;
        setChanged();
        sync();
    }

    /** Puts a carried stack back into the network; whatever doesn't fit is popped into the world. */
    private void giveBack(Level level) {
        if (carrying.isEmpty()) {
            return;
        }
        // Leftover that the network refuses is popped at the bus position, so the item is never
        // lost.
        ItemStack rest = GolemNetwork.get(level, worldPosition).insertItem(carrying, false);
        if (!rest.isEmpty()) {
            Block.popResource(level, worldPosition, rest);
        }
        carrying = ItemStack.EMPTY;
    }

    /* --------------------------------------------------------------------- lifecycle */
    public void dropContents() {
        if (level == null || level.isClientSide()) {
            return;
        }
        giveBack(level);
        BlockEntities.dropContainers(level, worldPosition, upgrades);
    }

    /**
     * Filters are not cleared here, only the carried stack and the upgrades.
     */
    public void clearContent() {
        carrying = ItemStack.EMPTY;
        BlockEntities.clearContainers(upgrades);
    }

    /** Pushes the carried stack and push timing to the client renderer. */
    private void sync() {
        BlockEntities.sendUpdate(this, Block.UPDATE_CLIENTS);
    }

    /* --------------------------------------------------------------------- persistence */
    /** Writes the bus state; with {@code full} off only the carried stack and push timing are written (client sync). */
    private void saveTag(CompoundTag tag, HolderLookup.Provider reg, boolean full) {
        if (full) {
            tag.put("Filters", filters.createTag(reg));
            tag.put("Upgrades", upgrades.createTag(reg));
            redstone.save(tag);
            tag.putInt("Order", order);
            tag.putInt("Next", next);
            tag.putBoolean("ReplaceFluids", replaceFluids);
        }
        // Leaving out Carrying makes a load read empty, which also clears the client's carried
        // stack.
        if (!carrying.isEmpty()) {
            tag.put("Carrying", NbtBridge.saveItem(carrying, reg));
        }
        tag.putLong("PushStart", pushStart);
        tag.putInt("PushTicks", pushTicks);
    }

    private void loadTag(CompoundTag tag, HolderLookup.Provider reg, boolean full) {
        if (full) {
            filters.fromTag(tag.getListOrEmpty("Filters"), reg);
            upgrades.fromTag(tag.getListOrEmpty("Upgrades"), reg);
            redstone.load(tag);
            // Loaded values are clamped to valid ranges, so a damaged tag can't give an
            // out-of-range order or cursor.
            order = Math.floorMod(tag.getIntOr("Order", 0), 3);
            next = Math.floorMod(tag.getIntOr("Next", 0), FILTER_SLOTS);
            replaceFluids = tag.getBooleanOr("ReplaceFluids", true);
        }
        carrying = tag.contains("Carrying") ? NbtBridge.loadItem(reg, tag.getCompoundOrEmpty("Carrying")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
        pushStart = tag.getLongOr("PushStart", 0L);
        // At least 1, so the division in push() is never by zero.
        pushTicks = Math.max(1, tag.getIntOr("PushTicks", 2));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, (tag, reg) -> saveTag(tag, reg, true));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, (tag, reg) -> loadTag(tag, reg, true));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        saveTag(tag, reg, false);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void handleUpdateTag(ValueInput in) {
        BlockEntities.load(in, (tag, reg) -> loadTag(tag, reg, false));
    }

    public void onDataPacket(Connection net, ValueInput in) {
        handleUpdateTag(in);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
