package com.dradavio.blockentity;

import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.Fuzzy;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.TargetCaps;
import com.dradavio.upgrade.RedstoneControl;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Clearable;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * A Periscope: exposes the attached storage to the network with a priority,
 * a direction policy and up to nine filters.
 *
 * <h2>Filters</h2>
 * Nine slots holding items or fluid ghosts; items are matched against the
 * item filters (fuzzily with the {@code FUZZY} upgrade), fluids against the
 * fluid ghosts. The list is an allow list or, when {@code denyList} is set,
 * a deny list. With no filters of the matching kind everything passes.
 * {@link #INSERT_ONLY} and {@link #EXTRACT_ONLY} additionally restrict the
 * direction, {@link #BOTH} allows both.
 */
public class PeriscopeBlockEntity extends BlockEntity implements Clearable {

    public static final int FILTER_SLOTS = 9;

    /** Access modes for the direction policy. */
    public static final int BOTH = 0;
    /**
     * Values match the menu's access index, which is kept in 0..2 by floorMod.
     */
    public static final int INSERT_ONLY = 1;
    public static final int EXTRACT_ONLY = 2;

    /** Routing priority, clamped to -999..999. */
    private int priority = 0;

    /**
     * Changing an upgrade invalidates the network cache, since filters, fuzziness and redstone
     * gating depend on it.
     */
    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.PERISCOPE, this, this::invalidateNetwork);
    private final RedstoneControl redstone = new RedstoneControl();
    private final OwnedContainer filters = new OwnedContainer(FILTER_SLOTS, this, s -> true);
    private int access = BOTH;
    /** When true, the filter list is a deny list. */
    private boolean denyList;
    /** Server-side edge cache of {@link #storageEnabled}; -1 = never polled yet. */
    private byte lastStorageEnabled = -1;

    /** Cached capabilities of the attached storage. */
    @Nullable
    private TargetCaps caps;

    public PeriscopeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PERISCOPE.get(), pos, state);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int value) {
        // Example: 1500 is stored as 999 and -2000 as -999.
        priority = Mth.clamp(value, -999, 999);
        setChanged();
        invalidateNetwork();
    }

    /** Re-polls the redstone state and drops the network cache after a setting change. */
    private void invalidateNetwork() {
        if (level == null || level.isClientSide())
            return;
        // Re-polling here keeps the edge cache in step with a setting change, so
        // checkStorageEnabledChanged does not report this change a second time.
        storageEnabled(); // re-poll so the edge cache stays current
        GolemNetwork.clearCache();
    }

    public UpgradeContainer getUpgrades() {
        return upgrades;
    }

    @Override
    public void clearContent() {
        // Only the upgrades are cleared; filter slots hold ghosts and are not treated as contents.
        BlockEntities.clearContainers(upgrades);
    }

    public OwnedContainer getFilters() {
        return filters;
    }

    /** Item filter check: fluid ghosts are skipped; with no item filters everything passes. */
    public boolean passes(ItemStack stack) {
        boolean fuzzy = upgrades.has(UpgradeType.FUZZY);
        boolean any = false;
        for (int i = 0; i < FILTER_SLOTS; i++) {
            ItemStack f = filters.getItem(i);
            // Fluid ghosts are left out of item matching and do not count as item filters.
            if (f.isEmpty() || !BlockEntities.ghostFluid(f).isEmpty())
                continue;
            any = true;
            if (Fuzzy.matches(f, stack, fuzzy))
                return !denyList;
        }
        // No item filters lets everything pass; with filters and no match, only a deny list lets
        // it pass.
        return !any || denyList;
    }

    /** Fluid filter check against fluid ghosts only; with none everything passes. */
    public boolean passes(FluidStack fluid) {
        boolean fuzzy = upgrades.has(UpgradeType.FUZZY);
        boolean any = false;
        for (int i = 0; i < FILTER_SLOTS; i++) {
            FluidStack f = BlockEntities.ghostFluid(filters.getItem(i));
            if (f.isEmpty())
                continue;
            any = true;
            // The fuzzy upgrade ignores components and compares the fluid alone.
            boolean match = fuzzy ? FluidStack.isSameFluid(f, fluid)
                    : FluidStack.isSameFluidSameComponents(f, fluid);
            if (match)
                return !denyList;
        }
        return !any || denyList;
    }

    /** Whether {@code stack} may be inserted through this port. */
    public boolean mayInsert(ItemStack stack) {
        return access != EXTRACT_ONLY && passes(stack);
    }

    /** Whether {@code stack} may be extracted through this port. */
    public boolean mayExtract(ItemStack stack) {
        return access != INSERT_ONLY && passes(stack);
    }

    /** Fluids follow the same direction policy, matched by fluid-ghost filters. */
    public boolean mayInsert(FluidStack fluid) {
        return access != EXTRACT_ONLY && passes(fluid);
    }

    public boolean mayExtract(FluidStack fluid) {
        return access != INSERT_ONLY && passes(fluid);
    }

    /** Caches the attached storage capabilities while this block entity is not removed. */
    public TargetCaps targetCaps(ServerLevel level, BlockPos target, Direction face) {
        // The cached capabilities stay valid only while this block entity has not been removed.
        caps = TargetCaps.of(caps, level, target, face, () -> !isRemoved(), () -> {});
        return caps;
    }

    /**
     * Whether redstone lets routing use this attachment; only {@code HIGH} and
     * {@code LOW} depend on the signal. The server caches the answer for
     * {@link #checkStorageEnabledChanged}.
     */
    public boolean storageEnabled() {
        boolean enabled = computeStorageEnabled();
        // Only the server keeps the cached value.
        if (level != null && !level.isClientSide())
            lastStorageEnabled = (byte) (enabled ? 1 : 0);
        return enabled;
    }

    private boolean computeStorageEnabled() {
        if (level == null || !upgrades.has(UpgradeType.REDSTONE))
            return true;
        RedstoneMode mode = redstone.mode();
        if (mode == RedstoneMode.HIGH || mode == RedstoneMode.LOW) {
            boolean powered = level.hasNeighborSignal(worldPosition);
            // HIGH allows routing only while powered and LOW only while unpowered; every other
            // mode allows it.
            return mode == RedstoneMode.HIGH ? powered : !powered;
        }
        return true;
    }

    /**
     * Reports whether the redstone-gated state changed since the last poll;
     * always false without a redstone upgrade.
     */
    public boolean checkStorageEnabledChanged() {
        // With no redstone upgrade, gating is always on, so no change is ever reported.
        if (level == null || !upgrades.has(UpgradeType.REDSTONE))
            return false;
        byte now = (byte) (computeStorageEnabled() ? 1 : 0);
        // Right after load the cache is -1, so the first poll always reports a change.
        if (now == lastStorageEnabled)
            return false;
        lastStorageEnabled = now;
        return true;
    }

    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> priority;
                    case 1 -> redstone.mode().ordinal();
                    case 2 -> access;
                    default -> denyList ? 1 : 0;
                };
            }

            @Override
            public void set(int index, int value) {
                if (index == 0)
                    setPriority(value);
                else if (index == 1) {
                    RedstoneMode mode = RedstoneMode.byId(value);
                    // PULSE is not supported on a periscope; it falls back to IGNORE.
                    redstone.setMode(mode == RedstoneMode.PULSE ? RedstoneMode.IGNORE : mode);
                    setChanged();
                    invalidateNetwork();
                } else if (index == 2) {
                    // floorMod keeps access in 0..2 for any input; example: -1 becomes 2,
                    // EXTRACT_ONLY.
                    access = Math.floorMod(value, 3);
                    setChanged();
                } else {
                    denyList = value != 0;
                    setChanged();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        };
    }

    // === Persistence ===

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Priority", priority);
        tag.put("Upgrades", upgrades.createTag(registries));
        tag.put("Filters", filters.createTag(registries));
        tag.putInt("Access", access);
        tag.putBoolean("DenyList", denyList);
        redstone.save(tag);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        priority = tag.getIntOr("Priority", 0);
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
        filters.fromTag(tag.getListOrEmpty("Filters"), registries);
        // A stored value out of range is wrapped into 0..2, the same as a menu edit.
        access = Math.floorMod(tag.getIntOr("Access", 0), 3);
        denyList = tag.getBooleanOr("DenyList", false);
        redstone.load(tag);
        // Reset the edge cache so the next poll reports the loaded state.
        lastStorageEnabled = -1;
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
