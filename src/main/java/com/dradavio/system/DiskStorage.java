package com.dradavio.system;

import com.dradavio.init.ModDataComponents;
import com.dradavio.items.MagneticDiskItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Facade over the server's DiskStore that reads and changes disk contents through the disk stack's
 * id; every write keeps the stack's stored count in step with the record.
 */
public final class DiskStorage {

    /** Bumps on every item or fluid add/remove. */
    private static long itemMutationEpoch, fluidMutationEpoch;
    /** Bumps when a disk is given its {@link ModDataComponents#DISK_ID} or a new store record. */
    private static long diskAllocEpoch;

    private DiskStorage() {
    }

    /**
     * Counters only ever grow, so a caller can hold an earlier value and compare it to tell
     * whether anything changed since.
     */
    static long itemMutationEpoch() {
        return itemMutationEpoch;
    }

    static long fluidMutationEpoch() {
        return fluidMutationEpoch;
    }

    static long diskAllocEpoch() {
        return diskAllocEpoch;
    }

    /** For edits that change {@link DiskStore.Disk#items} directly, such as a recount. */
    static void markItemsMutated() {
        itemMutationEpoch++;
    }

    static void markDiskAllocated() {
        diskAllocEpoch++;
    }

    // region Access

    public static boolean isItemDisk(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof MagneticDiskItem d && !d.isFluid();
    }

    public static boolean isFluidDisk(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof MagneticDiskItem d && d.isFluid();
    }

    public static boolean isDisk(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof MagneticDiskItem;
    }

    public static int capacity(ItemStack disk) {
        return disk.getItem() instanceof MagneticDiskItem d ? d.getCapacity() : 0;
    }

    /**
     * The server's {@link DiskStore}, or {@code null} off the server thread. Callers then
     * treat the disk as blank instead of throwing.
     */
    @Nullable
    static DiskStore store() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Off the server thread this yields null rather than touching the store, so client-side
        // callers see blank disks and every write returns 0.
        return server != null && server.isSameThread() ? DiskStore.get(server) : null;
    }

    /** Null until the disk is first used — blank disks keep no id. */
    @Nullable
    public static UUID diskId(ItemStack disk) {
        return id(disk);
    }

    @Nullable
    private static UUID id(ItemStack disk) {
        return disk.get(ModDataComponents.DISK_ID.get());
    }

    /** Assigns a fresh id to a blank disk; leaves an allocated disk untouched. */
    private static UUID ensureId(ItemStack disk) {
        UUID id = id(disk);
        if (id == null) {
            id = UUID.randomUUID();
            disk.set(ModDataComponents.DISK_ID.get(), id);
            // A new id counts as an allocation even before a record exists, since getOrCreate
            // bumps the epoch only when it makes the record.
            diskAllocEpoch++;
        }
        return id;
    }

    /** A disk with no record (blank, or no store) is {@code null} — and behaves as empty. */
    @Nullable
    static DiskStore.Disk read(@Nullable DiskStore st, ItemStack disk) {
        // Without a store no id is even read, so a null store and a blank disk give the same
        // result.
        UUID id = st != null ? id(disk) : null;
        return id == null ? null : st.getOrNull(id);
    }

    @Nullable
    private static DiskStore.Disk read(ItemStack disk) {
        return read(store(), disk);
    }

    /** Fullness is kept on the stack as well, so it can be read from the stack alone. */
    private static void markStored(ItemStack disk, DiskStore.Disk data, long total) {
        // The component is dropped only when the disk is both at zero and holds nothing, so an
        // empty disk stack matches a blank one.
        if (total <= 0 && data.isEmpty()) {
            disk.remove(ModDataComponents.STORED.get());
        } else {
            // Stored totals are longs but the component is an int; values past Integer.MAX_VALUE
            // are clamped rather than wrapped.
            disk.set(ModDataComponents.STORED.get(), (int) Math.min(total, Integer.MAX_VALUE));
        }
    }

    /** Corrects the {@link ModDataComponents#STORED stored} value of a stack from the store.
     *  Returns whether anything changed. */
    public static boolean syncStored(ItemStack disk) {
        if (!isDisk(disk)) return false;
        DiskStore st = store();
        if (st == null) return false; // no store — leave the stack's own value alone
        DiskStore.Disk d = read(st, disk);
        long stored = d == null ? 0 : isFluidDisk(disk) ? d.storedFluids : d.storedItems;
        // Must mirror markStored exactly, or a sync would keep flipping a value that an insert or
        // extract just wrote.
        Integer expected = d == null || (stored <= 0 && d.isEmpty())
                ? null : (int) Math.min(stored, Integer.MAX_VALUE);
        Integer shown = disk.get(ModDataComponents.STORED.get());
        if (!Objects.equals(shown, expected)) {
            if (expected == null) disk.remove(ModDataComponents.STORED.get());
            else disk.set(ModDataComponents.STORED.get(), expected);
            return true;
        }
        return false;
    }

    // endregion Access

    // region Items

    /** Raw counts per key; empty for anything but an item disk. */
    public static Map<ItemKey, Integer> items(ItemStack disk) {
        if (!isItemDisk(disk)) return Collections.emptyMap();
        DiskStore.Disk d = read(disk);
        // The view is backed by the live map, so later inserts and extracts show through it.
        return d == null ? Collections.emptyMap() : Collections.unmodifiableMap(d.items);
    }

    public static int itemCount(ItemStack disk, ItemKey key) {
        if (!isItemDisk(disk)) return 0;
        DiskStore.Disk d = read(disk);
        return d == null ? 0 : d.items.getOrDefault(key, 0);
    }

    /** Capacity units used. */
    public static long storedItems(ItemStack disk) {
        DiskStore.Disk d = read(disk);
        if (d == null) return 0;
        return isFluidDisk(disk) ? d.storedFluids : d.storedItems;
    }

    public static boolean containsItem(ItemStack disk, ItemStack stack) {
        return containsItem(disk, ItemKey.of(stack));
    }

    static boolean containsItem(ItemStack disk, ItemKey key) {
        DiskStore.Disk d = read(disk);
        return d != null && isItemDisk(disk) && d.items.containsKey(key);
    }

    /** @return the count actually inserted. */
    public static int insertItem(ItemStack disk, ItemStack stack, boolean simulate) {
        if (!isItemDisk(disk) || stack.isEmpty()) return 0;
        DiskStore st = store();
        // When simulating no key is built, since nothing is written and the key is only used by
        // merge.
        return st == null ? 0
                : insertItemDirect(st, disk, read(st, disk),
                        capacity(disk), simulate ? null : ItemKey.of(stack),
                        Gear.cost(stack), stack.getCount(), simulate);
    }

    /** Inserts against an explicit disk record, capacity and per-item cost; {@code key}
     *  may be {@code null} when simulating. {@code null} {@code st} means no store —
     *  nothing to write to, nothing inserted. */
    static int insertItemDirect(@Nullable DiskStore st, ItemStack disk, @Nullable DiskStore.Disk d,
                                int cap, @Nullable ItemKey key, int cost, int count, boolean simulate) {
        if (st == null || count <= 0) return 0;
        long stored = d == null ? 0 : d.storedItems;
        // Whole items that fit in the free units, capped by the offered count; e.g. cap 1000,
        // stored 990, cost 4 gives 10 / 4 = 2.
        int n = (int) Math.min((cap - stored) / cost, count);
        // A small disk holding no gear still takes one gear piece, even when its cost
        // exceeds the free space.
        if (n <= 0 && cost > 1 && cap <= 4000
                   && !holdsGear(d)) n = 1;
        // Checked before any record or id is made, so a simulation or a failed insert never gives
        // a blank disk an id.
        if (n <= 0 || simulate) return Math.max(n, 0);
        if (d == null) d = st.getOrCreate(ensureId(disk));
        d.items.merge(key, n, Integer::sum);
        d.storedItems += (long) n * cost;
        // gearItems counts pieces, not units, so it grows by n where storedItems grows by n times
        // cost.
        if (cost > 1) d.gearItems += n;
        markStored(disk, d, d.storedItems);
        st.setDirty();
        // Per-disk epoch and the global one are bumped together; callers may watch either.
        d.itemEpoch++;
        itemMutationEpoch++;
        return n;
    }

    /** Whether the disk already holds any gear-priced items. */
    private static boolean holdsGear(@Nullable DiskStore.Disk d) {
        return d != null && d.gearItems > 0;
    }

    /** @return the count actually extracted (capped by what's stored). */
    public static int extractItem(ItemStack disk, ItemStack template, int max, boolean simulate) {
        if (!isItemDisk(disk) || template.isEmpty() || max <= 0) return 0;
        DiskStore st = store();
        return st == null ? 0
                : extractItemDirect(st, disk, read(st, disk), ItemKey.of(template), Gear.cost(template), max, simulate);
    }

    /** Extract against an explicit disk record and per-item cost;
     *  {@code null} {@code st} means no store — nothing to read or write. */
    static int extractItemDirect(@Nullable DiskStore st, ItemStack disk, @Nullable DiskStore.Disk d,
                                 ItemKey key, int cost, int max, boolean simulate) {
        if (st == null || d == null || max <= 0) return 0;
        Integer have = d.items.get(key);
        if (have == null) return 0;
        int take = Math.min(max, have);
        if (!simulate) {
            if (take >= have) d.items.remove(key);
            else d.items.put(key, have - take);
            // Floored at zero so a cost that differs from the one at insert time cannot drive the
            // total negative.
            d.storedItems = Math.max(0, d.storedItems - (long) take * cost);
            // Uses the cost given now; if it differs from the insert-time cost, gearItems can
            // drift until a recount.
            if (cost > 1) d.gearItems = Math.max(0, d.gearItems - take);
            markStored(disk, d, d.storedItems);
            st.setDirty();
            d.itemEpoch++;
            itemMutationEpoch++;
        }
        return take;
    }

    // endregion Items

    // region Fluids

    public static List<FluidStack> fluids(ItemStack disk) {
        if (!isFluidDisk(disk)) return List.of();
        DiskStore.Disk d = read(disk);
        return d == null ? List.of() : Collections.unmodifiableList(d.fluids);
    }

    public static long fluidCount(ItemStack disk, FluidStack fluid) {
        if (!isFluidDisk(disk) || fluid.isEmpty()) return 0;
        return fluidCountDirect(read(disk), fluid);
    }

    static long fluidCountDirect(@Nullable DiskStore.Disk d, FluidStack fluid) {
        if (d == null) return 0;
        long n = 0;
        for (FluidStack f : d.fluids) {
            // Matches by fluid and components, and sums all matching entries, though inserts keep
            // at most one per kind.
            if (FluidStack.isSameFluidSameComponents(f, fluid)) n += f.getAmount();
        }
        return n;
    }

    public static boolean containsFluid(ItemStack disk, FluidStack fluid) {
        if (!isFluidDisk(disk) || fluid.isEmpty()) return false;
        return containsFluidDirect(read(disk), fluid);
    }

    static boolean containsFluidDirect(@Nullable DiskStore.Disk d, FluidStack fluid) {
        if (d == null) return false;
        for (FluidStack f : d.fluids) {
            if (FluidStack.isSameFluidSameComponents(f, fluid)) return true;
        }
        return false;
    }

    /** @return the amount actually inserted. */
    public static int insertFluid(ItemStack disk, FluidStack fluid, boolean simulate) {
        if (!isFluidDisk(disk) || fluid.isEmpty()) return 0;
        DiskStore st = store();
        return st == null ? 0
                : insertFluidDirect(st, disk, read(st, disk), capacity(disk), fluid, fluid.getAmount(), simulate);
    }

    /** Fluid insert against an explicit disk record and capacity;
     *  {@code null} {@code st} means no store — nothing to write to, nothing inserted. */
    static int insertFluidDirect(@Nullable DiskStore st, ItemStack disk, @Nullable DiskStore.Disk d,
                                 int cap, FluidStack fluid, int amount, boolean simulate) {
        if (st == null || amount <= 0) return 0;
        long stored = d == null ? 0 : d.storedFluids;
        // No per-unit cost for fluids: free space is capacity minus amount stored, in the same
        // units as the amount.
        int n = (int) Math.min(cap - stored, amount);
        if (n <= 0 || simulate) return Math.max(n, 0);
        if (d == null) d = st.getOrCreate(ensureId(disk));
        boolean found = false;
        for (int i = 0; i < d.fluids.size(); i++) {
            FluidStack f = d.fluids.get(i);
            if (FluidStack.isSameFluidSameComponents(f, fluid)) {
                // Replaces the entry with a fresh copy rather than changing its amount in place,
                // so a stack handed out earlier keeps its value.
                d.fluids.set(i, f.copyWithAmount(f.getAmount() + n));
                found = true;
                break;
            }
        }
        // Stores a copy of the incoming fluid at the accepted amount, so the caller's stack is not
        // kept or changed.
        if (!found) d.fluids.add(fluid.copyWithAmount(n));
        d.storedFluids += n;
        markStored(disk, d, d.storedFluids);
        st.setDirty();
        fluidMutationEpoch++;
        return n;
    }

    /** @return the amount actually extracted (capped by what's stored). */
    public static int extractFluid(ItemStack disk, FluidStack template, int max, boolean simulate) {
        if (!isFluidDisk(disk) || template.isEmpty() || max <= 0) return 0;
        DiskStore st = store();
        return st == null ? 0 : extractFluidDirect(st, disk, read(st, disk), template, max, simulate);
    }

    /** Fluid extract against an explicit disk record and template;
     *  {@code null} {@code st} means no store — nothing to read or write. */
    static int extractFluidDirect(@Nullable DiskStore st, ItemStack disk, @Nullable DiskStore.Disk d,
                                  FluidStack template, int max, boolean simulate) {
        if (st == null || d == null || max <= 0) return 0;
        for (int i = 0; i < d.fluids.size(); i++) {
            FluidStack f = d.fluids.get(i);
            if (FluidStack.isSameFluidSameComponents(f, template)) {
                int take = Math.min(max, f.getAmount());
                if (!simulate) {
                    // An entry that drains fully is removed, so no zero-amount fluid stays in the
                    // list.
                    if (take >= f.getAmount()) d.fluids.remove(i);
                    else d.fluids.set(i, f.copyWithAmount(f.getAmount() - take));
                    d.storedFluids = Math.max(0, d.storedFluids - take);
                    markStored(disk, d, d.storedFluids);
                    st.setDirty();
                    fluidMutationEpoch++;
                }
                // Only the first matching entry is drained; take can be below max even if another
                // matching entry exists.
                return take;
            }
        }
        return 0;
    }

    // endregion Fluids
}
