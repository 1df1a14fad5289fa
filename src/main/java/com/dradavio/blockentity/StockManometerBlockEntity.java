/*
 * Drives a redstone signal from how much of one filtered item or fluid the golem network holds, or
 * from whether a craft producing it is running. serverTick fires once every ten game ticks per
 * block. It resolves the ghost in the single filter slot to a key and, for fluids, a FluidStack.
 * If a crafting upgrade is present it checks CPU jobs; otherwise it counts stock. It then hands
 * the outcome to updateSignal, which stores it, updates the POWERED state and notifies clients.
 * Mode, threshold, hysteresis and six per-side bridge settings are edited through menuData, saved
 * with saveTag, and partly mirrored to clients through the update tag.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.StockManometerBlock;
import com.dradavio.crafting.CraftingCpu;
import com.dradavio.crafting.CraftingJob;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.system.CryoSource;
import com.dradavio.system.Fuzzy;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.Ingredients;
import com.dradavio.system.ItemKey;
import com.dradavio.system.StaleLight;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;

public class StockManometerBlockEntity extends BlockEntity implements Clearable {

    /**
     * Bridge values are base-3 digits inside bridgeModes, one digit per Direction.
     */
    public static final int BRIDGE_AUTO = 0;
    public static final int BRIDGE_ON = 1;
    public static final int BRIDGE_OFF = 2;
    public static final int MODE_ABOVE = 0;
    public static final int MODE_BELOW = 1;
    public static final int MODE_ANALOG = 2;
    /**
     * Write-only ContainerData indices, kept apart from the read indices 0 to 8 so the two never
     * collide.
     */
    public static final int SET_THRESHOLD = 10;
    public static final int SET_SECOND = 11;
    public static final int SET_BRIDGE_NEXT = 12;

    /**
     * Place value of each Direction's digit, indexed by ordinal; six entries for the six
     * directions.
     */
    private static final int[] POW3 = {1, 3, 9, 27, 81, 243};

    public final float[] bridgePhase = new float[6];
    public long bridgeTick;

    private final OwnedContainer filter = new OwnedContainer(1, this, s -> true);
    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.MANOMETER, this);
    /**
     * Packed base-3 bridge settings; 0 means every side is BRIDGE_AUTO.
     */
    private int bridgeModes = 0;
    private int mode = MODE_ABOVE;
    private int threshold = 100;
    /**
     * Second bound whose role depends on mode: the release level for MODE_ABOVE and the cut-off
     * level for MODE_BELOW.
     */
    private int hysteresis = 0;
    /**
     * Last emitted strength, 0 to 15; computeSignal reads it back to hold the output between the
     * two hysteresis bounds.
     */
    private int signal = 0;
    private long stockCount = 0;
    /**
     * Together with stockCount, a change here forces a client update even when the signal stays
     * the same.
     */
    private boolean craftRunning = false;

    public StockManometerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STOCK_MANOMETER.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null) {
            StaleLight.recheck(level, worldPosition);
        }
    }

    public Container getFilter() {
        return filter;
    }

    public UpgradeContainer getUpgrades() {
        return upgrades;
    }

    @Override
    public void clearContent() {
        // Only the upgrades are cleared; the filter ghost is left as it is.
        BlockEntities.clearContainers(upgrades);
    }

    public int getSignal() {
        return signal;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // floorMod keeps the mode in 0 to 2 even for negative input, so -1 becomes MODE_ANALOG.
        this.mode = Math.floorMod(mode, 3);
        setChanged();
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        // Clamped to at least 1, which also keeps the analog divisor in computeSignal positive.
        this.threshold = Math.max(1, threshold);
        setChanged();
    }

    public int getHysteresis() {
        return hysteresis;
    }

    public void setHysteresis(int hysteresis) {
        this.hysteresis = Math.max(0, hysteresis);
        setChanged();
    }

    public long getStockCount() {
        return stockCount;
    }

    public static int bridgeMode(int packed, Direction side) {
        // Integer division drops the lower digits and % 3 isolates this side's digit; with packed
        // 5 (2 + 1·3), ordinal 0 gives 2 and ordinal 1 gives 1.
        return packed / POW3[side.ordinal()] % 3;
    }

    public int getBridgeMode(Direction side) {
        return bridgeMode(bridgeModes, side);
    }

    public void setBridgeMode(Direction side, int mode) {
        // Adding the difference times the place value rewrites only this side's digit; changing
        // ordinal 1 from 1 to 2 adds 3.
        bridgeModes += (Math.floorMod(mode, 3) - getBridgeMode(side)) * POW3[side.ordinal()];
        setChanged();
        BlockEntities.sendUpdate(this);
    }

    /**
     * ON needs a loaded, non-air neighbour, OFF is always false, and AUTO defers to the block's
     * own receiver test.
     */
    public boolean hasBridge(Direction side) {
        if (level == null) {
            return false;
        }
        return switch (getBridgeMode(side)) {
            case BRIDGE_ON -> {
                BlockPos neighbor = worldPosition.relative(side);
                yield level.isLoaded(neighbor) && !level.getBlockState(neighbor).isAir();
            }
            case BRIDGE_OFF -> false;
            default -> StockManometerBlock.isReceiver(level, worldPosition, side);
        };
    }

    public Direction getFacing() {
        return getBlockState().getValue(StockManometerBlock.FACING);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StockManometerBlockEntity be) {
        // Adding the packed position staggers blocks across ticks, so each block works only when
        // the sum is divisible by 10.
        if ((level.getGameTime() + pos.asLong()) % 10 != 0) {
            return;
        }
        GolemNetwork net = GolemNetwork.get(level, pos);
        // Offline or inactive devices report no signal and zero stock.
        if (!net.isOnline() || !net.isDeviceActive(pos)) {
            be.updateSignal(level, pos, state, 0, 0, false);
            return;
        }

        ItemStack ghost = be.filter.getItem(0);
        if (ghost.isEmpty()) {
            be.updateSignal(level, pos, state, 0, 0, false);
            return;
        }

        boolean fuzzy = be.upgrades.has(UpgradeType.FUZZY);
        // The key and fluid come from the plain ghost, while fuzzy matching later still uses the
        // original ghost.
        ItemStack plainGhost = Fuzzy.plain(ghost);
        ItemKey key = Ingredients.key(plainGhost);
        boolean isFluid = FluidGhostItem.is(plainGhost) || Ingredients.isFluid(key);
        // A fluid ghost item supplies its own fluid; otherwise a fluid key is turned into a
        // one-unit FluidStack for comparison.
        FluidStack fluid = isFluid
                ? (FluidGhostItem.is(plainGhost) ? FluidGhostItem.fluid(plainGhost) : Ingredients.fluid(key, 1))
                : FluidStack.EMPTY;

        // With a crafting upgrade the output is a plain 15/0 flag, and the previous stockCount is
        // passed back so the shown count stays at its last value.
        if (be.upgrades.count(UpgradeType.CRAFTING) > 0) {
            boolean running = isCraftRunning(net, GlobalPos.of(level.dimension(), pos), ghost, key, isFluid, fluid, fuzzy);
            be.updateSignal(level, pos, state, running ? 15 : 0, be.stockCount, running);
            return;
        }

        long stock = countStock(net, ghost, key, isFluid, fluid, fuzzy);
        be.updateSignal(level, pos, state, be.computeSignal(stock), stock, false);
    }

    /** Is a craft in progress that produces what the ghost asks for? */
    private static boolean isCraftRunning(GolemNetwork net, GlobalPos pos, ItemStack ghost, ItemKey key,
            boolean isFluid, FluidStack fluid, boolean fuzzy) {
        // Only exact mode checks a bus craft pending for this position; fuzzy mode relies on the
        // CPU scan alone.
        if (!fuzzy && net.busCraftPending(pos, key)) {
            return true;
        }
        for (CraftingCpu cpu : net.cpus()) {
            // Removed CPUs are treated as having no job.
            CraftingJob job = cpu.isRemoved() ? null : cpu.getJob();
            if (job != null && !job.isDone()
                    && matchesCraftTarget(job.targets().keySet(), ghost, key, isFluid, fluid, fuzzy)) {
                return true;
            }
        }
        return false;
    }

    private static long countStock(GolemNetwork net, ItemStack ghost, ItemKey key,
            boolean isFluid, FluidStack fluid, boolean fuzzy) {
        if (isFluid) {
            return fuzzy ? countFuzzyFluid(net, fluid) : net.fluidCountOf(fluid);
        }
        return fuzzy ? countFuzzyItem(net, ghost) : net.itemCountOf(key);
    }

    /** A craft counts when one of its targets is what the ghost asks for. */
    private static boolean matchesCraftTarget(Set<ItemKey> targets, ItemStack ghost, ItemKey key,
            boolean isFluid, FluidStack fluid, boolean fuzzy) {
        if (!fuzzy) {
            return targets.contains(key);
        }
        for (ItemKey target : targets) {
            // Fuzzy fluids match by fluid type only, and items go through Fuzzy.matches; a fluid
            // ghost never matches an item target, or the reverse.
            if (isFluid) {
                if (Ingredients.isFluid(target)
                        && FluidStack.isSameFluid(Ingredients.fluid(target, 1), fluid)) {
                    return true;
                }
            } else if (!Ingredients.isFluid(target) && Fuzzy.matches(ghost, target.stack(), true)) {
                return true;
            }
        }
        return false;
    }

    private static long countFuzzyItem(GolemNetwork net, ItemStack ghost) {
        long total = 0;
        // Sums the counts of every non-fluid entry that fuzzily matches the ghost.
        for (Map.Entry<ItemKey, Long> entry : net.listItemsShared().entrySet()) {
            if (!Ingredients.isFluid(entry.getKey()) && Fuzzy.matches(ghost, entry.getKey().stack(), true)) {
                total += entry.getValue();
            }
        }
        return total;
    }

    private static long countFuzzyFluid(GolemNetwork net, FluidStack fluid) {
        // The cryo source fluid is answered by the network's available amount rather than by
        // scanning the fluid list.
        if (CryoSource.is(fluid)) {
            return net.cryoSourceAvailable();
        }
        long total = 0;
        for (FluidStack f : net.listFluids()) {
            if (FluidStack.isSameFluid(f, fluid)) {
                total += f.getAmount();
            }
        }
        return total;
    }

    /**
     * MODE_ABOVE turns on at stock >= threshold and uses hysteresis as a lower release level only
     * when 0 < hysteresis < threshold. With 100 and 40: 120 gives 15, a drop to 70 stays 15, 40
     * gives 0, and rising back to 70 stays 0.
     */
    private int computeSignal(long stock) {
        int on = threshold;
        int off = hysteresis;
        if (mode == MODE_ABOVE) {
            if (off <= 0 || off >= on) {
                return stock >= on ? 15 : 0;
            }
            if (stock >= on) {
                return 15;
            }
            if (stock <= off) {
                return 0;
            }
            return signal > 0 ? 15 : 0;
        }
        // MODE_BELOW uses hysteresis only when it exceeds threshold. With 50 and 80: 40 gives 15,
        // a rise to 60 stays on, 80 turns off, and a fall back to 60 stays off.
        if (mode == MODE_BELOW) {
            if (off <= on) {
                return stock <= on ? 15 : 0;
            }
            if (stock <= on) {
                return 15;
            }
            if (stock >= off) {
                return 0;
            }
            return signal > 0 ? 15 : 0;
        }
        // Analog scales linearly so that stock equal to threshold reads 15. With threshold 100,
        // stock 40 rounds to 6, and stock 300 gives 45, which is clamped to 15.
        double max = Math.max(1, threshold);
        return Math.clamp(Math.round(15.0 * stock / max), 0, 15);
    }

    private void updateSignal(Level level, BlockPos pos, BlockState state, int newSignal, long newStock, boolean running) {
        boolean signalChanged = signal != newSignal;
        boolean stockChanged = stockCount != newStock || craftRunning != running;
        signal = newSignal;
        stockCount = newStock;
        craftRunning = running;
        BlockState current = state;
        if (signalChanged) {
            // Block state and neighbour updates happen only when the strength actually changes.
            current = state.setValue(StockManometerBlock.POWERED, newSignal > 0);
            level.setBlock(pos, current, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            level.updateNeighborsAt(pos, current.getBlock());
            // Neighbours of the block on the side opposite FACING are notified as well, if it is
            // loaded.
            BlockPos attached = pos.relative(current.getValue(StockManometerBlock.FACING).getOpposite());
            if (level.isLoaded(attached)) {
                level.updateNeighborsAt(attached, current.getBlock());
            }
            setChanged();
        }
        if (signalChanged || stockChanged) {
            // Pushes the update packet to clients whenever the signal, the stock or the crafting
            // flag changed.
            level.sendBlockUpdated(pos, current, current, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }

    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // Stock is capped at Integer.MAX_VALUE, then each wide value is split into a low
                // and a high 16-bit half across two indices.
                int clampedStock = (int) Math.min(stockCount, Integer.MAX_VALUE);
                return switch (index) {
                    case 0 -> mode;
                    case 1 -> threshold & 0xFFFF;
                    case 2 -> threshold >>> 16;
                    case 3 -> hysteresis & 0xFFFF;
                    case 4 -> hysteresis >>> 16;
                    case 5 -> signal;
                    case 6 -> clampedStock & 0xFFFF;
                    case 7 -> clampedStock >>> 16;
                    case 8 -> bridgeModes;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                switch (index) {
                    // Index 0 sets the mode directly; 10 to 12 are write commands, and any other
                    // index is ignored without marking the block changed.
                    case 0 -> mode = Math.floorMod(value, 3);
                    case SET_THRESHOLD -> threshold = Math.max(1, value);
                    case SET_SECOND -> hysteresis = Math.max(0, value);
                    // Cycles the side chosen by value mod 6 through AUTO, ON, OFF and back; it
                    // returns early because setBridgeMode already marks the block changed and
                    // syncs it.
                    case SET_BRIDGE_NEXT -> {
                        Direction side = BlockEntities.DIRECTIONS[Math.floorMod(value, 6)];
                        setBridgeMode(side, getBridgeMode(side) + 1);
                        return;
                    }
                    default -> {
                        return;
                    }
                }
                setChanged();
            }

            @Override
            public int getCount() {
                return 9;
            }
        };
    }

    /**
     * craftRunning is not saved; it is recomputed on the next working tick.
     */
    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Mode", mode);
        tag.putInt("Threshold", threshold);
        tag.putInt("Hysteresis", hysteresis);
        tag.putInt("Signal", signal);
        tag.putLong("Stock", stockCount);
        tag.put("Filter", filter.createTag(registries));
        tag.put("Upgrades", upgrades.createTag(registries));
        tag.putInt("Bridges", bridgeModes);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        mode = tag.getIntOr("Mode", MODE_ABOVE);
        threshold = Math.max(1, tag.getIntOr("Threshold", 100));
        hysteresis = tag.getIntOr("Hysteresis", 0);
        signal = tag.getIntOr("Signal", 0);
        stockCount = tag.getLongOr("Stock", 0L);
        filter.fromTag(tag.getListOrEmpty("Filter"), registries);
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
        bridgeModes = tag.getIntOr("Bridges", 0);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putInt("Signal", signal);
        tag.putLong("Stock", stockCount);
        tag.putInt("Threshold", threshold);
        tag.putInt("Bridges", bridgeModes);
        return tag;
    }

    /**
     * Mirrors getUpdateTag, applying the same defaults and threshold clamp as loadTag.
     */
    public void readUpdateTag(CompoundTag tag) {
        signal = tag.getIntOr("Signal", 0);
        stockCount = tag.getLongOr("Stock", 0L);
        threshold = Math.max(1, tag.getIntOr("Threshold", 100));
        bridgeModes = tag.getIntOr("Bridges", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, this::saveTag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, this::loadTag);
    }

    @Override
    public void handleUpdateTag(ValueInput input) {
        // The cast selects the one-argument Consumer overload, so client updates go through
        // readUpdateTag instead of loadTag.
        BlockEntities.load(input, (Consumer<CompoundTag>) this::readUpdateTag);
    }

    @Override
    public void onDataPacket(Connection net, ValueInput input) {
        // Data packets take the same path as the initial update tag.
        handleUpdateTag(input);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
