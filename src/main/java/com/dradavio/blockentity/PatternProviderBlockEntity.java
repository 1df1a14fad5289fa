package com.dradavio.blockentity;

import com.dradavio.blocks.PatternProviderBlock;
import com.dradavio.blocks.ProviderOutput;
import com.dradavio.blocks.SaturatorPartBlock;
import com.dradavio.data.PatternData;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModDataComponents;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.system.CryoSource;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;
import com.dradavio.system.Transfers;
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
import net.minecraft.world.Clearable;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A Provider node: holds up to nine encoded patterns and buffers for returned
 * items and fluids; it pushes pattern inputs into adjacent machines on its
 * output faces and drains the return buffers into the network.
 */
public class PatternProviderBlockEntity extends BlockEntity implements Clearable {

    /**
     * Number of pattern slots; getPatterns scans exactly this many, so the cache holds at most
     * nine entries.
     */
    public static final int SLOTS = 9;

    /** Item slots buffering returned items until they drain into the network. */
    public static final int RETURN_SLOTS = 3;

    /** Tanks buffering returned fluids until they drain into the network. */
    public static final int RETURN_TANKS = 3;
    /**
     * Capacity of each return tank in millibuckets; three tanks give 48000 mB of buffered fluid in
     * all.
     */
    public static final int RETURN_TANK_MB = 16000;

    /** Pattern slots; only items carrying a pattern component are accepted. */
    private final OwnedContainer container = new OwnedContainer(SLOTS, this,
            s -> s.has(ModDataComponents.PATTERN.get())) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Dropping the cache here makes the next getPatterns call re-decode the slots, so a
            // pattern swapped in or out is seen at once.
            patterns = null;
            // Only the server, or a container with no level yet, tells the network that the
            // patterns changed; client-side edits never do.
            if (level == null || !level.isClientSide())
                GolemNetwork.patternsChanged();
        }
    };

    /** Return buffer for items handed back to this Provider. */
    private final OwnedContainer returns = new OwnedContainer(RETURN_SLOTS, this, s -> true);

    /** Tanks holding returned fluids until they drain into the network; cryo
     * source fluids are refused. */
    private final FluidStacksResourceHandler returnFluids = new FluidStacksResourceHandler(RETURN_TANKS, RETURN_TANK_MB) {
        @Override
        public boolean isValid(int index, FluidResource resource) {
            return !CryoSource.is(resource.toStack(1));
        }

        /** All tanks for one fluid before any empty tank: two same-fluid leftovers
         * never settle in separate tanks, and free tanks stay in reserve for other fluids. */
        @Override
        public int insert(FluidResource resource, int amount, TransactionContext tx) {
            // Rejects an empty resource or a negative amount before any tank is touched.
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            int inserted = 0;
            // Pass 0 fills only tanks already holding this fluid and pass 1 fills any other tank;
            // a tank of another fluid takes nothing because insert(i, ...) goes through isValid
            // and the handler's own rules.
            for (int pass = 0; pass < 2 && inserted < amount; pass++)
                for (int i = 0; i < size() && inserted < amount; i++)
                    if ((getAmountAsInt(i) > 0 && getResource(i).equals(resource)) == (pass == 0))
                        inserted += insert(i, resource, amount - inserted, tx);
            return inserted;
        }

        @Override
        protected void onContentsChanged(int index, FluidStack previousContents) {
            // Marks the block entity dirty so changed return fluids are saved.
            setChanged();
        }
    };

    /** Exposed return-buffer handlers: insertion only. */
    private final ResourceHandler<ItemResource> itemResources = Transfers.insertOnly(VanillaContainerWrapper.of(returns));
    /**
     * Outside callers can only add to the return buffers; only flushReturns takes from them.
     */
    private final ResourceHandler<FluidResource> fluidResources = Transfers.insertOnly(returnFluids);

    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.REDSTONE_ONLY, this);
    private final RedstoneControl redstone = new RedstoneControl();

    /** Cached decoded pattern list; {@code null} when the container changed. */
    private List<PatternData> patterns;

    /** Round-robin cursor over the machine faces. */
    private int lastDirection = 0;

    /** Blocking mode flag, toggled from the menu. */
    private boolean blocking = false;

    public PatternProviderBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PATTERN_PROVIDER.get(), pos, state);
    }

    public OwnedContainer getContainer() {
        return container;
    }

    public UpgradeContainer getUpgrades() {
        return upgrades;
    }

    public OwnedContainer getReturns() {
        return returns;
    }

    @Override
    public void clearContent() {
        BlockEntities.clearContainers(container, returns, upgrades);
    }

    public ResourceHandler<FluidResource> fluidResources() {
        return fluidResources;
    }

    /** Returned fluid in buffer tank {@code i}. */
    public FluidStack returnFluid(int i) {
        return Transfers.getFluid(returnFluids, i);
    }

    public ResourceHandler<ItemResource> itemResources() {
        return itemResources;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
        setChanged();
    }

    /** The faces this Provider pushes pattern inputs out of. */
    public ProviderOutput output() {
        BlockState state = getBlockState();
        return state.hasProperty(PatternProviderBlock.OUTPUT)
                ? state.getValue(PatternProviderBlock.OUTPUT)
                : ProviderOutput.ALL;
    }

    /** Sets the pushing faces (server-side only); an unchanged value is skipped. */
    public void setOutput(ProviderOutput out) {
        // Skipping an unchanged value avoids a block update that would change nothing, since the
        // faces live in the block state.
        if (level != null && !level.isClientSide()
                && getBlockState().hasProperty(PatternProviderBlock.OUTPUT)
                && out != output())
            level.setBlock(worldPosition, getBlockState().setValue(PatternProviderBlock.OUTPUT, out), Block.UPDATE_ALL);
    }

    /** Menu values: 0 = blocking, 1 = redstone mode, 2 = output faces. */
    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> blocking ? 1 : 0;
                    case 1 -> redstone.mode().ordinal();
                    // Any index other than 0 or 1 reads the output faces, so index 2 falls here.
                    default -> output().ordinal();
                };
            }

            @Override
            public void set(int index, int value) {
                if (index == 0)
                    setBlocking(value != 0);
                else if (index == 1) {
                    redstone.setMode(RedstoneMode.byId(value));
                    setChanged();
                } else
                    setOutput(ProviderOutput.byId(value));
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
    }

    /** Whether the redstone setting lets an operation run; always true before the level is set. */
    public boolean redstoneAllows(boolean consume) {
        // With no level yet there is no signal to read, so every operation is allowed.
        if (level == null)
            return true;
        boolean installed = upgrades.has(UpgradeType.REDSTONE);
        // Without a redstone upgrade the signal is reported as off, whatever the neighbours emit.
        return redstone.allows(installed, installed && level.hasNeighborSignal(worldPosition), consume);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, PatternProviderBlockEntity be) {
        // Redstone is polled every tick before the drain, so pulse state is current even while the
        // drain is waiting.
        BlockEntities.pollRedstone(level, pos, be.upgrades.has(UpgradeType.REDSTONE), be.redstone);

        /* Drain the return buffers into the network; an attempt that moves
         * nothing waits RETURN_RETRY ticks before the next one. */
        long now = level.getGameTime();
        // A drain that moved nothing pushes the next try five ticks out; a successful drain, or
        // one with nothing pending, allows another try next tick.
        if (now >= be.nextFlush && !be.flushReturns(level, pos))
            be.nextFlush = now + RETURN_RETRY;
    }

    /** Ticks between return-drain retries while a drain moves nothing. */
    private static final int RETURN_RETRY = 5;

    /** The game tick from which a failed drain is retried. */
    private long nextFlush = 0L;

    private boolean hasPendingReturns() {
        if (!returns.isEmpty())
            return true;
        for (int i = 0; i < RETURN_TANKS; i++)
            if (returnFluids.getAmountAsInt(i) > 0)
                return true;
        return false;
    }

    /** Hands the buffers to the network, stack by stack; true when nothing is
     * pending or something moved. */
    private boolean flushReturns(Level level, BlockPos pos) {
        // Nothing buffered counts as success, so the retry delay is not started while the buffers
        // are empty.
        if (!hasPendingReturns())
            return true;

        GolemNetwork net = GolemNetwork.get(level, pos);
        // An offline network or an inactive device returns false, which starts the retry delay.
        if (!net.isOnline() || !net.isDeviceActive(pos))
            return false;

        GlobalPos self = GlobalPos.of(level.dimension(), pos);
        boolean moved = false;
        for (int i = 0; i < RETURN_SLOTS; i++) {
            ItemStack in = returns.getItem(i);
            if (in.isEmpty())
                continue;
            // A copy is offered so the slot keeps its own stack until the leftover replaces it.
            ItemStack leftover = net.insertFromMachine(in.copy(), null, self);
            // A slot is written back only when its count changed, so a refused stack causes no
            // container change.
            if (leftover.getCount() != in.getCount()) {
                returns.setItem(i, leftover);
                moved = true;
            }
        }
        for (int i = 0; i < RETURN_TANKS; i++) {
            FluidStack f = returnFluid(i);
            if (f.isEmpty())
                continue;
            int n = net.insertFluidFromMachine(f.copy(), null, self);
            if (n > 0) {
                // Example: 1000 mB buffered and 400 accepted leaves 600; clamping at zero covers a
                // network that reports more than was offered.
                int left = Math.max(0, f.getAmount() - n);
                // A tank emptied to zero is set to the empty resource rather than the old fluid at
                // zero.
                returnFluids.set(i, left == 0 ? FluidResource.EMPTY : FluidResource.of(f), left);
                moved = true;
            }
        }
        return moved;
    }

    /** The decoded patterns in the slots. */
    public List<PatternData> getPatterns() {
        if (patterns == null) {
            List<PatternData> list = new ArrayList<>();
            for (int i = 0; i < SLOTS; i++) {
                PatternData data = container.getItem(i).get(ModDataComponents.PATTERN.get());
                // Components that are missing or fail isValid are left out, so slot positions do
                // not map to list indices.
                if (data != null && data.isValid())
                    list.add(data);
            }
            patterns = list;
        }
        return patterns;
    }

    public boolean hasPattern(PatternData pattern) {
        return getPatterns().contains(pattern);
    }

    /** Blocks the Provider may push into: anything but the network's own nodes,
     * except Saturator parts. */
    private static boolean isMachineBlock(Block block) {
        // Network nodes are skipped so the Provider never pushes into the network itself;
        // Saturator parts are the one exception.
        return !(block instanceof GolemNode) || block instanceof SaturatorPartBlock;
    }

    /** True when an adjacent machine block on an output face exposes an item or
     * fluid capability. */
    public boolean hasMachine() {
        if (level == null)
            return false;

        for (Direction dir : BlockEntities.directions(output().direction())) {
            BlockPos target = worldPosition.relative(dir);
            // Unloaded positions are skipped so a check never loads a chunk.
            if (!level.isLoaded(target) || !isMachineBlock(level.getBlockState(target).getBlock()))
                continue;
            Direction face = dir.getOpposite();
            if (level.getCapability(Capabilities.Item.BLOCK, target, face) != null
                    || level.getCapability(Capabilities.Fluid.BLOCK, target, face) != null)
                return true;
        }
        return false;
    }

    /**
     * Pushes all of the pattern's inputs, items and fluids, into one adjacent
     * machine on the output faces, trying the faces round-robin. Returns an
     * empty list when everything was inserted, or {@code null} when no machine
     * took the whole set (nothing is inserted then).
     */
    @Nullable
    public List<ItemStack> tryPush(PatternData pattern) {
        return tryPush(pattern, pattern.inputs());
    }

    /** {@link #tryPush(PatternData)} over the given input stacks. */
    public List<ItemStack> tryPush(PatternData pattern, List<ItemStack> stacks) {
        // Pushing happens only on the server; the client always gets null.
        if (level == null || level.isClientSide())
            return null;

        List<ItemStack> inputs = new ArrayList<>();
        List<FluidStack> fluids = new ArrayList<>();
        for (ItemStack s : stacks) {
            if (s.isEmpty())
                continue;
            // A fluid ghost item stands for its fluid, so it goes to the fluid tanks and not to
            // the item handler.
            FluidStack f = FluidGhostItem.fluid(s);
            if (f.isEmpty())
                inputs.add(s);
            else
                mergeFluid(fluids, f);
        }

        Direction[] dirs = BlockEntities.directions(output().direction());
        for (int k = 0; k < dirs.length; k++) {
            // The scan starts one face after the last successful one. Example: with six faces and
            // lastDirection 2, faces 3, 4, 5, 0, 1, 2 are tried in that order.
            Direction dir = dirs[(lastDirection + 1 + k) % dirs.length];
            BlockPos target = worldPosition.relative(dir);
            if (!level.isLoaded(target) || !isMachineBlock(level.getBlockState(target).getBlock()))
                continue;
            ResourceHandler<ItemResource> handler = inputs.isEmpty() ? null
                    : level.getCapability(Capabilities.Item.BLOCK, target, dir.getOpposite());
            // A face is skipped if it lacks a capability the inputs need; items and fluids must
            // all go to the same machine.
            if (!inputs.isEmpty() && handler == null)
                continue;
            ResourceHandler<FluidResource> tanks = fluids.isEmpty() ? null
                    : level.getCapability(Capabilities.Fluid.BLOCK, target, dir.getOpposite());
            if (!fluids.isEmpty() && tanks == null)
                continue;

            // All-or-nothing: the transaction only commits when every input fits.
            try (Transaction tx = Transaction.openRoot()) {
                boolean ok = true;
                for (ItemStack in : inputs)
                    if (handler.insert(ItemResource.of(in), in.getCount(), tx) < in.getCount()) {
                        ok = false;
                        break;
                    }
                if (ok)
                    for (FluidStack f : fluids)
                        if (tanks.insert(FluidResource.of(f), f.getAmount(), tx) < f.getAmount()) {
                            ok = false;
                            break;
                        }
                if (ok) {
                    tx.commit();
                    // Remembers the face that accepted, so the next push begins at the one after
                    // it.
                    lastDirection = (lastDirection + 1 + k) % dirs.length;
                    return List.of();
                }
            }
        }
        return null;
    }

    private static void mergeFluid(List<FluidStack> list, FluidStack f) {
        for (int i = 0; i < list.size(); i++)
            if (FluidStack.isSameFluidSameComponents(list.get(i), f)) {
                // Ghosts of the same fluid with the same components are summed; example: 250 and
                // 750 mB of one fluid make a single 1000 mB insert.
                list.set(i, list.get(i).copyWithAmount(list.get(i).getAmount() + f.getAmount()));
                return;
            }
        list.add(f.copy());
    }

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Patterns", container.createTag(registries));
        tag.put("Returns", returns.createTag(registries));
        BlockEntities.saveFluidSlots(tag, "ReturnFluids", returnFluids, registries);
        tag.put("Upgrades", upgrades.createTag(registries));
        tag.putBoolean("Blocking", blocking);
        redstone.save(tag);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        container.fromTag(tag.getListOrEmpty("Patterns"), registries);
        returns.fromTag(tag.getListOrEmpty("Returns"), registries);
        BlockEntities.loadFluidSlots(tag, "ReturnFluids", returnFluids, registries);
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
        blocking = tag.getBooleanOr("Blocking", false);
        redstone.load(tag);
        // The loaded slots may differ from the cached list, so the cache is rebuilt on the next
        // read.
        patterns = null;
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

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
