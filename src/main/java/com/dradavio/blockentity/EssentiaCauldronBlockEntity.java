/*
 * Runs a block entity that pulls auram and gelum from adjacent tubes into two internal tanks,
 * reacts them while ice sits beneath, and pushes the produced source into the surrounding cells,
 * carrying over what they cannot take. serverTick is the single driver: it refreshes tubes,
 * mirrors the ice block below, gates on integration, config and redstone, pulls on a staggered
 * interval, steps boil-off, drains leftover source, then runs as many reactions as accumulated
 * progress, tanks, ice and output room allow. A small set of fields reaches clients through
 * syncIfNeeded, getUpdateTag and readUpdateTag, and clientTick animates from those client copies.
 * Persistent state round-trips through saveTag and loadTag, and loadTag clamps values as it reads
 * them.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.EssentiaCauldronBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.integration.thaumaturge.ThaumaturgeCompat;
import com.dradavio.system.CauldronMath;
import com.dradavio.system.SourceHelper;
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
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The Essentia Cauldron: reacts auram and gelum essentia into source delivered
 * to the surrounding cells.
 *
 *  - Two internal tanks: {@link #auram} and {@link #gelum}, each 64 capacity.
 *    They are filled by pulling from Thaumaturge tubes via {@link ThaumaturgeCompat#pullEssentia}.
 *  - Fluid sides are derived from {@link com.dradavio.blocks.EssentiaCauldronBlock#FACING}:
 *    the primary side imports auram; the coolant side imports gelum.
 *  - Ice tier and charge are read from the block directly below each tick;
 *    reactions consume the ice charge and degrade the block.
 *  - A redstone signal pauses the cauldron.
 */
public class EssentiaCauldronBlockEntity extends BlockEntity implements Clearable {

    /**
     * Bounds both tanks; primarySpace, coolantSpace, restoreTanksRaw and loadTag all clamp against
     * it.
     */
    public static final int TANK_CAPACITY = 64;

    // Menu data layout: auram, gelum, iceTier, icePct, source/s tenths lo, status, speed count, boil, source/s tenths hi.
    public static final int DATA_COUNT = 9;

    /**
     * Tiers rise with strength, so iceTier > 0 means some ice is present; loadTag clamps stored
     * tiers to ICE_NONE..ICE_BLUE.
     */
    public static final int ICE_NONE = 0;
    public static final int ICE_NORMAL = 1;
    public static final int ICE_PACKED = 2;
    public static final int ICE_BLUE = 3;

    /**
     * Sent as plain ints in the update tag and menu slot 5; serverTick reports the first failing
     * gate in order: integration, config, redstone, boil-off, ice, auram, gelum, then output room.
     */
    public static final int STATUS_WORKING = 0;
    public static final int STATUS_NO_AURAM = 1;
    public static final int STATUS_NO_GELUM = 2;
    public static final int STATUS_NO_ICE = 3;
    public static final int STATUS_NO_JAR = 4;
    public static final int STATUS_REDSTONE = 5;
    public static final int STATUS_BOIL_OFF = 6;
    public static final int STATUS_NO_THAUMATURGE = 7;
    public static final int STATUS_DISABLED_BY_CONFIG = 8;

    /** Ticks between automatic tube-pull attempts. */
    private static final int PULL_INTERVAL = 5;
    /** Maximum units pulled per tube per cycle. */
    private static final int MAX_PULL_PER_CYCLE = 16;

    /**
     * Only the SPEED count is read here, feeding reactionsPerSecond, sourcePerSecond and menu slot
     * 6.
     */
    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.ESSENTIA_CAULDRON, this);

    // ---- Persistent ----
    private final List<BlockPos> cells;
    /**
     * Kept within 0..TANK_CAPACITY by the add methods, restoreTanksRaw and loadTag; reactions and
     * boil-off subtract only after checking availability.
     */
    private int auram;
    private int gelum;
    /**
     * Mirror the block below; syncIceBelow resets iceCharge to the tier's max whenever the world
     * tier differs, so fresh ice arrives full.
     */
    private int iceTier;
    private int iceCharge;
    /**
     * State for CauldronMath.stepBoilOff; zeroed whenever the cauldron is gated off.
     */
    private int boilTimer;
    private boolean boilOff;

    /**
     * Recomputed each tick after the integration checks and not written by saveTag.
     */
    private boolean redstonePaused;
    /**
     * Fractional reactions accumulated per tick; each whole unit is one reaction.
     */
    private double reactionProgress;
    /**
     * Source produced but not yet delivered; while positive, new reactions stop with
     * STATUS_NO_JAR.
     */
    private int sourceCarry;
    private int status = STATUS_NO_AURAM;

    /** Bumps whenever the auram/gelum internal tanks change. */
    private long contentRevision;

    /** Adjacent tubes are refreshed on server ticks until that succeeds. */
    private boolean tubesRefreshed;

    // ---- Sync ----
    private long lastSync = -100;
    /**
     * Starting at -1, with lastSync at -100, makes the first syncIfNeeded pass the throttle and
     * see a change, so clients get an initial update.
     */
    private int sentAuram = -1;
    private int sentGelum = -1;
    private int sentIceTier = -1;
    private int sentIcePct = -1;
    private int sentStatus = -1;
    private boolean sentBoilOff;

    // ---- Client render state ----
    public int clientAuram;
    public int clientGelum;
    public int clientIceTier;
    /**
     * Matches the server status's initial value, so a client with no update yet shows the same
     * state as a fresh entity.
     */
    public int clientStatus = STATUS_NO_AURAM;
    /** 0..1, how full the ice block beneath is. */
    public float clientIceFill;
    /** True while aura is boiling off. */
    public boolean clientBoilOff;
    /** Per-frame render smoothing — never serialized. */
    public float work;
    /**
     * Previous-tick copies, taken at the start of clientTick before work and phase advance.
     */
    public float workPrev;
    public float phase;
    public float phasePrev;

    public EssentiaCauldronBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ESSENTIA_CAULDRON.get(), pos, state);
        // Computed once from the position; this list is every target source delivery is offered
        // to.
        this.cells = EssentiaCauldronBlock.cells(pos);
    }

    // ---- Facing helpers ----

    /** Horizontal facing from the block state, NORTH if the state has none. */
    public Direction facing() {
        BlockState s = getBlockState();
        // The hasProperty guard lets facing() work on a state lacking FACING.
        return s.hasProperty(EssentiaCauldronBlock.FACING)
                ? s.getValue(EssentiaCauldronBlock.FACING) : Direction.NORTH;
    }

    public Direction primarySide() {
        // serverTick pulls auram through this side and gelum through coolantSide.
        return EssentiaCauldronBlock.primarySide(facing());
    }

    public Direction coolantSide() {
        return EssentiaCauldronBlock.coolantSide(facing());
    }

    // ---- Access ----

    public int auram() { return auram; }
    public int gelum() { return gelum; }
    public int capacity() { return TANK_CAPACITY; }
    /**
     * Math.max keeps the result non-negative even if a tank sits above capacity.
     */
    public int primarySpace() { return Math.max(0, TANK_CAPACITY - auram); }
    public int coolantSpace() { return Math.max(0, TANK_CAPACITY - gelum); }

    /**
     * Returns the amount accepted, changing nothing when simulate is true; 0 for non-positive
     * amounts or when the integration config is off. E.g. auram 60, amount 16: accept = min(16, 4)
     * = 4, auram becomes 64 and the revision bumps once.
     */
    public int addPrimary(int amount, boolean simulate) {
        if (amount <= 0 || !SourceHelper.thaumaturgeConfigEnabled()) return 0;
        int accept = Math.min(amount, primarySpace());
        if (accept > 0 && !simulate) {
            auram += accept;
            contentRevision++;
            setChanged();
        }
        return accept;
    }

    /**
     * Same as addPrimary but for the gelum tank.
     */
    public int addCoolant(int amount, boolean simulate) {
        if (amount <= 0 || !SourceHelper.thaumaturgeConfigEnabled()) return 0;
        int accept = Math.min(amount, coolantSpace());
        if (accept > 0 && !simulate) {
            gelum += accept;
            contentRevision++;
            setChanged();
        }
        return accept;
    }

    /**
     * Sets the internal tank levels directly, clamped to capacity, without
     * bumping the revision or marking the block entity changed.
     */
    public void restoreTanksRaw(int newAuram, int newGelum) {
        // E.g. restoreTanksRaw(80, -3) leaves auram 64 and gelum 0.
        this.auram = Math.max(0, Math.min(TANK_CAPACITY, newAuram));
        this.gelum = Math.max(0, Math.min(TANK_CAPACITY, newGelum));
    }

    /** Marks the tanks changed after a storage commit. */
    public void onStorageCommitted() {
        // The revision lets callers of contentRevision() detect tank changes; setChanged flags the
        // entity for saving.
        contentRevision++;
        setChanged();
    }

    public long contentRevision() { return contentRevision; }
    public boolean isRedstonePaused() { return redstonePaused; }
    public int iceTier() { return iceTier; }
    public int iceCharge() { return iceCharge; }

    public int iceMaxCharge() {
        // CauldronMath picks the configured charge that matches the current iceTier.
        return CauldronMath.iceChargeForTier(iceTier,
                GolemConfig.CAULDRON_ICE_CHARGE.get(),
                GolemConfig.CAULDRON_PACKED_ICE_CHARGE.get(),
                GolemConfig.CAULDRON_BLUE_ICE_CHARGE.get());
    }

    public float iceFill() {
        int max = iceMaxCharge();
        // Zero with no ice or a non-positive max, which also avoids dividing by zero; e.g. charge
        // 150 of max 600 gives 0.25.
        return iceTier > 0 && max > 0 ? Math.max(0.0f, Math.min(1.0f, iceCharge / (float) max)) : 0.0f;
    }

    public int status() { return status; }
    public boolean boilOff() { return boilOff; }
    public int boilTimer() { return boilTimer; }
    public UpgradeContainer getUpgrades() { return upgrades; }

    public double reactionsPerSecond() {
        // serverTick adds a twentieth of this to reactionProgress each tick, one per game tick at
        // 20 per second.
        return CauldronMath.reactionsPerSecond(
                GolemConfig.CAULDRON_BASE_SPEED.get(),
                GolemConfig.CAULDRON_COPROCESSOR_BONUS.get(),
                upgrades.count(UpgradeType.SPEED));
    }

    public double sourcePerSecond() {
        // Also scales by source per reaction; here it only feeds the menu via sourceTenths.
        return CauldronMath.sourcePerSecond(
                GolemConfig.CAULDRON_BASE_SPEED.get(),
                GolemConfig.CAULDRON_COPROCESSOR_BONUS.get(),
                upgrades.count(UpgradeType.SPEED),
                GolemConfig.CAULDRON_SOURCE_PER_REACTION.get());
    }

    public void dropContents() {
        // Only the upgrade container is dropped or cleared; tank contents are not.
        BlockEntities.dropContainers(level, worldPosition, upgrades);
    }

    public void clearContent() {
        BlockEntities.clearContainers(upgrades);
    }

    // ---- Ice kind detection ----

    /** Detect the kind of ice block sitting under this cauldron. */
    private static int detectIceTier(BlockState state) {
        // Checked strongest first; any other block, air included, is ICE_NONE.
        if (state.is(Blocks.BLUE_ICE)) return ICE_BLUE;
        if (state.is(Blocks.PACKED_ICE)) return ICE_PACKED;
        if (state.is(Blocks.ICE)) return ICE_NORMAL;
        return ICE_NONE;
    }

    /**
     * Runs every tick before the gates, so the tier tracks the world even while paused or
     * disabled. An unloaded block below counts as no ice. A changed tier refills charge and marks
     * dirty; an unchanged tier only trims charge above the max, e.g. after the configured charge
     * is lowered.
     */
    private void syncIceBelow() {
        BlockPos below = worldPosition.below();
        int worldTier = level.isLoaded(below) ? detectIceTier(level.getBlockState(below)) : ICE_NONE;
        if (worldTier != iceTier) {
            iceTier = worldTier;
            iceCharge = iceMaxCharge();
            setChanged();
        } else if (iceTier > 0 && iceCharge > iceMaxCharge()) {
            iceCharge = iceMaxCharge();
        }
    }

    /** Replace the ice block beneath with a lesser melt state after a charge drop. */
    private void applyIceDegrade(int newTier) {
        // The caller sets iceTier first, so once this places the matching block the next
        // syncIceBelow sees no tier change and does not refill charge.
        BlockPos below = worldPosition.below();
        if (!level.isLoaded(below)) return;
        BlockState nextState = switch (newTier) {
            case ICE_PACKED -> Blocks.PACKED_ICE.defaultBlockState();
            case ICE_NORMAL -> Blocks.ICE.defaultBlockState();
            // Anything below normal ice, ICE_NONE included, melts to water.
            default -> Blocks.WATER.defaultBlockState();
        };
        // Flag 3 combines neighbour updates with sending the change to clients.
        level.setBlock(below, nextState, 3);
        // A full melt gets an extinguish sound and splash; a partial degrade a glass sound and
        // snowflakes. Particles are sent only from a ServerLevel, which broadcasts them.
        if (newTier == ICE_NONE) {
            level.playSound(null, below, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.35f, 1.4f);
            if (level instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.SPLASH,
                        below.getX() + 0.5, below.getY() + 0.9, below.getZ() + 0.5, 8, 0.3, 0.1, 0.3, 0.05);
            }
        } else {
            level.playSound(null, below, SoundEvents.GLASS_HIT, SoundSource.BLOCKS, 0.4f, 1.2f);
            if (level instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.SNOWFLAKE,
                        below.getX() + 0.5, below.getY() + 0.9, below.getZ() + 0.5, 6, 0.3, 0.1, 0.3, 0.02);
            }
        }
    }

    // ---- Server tick ----

    public void serverTick() {
        long now = level.getGameTime();
        // Retried every tick until refreshAdjacentTubes returns true; the flag is not saved, so a
        // reloaded entity refreshes again.
        if (!tubesRefreshed) {
            tubesRefreshed = ThaumaturgeCompat.refreshAdjacentTubes(level, worldPosition);
        }

        syncIceBelow();

        // The two integration gates reset boil state and skip pulls, carry delivery and reactions,
        // but still sync so clients see the status.
        if (!ThaumaturgeCompat.isLoaded()) {
            status = STATUS_NO_THAUMATURGE;
            boilOff = false;
            boilTimer = 0;
            syncIfNeeded(now);
            return;
        }
        if (!SourceHelper.thaumaturgeConfigEnabled()) {
            status = STATUS_DISABLED_BY_CONFIG;
            boilOff = false;
            boilTimer = 0;
            syncIfNeeded(now);
            return;
        }

        // A signal at the cauldron or at the block above it pauses it.
        redstonePaused = level.hasNeighborSignal(worldPosition)
                || level.hasNeighborSignal(worldPosition.above());
        if (redstonePaused) {
            // Marks dirty only on an actual change, so a steady pause does not mark it every tick.
            if (boilTimer != 0 || boilOff || status != STATUS_REDSTONE) {
                boilTimer = 0;
                boilOff = false;
                status = STATUS_REDSTONE;
                setChanged();
            }
            syncIfNeeded(now);
            return;
        }

        // ---- Tube pulls: primary side imports auram; coolant side imports gelum ----
        if (((now + worldPosition.asLong()) % PULL_INTERVAL) == 0) {
            int pSpace = primarySpace();
            if (pSpace > 0) {
                // The request is capped at both free space and MAX_PULL_PER_CYCLE; e.g. 58 auram
                // leaves 6 space, so at most 6 is requested.
                int pulled = ThaumaturgeCompat.pullEssentia(level, worldPosition, primarySide(), true,
                        Math.min(pSpace, MAX_PULL_PER_CYCLE));
                // addPrimary clamps to free space again before committing.
                if (pulled > 0) addPrimary(pulled, false);
            }
            int cSpace = coolantSpace();
            if (cSpace > 0) {
                int pulled = ThaumaturgeCompat.pullEssentia(level, worldPosition, coolantSide(), false,
                        Math.min(cSpace, MAX_PULL_PER_CYCLE));
                if (pulled > 0) addCoolant(pulled, false);
            }
        }

        // ---- Consume-on-reaction + boil-off ----
        int primaryCost = GolemConfig.CAULDRON_PRIMARY_COST.get();
        int coolantCost = GolemConfig.CAULDRON_COOLANT_COST.get();
        int sourcePerReaction = GolemConfig.CAULDRON_SOURCE_PER_REACTION.get();

        // The result replaces boilTimer and boilOff outright.
        CauldronMath.BoilStep boil = CauldronMath.stepBoilOff(false,
                auram, gelum, coolantCost, iceTier, boilTimer,
                GolemConfig.CAULDRON_BOIL_GRACE_TICKS.get(),
                GolemConfig.CAULDRON_BOIL_INTERVAL_TICKS.get());
        boilTimer = boil.nextTimer();
        boilOff = boil.boiling();
        // Each flux emission consumes one auram and pollutes the aura above by the configured
        // flux.
        if (boil.emitFlux() && auram > 0) {
            auram = Math.max(0, auram - 1);
            contentRevision++;
            float flux = GolemConfig.CAULDRON_BOIL_FLUX.get().floatValue();
            ThaumaturgeCompat.polluteAura(level, worldPosition.above(), flux, true);
            level.playSound(null, worldPosition.above(), SoundEvents.LAVA_EXTINGUISH,
                    SoundSource.BLOCKS, 0.35f, 1.3f);
            setChanged();
        }

        // Leftover source is offered before the remaining gates, so it drains even during boil-off
        // or with empty tanks.
        if (sourceCarry > 0) {
            int delivered = SourceHelper.fillAroundAndNetworks(level, cells, sourceCarry, false);
            if (delivered > 0) {
                sourceCarry -= delivered;
                setChanged();
            }
        }

        // These gates zero reactionProgress so no partial progress survives a stall; the no-jar
        // gates below keep it.
        if (boilOff) {
            status = STATUS_BOIL_OFF;
            reactionProgress = 0.0;
            syncIfNeeded(now);
            return;
        }

        if (iceTier == ICE_NONE) {
            status = STATUS_NO_ICE;
            reactionProgress = 0.0;
            syncIfNeeded(now);
            return;
        }
        if (auram < primaryCost) {
            status = STATUS_NO_AURAM;
            reactionProgress = 0.0;
            syncIfNeeded(now);
            return;
        }
        if (gelum < coolantCost) {
            status = STATUS_NO_GELUM;
            reactionProgress = 0.0;
            syncIfNeeded(now);
            return;
        }

        // A pending carry blocks new reactions so undelivered source cannot pile up while outputs
        // are full.
        if (sourceCarry > 0) {
            status = STATUS_NO_JAR;
            syncIfNeeded(now);
            return;
        }
        // A simulated fill of one reaction's source confirms room before any progress is added.
        int initialRoom = SourceHelper.fillAroundAndNetworks(level, cells, sourcePerReaction, true);
        if (initialRoom <= 0) {
            status = STATUS_NO_JAR;
            syncIfNeeded(now);
            return;
        }

        status = STATUS_WORKING;
        // ---- Reactions with ice consumption ----
        reactionProgress += reactionsPerSecond() / 20.0;
        int normalCharge = GolemConfig.CAULDRON_ICE_CHARGE.get();
        int packedCharge = GolemConfig.CAULDRON_PACKED_ICE_CHARGE.get();
        int blueCharge = GolemConfig.CAULDRON_BLUE_ICE_CHARGE.get();
        boolean reacted = false;
        // Tanks and ice are rechecked every pass because each reaction consumes them.
        while (reactionProgress >= 1.0 && auram >= primaryCost
                && gelum >= coolantCost && iceTier > 0) {
            // The first pass reuses initialRoom from the gate; later passes simulate again since
            // earlier deliveries used up space.
            int room = reacted
                    ? SourceHelper.fillAroundAndNetworks(level, cells, sourcePerReaction, true)
                    : initialRoom;
            if (room <= 0) {
                // Capping at 1.0 leaves at most one reaction ready when room returns instead of a
                // banked burst.
                reactionProgress = Math.min(reactionProgress, 1.0);
                status = STATUS_NO_JAR;
                break;
            }
            reactionProgress -= 1.0;
            auram -= primaryCost;
            gelum -= coolantCost;
            contentRevision++;
            reacted = true;
            int delivered = SourceHelper.fillAroundAndNetworks(level, cells, sourcePerReaction, false);
            // The undelivered part becomes carry, e.g. 100 produced with 70 delivered adds 30,
            // blocking reactions until it drains.
            sourceCarry += Math.max(0, sourcePerReaction - delivered);

            // degradedSteps > 0 means the tier dropped and the block below must be replaced to
            // match.
            CauldronMath.IceStep iceStep = CauldronMath.consumeIce(iceTier, iceCharge, sourcePerReaction,
                    normalCharge, packedCharge, blueCharge);
            iceCharge = iceStep.newCharge();
            if (iceStep.degradedSteps() > 0) {
                iceTier = iceStep.newTier();
                applyIceDegrade(iceTier);
            }
        }

        if (reacted) {
            setChanged();
            // The brew sound plays only on reacting ticks where game time is a multiple of 30.
            if (now % 30 == 0) {
                level.playSound(null, worldPosition.above(), SoundEvents.BREWING_STAND_BREW,
                        SoundSource.BLOCKS, 0.3f, 0.9f);
            }
        }
        syncIfNeeded(now);
    }

    private void syncIfNeeded(long now) {
        // Sends at most once per 5 ticks. Ice percent has a 2-point deadband, except moving to or
        // from 0: e.g. sent 50, now 51 sends nothing, 52 sends.
        if (now - lastSync < 5) return;
        int icePct = Math.round(iceFill() * 100f);
        boolean changed = auram != sentAuram || gelum != sentGelum
                || iceTier != sentIceTier || Math.abs(icePct - sentIcePct) >= 2
                || (icePct == 0) != (sentIcePct == 0)
                || status != sentStatus || boilOff != sentBoilOff;
        if (changed) {
            sentAuram = auram;
            sentGelum = gelum;
            sentIceTier = iceTier;
            sentIcePct = icePct;
            sentStatus = status;
            sentBoilOff = boilOff;
            // lastSync moves only when something is sent, so a later change goes out as soon as 5
            // ticks have passed since the last send.
            lastSync = now;
            BlockEntities.sendUpdate(this);
        }
    }

    // ---- Menu data ----

    private int sourceTenths() {
        // Math.round yields a long; the clamp keeps it within 0..Integer.MAX_VALUE. E.g. 12.34 per
        // second becomes 123 tenths.
        return (int) Math.clamp(Math.round(sourcePerSecond() * 10.0), 0L, Integer.MAX_VALUE);
    }

    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> auram;
                    case 1 -> gelum;
                    case 2 -> iceTier;
                    case 3 -> Math.round(iceFill() * 100f);
                    // Slots 4 and 8 carry the low and high 16 bits, since menu data slots travel
                    // as shorts; a reader rebuilds the value as (hi << 16) | lo.
                    case 4 -> sourceTenths() & 0xFFFF;
                    case 5 -> status;
                    case 6 -> upgrades.count(UpgradeType.SPEED);
                    case 7 -> boilOff ? 1 : 0;
                    case 8 -> sourceTenths() >>> 16;
                    default -> 0;
                };
            }

            // Writes are ignored; every get reads live fields.
            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    // ---- Client ----

    public void clientTick() {
        workPrev = work;
        phasePrev = phase;
        boolean active = clientStatus == STATUS_WORKING;
        // Eases 8% of the gap per tick toward 1 while working and 4% toward 0 otherwise; e.g. 0
        // goes to 0.08, then 0.1536.
        work += ((active ? 1f : 0f) - work) * (active ? 0.08f : 0.04f);
        // Phase advances 0.02 plus 0.3 while boiling, otherwise 0.2 scaled by work.
        phase += 0.02f + (clientBoilOff ? 0.3f : 0.2f * work);
        if (level != null) {
            // Boiling spawns witch particles on about a third of ticks; otherwise working spawns
            // snowflakes on about a fifth, spread within ±0.3 and ±0.275 blocks.
            if (clientBoilOff && level.getRandom().nextInt(3) == 0) {
                double x = worldPosition.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.6;
                double z = worldPosition.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.6;
                level.addParticle(ParticleTypes.WITCH, x, worldPosition.getY() + 1.15, z, 0, 0.04, 0);
            } else if (active && level.getRandom().nextInt(5) == 0) {
                double x = worldPosition.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.55;
                double z = worldPosition.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.55;
                level.addParticle(ParticleTypes.SNOWFLAKE, x, worldPosition.getY() + 1.15, z, 0, 0.02, 0);
            }
        }
    }

    // ---- Persistence ----

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Keys must match the ones loadTag reads.
        tag.putInt("Auram", auram);
        tag.putInt("Gelum", gelum);
        tag.putInt("IceTier", iceTier);
        tag.putInt("IceCharge", iceCharge);
        tag.putInt("BoilTimer", boilTimer);
        tag.putBoolean("BoilOff", boilOff);
        tag.putDouble("ReactionProgress", reactionProgress);
        tag.putInt("SourceCarry", sourceCarry);
        tag.put("Upgrades", upgrades.createTag(registries));
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Out-of-range stored values are clamped; iceCharge has no upper bound here, but
        // syncIceBelow trims it on the next tick.
        auram = Math.max(0, Math.min(TANK_CAPACITY, tag.getIntOr("Auram", 0)));
        gelum = Math.max(0, Math.min(TANK_CAPACITY, tag.getIntOr("Gelum", 0)));
        iceTier = Math.max(0, Math.min(ICE_BLUE, tag.getIntOr("IceTier", ICE_NONE)));
        iceCharge = Math.max(0, tag.getIntOr("IceCharge", 0));
        boilTimer = Math.max(0, tag.getIntOr("BoilTimer", 0));
        boilOff = tag.getBooleanOr("BoilOff", false);
        reactionProgress = Math.max(0, tag.getDoubleOr("ReactionProgress", 0.0));
        sourceCarry = Math.max(0, tag.getIntOr("SourceCarry", 0));
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries only what clients render, with IceFill precomputed so clients never evaluate
        // config-based charges.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Auram", auram);
        tag.putInt("Gelum", gelum);
        tag.putInt("IceTier", iceTier);
        tag.putFloat("IceFill", iceFill());
        tag.putInt("Status", status);
        tag.putBoolean("BoilOff", boilOff);
        return tag;
    }

    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes only client fields; defaults match those fields' initial values.
        clientAuram = tag.getIntOr("Auram", 0);
        clientGelum = tag.getIntOr("Gelum", 0);
        clientIceTier = tag.getIntOr("IceTier", 0);
        clientIceFill = tag.getFloatOr("IceFill", 0f);
        clientStatus = tag.getIntOr("Status", STATUS_NO_AURAM);
        clientBoilOff = tag.getBooleanOr("BoilOff", false);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the payload from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // BlockEntities bridges ValueOutput to the CompoundTag-based saveTag.
        BlockEntities.save(this, output, this::saveTag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // The cast picks the BiConsumer form so loadTag receives a CompoundTag.
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag);
    }

    /* Client packet hooks */

    public void handleUpdateTag(ValueInput input) {
        // Initial chunk data and per-change packets both end in readUpdateTag.
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag);
    }

    public void onDataPacket(Connection net, ValueInput input) {
        handleUpdateTag(input);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
