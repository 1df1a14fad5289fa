/*
 * Turns the spirit gem in the active slot into Source, delivered through
 * SourceHelper.fillAroundAndNetworks to the cells computed from the block position. Each
 * serverTick first promotes a queued gem into an empty active slot. It then checks that Occultism
 * is loaded and enabled, pays off any Source still owed, generates a per-tick amount capped by the
 * room around the cage, and charges gem durability from what was generated. Status and display
 * values go to clients through syncIfNeeded and getUpdateTag, and readUpdateTag stores them in the
 * client fields that the getters return on the client side. menuData exposes the same values to
 * the menu.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.PrometheusCageBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.integration.occultism.OccultismCompat;
import com.dradavio.items.SpiritGemItem;
import com.dradavio.system.OccultismMachineMath;
import com.dradavio.system.SourceHelper;
import com.dradavio.system.Transfers;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Prometheus Cage. With a spirit gem in the active slot it generates Occultism Source into the
 * surrounding cells and networks at a config-paced rate. Accepts one more spirit gem in a queued slot.
 * Generated Source drains the active gem's durability (Unbreaking applies): a spent gem is destroyed
 * and the queued gem, if any, is promoted.
 */
public class PrometheusCageBlockEntity extends BlockEntity implements Clearable {
    /**
     * Only slot 0 is drained; slot 1 waits until promoteQueueIfEmpty moves it into an empty slot
     * 0.
     */
    public static final int SLOT_ACTIVE = 0;
    public static final int SLOT_QUEUE = 1;
    /**
     * Matches the ten indices 0..9 answered by menuData().get.
     */
    public static final int DATA_COUNT = 10;

    /**
     * Each early return in serverTick sets exactly one of these codes; the value is sent as
     * "Status" and as menu index 7.
     */
    public static final int STATUS_WORKING = 0;
    public static final int STATUS_NO_GEM = 1;
    public static final int STATUS_NO_JAR = 2; // nothing around the cage can accept Source
    public static final int STATUS_DISABLED_BY_CONFIG = 3;
    public static final int STATUS_NO_OCCULTISM = 4;

    /**
     * The filter rejects any stack whose item is not a SpiritGemItem, and the size override keeps
     * each slot to a single gem.
     */
    private final OwnedContainer gems =
            new OwnedContainer(2, this, s -> s.getItem() instanceof SpiritGemItem) {
                @Override public int getMaxStackSize() { return 1; } // one gem per slot
            };
    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.PROMETHEUS_CAGE, this);
    /**
     * The same insert-only handle over the gem container is returned for every side by
     * itemResources.
     */
    private final ResourceHandler<ItemResource> itemResources =
            Transfers.insertOnly(VanillaContainerWrapper.of(gems));
    /**
     * Computed once in the constructor, so the fill targets never change for this entity.
     */
    private final List<BlockPos> cells;

    /**
     * Source generated but not yet accepted by the surroundings; it can exceed 1 when delivery
     * falls short, and it is saved so the debt survives reloads.
     */
    private double sourceCarry;
    /**
     * Source generated since durability was last charged; it is reset to 0 whenever the active gem
     * changes or is missing.
     */
    private double producedTowardsDurability;
    private int status = STATUS_NO_GEM;
    private boolean working;
    /**
     * Set by setChanged and by real status changes; it gates only the periodic part of
     * syncIfNeeded.
     */
    private boolean dirty;
    /**
     * Starting far in the past lets the first periodic check pass the five-tick gap at once.
     */
    private long lastSync = -100;
    /**
     * Last values sent to clients; the -1 starts differ from the tier id 0 used for "no gem", so
     * the first sync is immediate.
     */
    private int sentTierId = -1;
    private boolean sentWorking;
    private int sentStatus = -1;
    private int sentDurability = -1;
    private int sentMaxDurability = -1;
    private boolean sentHasQueue;
    private int sentRateTenths = -1;

    /**
     * Mirrors of the server values, filled only by readUpdateTag.
     */
    public int clientTierId;
    public boolean clientWorking;
    public int clientStatus = STATUS_NO_GEM;
    public int clientDurability;
    public int clientMaxDurability;
    public boolean clientHasQueue;
    public int clientRateTenths;
    /** Render-only smoothed 0..1 work factor + spin phase, driven by clientTick. */
    public float work, workPrev, phase, phasePrev;

    public PrometheusCageBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PROMETHEUS_CAGE.get(), pos, state);
        this.cells = PrometheusCageBlock.cells(pos);
    }

    public OwnedContainer getGems() {
        return gems;
    }

    public UpgradeContainer getUpgrades() {
        return upgrades;
    }

    public ResourceHandler<ItemResource> itemResources(@Nullable Direction side) {
        return itemResources;
    }

    public boolean isDisabledByConfig() {
        return !SourceHelper.occultismSourceEnabled();
    }

    /**
     * Each getter here follows the same split: synced client copies on the client side, live
     * values from the containers on the server.
     */
    public int status() {
        return level != null && level.isClientSide() ? clientStatus : status;
    }

    public boolean isWorking() {
        return level != null && level.isClientSide() ? clientWorking : working;
    }

    @Nullable
    public SpiritGemItem.SpiritTier activeTier() {
        if (level != null && level.isClientSide()) {
            return SpiritGemItem.SpiritTier.byDataId(clientTierId);
        }
        ItemStack active = gems.getItem(SLOT_ACTIVE);
        return active.getItem() instanceof SpiritGemItem gem ? gem.tier() : null;
    }

    public boolean hasQueuedGem() {
        if (level != null && level.isClientSide()) return clientHasQueue;
        return !gems.getItem(SLOT_QUEUE).isEmpty();
    }

    public int activeDurability() {
        if (level != null && level.isClientSide()) return clientDurability;
        return SpiritGemItem.remainingDurability(gems.getItem(SLOT_ACTIVE));
    }

    public int activeMaxDurability() {
        if (level != null && level.isClientSide()) return clientMaxDurability;
        ItemStack active = gems.getItem(SLOT_ACTIVE);
        // Reports 0 with no gem, which comparatorSignal treats as an empty cage.
        return active.getItem() instanceof SpiritGemItem gem ? gem.getMaxDamage(active) : 0;
    }

    /** Source/sec the active gem currently delivers (0 if none). */
    public double ratePerSecond() {
        // The client copy holds tenths, so 37 reads back as 3.7 Source per second.
        if (level != null && level.isClientSide()) return clientRateTenths / 10.0;
        ItemStack active = gems.getItem(SLOT_ACTIVE);
        if (active.getItem() instanceof SpiritGemItem gem) {
            return ratePerSecond(gem.sourcePerSec(), upgrades.count(UpgradeType.SPEED),
                    GolemConfig.PROMETHEUS_COPROCESSOR_MULTIPLIER.get());
        }
        return 0.0;
    }

    public static double ratePerSecond(int baseRate, int speedCount, double coprocessorMultiplier) {
        return OccultismMachineMath.prometheusRatePerSecond(baseRate, speedCount, coprocessorMultiplier);
    }

    /**
     * The gem-drain roll takes its randomness from the level's RandomSource as a float supplier.
     */
    public static int rollUnbreakingDamage(int drainUnits, int unbreakingLevel, RandomSource random) {
        return OccultismMachineMath.rollUnbreakingDamage(drainUnits, unbreakingLevel, random::nextFloat);
    }

    /** Comparator signal (0..15) = the active gem's durability fraction. */
    public int comparatorSignal() {
        int max = activeMaxDurability();
        int rem = activeDurability();
        if (max <= 0 || rem <= 0) return 0;
        // Scales to 1..15 and rounds up: 50 of 200 remaining gives 15*50/200 = 3.75, so 4, and any
        // remaining durability gives at least 1.
        return Math.max(1, Math.min(15, (int) Math.ceil(15.0 * rem / max)));
    }

    public void dropContents() {
        BlockEntities.dropContainers(level, worldPosition, gems, upgrades);
    }

    public void clearContent() {
        BlockEntities.clearContainers(gems, upgrades);
    }

    @Override
    public void setChanged() {
        // Marking dirty here means every inventory or accumulator change also arms the periodic
        // sync.
        dirty = true;
        super.setChanged();
    }

    /**
     * Returns true only when a gem was moved; clearing producedTowardsDurability keeps the
     * previous gem's progress from being charged to the new one.
     */
    private boolean promoteQueueIfEmpty() {
        if (!gems.getItem(SLOT_ACTIVE).isEmpty()) return false;
        ItemStack queued = gems.getItem(SLOT_QUEUE);
        if (queued.isEmpty()) return false;
        gems.setItem(SLOT_ACTIVE, queued);
        gems.setItem(SLOT_QUEUE, ItemStack.EMPTY);
        producedTowardsDurability = 0;
        setChanged();
        return true;
    }

    public void serverTick() {
        long now = level.getGameTime();
        // Runs before every other check, so a queued gem moves up even while generation is
        // disabled.
        promoteQueueIfEmpty();
        if (!OccultismCompat.isLoaded()) {
            setStatus(STATUS_NO_OCCULTISM, false);
            syncIfNeeded(now);
            return;
        }
        if (!SourceHelper.occultismConfigEnabled()) {
            setStatus(STATUS_DISABLED_BY_CONFIG, false);
            syncIfNeeded(now);
            return;
        }
        ItemStack active = gems.getItem(SLOT_ACTIVE);
        if (active.isEmpty() || !(active.getItem() instanceof SpiritGemItem gem)) {
            producedTowardsDurability = 0;
            setStatus(STATUS_NO_GEM, false);
            syncIfNeeded(now);
            return;
        }
        // First try to deliver whole Source units still owed from earlier ticks.
        if (sourceCarry >= 1.0) {
            // The small epsilon keeps sums like 1.9999999999 from flooring one unit short; a carry
            // of 2.6 owes 2.
            int owed = (int) Math.floor(sourceCarry + 1.0e-9);
            // The false flag performs the fill for real, unlike the simulated fill further down.
            int put = SourceHelper.fillAroundAndNetworks(level, cells, owed, false);
            if (put > 0) {
                // Subtract what was actually accepted, not what was requested.
                sourceCarry = Math.max(0, sourceCarry - put);
                setChanged();
            }
            // Returning here stops new generation and gem drain until the owed units are accepted,
            // so the debt cannot grow.
            if (sourceCarry >= 1.0) {
                setStatus(STATUS_NO_JAR, false); // still owing at least a whole unit
                syncIfNeeded(now);
                return;
            }
        }
        // Simulate a fill to find how much Source the surroundings can currently accept.
        int room = SourceHelper.fillAroundAndNetworks(level, cells, Integer.MAX_VALUE, true);
        if (room <= 0) {
            setStatus(STATUS_NO_JAR, false);
            syncIfNeeded(now);
            return;
        }
        // Dividing by 20 gives the per-tick share at 20 ticks a second; 6 Source per second
        // becomes 0.3 a tick.
        double perTick = ratePerSecond(gem.sourcePerSec(), upgrades.count(UpgradeType.SPEED),
                GolemConfig.PROMETHEUS_COPROCESSOR_MULTIPLIER.get()) / 20.0;
        // Generate no more than the remaining room can take.
        double gen = Math.min(perTick, Math.max(0, room - sourceCarry));
        if (gen <= 1.0e-9) {
            setStatus(STATUS_NO_JAR, false);
            syncIfNeeded(now);
            return;
        }
        sourceCarry += gen;
        int whole = (int) Math.floor(sourceCarry + 1.0e-9);
        if (whole > 0) {
            int delivered = SourceHelper.fillAroundAndNetworks(level, cells, whole, false);
            // Any shortfall in delivery stays in sourceCarry and is retried at the top of the next
            // tick.
            sourceCarry = Math.max(0, sourceCarry - delivered);
        }
        // Durability is charged on what was generated this tick, whether or not it was delivered
        // yet.
        producedTowardsDurability += gen;
        setStatus(STATUS_WORKING, true);
        // The floor of 1 keeps a config value of 0 or less from dividing by zero.
        int sourcePerDurability = Math.max(1, GolemConfig.PROMETHEUS_SOURCE_PER_DURABILITY.get());
        // Durability is settled in whole units; the fractional remainder is kept for later ticks.
        int drainUnits = (int) Math.floor((producedTowardsDurability + 1.0e-9) / sourcePerDurability);
        if (drainUnits > 0) {
            producedTowardsDurability = Math.max(0,
                    producedTowardsDurability - (double) drainUnits * sourcePerDurability);
            int unbreakingLevel = unbreakingLevel(active);
            int actualDamage = rollUnbreakingDamage(drainUnits, unbreakingLevel, level.getRandom());
            if (actualDamage > 0) {
                int maxDamage = Math.max(1, active.getMaxDamage());
                int nextDamage = active.getDamageValue() + actualDamage;
                // Reaching max damage destroys the gem instead of leaving it at full damage, and
                // the queued gem takes over in the same tick.
                if (nextDamage >= maxDamage) {
                    shatterActiveGem();
                    promoteQueueIfEmpty();
                } else {
                    active.setDamageValue(nextDamage);
                }
            }
            setChanged();
        }
        syncIfNeeded(now);
    }

    /**
     * Yields 0 when the level or stack is missing, or when the registry has no Unbreaking entry.
     */
    private int unbreakingLevel(ItemStack stack) {
        if (level == null || stack.isEmpty()) return 0;
        var registry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> unbreaking = registry.get(Enchantments.UNBREAKING).orElse(null);
        return unbreaking != null ? stack.getEnchantmentLevel(unbreaking) : 0;
    }

    private void shatterActiveGem() {
        gems.setItem(SLOT_ACTIVE, ItemStack.EMPTY);
        producedTowardsDurability = 0;
        // Particles and sounds are sent only from a server level, where they reach nearby clients.
        if (level instanceof ServerLevel sl) {
            double x = worldPosition.getX() + 0.5;
            double y = worldPosition.getY() + 1.05;
            double z = worldPosition.getZ() + 0.5;
            sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 18, 0.25, 0.25, 0.25, 0.05);
            sl.sendParticles(ParticleTypes.SOUL, x, y, z, 8, 0.2, 0.2, 0.2, 0.03);
            sl.playSound(null, worldPosition.above(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.BLOCKS, 0.9f, 1.1f);
            sl.playSound(null, worldPosition.above(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.BLOCKS, 0.7f, 1.0f);
        }
        dirty = true;
        setChanged();
    }

    /**
     * Marks dirty only on a real change, so setting the same status every tick does not force a
     * sync.
     */
    private void setStatus(int nextStatus, boolean nextWorking) {
        if (status != nextStatus || working != nextWorking) {
            status = nextStatus;
            working = nextWorking;
            dirty = true;
        }
    }

    private int rateTenths() {
        // Rounds to tenths (3.74 becomes 37) and narrows the long from Math.round to an int no
        // lower than 0.
        return Math.clamp(Math.round(ratePerSecond() * 10.0), 0, Integer.MAX_VALUE);
    }

    private void syncIfNeeded(long now) {
        SpiritGemItem.SpiritTier tier = activeTier();
        int tierId = tier != null ? tier.dataId() : 0;
        int dur = activeDurability();
        int maxDur = activeMaxDurability();
        boolean hasQueue = hasQueuedGem();
        int rTenths = rateTenths();
        // Tier, working, status and queue changes are sent at once, even if nothing called
        // setChanged.
        boolean immediate = tierId != sentTierId || working != sentWorking || status != sentStatus
                || hasQueue != sentHasQueue;
        // Durability, max durability and rate changes are sent only while dirty and at most once
        // every five ticks, which limits packets as the gem wears down.
        boolean periodic = dirty && now - lastSync >= 5
                && (dur != sentDurability || maxDur != sentMaxDurability || rTenths != sentRateTenths);
        if (immediate || periodic) {
            sentTierId = tierId;
            sentWorking = working;
            sentStatus = status;
            sentDurability = dur;
            sentMaxDurability = maxDur;
            sentHasQueue = hasQueue;
            sentRateTenths = rTenths;
            dirty = false;
            lastSync = now;
            BlockEntities.sendUpdate(this);
        }
    }

    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // Values are recomputed on each get call, so the menu always reads the live server
                // state.
                SpiritGemItem.SpiritTier tier = activeTier();
                int dur = activeDurability();
                int maxDur = activeMaxDurability();
                int rate = rateTenths();
                return switch (index) {
                    case 0 -> tier != null ? tier.dataId() : 0;
                    // Larger ints are split into low and high 16-bit halves; 70000 becomes 4464 at
                    // index 1 and 1 at index 2.
                    case 1 -> dur & 0xFFFF;
                    case 2 -> dur >>> 16;
                    case 3 -> maxDur & 0xFFFF;
                    case 4 -> maxDur >>> 16;
                    case 5 -> rate & 0xFFFF;
                    case 6 -> rate >>> 16;
                    case 7 -> status;
                    case 8 -> working ? 1 : 0;
                    case 9 -> upgrades.count(UpgradeType.SPEED);
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    public void clientTick() {
        workPrev = work;
        phasePrev = phase;
        // Eases work toward 1 at 8% of the gap per tick while working and back toward 0 at 4%, so
        // it spins up faster than it winds down; phase advances 0.03 when idle and 0.19 at full
        // work.
        work += ((clientWorking ? 1f : 0f) - work) * (clientWorking ? 0.08f : 0.04f);
        phase += 0.03f + 0.16f * work;
        // Roughly one tick in six spawns a flame above the cage while it works.
        if (level != null && clientWorking && level.getRandom().nextInt(6) == 0) {
            double x = worldPosition.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.4;
            double y = worldPosition.getY() + 0.95 + level.getRandom().nextDouble() * 0.45;
            double z = worldPosition.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.4;
            level.addParticle(ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 0, 0.015, 0);
        }
    }

    /**
     * Only the two containers and the two accumulators are saved; status and the sent values are
     * rebuilt by the next serverTick.
     */
    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Gems", gems.createTag(registries));
        tag.put("Upgrades", upgrades.createTag(registries));
        tag.putDouble("SourceCarry", sourceCarry);
        tag.putDouble("ProducedTowardsDurability", producedTowardsDurability);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        gems.fromTag(tag.getListOrEmpty("Gems"), registries);
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
        // Negative stored values are clamped to 0, keeping the accumulators non-negative as
        // serverTick assumes.
        sourceCarry = Math.max(0, tag.getDoubleOr("SourceCarry", 0.0));
        producedTowardsDurability = Math.max(0, tag.getDoubleOr("ProducedTowardsDurability", 0.0));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Built from a new tag rather than from super, so clients receive only display values and
        // never the inventory.
        CompoundTag tag = new CompoundTag();
        SpiritGemItem.SpiritTier tier = activeTier();
        tag.putInt("TierId", tier != null ? tier.dataId() : 0);
        tag.putBoolean("Working", working);
        tag.putInt("Status", status);
        tag.putInt("Durability", activeDurability());
        tag.putInt("MaxDurability", activeMaxDurability());
        tag.putBoolean("HasQueue", hasQueuedGem());
        tag.putInt("RateTenths", rateTenths());
        return tag;
    }

    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        clientTierId = tag.getIntOr("TierId", 0);
        clientWorking = tag.getBooleanOr("Working", false);
        // Falls back to STATUS_NO_GEM, the same default the client field starts with.
        clientStatus = tag.getIntOr("Status", STATUS_NO_GEM);
        clientDurability = tag.getIntOr("Durability", 0);
        clientMaxDurability = tag.getIntOr("MaxDurability", 0);
        clientHasQueue = tag.getBooleanOr("HasQueue", false);
        clientRateTenths = tag.getIntOr("RateTenths", 0);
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

    /**
     * Full update tags and data packets both end in readUpdateTag, so the client fields are filled
     * the same way either way.
     */
    public void handleUpdateTag(ValueInput input) {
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
