/*
 * Drains vis from the surrounding aura in fixed batches on the server and converts it into source
 * poured into the cells around the block, then mirrors a compact status snapshot to clients for
 * the menu and animation. The server tick reads redstone and, once every PERIOD ticks, either
 * refreshes the aura cache (when powered) or runs one condense batch, then calls syncIfNeeded.
 * Condensing pays earlier debt from carry first, applies a pause/resume hysteresis around a floor,
 * limits each batch by rate, vis above the floor and cell room, and may add flux when vis runs
 * low. Settings, pause state and carry are saved; aura values and status are recomputed at
 * runtime.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.VisCondenserBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.integration.thaumaturge.ThaumaturgeCompat;
import com.dradavio.system.SourceHelper;
import com.dradavio.system.VisCondenserMath;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Keeps one threshold per mode, so switching mode brings back the value last set for that mode.
 */
public class VisCondenserBlockEntity extends BlockEntity {
    public static final int MODE_PERCENT = 0;
    public static final int MODE_EXACT = 1;
    public static final int DEFAULT_THRESHOLD_PERCENT = 25;
    public static final int DEFAULT_THRESHOLD_EXACT = 50;

    public static final int STATUS_WORKING = 0;
    public static final int STATUS_LOW_VIS_WORKING = 1;
    public static final int STATUS_FLOOR_PAUSED = 2;
    public static final int STATUS_NO_JAR = 3;
    public static final int STATUS_REDSTONE = 4;
    public static final int STATUS_NO_THAUMATURGE = 5;
    public static final int STATUS_DISABLED_BY_CONFIG = 6;

    /**
     * Ticks between condense batches; batch sizes below assume 20 ticks per second.
     */
    private static final int PERIOD = 10;

    /**
     * Positions returned by VisCondenserBlock.cells for this block, used for every source fill and
     * room check.
     */
    private final List<BlockPos> cells;

    private int mode = MODE_PERCENT;
    private int thresholdPercent = DEFAULT_THRESHOLD_PERCENT;
    private int thresholdExact = DEFAULT_THRESHOLD_EXACT;
    private boolean pausedByFloor;
    private boolean lowVisWarning;
    private boolean redstonePowered;
    private int status = STATUS_FLOOR_PAUSED;
    /**
     * Fractional and undelivered source owed to the cells, paid out before any new vis is drained.
     */
    private double carry;

    private float cachedVis;
    private int cachedBase;
    private float cachedFlux;
    /**
     * False until the first aura read, so the first server tick or menu read forces a refresh.
     */
    private boolean auraInitialized;

    /**
     * Set by setChanged and state changes; lets syncIfNeeded send before its 10-tick fallback
     * interval.
     */
    private boolean dirty;
    /**
     * Starting far in the past makes the first syncIfNeeded call pass both timing checks.
     */
    private long lastSync = -100;
    /**
     * Last values sent to clients; the -1 starting values cannot match the first real snapshot, so
     * it is always sent.
     */
    private int sentVisTenths = -1;
    private int sentBase = -1;
    private int sentFluxTenths = -1;
    private int sentThreshold = -1;
    private int sentMode = -1;
    private int sentStatus = -1;
    private boolean sentLowVis;
    private int sentLowVisPercent = -1;

    /**
     * Client-side copies filled by readUpdateTag; the server-only getters fall back to these.
     */
    public float clientVis;
    public float clientFlux;
    public int clientBase;
    public int clientThreshold = DEFAULT_THRESHOLD_PERCENT;
    public int clientMode = MODE_PERCENT;
    public int clientStatus = STATUS_FLOOR_PAUSED;
    public int clientLowVisPercent = 10;
    public boolean clientLowVisWarning;
    public float work;
    /**
     * The *Prev fields hold the previous tick's value, copied at the start of clientTick.
     */
    public float workPrev;
    public float phase;
    public float phasePrev;
    public float needle;
    public float needlePrev;

    public VisCondenserBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.VIS_CONDENSER.get(), pos, state);
        this.cells = VisCondenserBlock.cells(pos);
    }

    /**
     * On the server each call reads the aura again instead of using the periodic cache; on the
     * client, or without the compat, it returns the synced value.
     */
    public float chunkVis() {
        if (level == null || level.isClientSide() || !ThaumaturgeCompat.isLoaded()) return clientVis;
        refreshAuraCache();
        return cachedVis;
    }

    public int chunkBase() {
        if (level == null || level.isClientSide() || !ThaumaturgeCompat.isLoaded()) return clientBase;
        refreshAuraCache();
        return cachedBase;
    }

    public float chunkFlux() {
        if (level == null || level.isClientSide() || !ThaumaturgeCompat.isLoaded()) return clientFlux;
        refreshAuraCache();
        return cachedFlux;
    }

    public int mode() {
        return mode;
    }

    public int threshold() {
        return mode == MODE_PERCENT ? thresholdPercent : thresholdExact;
    }

    public void setMode(int newMode) {
        // Any value other than MODE_EXACT is treated as MODE_PERCENT.
        int clamped = newMode == MODE_EXACT ? MODE_EXACT : MODE_PERCENT;
        if (mode != clamped) {
            mode = clamped;
            checkImmediateUnpause();
            setChanged();
        }
    }

    /**
     * Clamps to the current mode's range and stores into that mode's slot only; the pause check
     * and dirty flag run only when the stored value really changed.
     */
    public void setThreshold(int value) {
        int clamped = VisCondenserMath.clampThreshold(mode, value);
        boolean changed = mode == MODE_PERCENT ? thresholdPercent != clamped : thresholdExact != clamped;
        if (mode == MODE_PERCENT) {
            thresholdPercent = clamped;
        } else {
            thresholdExact = clamped;
        }
        if (changed) {
            checkImmediateUnpause();
            setChanged();
        }
    }

    /**
     * Goes through setThreshold, so the result is clamped for the current mode.
     */
    public void adjustThreshold(int delta) {
        setThreshold(threshold() + delta);
    }

    public int status() {
        return status;
    }

    public boolean pausedByFloor() {
        return pausedByFloor;
    }

    public boolean lowVisWarning() {
        return lowVisWarning;
    }

    public boolean redstonePowered() {
        return redstonePowered;
    }

    /**
     * Reads the base from the aura on the server, so this reflects the live base rather than the
     * cached one.
     */
    public double effectiveFloor() {
        return VisCondenserMath.floorVis(mode, threshold(), chunkBase());
    }

    public double sourcePerSecond() {
        return GolemConfig.VIS_CONDENSER_DRAIN_PER_SEC.get() * GolemConfig.VIS_CONDENSER_SOURCE_PER_VIS.get();
    }

    private void refreshAuraCache() {
        ThaumaturgeCompat.AuraSnapshot snap = ThaumaturgeCompat.readAura(level, worldPosition);
        cachedVis = snap.vis();
        cachedBase = snap.base();
        cachedFlux = snap.flux();
        auraInitialized = true;
    }

    /**
     * Can only clear the floor pause, never set it, so lowering the threshold below the current
     * vis resumes work without waiting for the next batch.
     */
    private void checkImmediateUnpause() {
        if (level == null || level.isClientSide() || !ThaumaturgeCompat.isLoaded()) return;
        refreshAuraCache();
        double newFloor = VisCondenserMath.floorVis(mode, threshold(), cachedBase);
        if (VisCondenserMath.shouldClearPauseOnThresholdChange(cachedVis, newFloor)) {
            pausedByFloor = false;
        }
    }

    @Override
    public void setChanged() {
        // Marking dirty here means saved-state changes are pushed to clients at the next allowed
        // sync.
        dirty = true;
        super.setChanged();
    }

    public void serverTick() {
        // Both early-exit states still sync so clients see why the condenser is idle.
        long now = level.getGameTime();
        if (!ThaumaturgeCompat.isLoaded()) {
            status = STATUS_NO_THAUMATURGE;
            lowVisWarning = false;
            syncIfNeeded(now);
            return;
        }
        if (!SourceHelper.thaumaturgeConfigEnabled()) {
            status = STATUS_DISABLED_BY_CONFIG;
            lowVisWarning = false;
            syncIfNeeded(now);
            return;
        }
        // Power on the block itself or the block above counts.
        redstonePowered = level.hasNeighborSignal(worldPosition) || level.hasNeighborSignal(worldPosition.above());

        if (!auraInitialized) {
            refreshAuraCache();
            dirty = true;
        }

        // The position offset spreads the work of many condensers over different ticks.
        if (redstonePowered) {
            // Status only flips once on the transition, so dirty is not set again on every powered
            // tick.
            if (status != STATUS_REDSTONE || lowVisWarning) {
                status = STATUS_REDSTONE;
                lowVisWarning = false;
                dirty = true;
            }
            // The aura keeps refreshing while powered so the displayed vis stays current.
            if ((now + worldPosition.asLong()) % PERIOD == 0) refreshAuraCache();
        } else if ((now + worldPosition.asLong()) % PERIOD == 0) {
            condense(now);
        }
        syncIfNeeded(now);
    }

    private void condense(long now) {
        // The redstone check repeats here because condense reads the field directly.
        refreshAuraCache();

        if (redstonePowered) {
            status = STATUS_REDSTONE;
            lowVisWarning = false;
            return;
        }

        // Pay out source still owed from earlier batches before draining more vis.
        if (carry >= 1.0) {
            // The small epsilon keeps a carry such as 2.9999999 from rounding down to 2 through
            // floating error; e.g. carry 2.4 gives owed 2, and if both are placed carry becomes
            // 0.4.
            int owed = (int) Math.floor(carry + 1.0e-9);
            int put = SourceHelper.fillAroundAndNetworks(level, cells, owed, false);
            if (put > 0) {
                carry = Math.max(0.0, carry - put);
                setChanged();
            }
            // Any whole unit still undelivered means the cells are full, so no new vis is drained
            // this batch.
            if (carry >= 1.0) {
                status = STATUS_NO_JAR;
                lowVisWarning = false;
                return;
            }
        }

        double floor = VisCondenserMath.floorVis(mode, threshold(), cachedBase);
        double resume = VisCondenserMath.resumeVis(mode, threshold(), cachedBase,
                GolemConfig.VIS_CONDENSER_HYSTERESIS_PERCENT.get(), GolemConfig.VIS_CONDENSER_HYSTERESIS_EXACT.get());
        // Uses separate floor and resume levels, so the condenser does not toggle every batch when
        // vis hovers near the floor.
        boolean nextPaused = VisCondenserMath.nextPausedState(pausedByFloor, cachedVis, floor, resume);
        if (nextPaused != pausedByFloor) {
            pausedByFloor = nextPaused;
            setChanged();
        }
        if (pausedByFloor) {
            status = STATUS_FLOOR_PAUSED;
            lowVisWarning = false;
            return;
        }

        // Simulated fill: how much source the surrounding cells could still take.
        int room = SourceHelper.fillAroundAndNetworks(level, cells, Integer.MAX_VALUE, true);
        if (room <= 0) {
            status = STATUS_NO_JAR;
            lowVisWarning = false;
            return;
        }

        double drainPerSec = GolemConfig.VIS_CONDENSER_DRAIN_PER_SEC.get();
        double sourcePerVis = GolemConfig.VIS_CONDENSER_SOURCE_PER_VIS.get();
        // Vis per batch: e.g. drainPerSec 2 gives 2 * 10 / 20 = 1.0 vis.
        double batchVis = drainPerSec * PERIOD / 20.0;
        double aboveFloor = Math.max(0.0, cachedVis - floor);
        // Room is reduced by carry because owed source is delivered first; e.g. room 5, carry 0.4,
        // sourcePerVis 10 gives 0.46 vis.
        double byRoom = Math.max(0.0, (room - carry) / sourcePerVis);
        // The smallest of rate, headroom above the floor and cell room sets the batch; with the
        // examples above, min(1.0, aboveFloor, 0.46) is at most 0.46.
        float toDrain = (float) Math.min(Math.min(batchVis, aboveFloor), byRoom);

        if (toDrain <= 0.0001f) {
            // A near-zero batch caused by the floor pauses; one caused only by room counts as no
            // jar.
            if (aboveFloor <= 0.0001) {
                pausedByFloor = true;
                status = STATUS_FLOOR_PAUSED;
            } else {
                status = STATUS_NO_JAR;
            }
            lowVisWarning = false;
            return;
        }

        float drained = ThaumaturgeCompat.drainVis(level, worldPosition, toDrain, false);
        // A drain that yields nothing is handled like reaching the floor, with a fresh aura read
        // so the display matches.
        if (drained <= 0f) {
            refreshAuraCache();
            pausedByFloor = true;
            status = STATUS_FLOOR_PAUSED;
            lowVisWarning = false;
            setChanged();
            return;
        }

        // Whole source units go to the cells now; the remainder stays in carry for later batches.
        VisCondenserMath.CarryStep step = VisCondenserMath.stepCarry(drained, sourcePerVis, carry);
        int give = step.wholeSource();
        carry = step.nextCarry();
        if (give > 0) {
            int delivered = SourceHelper.fillAroundAndNetworks(level, cells, give, false);
            // Any units the cells refused are added back to carry, so they are paid first on the
            // next batch.
            carry += Math.max(0, give - delivered);
        }

        refreshAuraCache();

        int lowPct = GolemConfig.VIS_CONDENSER_LOW_VIS_PERCENT.get();
        double fluxPerVis = GolemConfig.VIS_CONDENSER_LOW_VIS_FLUX.get();
        // The returned flux is applied only when positive; low vis without flux still sets the
        // warning.
        double flux = VisCondenserMath.fluxForDrain(drained, cachedVis, cachedBase, lowPct, fluxPerVis);
        if (flux > 0.0) {
            ThaumaturgeCompat.polluteAura(level, worldPosition.above(), (float) flux, true);
            refreshAuraCache();
            lowVisWarning = true;
            status = STATUS_LOW_VIS_WORKING;
        } else if (VisCondenserMath.isLowVis(cachedVis, cachedBase, lowPct)) {
            lowVisWarning = true;
            status = STATUS_LOW_VIS_WORKING;
        } else {
            lowVisWarning = false;
            status = STATUS_WORKING;
        }

        // Pauses ahead of the next batch when vis is now at the floor or this batch took
        // everything above it, so the next batch does not start from an empty margin.
        if (cachedVis <= floor + 0.001 || toDrain >= aboveFloor - 0.0001) {
            pausedByFloor = true;
            // A low-vis warning keeps STATUS_LOW_VIS_WORKING so the warning stays visible.
            if (!lowVisWarning) status = STATUS_FLOOR_PAUSED;
        }
        setChanged();

        // Batches run once every PERIOD ticks, so at most one of them per 60-tick window lands in
        // its first PERIOD ticks and plays the chime.
        if (now % 60 < PERIOD) {
            level.playSound(null, worldPosition.above(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.2f, 1.3f);
        }
    }

    private void syncIfNeeded(long now) {
        // Proceeds when dirty or after 10 ticks, but never within 5 ticks of the last send.
        if (!(dirty || now - lastSync >= 10)) return;
        if (now - lastSync < 5) return;
        // Dirty is cleared even when nothing differs and no packet is sent.
        dirty = false;
        // Vis and flux are compared in tenths, so changes smaller than about 0.05 do not cause a
        // resend.
        int visTenths = Math.round(cachedVis * 10f);
        int fluxTenths = Math.round(cachedFlux * 10f);
        int th = threshold();
        int lowPct = GolemConfig.VIS_CONDENSER_LOW_VIS_PERCENT.get();
        if (visTenths != sentVisTenths || cachedBase != sentBase || fluxTenths != sentFluxTenths
                || th != sentThreshold || mode != sentMode || status != sentStatus
                || lowVisWarning != sentLowVis || lowPct != sentLowVisPercent) {
            sentVisTenths = visTenths;
            sentBase = cachedBase;
            sentFluxTenths = fluxTenths;
            sentThreshold = th;
            sentMode = mode;
            sentStatus = status;
            sentLowVis = lowVisWarning;
            sentLowVisPercent = lowPct;
            // lastSync moves only on an actual send, so an unchanged snapshot does not delay the
            // next one.
            lastSync = now;
            BlockEntities.sendUpdate(this);
        }
    }

    /**
     * ContainerData carries ints only, so vis, flux and source rate are sent multiplied by 10 and
     * rounded.
     */
    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> Math.round(VisCondenserBlockEntity.this.chunkVis() * 10f);
                    case 1 -> {
                        // Indices 1 and 2 read the cache directly, so the first server read forces
                        // a refresh if no tick has done it yet.
                        if (!VisCondenserBlockEntity.this.auraInitialized && VisCondenserBlockEntity.this.level != null
                                && !VisCondenserBlockEntity.this.level.isClientSide()
                                && ThaumaturgeCompat.isLoaded()) {
                            VisCondenserBlockEntity.this.refreshAuraCache();
                        }
                        yield VisCondenserBlockEntity.this.level != null && VisCondenserBlockEntity.this.level.isClientSide()
                                ? VisCondenserBlockEntity.this.clientBase : VisCondenserBlockEntity.this.cachedBase;
                    }
                    case 2 -> {
                        if (!VisCondenserBlockEntity.this.auraInitialized && VisCondenserBlockEntity.this.level != null
                                && !VisCondenserBlockEntity.this.level.isClientSide()
                                && ThaumaturgeCompat.isLoaded()) {
                            VisCondenserBlockEntity.this.refreshAuraCache();
                        }
                        yield Math.round(10f * (VisCondenserBlockEntity.this.level != null && VisCondenserBlockEntity.this.level.isClientSide()
                                ? VisCondenserBlockEntity.this.clientFlux : VisCondenserBlockEntity.this.cachedFlux));
                    }
                    case 3 -> VisCondenserBlockEntity.this.threshold();
                    case 4 -> VisCondenserBlockEntity.this.mode;
                    case 5 -> VisCondenserBlockEntity.this.status;
                    // e.g. 2 vis per second at 10 source per vis gives 20.0, sent as 200.
                    case 6 -> (int) Math.round(10.0 * VisCondenserBlockEntity.this.sourcePerSecond());
                    // Bit flags: 1 = low vis, 2 = paused by floor, 4 = redstone powered.
                    case 7 -> (VisCondenserBlockEntity.this.lowVisWarning ? 1 : 0)
                            | (VisCondenserBlockEntity.this.pausedByFloor ? 2 : 0)
                            | (VisCondenserBlockEntity.this.redstonePowered ? 4 : 0);
                    case 8 -> GolemConfig.VIS_CONDENSER_LOW_VIS_PERCENT.get();
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                // Only the threshold and mode slots are writable; writes to other indices are
                // ignored.
                if (index == 3) {
                    VisCondenserBlockEntity.this.setThreshold(value);
                } else if (index == 4) {
                    VisCondenserBlockEntity.this.setMode(value);
                }
            }

            @Override
            public int getCount() {
                return 9;
            }
        };
    }

    public void clientTick() {
        workPrev = work;
        phasePrev = phase;
        needlePrev = needle;
        // Work eases toward 1 at 8% per tick while active and toward 0 at 4% when idle; from 0,
        // one active tick gives 0.08.
        boolean active = clientStatus == STATUS_WORKING || clientStatus == STATUS_LOW_VIS_WORKING;
        work += ((active ? 1f : 0f) - work) * (active ? 0.08f : 0.04f);
        // The needle shows vis as a fraction of base in [0, 1], and a zero base shows 0 instead of
        // dividing by zero.
        float targetNeedle = clientBase > 0 ? Mth.clamp(clientVis / clientBase, 0f, 1f) : 0f;
        needle += (targetNeedle - needle) * 0.12f;
        float speedBoost = clientStatus == STATUS_LOW_VIS_WORKING ? 0.26f : 0.18f;
        // Phase always advances slightly and speeds up with work, faster in the low-vis state.
        phase += 0.02f + speedBoost * work;
        // About one tick in five spawns a particle near the top centre of the block.
        if (active && level != null && level.getRandom().nextInt(5) == 0) {
            double x = worldPosition.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.7;
            double z = worldPosition.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.7;
            level.addParticle(clientStatus == STATUS_LOW_VIS_WORKING ? ParticleTypes.WITCH : ParticleTypes.SNOWFLAKE,
                    x, worldPosition.getY() + 1.65, z, 0.0, 0.015, 0.0);
        }
    }

    /**
     * Only settings, pause state and carry are saved; aura values and status are rebuilt at
     * runtime.
     */
    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Mode", mode);
        tag.putInt("ThresholdPercent", thresholdPercent);
        tag.putInt("ThresholdExact", thresholdExact);
        tag.putBoolean("PausedByFloor", pausedByFloor);
        tag.putDouble("Carry", carry);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Loaded values are normalized the same way the setters do, and a negative carry becomes
        // 0.
        mode = tag.getIntOr("Mode", MODE_PERCENT) == MODE_EXACT ? MODE_EXACT : MODE_PERCENT;
        thresholdPercent = VisCondenserMath.clampThreshold(MODE_PERCENT, tag.getIntOr("ThresholdPercent", DEFAULT_THRESHOLD_PERCENT));
        thresholdExact = VisCondenserMath.clampThreshold(MODE_EXACT, tag.getIntOr("ThresholdExact", DEFAULT_THRESHOLD_EXACT));
        pausedByFloor = tag.getBooleanOr("PausedByFloor", false);
        carry = Math.max(0.0, tag.getDoubleOr("Carry", 0.0));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Vis", cachedVis);
        tag.putInt("Base", cachedBase);
        tag.putFloat("Flux", cachedFlux);
        // Sends only the active mode's threshold, not both.
        tag.putInt("Threshold", threshold());
        tag.putInt("Mode", mode);
        tag.putInt("Status", status);
        tag.putBoolean("LowVis", lowVisWarning);
        tag.putInt("LowVisPct", GolemConfig.VIS_CONDENSER_LOW_VIS_PERCENT.get());
        return tag;
    }

    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        clientVis = tag.getFloatOr("Vis", 0f);
        clientBase = tag.getIntOr("Base", 0);
        clientFlux = tag.getFloatOr("Flux", 0f);
        // Fallbacks match the starting values of the client fields.
        clientThreshold = tag.getIntOr("Threshold", DEFAULT_THRESHOLD_PERCENT);
        clientMode = tag.getIntOr("Mode", MODE_PERCENT);
        clientStatus = tag.getIntOr("Status", STATUS_FLOOR_PAUSED);
        clientLowVisWarning = tag.getBooleanOr("LowVis", false);
        clientLowVisPercent = tag.getIntOr("LowVisPct", 10);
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
        BlockEntities.load(input, this::loadTag);
    }

    public void handleUpdateTag(ValueInput input) {
        BlockEntities.load(input, this::readUpdateTag);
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
