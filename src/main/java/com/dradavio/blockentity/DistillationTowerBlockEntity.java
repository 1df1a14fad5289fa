package com.dradavio.blockentity;

import com.dradavio.blocks.DistillationTowerBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModTags;
import com.dradavio.system.GolemNode;
import com.dradavio.system.NbtBridge;
import com.dradavio.system.SourceHelper;
import com.dradavio.system.Transfers;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;

/**
 * The Cryo Distillation Tower's brain. Burns Blood into Source at the
 * configured ratio and pushes it into the blocks around the tower and any
 * far-side Cryo Jars on the tower's golem network.
 *
 * <p>The attached-jar lookup runs every 10th tick; sync is debounced to a
 * 10-tick window with a <i>content</i>-change guard, so a steady tank goes
 * silent even while running. Coprocessors add Blood capacity in groups of
 * four plus +{@code rate-coprocessor-bonus} mB/s each.
 */
public class DistillationTowerBlockEntity extends BlockEntity implements Clearable {
    /** Base Blood capacity in millibuckets — 8 buckets. */
    public static final int TANK = 8000;

    /** Capacity bought per GROUP of four coprocessors — two extra buckets at a time. */
    public static final int TANK_PER_FOUR = 2000;

    /** Number of values exposed through {@link #menuData()}. */
    public static final int DATA_COUNT = 8;

    /** Status code: the Distillation feature is config-disabled — no tank, no intake, nothing to show. */
    public static final int STATUS_DISABLED_BY_CONFIG = 3;

    /** The work cadence (the 10-tick attached-jar lookup). */
    private static final int PERIOD = 10;

    private final FluidStacksResourceHandler tank = new FluidStacksResourceHandler(1, TANK) {
        @Override
        public boolean isValid(int index, FluidResource resource) {
            return resource.toStack(1).is(ModTags.CRYO_DISTILLABLE);
        }

        @Override
        protected int getCapacity(int index, FluidResource resource) {
            return capacity();
        }

        @Override
        protected void onContentsChanged(int index, FluidStack previousContents) {
            setChanged();
        }
    };
    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.DISTILLATION, this);
    private final ResourceHandler<FluidResource> inputResources = Transfers.insertOnly(tank);

    private final List<BlockPos> cells;

    /** Outcome of the last distil step: 0 dry idle, 1 converting, 2 carrying, 3 config-disabled. */
    private int status;
    /** Float remainder, Source units: a fractional cost banks until it's a whole point. */
    private double carry;
    private boolean working;
    private long lastWork = -100;

    // --- Dirty-guarded sync (server) ---
    private boolean dirty;
    private long lastSync = -100;
    /** Content last SENT (server) — sync fires on change, not on cadence. */
    private int sentBlood = -1, sentCapacity = -1;
    private boolean clientWorkingSent;

    // --- Client-rendered state ---
    private int clientBlood, clientCapacity = TANK;
    private boolean clientWorking;

    // --- Client-side animation state (render-only; recomputed from synced data) ---
    public float work, workPrev;
    public float blood, bloodPrev;
    public float phase, phasePrev;

    public DistillationTowerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DISTILLATION_TOWER.get(), pos, state);
        this.cells = List.copyOf(DistillationTowerBlock.cells(pos));
    }

    public ResourceHandler<FluidResource> inputResources() {
        return inputResources;
    }

    public FluidStack blood() {
        return Transfers.getFluid(tank, 0);
    }

    @Override
    public void setChanged() {
        dirty = true;
        super.setChanged();
    }

    // ---------------------------------------------------------------- server --

    public void serverTick() {
        long now = level.getGameTime();

        // Burning costs real Blood — only while there IS intake, the burn
        // isn't holding for a full network, and the Distillation config
        // switch is ON (flip it off and the tower idles instantly).
        if ((now + worldPosition.asLong()) % PERIOD == 0) distil(now);

        // Drift-free spin: derive the "working" state from the last REAL burn.
        boolean nowWorking = now - lastWork < 3 * PERIOD;
        if (nowWorking != working) {
            working = nowWorking;
            dirty = true;
        }

        // Sync on real content changes only (≥2% of capacity, or a crossing,
        // or a work-state flip), at most once per 0.5 s — the dirty-guarded
        // cadence. A steady tank, jar-fed or not, goes silent.
        if (dirty && now - lastSync >= 10) {
            dirty = false;
            int blood = tank.getAmountAsInt(0);
            int cap = capacity();
            // A resend needs a first send, a capacity change, a move of at least 2% of capacity,
            // an empty/non-empty crossing or a work-state flip; smaller drifts stay dirty-cleared
            // and unsent. Example: capacity 8000 needs a 160 mB change.
            if (sentBlood < 0
                    || cap != sentCapacity
                    || Math.abs(blood - sentBlood) >= cap / 50
                    || (blood == 0) != (sentBlood == 0)
                    || working != clientWorkingSent) {
                sentBlood = blood;
                sentCapacity = cap;
                clientWorkingSent = working;
                lastSync = now;
                BlockEntities.sendUpdate(this);
            }
        }
    }

    void distil(long now) {
        // The Distillation master switch: off means DEAD — not carrying, not pushing,
        // not burning. The tower still renders and status honestly says so.
        if (!SourceHelper.distillationConfigEnabled()) {
            status = STATUS_DISABLED_BY_CONFIG;
            return;
        }

        int haveBlood = tank.getAmountAsInt(0);
        // A banked whole point still has to be pushed even with an empty tank, so only both
        // together mean idle.
        if (carry < 1.0 && haveBlood <= 0) {
            status = 0; // no intake — working=false through the normal edge
            return;
        }

        // One network lookup per cadence feeds BOTH paths: the carry push and
        // the budget/room burn.
        var onNetwork = networkJars();
        var joined = farJars(onNetwork);

        // Push the banked carry first.
        if (carry >= 1.0) {
            // The epsilon keeps a carry like 2.9999999 from flooring to 2 through float drift;
            // owed is the whole points the bank can pay this cadence.
            int owed = (int) Math.floor(carry + 1e-9);
            int pushed = SourceHelper.fillAround(level, cells, owed, false);
            // Each far jar is offered only what the blocks around the tower left unfilled, so a
            // point is never delivered twice.
            for (var jar : joined) pushed += jar.fill(owed - pushed, false);
            if (pushed > 0) {
                // Only whole points leave the bank; the fraction below 1.0 stays and joins the
                // next burn's output.
                carry = Math.max(0.0, carry - pushed);
                setChanged();
            }

            // Still banked → the network genuinely can't take more yet:
            // hold the burn.
            if (carry >= 1.0) {
                status = 2; // carrying — the network has no room for the next point
                return;
            }
        }
        // Reached after the carry was fully paid; with no Blood there is nothing more to burn this
        // step.
        if (haveBlood <= 0) {
            status = 0;
            return;
        }

        // Burn a balanced step. No budget OR no room → HOLD: the blood stays
        // in the tank, distil resumes the instant a jar empties.
        double perMb = GolemConfig.DISTILL_SOURCE_PER_MB.get();
        // Per-cadence budget is the per-second rate scaled to PERIOD ticks at 20 ticks/s. Example:
        // 40 mB/s × 10 / 20 = 20 mB per step; never below 1 so a tiny rate still burns.
        int budget = Math.max(1, rate() * PERIOD / 20);
        // Simulated fills sum in long and clamp to int, since each jar may report up to
        // Integer.MAX_VALUE and the total can overflow.
        int room = (int) Math.min(
                SourceHelper.fillAround(level, cells, Integer.MAX_VALUE, true)
                        + joined.stream()
                                .mapToLong(j -> j.fill(Integer.MAX_VALUE, true))
                                .sum(),
                Integer.MAX_VALUE);
        if (room <= 0) {
            status = 2; // carrying — the distilled Source has nowhere to go
            return;
        }
        // Room is converted back to mB after reserving space for the carry, so the burn never
        // makes more Source than the network can hold. Example: room 25, carry 0.5, perMb 2.0
        // gives floor(24.5 / 2) = 12 mB.
        int roomMb = (int) Math.floor((room - carry) / perMb + 1e-9);
        int burn = Math.min(Math.min(budget, haveBlood), Math.max(0, roomMb));
        if (burn <= 0) {
            status = 2; // carrying — the network is nearly full
            return;
        }

        int left = haveBlood - burn;
        // An emptied tank is reset to EMPTY rather than a zero-amount stack of the old fluid, so a
        // different distillable fluid can enter afterwards.
        tank.set(0, left <= 0 ? FluidResource.EMPTY : tank.getResource(0), left);
        double made = burn * perMb + carry;
        int give = (int) Math.floor(made + 1e-9);
        // The fractional part of this burn banks as carry; whatever the real fills reject below is
        // added back so no Source is lost.
        carry = Math.max(0.0, made - give);
        give -= SourceHelper.fillAround(level, cells, give, false);
        for (var jar : joined) give -= jar.fill(give, false);
        carry += Math.max(0, give);
        lastWork = now;
        status = 1; // converting — Blood burning, Source flowing
        // The brew sound plays on one cadence in four, so at most every 40 ticks while converting.
        if (now % (4 * PERIOD) < PERIOD)
            level.playSound(null, worldPosition.above(), SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.35f, 0.6f);
    }

    /** Every Cryo Jar joined to the golem network(s) of the nodes touching
     *  the tower, each network walked once. */
    private java.util.List<CryoJarBlockEntity> networkJars() {
        java.util.Set<com.dradavio.system.GolemNetwork> seenNets = null;
        java.util.List<CryoJarBlockEntity> all = null;
        for (BlockPos cell : cells)
            for (Direction d : BlockEntities.DIRECTIONS) {
                BlockPos p = cell.relative(d);
                // Positions inside the tower itself and unloaded chunks are skipped, so the lookup
                // never loads chunks.
                if (cells.contains(p) || !level.isLoaded(p)) continue;
                if (!(level.getBlockState(p).getBlock() instanceof GolemNode)) continue;
                var net = com.dradavio.system.GolemNetwork.get(level, p);
                if (seenNets == null) seenNets = java.util.Collections.newSetFromMap(
                        new java.util.IdentityHashMap<>());
                // Several nodes around the tower can share one network; identity comparison walks
                // each network once so its jars aren't listed twice.
                if (!seenNets.add(net)) continue; // one node's walk per network
                var jars = net.joinedJars();
                if (!jars.isEmpty()) {
                    if (all == null) all = new java.util.ArrayList<>(jars);
                    else all.addAll(jars);
                }
            }
        return all == null ? java.util.List.of() : all;
    }

    /** The owners of network jars NOT already touching the tower — the only
     *  extra pushes the tower owes its network's far side. */
    private java.util.List<CryoJarBlockEntity> farJars(
            java.util.Collection<CryoJarBlockEntity> onNetwork) {
        if (onNetwork.isEmpty()) return java.util.List.of();
        var near = new java.util.HashSet<>();
        for (BlockPos cell : cells)
            for (Direction d : BlockEntities.DIRECTIONS) {
                BlockPos p = cell.relative(d);
                if (cells.contains(p) || !level.isLoaded(p)) continue;
                var be = level.getBlockEntity(p);
                // Neighbours are reduced to their owner, so a multi-block jar touching the tower
                // is matched by any of its blocks.
                if (be != null) near.add(SourceHelper.owner(be));
            }
        java.util.List<CryoJarBlockEntity> far = new java.util.ArrayList<>();
        var seen = new java.util.HashSet<CryoJarBlockEntity>();
        for (var jar : onNetwork) {
            var owner = jar.owner();
            // Jars already next to the tower are filled by fillAround, so they are excluded here;
            // seen keeps jars sharing an owner from being pushed twice.
            if (owner != null && !near.contains(owner) && seen.add(owner)) far.add(owner);
        }
        return far;
    }

    // ---------------------------------------------------------------- shared --

    public UpgradeContainer getUpgrades() {
        return upgrades;
    }

    /** Capacity grows by {@link #TANK_PER_FOUR} per full group of four
     *  coprocessors beyond the first: one to four coprocessors change
     *  nothing, a fifth adds two buckets. */
    public int capacity() {
        int ups = upgrades.count(UpgradeType.SPEED);
        // The first coprocessor adds no capacity; each full four after it adds TANK_PER_FOUR.
        // Example: 9 coprocessors give 8000 + 2000 × 2 = 12000 mB.
        return TANK + TANK_PER_FOUR * (Math.max(0, ups - 1) / 4);
    }

    /** Effective burn rate, mB/s — base + coprocessor bonus per Upgrade. */
    public int rate() {
        return GolemConfig.DISTILL_RATE.get() + GolemConfig.DISTILL_COPROCESSOR_BONUS.get() * upgrades.count(UpgradeType.SPEED);
    }

    /** Source output at the configured conversion ratio. */
    public double sourcePerSecond() {
        return rate() * GolemConfig.DISTILL_SOURCE_PER_MB.get();
    }

    // Status code → menu text: 0 dry idle, 1 converting, 2 carrying, 3 config-disabled.

    /** Live status code. */
    public int status() {
        // Config OFF dominates EVERYTHING.
        if (!SourceHelper.distillationConfigEnabled()) return STATUS_DISABLED_BY_CONFIG;
        // No Blood → nothing to convert, regardless of what the last burn concluded.
        return tank.getAmountAsInt(0) <= 0 ? 0 : status;
    }

    /** Real Source output in tenths/s (conversion ratio × rate, NOT raw mB). */
    private int sourceTenths() {
        // Rounded to tenths and clamped into non-negative int range before splitting into 16-bit
        // halves for the menu.
        return (int) java.lang.Math.clamp(java.lang.Math.round(sourcePerSecond() * 10), 0L, Integer.MAX_VALUE);
    }

    /** Menu sync — rate and source tenths are split across 16-bit halves. */
    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> tank.getAmountAsInt(0);
                    // Menu data slots carry 16-bit values, so large rates are split: low half
                    // here, high half in index 6.
                    case 1 -> rate() & 0xFFFF;
                    case 2 -> sourceTenths() & 0xFFFF;
                    case 3 -> status();
                    case 4 -> upgrades.count(UpgradeType.SPEED);
                    case 5 -> capacity();
                    case 6 -> rate() >>> 16;
                    case 7 -> sourceTenths() >>> 16;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {}

            @Override
            public int getCount() {
                // Must equal DATA_COUNT and cover every index handled in get.
                return DATA_COUNT;
            }
        };
    }

    public void dropContents() {
        BlockEntities.dropContainers(level, worldPosition, upgrades);
    }

    @Override
    public void clearContent() {
        BlockEntities.clearContainers(upgrades);
    }

    /** The tower's status line: fluid name, amount and capacity. */
    public Component statusLine() {
        FluidStack f = blood();
        Component name =
                f.isEmpty() ? Component.translatable("block.golem_logix.cryo_distillation_tower.empty") : f.getHoverName();
        return Component.translatable("message.golem_logix.distillation_tower", name, tank.getAmountAsInt(0), capacity());
    }

    // ---------------------------------------------------------------- client --

    /** Client-side smoothing of the synced work/fill state. Spin-up eases in
     *  twice as fast as spin-down. */
    public void clientTick() {
        workPrev = work;
        bloodPrev = blood;
        phasePrev = phase;
        // Spin-up eases at 0.06 per tick and spin-down at 0.03, the twice-as-fast rule of this
        // method.
        work += ((clientWorking ? 1f : 0f) - work) * (clientWorking ? 0.06f : 0.03f);
        // Fill is a 0..1 fraction; the divisor is at least 1 so a zero capacity can't divide by
        // zero.
        blood += (clientBlood / (float) Math.max(1, clientCapacity) - blood) * 0.1f;

        // Self-accumulated phase → rate derived from work can never flip the
        // gear's spin direction.
        phase += 0.02f + 0.18f * work;

        // Cold: busy work throws a little snow.
        if (clientWorking && level.getRandom().nextInt(4) == 0) {
            double x = worldPosition.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.9;
            double z = worldPosition.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.9;
            level.addParticle(
                    ParticleTypes.SNOWFLAKE,
                    x,
                    worldPosition.getY() + 2.55,
                    z,
                    0,
                    0.01,
                    0);
            if (level.getRandom().nextInt(3) == 0)
                level.addParticle(ParticleTypes.CLOUD, worldPosition.getX() + 0.5, worldPosition.getY() + 3.05, worldPosition.getZ() + 0.5, 0, 0.03, 0);
        }
    }

    // ---------------------------------------------------------------- sync --

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Tank", NbtBridge.saveTank(tank, registries));
        // The float remainder must survive unload, else every save/quiet chunk
        // would leak fractional Source.
        tag.putDouble("Carry", carry);
        tag.put("Upgrades", upgrades.createTag(registries));
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        NbtBridge.loadTank(tank, registries, tag.getCompoundOrEmpty("Tank"));
        // Older tags without Carry load with an empty bank.
        carry = tag.getDoubleOr("Carry", 0);
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Only Blood, capacity and the work flag reach the client; the tank fluid and carry stay
        // on the server.
        tag.putInt("Blood", tank.getAmountAsInt(0));
        tag.putInt("Capacity", capacity());
        tag.putBoolean("Working", working);
        return tag;
    }

    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        clientBlood = tag.getIntOr("Blood", 0);
        // A missing capacity falls back to the base TANK so the fill fraction stays sensible.
        clientCapacity = tag.getIntOr("Capacity", TANK);
        clientWorking = tag.getBooleanOr("Working", false);
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, this::saveTag);
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag);
    }

    @Override
    public void handleUpdateTag(net.minecraft.world.level.storage.ValueInput input) {
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag);
    }

    @Override
    public void onDataPacket(net.minecraft.network.Connection net, net.minecraft.world.level.storage.ValueInput input) {
        // Block-entity data packets are read the same way as the initial update tag.
        handleUpdateTag(input);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
