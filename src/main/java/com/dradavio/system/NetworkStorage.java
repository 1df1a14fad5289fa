package com.dradavio.system;

import com.dradavio.blockentity.CopperDriveBayBlockEntity;
import com.dradavio.blocks.CryoMixerBlock;
import com.dradavio.blocks.DistillationTowerBlock;
import com.dradavio.blocks.SaturatorPartBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.integration.occultism.OccultismCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * The aggregated storage view over every {@link CopperDriveBayBlockEntity} and {@link
 * GolemNetwork.External} that belongs to one {@link GolemNetwork}: the {@link DiskIndex} cached on the
 * network, the guards against counting a target twice when several externals share it, item/fluid
 * listing and counting, capacity/storage counts, priority-ordered insert/extract, and the cryo source
 * accounting.
 *
 * <p>Static methods take the network explicitly.
 */
final class NetworkStorage {

  /** Distinct fluids kept in the small list before listing switches to a map. */
  private static final int FLUID_MAP_THRESHOLD = 16;

  private static final class DiskEntry {
    final CopperDriveBayBlockEntity bay;
    final ItemStack disk;
    final int capacity;
    final int orderIndex;                             // position in the original bay/slot walk
    int tierIndexHigh;                                // index in tiersHigh
    @Nullable final DiskStore.Disk data;              // pulled once at index build

    DiskEntry(CopperDriveBayBlockEntity bay, ItemStack disk, int capacity, int orderIndex,
              @Nullable DiskStore.Disk data) {
      this.bay = bay;
      this.disk = disk;
      this.capacity = capacity;
      this.orderIndex = orderIndex;
      this.data = data;
    }
  }

  private static final class Tier {
    final int priority;
    final int indexHigh;                              // tier index in tiersHigh
    final List<DiskEntry> itemDisks, fluidDisks;
    final List<GolemNetwork.External> exts;

    Tier(int priority, int indexHigh, List<DiskEntry> itemDisks, List<DiskEntry> fluidDisks,
         List<GolemNetwork.External> exts) {
      this.priority = priority;
      this.indexHigh = indexHigh;
      this.itemDisks = itemDisks;
      this.fluidDisks = fluidDisks;
      this.exts = exts;
    }
  }

  /**
   * Aggregated storage view, built once and kept while {@link #isValid} holds.
   *
   * <p>Two tier orderings are kept: {@link #tiersHigh} (priority DESC) drives insertion and {@link
   * #tiersLow} (priority ASC) drives extraction. When every bay and external agrees on priority both
   * share the same single-tier list.
   */
  static final class DiskIndex {
    @Nullable final DiskStore store;
    final long diskAllocEpoch;
    final int[] bayPriorities;          // per bay; valid only where !bayRemoved[b]
    final boolean[] bayRemoved;
    final ItemStack[] slotStacks;       // per slot, 10 slots per bay
    final boolean[] slotEmpty;
    final boolean[] extRemoved;
    final List<DiskEntry> itemDisks, fluidDisks;
    final List<Tier> tiersHigh, tiersLow;
    final long itemCapacity, fluidCapacity;

    /* Lazy caches; the item ones are keyed on the sum of the item disks' epochs. */
    @Nullable Map<ItemKey, Object> itemLocations;     // key -> DiskEntry | List<DiskEntry>
    /**
     * -1 marks the cache as never built, since an epoch sum of 0 is a real value for disks that
     * were never mutated.
     */
    long itemLocationsEpoch = -1L;
    long cachedItemsStored, cachedItemsStoredEpoch = -1L;
    long cachedFluidsStored, cachedFluidsStoredEpoch = -1L;

    DiskIndex(@Nullable DiskStore store, long diskAllocEpoch, int[] bayPriorities,
              boolean[] bayRemoved, ItemStack[] slotStacks, boolean[] slotEmpty,
              boolean[] extRemoved, List<DiskEntry> itemDisks, List<DiskEntry> fluidDisks,
              List<Tier> tiersHigh, List<Tier> tiersLow, long itemCapacity, long fluidCapacity) {
      this.store = store;
      this.diskAllocEpoch = diskAllocEpoch;
      this.bayPriorities = bayPriorities;
      this.bayRemoved = bayRemoved;
      this.slotStacks = slotStacks;
      this.slotEmpty = slotEmpty;
      this.extRemoved = extRemoved;
      this.itemDisks = itemDisks;
      this.fluidDisks = fluidDisks;
      this.tiersHigh = tiersHigh;
      this.tiersLow = tiersLow;
      this.itemCapacity = itemCapacity;
      this.fluidCapacity = fluidCapacity;
    }

    /**
     * Whether this index still describes {@code net}'s current state: the same store and disk
     * allocation epoch, the same removed flags and priorities per bay, the same stack object and
     * emptiness per disk slot, and the same removed flag per external.
     */
    boolean isValid(GolemNetwork net, @Nullable DiskStore st) {
      if (this.store != st || this.diskAllocEpoch != DiskStorage.diskAllocEpoch()) return false;

      int slotOffset = 0;
      for (int b = 0; b < net.bays.size(); b++) {
        CopperDriveBayBlockEntity bay = net.bays.get(b);
        boolean removed = bay.isRemoved();
        // The arrays are sized at build time; a change in bay count that keeps matching removed
        // flags is only caught here if the bay list index stays in range.
        if (removed != this.bayRemoved[b]) return false;
        if (!removed) {
          if (bay.getPriority() != this.bayPriorities[b]) return false;
          NonNullList<ItemStack> disks = bay.getDisks();
          for (int s = 0; s < disks.size(); s++) {
            ItemStack cur = disks.get(s);
            // Identity comparison: a disk swapped for an equal but distinct stack object
            // invalidates the index, as does a stack that became empty in place.
            if (cur != this.slotStacks[slotOffset + s] || cur.isEmpty() != this.slotEmpty[slotOffset + s]) return false;
          }
        }
        // Slots are laid out in strides of 10 per bay whether the bay is removed or not, so a
        // removed bay still owns its range and later bays keep their offsets.
        slotOffset += CopperDriveBayBlockEntity.SLOTS;
      }
      for (int e = 0; e < net.externals.size(); e++) {
        if (isRemoved(net.externals.get(e)) != this.extRemoved[e]) return false;
      }
      return true;
    }

    /** Sum of the item epochs of all item disks; changes whenever one of them is mutated. */
    long diskItemEpochSum() {
      long sum = 0L;
      // Disks with no store data contribute nothing, so their mutations never move the sum and
      // never invalidate the item caches.
      for (DiskEntry d : this.itemDisks) if (d.data != null) sum += d.data.itemEpoch;
      return sum;
    }

    Map<ItemKey, Object> itemLocations() {
      long epoch = diskItemEpochSum();
      if (this.itemLocations == null || this.itemLocationsEpoch != epoch) {
        // Walking tiersHigh in order leaves each holder list in high order.
        Map<ItemKey, Object> map = new HashMap<>();
        for (Tier tier : this.tiersHigh) {
          for (DiskEntry d : tier.itemDisks) {
            if (d.data == null || d.data.items.isEmpty()) continue;
            // Holder lists end up ordered by tier, then by build order, because tiers and their
            // disks are walked in that order here.
            for (ItemKey k : d.data.items.keySet()) addLocationUnordered(map, k, d);
          }
        }
        this.itemLocations = map;
        this.itemLocationsEpoch = epoch;
      }
      return this.itemLocations;
    }

    private static void addLocationUnordered(Map<ItemKey, Object> map, ItemKey key, DiskEntry d) {
      Object existing = map.get(key);
      if (existing == null) map.put(key, d);
      else if (existing instanceof DiskEntry first) {
        List<DiskEntry> list = new ArrayList<>(2);
        list.add(first);
        list.add(d);
        map.put(key, list);
      } else ((List<DiskEntry>) existing).add(d);
    }

    /** Records that {@code d} now stores {@code key}, keeping the high order so the cache matches a
     *  fresh build. No-op when the location map is not built. */
    void recordPresent(ItemKey key, DiskEntry d) {
      if (this.itemLocations == null) return;
      Object existing = this.itemLocations.get(key);
      if (existing == null) this.itemLocations.put(key, d);
      else if (existing instanceof DiskEntry first) {
        // The disk already holds the key, so nothing changes.
        if (first == d) return;
        List<DiskEntry> list = new ArrayList<>(2);
        if (compareHighOrder(first, d) <= 0) { list.add(first); list.add(d); }
        else { list.add(d); list.add(first); }
        this.itemLocations.put(key, list);
      }
      else {
        List<DiskEntry> list = (List<DiskEntry>) existing;
        int insertAt = list.size();
        for (int i = 0; i < list.size(); i++) {
          DiskEntry cur = list.get(i);
          if (cur == d) return;
          // Inserts before the first holder that sorts after d, keeping the same order a fresh
          // build would produce.
          if (compareHighOrder(d, cur) < 0) { insertAt = i; break; }
        }
        list.add(insertAt, d);
      }
    }

    /** Records that {@code d} no longer stores {@code key}; the counterpart of {@link #recordPresent}. */
    void recordAbsent(ItemKey key, DiskEntry d) {
      if (this.itemLocations == null) return;
      Object existing = this.itemLocations.get(key);
      if (existing == d) this.itemLocations.remove(key);
      else if (existing instanceof List<?> raw) {
        List<DiskEntry> list = (List<DiskEntry>) raw;
        list.remove(d);
        // A list is collapsed back to a bare entry at one holder and dropped at none, matching the
        // shape the build produces.
        if (list.isEmpty()) this.itemLocations.remove(key);
        else if (list.size() == 1) this.itemLocations.put(key, list.get(0));
      }
    }

    /** Tier index in tiersHigh, then build order — the order {@code itemLocations} is built in. */
    private static int compareHighOrder(DiskEntry a, DiskEntry b) {
      int cmp = Integer.compare(a.tierIndexHigh, b.tierIndexHigh);
      // Ties on tier fall back to the walk position, which is unique per disk, so the order is
      // total.
      return cmp != 0 ? cmp : Integer.compare(a.orderIndex, b.orderIndex);
    }

    long itemsStored() {
      long epoch = diskItemEpochSum();
      if (this.cachedItemsStoredEpoch != epoch) {
        long sum = 0L;
        for (DiskEntry d : this.itemDisks) if (d.data != null) sum += d.data.storedItems;
        this.cachedItemsStored = sum;
        this.cachedItemsStoredEpoch = epoch;
      }
      return this.cachedItemsStored;
    }

    long fluidsStored() {
      // Keyed on the global fluid mutation epoch rather than the item epoch sum.
      long epoch = DiskStorage.fluidMutationEpoch();
      if (this.cachedFluidsStoredEpoch != epoch) {
        long sum = 0L;
        for (DiskEntry d : this.fluidDisks) if (d.data != null) sum += d.data.storedFluids;
        this.cachedFluidsStored = sum;
        this.cachedFluidsStoredEpoch = epoch;
      }
      return this.cachedFluidsStored;
    }
  }

  private NetworkStorage() {}

  /** The index for the current disk store, memoized on {@link GolemNetwork#diskIndex}. */
  static DiskIndex currentIndex(GolemNetwork net) {
    return index(net, DiskStorage.store());
  }

  private static DiskIndex index(GolemNetwork net, @Nullable DiskStore st) {
    DiskIndex cached = net.diskIndex;
    // A valid cached index is reused together with its lazy caches; otherwise a fresh one replaces
    // it on the network.
    if (cached != null && cached.isValid(net, st)) return cached;
    DiskIndex fresh = buildIndex(net, st);
    net.diskIndex = fresh;
    return fresh;
  }

  private static DiskIndex buildIndex(GolemNetwork net, @Nullable DiskStore st) {
    long allocEpoch = DiskStorage.diskAllocEpoch();
    int bayCount = net.bays.size();
    int extCount = net.externals.size();
    int[] bayPriorities = new int[bayCount];
    boolean[] bayRemoved = new boolean[bayCount];
    ItemStack[] slotStacks = new ItemStack[bayCount * CopperDriveBayBlockEntity.SLOTS];
    boolean[] slotEmpty = new boolean[slotStacks.length];
    boolean[] extRemoved = new boolean[extCount];

    List<DiskEntry> itemDisks = new ArrayList<>();
    List<DiskEntry> fluidDisks = new ArrayList<>();
    long itemCap = 0L, fluidCap = 0L;
    UUID firstItemId = null, firstFluidId = null;
    Set<UUID> seenItemIds = null, seenFluidIds = null; // allocated once a second distinct id shows up
    boolean hasAny = false, singlePriority = true;
    int firstPriority = 0;
    int orderIndex = 0;

    for (int b = 0; b < bayCount; b++) {
      CopperDriveBayBlockEntity bay = net.bays.get(b);
      boolean removed = bay.isRemoved();
      bayRemoved[b] = removed;
      // A removed bay keeps its slot range in the arrays but its priority and slots are left at
      // defaults and never checked.
      if (removed) continue;
      int p = bay.getPriority();
      bayPriorities[b] = p;
      // Bays and externals share one priority scan, so a single priority means every live bay and
      // external agrees.
      if (!hasAny) { hasAny = true; firstPriority = p; }
      else if (p != firstPriority) singlePriority = false;
      NonNullList<ItemStack> disks = bay.getDisks();
      int base = b * CopperDriveBayBlockEntity.SLOTS;
      for (int s = 0; s < disks.size(); s++) {
        ItemStack disk = disks.get(s);
        boolean empty = disk.isEmpty();
        slotStacks[base + s] = disk;
        slotEmpty[base + s] = empty;
        if (empty) continue;
        boolean isItem = DiskStorage.isItemDisk(disk);
        // A disk that is an item disk is never also tested as a fluid disk.
        boolean isFluid = !isItem && DiskStorage.isFluidDisk(disk);
        if (!isItem && !isFluid) continue;
        UUID id = DiskStorage.diskId(disk);
        if (isItem) {
          // The same disk id in two slots counts once. Null-id disks are never deduplicated.
          if (id != null) {
            // Dedup starts with a single remembered id and only allocates a set when a second
            // distinct id appears; a repeat of a seen id skips the disk, so its capacity is
            // counted once.
            if (seenItemIds != null) { if (!seenItemIds.add(id)) continue; }
            else if (firstItemId == null) firstItemId = id;
            else if (!firstItemId.equals(id)) { seenItemIds = new HashSet<>(); seenItemIds.add(firstItemId); seenItemIds.add(id); }
            else continue; // same id as the first one seen
          }
          int cap = DiskStorage.capacity(disk);
          // A disk without an id or without a store gets no data and is treated as empty
          // throughout.
          DiskStore.Disk data = st != null && id != null ? st.getOrNull(id) : null;
          // orderIndex is shared by item and fluid disks, so it reflects the overall slot walk.
          itemDisks.add(new DiskEntry(bay, disk, cap, orderIndex++, data));
          itemCap += cap;
        } else {
          if (id != null) {
            if (seenFluidIds != null) { if (!seenFluidIds.add(id)) continue; }
            else if (firstFluidId == null) firstFluidId = id;
            else if (!firstFluidId.equals(id)) { seenFluidIds = new HashSet<>(); seenFluidIds.add(firstFluidId); seenFluidIds.add(id); }
            else continue; // same id as the first one seen
          }
          int cap = DiskStorage.capacity(disk);
          DiskStore.Disk data = st != null && id != null ? st.getOrNull(id) : null;
          fluidDisks.add(new DiskEntry(bay, disk, cap, orderIndex++, data));
          fluidCap += cap;
        }
      }
    }
    List<GolemNetwork.External> liveExts = null;
    for (int e = 0; e < extCount; e++) {
      GolemNetwork.External ex = net.externals.get(e);
      boolean removed = isRemoved(ex);
      extRemoved[e] = removed;
      if (removed) continue;
      if (liveExts == null) liveExts = new ArrayList<>(extCount);
      liveExts.add(ex);
      int p = ex.priority();
      if (!hasAny) { hasAny = true; firstPriority = p; }
      else if (p != firstPriority) singlePriority = false;
    }

    List<Tier> tiersHigh, tiersLow;
    if (!hasAny) {
      // With no live bays or externals both orderings are empty and every insert and extract does
      // nothing.
      tiersHigh = tiersLow = List.of();
    } else if (singlePriority) {
      // With a single priority both orders are the same, so both share one list.
      Tier only = new Tier(firstPriority, 0, itemDisks, fluidDisks, liveExts == null ? List.of() : liveExts);
      tiersHigh = tiersLow = List.of(only);
    } else {
      // Reverse order on priority makes iteration run from the highest priority down, giving
      // tiersHigh directly.
      TreeMap<Integer, TempTier> map = new TreeMap<>(Comparator.<Integer>reverseOrder());
      // A disk's tier comes from the bay's current priority, which equals the recorded one because
      // the index is rebuilt when it changes.
      for (DiskEntry d : itemDisks) map.computeIfAbsent(d.bay.getPriority(), TempTier::new).itemDisks.add(d);
      for (DiskEntry d : fluidDisks) map.computeIfAbsent(d.bay.getPriority(), TempTier::new).fluidDisks.add(d);
      if (liveExts != null) for (GolemNetwork.External ex : liveExts) map.computeIfAbsent(ex.priority(), TempTier::new).exts.add(ex);
      tiersHigh = new ArrayList<>(map.size());
      int tIdx = 0;
      for (TempTier temp : map.values()) {
        for (DiskEntry d : temp.itemDisks) d.tierIndexHigh = tIdx;
        for (DiskEntry d : temp.fluidDisks) d.tierIndexHigh = tIdx;
        tiersHigh.add(new Tier(temp.priority, tIdx, temp.itemDisks, temp.fluidDisks, temp.exts));
        tIdx++;
      }
      tiersLow = new ArrayList<>(tiersHigh.size());
      // tiersLow holds the same Tier objects in reverse, so indexHigh still identifies a tier from
      // either ordering.
      for (int i = tiersHigh.size() - 1; i >= 0; i--) tiersLow.add(tiersHigh.get(i));
    }

    return new DiskIndex(st, allocEpoch, bayPriorities, bayRemoved, slotStacks, slotEmpty, extRemoved,
        itemDisks, fluidDisks, tiersHigh, tiersLow, itemCap, fluidCap);
  }

  private static final class TempTier {
    final int priority;
    final List<DiskEntry> itemDisks = new ArrayList<>(), fluidDisks = new ArrayList<>();
    final List<GolemNetwork.External> exts = new ArrayList<>();
    TempTier(int priority) { this.priority = priority; }
  }

  private static void markBaysChanged(@Nullable Set<CopperDriveBayBlockEntity> touched) {
    if (touched == null) return;
    for (CopperDriveBayBlockEntity bay : touched) {
      bay.setChanged();
      bay.refreshVisuals();
    }
  }

  /** Tracks the resource slots already counted in one listing/counting pass over externals that share
   *  a canonical target, so a container reachable through several externals is counted once.
   *
   *  <p>Slots are identified by handler (or by a physical owner such as a {@link WorldlyContainer})
   *  and slot index. Where a target may be exposed through handlers of different owners, the offered
   *  amount is drained inside a transaction that stays open for the whole pass and is never committed,
   *  so a later alias of an already counted slot shows up as drained. Slots that cannot be drained are
   *  remembered and compared against later candidates with further probes.
   *
   *  <p>{@link AutoCloseable}: hold it in try-with-resources around the whole pass; closing rolls the
   *  probe transaction back. */
  static final class ResourceSlotSeen<R extends Resource> implements AutoCloseable {
    private static final class HandlerSlot {
      final Object owner;
      final int slot;

      HandlerSlot(Object owner, int slot) {
        this.owner = owner;
        this.slot = slot;
      }

      @Override
      public boolean equals(Object o) {
        // Owners are compared by identity, so two equal but distinct handlers count as different
        // slots.
        return o instanceof HandlerSlot hs && hs.owner == this.owner && hs.slot == this.slot;
      }

      @Override
      public int hashCode() {
        return System.identityHashCode(this.owner) * 31 + this.slot;
      }
    }

    private record SlotSnapshot<R extends Resource>(ResourceHandler<R> handler, int slot, R resource,
                                                    int amount, @Nullable Object physicalOwner) {
    }

    private final Set<HandlerSlot> seenIdentity = new HashSet<>();
    @Nullable private Transaction drainTx;
    @Nullable private Map<GlobalPos, Map<R, List<SlotSnapshot<R>>>> unextractable;

    /** @return whether this slot should be counted by the current aggregation pass */
    boolean markNew(GlobalPos canon, ResourceHandler<R> h, int slot, R r, int amt) {
      return this.markNew(canon, h, slot, r, amt, null, slot, true);
    }

    boolean markNew(GlobalPos canon, ResourceHandler<R> h, int slot, R r, int amt,
                    @Nullable Object physicalOwner, int physicalSlot) {
      return this.markNew(canon, h, slot, r, amt, physicalOwner, physicalSlot, true);
    }

    boolean markNew(GlobalPos canon, ResourceHandler<R> h, int slot, R r, int amt,
                    @Nullable Object physicalOwner, int physicalSlot, boolean mayAliasOtherHandler) {
      Object idOwner = physicalOwner != null ? physicalOwner : h;
      int idSlot = physicalOwner != null ? physicalSlot : slot;
      // An identity already counted in this pass is never counted again, whatever the probes would
      // say.
      if (!this.seenIdentity.add(new HandlerSlot(idOwner, idSlot))) return false;
      if (!mayAliasOtherHandler) return true;
      // While probes are open, a slot that reads empty has been drained through an alias of a slot
      // already counted.
      if (this.drainTx != null && h.getAmountAsInt(slot) <= 0) return false;
      // The root transaction stays open across the whole pass and is only rolled back in close, so
      // every drain below is temporary.
      if (this.drainTx == null) this.drainTx = Transaction.openRoot();
      List<SlotSnapshot<R>> prevs = this.unextractableCandidates(canon, r);
      try (Transaction sub = Transaction.open(this.drainTx)) {
        int got = h.extract(slot, r, amt, sub);
        // Counts as drained when the whole amount came out, or some came out and the slot now
        // reads empty.
        if (got >= amt || got > 0 && h.getAmountAsInt(slot) == 0) {
          // If draining this slot also lowered a remembered slot of another handler, the two are
          // the same storage and this one is not counted again.
          if (prevs != null && droppedAnyCandidate(prevs, h, physicalOwner)) return false;
          // Committing into the open root keeps the slot drained so later aliases of it read
          // empty.
          sub.commit();
          return true;
        }
      }
      if (prevs != null) {
        if (this.isAliasedUnextractable(prevs, h, slot, r, amt, physicalOwner)) return false;
      }
      // A slot that could not be drained is counted, and remembered for comparison with later
      // slots of the same target and resource.
      this.recordUnextractable(canon, new SlotSnapshot<>(h, slot, r, amt, physicalOwner));
      return true;
    }

    @Override
    public void close() {
      if (this.drainTx != null) {
        this.drainTx.close();
        this.drainTx = null;
      }
    }

    @Nullable
    private List<SlotSnapshot<R>> unextractableCandidates(GlobalPos canon, R r) {
      if (this.unextractable == null) return null;
      Map<R, List<SlotSnapshot<R>>> byRes = this.unextractable.get(canon);
      return byRes != null ? byRes.get(r) : null;
    }

    private void recordUnextractable(GlobalPos canon, SlotSnapshot<R> snap) {
      if (this.unextractable == null) this.unextractable = new HashMap<>();
      this.unextractable.computeIfAbsent(canon, k -> new HashMap<>())
          .computeIfAbsent(snap.resource, k -> new ArrayList<>(2))
          .add(snap);
    }

    private static <R extends Resource> boolean isCandidate(SlotSnapshot<R> prev, ResourceHandler<R> h,
                                                            @Nullable Object physicalOwner) {
      // A remembered slot is only comparable when it came from another handler and, where a
      // physical owner is given, another owner.
      return prev.handler != h && (physicalOwner == null || prev.physicalOwner != physicalOwner);
    }

    private static <R extends Resource> boolean droppedAnyCandidate(List<SlotSnapshot<R>> prevs,
                                                                     ResourceHandler<R> h,
                                                                     @Nullable Object physicalOwner) {
      // Whether any remembered slot of another handler now holds less than when it was recorded.
      int n = prevs.size();
      for (int i = 0; i < n; i++) {
        SlotSnapshot<R> prev = prevs.get(i);
        if (isCandidate(prev, h, physicalOwner) && prev.handler.getAmountAsInt(prev.slot) < prev.amount) return true;
      }
      return false;
    }

    private boolean isAliasedUnextractable(List<SlotSnapshot<R>> prevs, ResourceHandler<R> h,
                                         int slot, R r, int amt, @Nullable Object physicalOwner) {
      boolean hasCandidate = false;
      for (int i = 0, n = prevs.size(); i < n; i++) {
        if (isCandidate(prevs.get(i), h, physicalOwner)) { hasCandidate = true; break; }
      }
      if (!hasCandidate) return false;

      // Probe this slot (and then each remembered slot) and watch whether the other side moves too.
      try (Transaction tx = Transaction.open(this.drainTx)) {
        // If this slot yields, it is an alias exactly when a remembered slot dropped with it.
        if (probeExtract(h, slot, r, amt, tx) > 0) return droppedAnyCandidate(prevs, h, physicalOwner);
        // If this slot accepts more, an alias is any remembered slot that rose with it.
        if (probeInsert(h, slot, r, amt, tx) > 0) {
          for (int i = 0, n = prevs.size(); i < n; i++) {
            SlotSnapshot<R> prev = prevs.get(i);
            if (isCandidate(prev, h, physicalOwner) && prev.handler.getAmountAsInt(prev.slot) > prev.amount) return true;
          }
          return false;
        }
        for (int i = 0, n = prevs.size(); i < n; i++) {
          SlotSnapshot<R> prev = prevs.get(i);
          if (!isCandidate(prev, h, physicalOwner)) continue;
          try (Transaction sub = Transaction.open(tx)) {
            // Moving a remembered slot and seeing this slot move the same way marks them as one
            // storage.
            if (probeExtract(prev.handler, prev.slot, r, prev.amount, sub) > 0) {
              if (h.getAmountAsInt(slot) < amt) return true;
              continue;
            }
            if (probeInsert(prev.handler, prev.slot, r, prev.amount, sub) > 0) {
              if (h.getAmountAsInt(slot) > amt) return true;
              continue;
            }
          }
          // When neither side can be moved, an identical slot index and amount is taken as the
          // same storage.
          if (prev.slot == slot && prev.amount == amt) return true;
        }
      }
      return false;
    }

    private int probeExtract(ResourceHandler<R> h, int slot, R r, int amt, Transaction tx) {
      int got = h.extract(slot, r, 1, tx);
      // A slot that refuses a single unit may still release its whole amount, so the full amount
      // is tried next.
      if (got == 0 && amt > 1) got = h.extract(slot, r, amt, tx);
      return got;
    }

    private int probeInsert(ResourceHandler<R> h, int slot, R r, int amt, Transaction tx) {
      int put = h.insert(slot, r, 1, tx);
      if (put == 0) {
        // Room is capacity minus current amount clamped to 0 and int range; e.g. capacity 64 with
        // 40 held gives 24.
        int room = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, h.getCapacityAsLong(slot, r) - amt));
        if (room > 1) put = h.insert(slot, r, room, tx);
      }
      return put;
    }
  }

  /**
   * The position that identifies the container at {@code target}: the base or controller of a
   * multiblock part, the smaller position of a double chest, else {@code target} itself.
   */
  static BlockPos canonicalTargetPos(Level level, BlockPos target) {
    // An unloaded target is not inspected and stands for itself.
    if (!level.isLoaded(target)) return target;
    BlockState state = level.getBlockState(target);
    Block block = state.getBlock();
    // Multiblock parts resolve to their base/controller.
    if (block instanceof CryoMixerBlock) return CryoMixerBlock.baseOf(target, state).immutable();
    if (block instanceof DistillationTowerBlock) return DistillationTowerBlock.baseOf(target, state).immutable();
    if (block instanceof SaturatorPartBlock) return SaturatorPartBlock.controllerOf(target, state).immutable();
    // Both halves of a double chest resolve to the smaller of the two positions.
    BlockPos dc = doubleChestCanonicalPos(level, target, state);
    return dc != null ? dc : target;
  }

  /** The smaller position of the loaded double chest containing {@code target}, or {@code null} when
   *  {@code target} is not part of a matching double chest. */
  @Nullable
  private static BlockPos doubleChestCanonicalPos(Level level, BlockPos target) {
    if (!level.isLoaded(target)) return null;
    return doubleChestCanonicalPos(level, target, level.getBlockState(target));
  }

  /** {@link #doubleChestCanonicalPos(Level, BlockPos)} for callers holding the state already. */
  @Nullable
  private static BlockPos doubleChestCanonicalPos(Level level, BlockPos target, BlockState state) {
    if (!(state.getBlock() instanceof ChestBlock) || !state.hasProperty(ChestBlock.TYPE)) return null;
    ChestType type = state.getValue(ChestBlock.TYPE);
    if (type == ChestType.SINGLE) return null;
    BlockPos other = target.relative(ChestBlock.getConnectedDirection(state));
    if (!level.isLoaded(other)) return null;
    BlockState otherState = level.getBlockState(other);
    // The other half must be the same block, of opposite type and same facing, or the pair is not
    // treated as one chest.
    if (otherState.getBlock() != state.getBlock() || !otherState.hasProperty(ChestBlock.TYPE)
        || otherState.getValue(ChestBlock.TYPE) != type.getOpposite()
        || otherState.getValue(ChestBlock.FACING) != state.getValue(ChestBlock.FACING)) return null;
    // Taking the smaller position gives both halves of the chest the same identity.
    return (other.compareTo(target) < 0 ? other : target).immutable();
  }

  /** The canonical identity of a target: the Occultism storage target when there is one, else
   *  {@link #canonicalTargetPos} in the target's dimension. */
  static GlobalPos canonicalTarget(Level level, BlockPos target) {
    // The Occultism target, when present, wins over any block-based canonical position.
    GlobalPos occ = OccultismCompat.canonicalStorageTarget(level, target);
    if (occ != null) return occ;
    return GlobalPos.of(level.dimension(), canonicalTargetPos(level, target).immutable());
  }

  /** Canonical targets named by more than one external, or {@code null} when there are none. */
  @Nullable
  private static Set<GlobalPos> sharedTargetSet(List<GolemNetwork.External> externals) {
    int n = externals.size();
    if (n <= 1) return null;
    if (n == 2) {
      GolemNetwork.External a = externals.get(0), b = externals.get(1);
      GlobalPos ca = canonicalTarget(a.level(), a.target()), cb = canonicalTarget(b.level(), b.target());
      // Two externals are compared directly without building sets.
      return ca.equals(cb) ? Set.of(ca) : null;
    }
    // `add` doubles as containment: a false return is exactly "already seen".
    Set<GlobalPos> seen = new HashSet<>(n << 1);
    Set<GlobalPos> dups = null;
    for (int i = 0; i < n; i++) {
      GolemNetwork.External ex = externals.get(i);
      GlobalPos c = canonicalTarget(ex.level(), ex.target());
      if (!seen.add(c)) {
        if (dups == null) dups = new HashSet<>();
        dups.add(c);
      }
    }
    return dups;
  }

  /** The canonical identity of {@code ex} when {@code guards} names its target, else null. */
  @Nullable
  private static GlobalPos sharedCanonical(@Nullable Set<GlobalPos> guards, GolemNetwork.External ex) {
    if (guards == null) return null;
    GlobalPos c = canonicalTarget(ex.level(), ex.target());
    return guards.contains(c) ? c : null;
  }

  /**
   * The worldly container behind a {@link WorldlyContainerWrapper} handler together with the container
   * slots of the external's face, so slots can be identified by container and real slot index.
   */
  private record WorldlyView(WorldlyContainer container, int[] slots) {}

  @Nullable
  private static WorldlyView worldlyView(GolemNetwork.External ex, ResourceHandler<ItemResource> h) {
    if (h instanceof WorldlyContainerWrapper
        && ex.level().isLoaded(ex.target())
        && ex.level().getBlockEntity(ex.target()) instanceof WorldlyContainer wc) {
      int[] slots = wc.getSlotsForFace(ex.face());
      // Only used when the face's slot list lines up one to one with the handler's slots, so slot
      // i maps to slots[i].
      if (slots.length == h.size()) return new WorldlyView(wc, slots);
    }
    return null;
  }

  private static boolean skips(GolemNetwork net, GolemNetwork.External ex, @Nullable BlockPos skipTarget) {
    // Externals in another level never match the skip target, since the skip position is in the
    // network's level.
    if (skipTarget == null || ex.level() != net.level) return false;
    if (ex.target().equals(skipTarget)) return true;
    // Only nearby targets are compared by canonical position.
    if (ex.target().distManhattan(skipTarget) > 6) return false;
    return canonicalTargetPos(ex.level(), ex.target()).equals(canonicalTargetPos(net.level, skipTarget));
  }

  private static boolean mayInsert(GolemNetwork.External ex, ItemStack s) { return ex.owner() == null || ex.owner().mayInsert(s); }
  private static boolean mayExtract(GolemNetwork.External ex, ItemStack s) { return ex.owner() == null || ex.owner().mayExtract(s); }
  private static boolean mayInsert(GolemNetwork.External ex, FluidStack f) { return ex.owner() == null || ex.owner().mayInsert(f); }
  private static boolean mayExtract(GolemNetwork.External ex, FluidStack f) { return ex.owner() == null || ex.owner().mayExtract(f); }

  private static boolean isRemoved(GolemNetwork.External ex) { return ex.owner() != null && ex.owner().isRemoved(); }

  @Nullable
  private static ResourceHandler<ItemResource> itemHandler(GolemNetwork.External ex) {
    Level lvl = ex.level();
    if (isRemoved(ex) || !lvl.isLoaded(ex.target())) return null;
    // Server-side externals with an owner resolve handlers through it; others query the capability
    // directly.
    if (ex.owner() != null && lvl instanceof ServerLevel sl) return ex.owner().targetCaps(sl, ex.target(), ex.face()).itemsAnySide();
    return anySideCapability(lvl, ex.target(), ex.face(), Capabilities.Item.BLOCK);
  }

  @Nullable
  private static ResourceHandler<FluidResource> fluidHandler(GolemNetwork.External ex) {
    Level lvl = ex.level();
    if (isRemoved(ex) || !lvl.isLoaded(ex.target())) return null;
    if (ex.owner() != null && lvl instanceof ServerLevel sl) return ex.owner().targetCaps(sl, ex.target(), ex.face()).fluidsAnySide();
    return anySideCapability(lvl, ex.target(), ex.face(), Capabilities.Fluid.BLOCK);
  }

  /** The capability on the preferred side, else the sideless one, else the first other side that has it. */
  @Nullable
  private static <R extends Resource> ResourceHandler<R> anySideCapability(Level lvl, BlockPos target, Direction preferred,
                                                                           BlockCapability<ResourceHandler<R>, Direction> cap) {
    ResourceHandler<R> h = lvl.getCapability(cap, target, preferred);
    if (h != null) return h;
    h = lvl.getCapability(cap, target, null);
    if (h != null) return h;
    for (Direction d : GolemNetwork.DIRECTIONS) {
      if (d == preferred) continue;
      h = lvl.getCapability(cap, target, d);
      if (h != null) return h;
    }
    return null;
  }

  /**
   * Shared canonical targets whose externals resolve to more than one handler owner (the worldly
   * container for item handlers that have one), or {@code null} when there are none. Only these
   * targets need the drain probes of {@link ResourceSlotSeen}.
   */
  @Nullable
  private static Set<GlobalPos> multiOwnerTargets(List<GolemNetwork.External> externals, Set<GlobalPos> guards,
                                                  boolean fluid) {
    Map<GlobalPos, Object> firstOwner = null;
    Set<GlobalPos> multi = null;
    for (int i = 0, n = externals.size(); i < n; i++) {
      GolemNetwork.External ex = externals.get(i);
      GlobalPos canon = sharedCanonical(guards, ex);
      if (canon == null) continue;
      Object owner;
      if (fluid) {
        ResourceHandler<FluidResource> h = fluidHandler(ex);
        if (h == null) continue;
        owner = h;
      } else {
        ResourceHandler<ItemResource> h = itemHandler(ex);
        if (h == null) continue;
        WorldlyView w = worldlyView(ex, h);
        // Item handlers over a worldly container are grouped by the container, so different face
        // wrappers of one container count as one owner.
        owner = w != null ? w.container() : h;
      }
      if (firstOwner == null) firstOwner = HashMap.newHashMap(guards.size());
      Object prev = firstOwner.putIfAbsent(canon, owner);
      // A target is multi-owner once a second owner differs by identity from the first one seen
      // for it.
      if (prev != null && prev != owner) {
        if (multi == null) multi = new HashSet<>();
        multi.add(canon);
      }
    }
    return multi;
  }

  static Map<ItemKey, Long> listItems(GolemNetwork net) {
    return listItems(net, index(net, DiskStorage.store()));
  }

  /** All items on the disks of {@code idx} plus the extractable contents of the network's externals. */
  static Map<ItemKey, Long> listItems(GolemNetwork net, DiskIndex idx) {
    // Pre-size from the disk contents; LinkedHashMap keeps the disk walk's order.
    int est = 0;
    for (DiskEntry d : idx.itemDisks) if (d.data != null) est += d.data.items.size();
    // Sized about 4/3 of the estimated key count so the default load factor does not force a
    // resize; at least 16.
    Map<ItemKey, Long> all = new LinkedHashMap<>(Math.max(16, est * 4 / 3 + 1));
    for (DiskEntry d : idx.itemDisks) {
      if (d.data == null) continue;
      for (Map.Entry<ItemKey, Integer> e : d.data.items.entrySet()) {
        all.merge(e.getKey(), (long) e.getValue(), Long::sum);
      }
    }
    Set<GlobalPos> guards = sharedTargetSet(net.externals);
    Set<GlobalPos> multiOwner = guards != null ? multiOwnerTargets(net.externals, guards, false) : null;
    // The seen-guard is only needed when some target is shared by several externals.
    try (ResourceSlotSeen<ItemResource> seenSlots = guards != null ? new ResourceSlotSeen<>() : null) {
      for (var ex : net.externals) {
        ResourceHandler<ItemResource> h = itemHandler(ex);
        if (h == null) continue;
        GlobalPos canon = sharedCanonical(guards, ex);
        WorldlyView worldly = canon != null ? worldlyView(ex, h) : null;
        boolean mayAlias = canon != null && multiOwner != null && multiOwner.contains(canon);
        for (int i = 0; i < h.size(); i++) {
          ItemResource r = h.getResource(i);
          int amt = h.getAmountAsInt(i);
          if (r.isEmpty() || amt <= 0) continue;
          ItemStack s = r.toStack(1);
          if (!mayExtract(ex, s)) continue;
          // Only externals on a shared target go through the guard; others are always counted.
          if (canon == null || seenSlots.markNew(canon, h, i, r, amt,
              worldly != null ? worldly.container() : null,
              worldly != null ? worldly.slots()[i] : i,
              mayAlias)) {
            // Amounts are summed as long so many large slots cannot overflow.
            all.merge(ItemKey.ofSingleOwned(s), (long) amt, Long::sum);
          }
        }
      }
    }
    return all;
  }

  static long itemCountOf(GolemNetwork net, ItemKey key) {
    if (key.stack().isEmpty()) return 0L;
    DiskIndex idx = index(net, DiskStorage.store());
    long n = 0L;
    // With no item disks the location map is never built.
    if (!idx.itemDisks.isEmpty()) {
      Object loc = idx.itemLocations().get(key);
      if (loc instanceof DiskEntry d) {
        if (d.data != null) n += d.data.items.getOrDefault(key, 0);
      } else if (loc instanceof List<?> raw) {
        for (DiskEntry entry : (List<DiskEntry>) raw) {
          if (entry.data != null) n += entry.data.items.getOrDefault(key, 0);
        }
      }
    }
    // Skips building guards and handlers entirely when only disks hold storage.
    if (net.externals.isEmpty()) return n;
    ItemResource want = ItemResource.of(key.stack());
    Set<GlobalPos> guards = sharedTargetSet(net.externals);
    Set<GlobalPos> multiOwner = guards != null ? multiOwnerTargets(net.externals, guards, false) : null;
    try (ResourceSlotSeen<ItemResource> seenSlots = guards != null ? new ResourceSlotSeen<>() : null) {
      for (var ex : net.externals) {
        // The external's extract filter applies to the whole handler, so a refused item skips
        // every slot.
        if (!mayExtract(ex, key.stack())) continue;
        ResourceHandler<ItemResource> h = itemHandler(ex);
        if (h == null) continue;
        GlobalPos canon = sharedCanonical(guards, ex);
        WorldlyView worldly = canon != null ? worldlyView(ex, h) : null;
        boolean mayAlias = canon != null && multiOwner != null && multiOwner.contains(canon);
        for (int i = 0; i < h.size(); i++) {
          int amt = h.getAmountAsInt(i);
          if (amt > 0 && h.getResource(i).equals(want)) {
            if (canon == null || seenSlots.markNew(canon, h, i, want, amt,
                worldly != null ? worldly.container() : null,
                worldly != null ? worldly.slots()[i] : i,
                mayAlias)) {
              n += amt;
            }
          }
        }
      }
    }
    return n;
  }

  static long diskCapacity(GolemNetwork net, boolean fluid) {
    DiskIndex idx = index(net, DiskStorage.store());
    return fluid ? idx.fluidCapacity : idx.itemCapacity;
  }

  static long diskStored(GolemNetwork net, boolean fluid) {
    DiskIndex idx = index(net, DiskStorage.store());
    return fluid ? idx.fluidsStored() : idx.itemsStored();
  }

  /** Inserts tier by tier (priority DESC) into disks, then the tier's externals. Touched bays are
   *  collected and marked once at the end. Returns what did not fit. */
  static ItemStack insertItem(GolemNetwork net, ItemStack input, boolean simulate, @Nullable BlockPos skipTarget) {
    if (input.isEmpty()) return ItemStack.EMPTY;
    DiskStore st = DiskStorage.store();
    DiskIndex idx = index(net, st);
    // Work on a copy so the caller's stack is never shrunk in place.
    ItemStack remaining = input.copy();
    int cost = Gear.cost(remaining);

    // A simulated insert takes its own path and never reaches the disk or external mutation code.
    if (simulate) return simulateInsertItem(net, st, idx, remaining, cost, skipTarget);

    ItemKey itemKey = ItemKey.of(remaining);
    Map<ItemKey, Object> locations = idx.itemDisks.isEmpty() ? null : idx.itemLocations();
    Set<CopperDriveBayBlockEntity> touched = null; // bays whose contents changed; marked once below
    for (Tier tier : idx.tiersHigh) {
      if (!tier.itemDisks.isEmpty()) {
        // Merge into the disk(s) already holding the item first, then fill the tier's disks in order.
        Object loc = locations == null ? null : locations.get(itemKey);
        if (loc instanceof DiskEntry d) {
          // Holders from other tiers are skipped here and reached when their own tier is walked.
          if (d.tierIndexHigh == tier.indexHigh) touched = insertIntoDisk(st, idx, d, itemKey, cost, remaining, touched);
        } else if (loc instanceof List<?> raw) {
          List<DiskEntry> holders = (List<DiskEntry>) raw;
          for (int i = 0; i < holders.size() && !remaining.isEmpty(); i++) {
            DiskEntry entry = holders.get(i);
            if (entry.tierIndexHigh == tier.indexHigh) touched = insertIntoDisk(st, idx, entry, itemKey, cost, remaining, touched);
          }
        }
        for (int i = 0; i < tier.itemDisks.size() && !remaining.isEmpty(); i++) {
          DiskEntry entry = tier.itemDisks.get(i);
          // Skip disks without room for one more item, except small disks holding no gear items
          // when the item costs more than one.
          if (entry.data != null
              && entry.data.storedItems + cost > entry.capacity
              && !(cost > 1 && entry.capacity <= 4000 && entry.data.gearItems == 0)) continue;
          touched = insertIntoDisk(st, idx, entry, itemKey, cost, remaining, touched);
        }
      }
      // Externals of a tier are filled only after that tier's disks, so disks win at equal
      // priority.
      if (!remaining.isEmpty()) remaining = insertIntoExternals(net, tier, remaining, false, skipTarget);
      if (remaining.isEmpty()) break;
    }
    markBaysChanged(touched);
    // The network epoch only moves when something was actually inserted.
    if (remaining.getCount() != input.getCount()) net.bumpEpoch();
    return remaining;
  }

  @Nullable
  private static Set<CopperDriveBayBlockEntity> insertIntoDisk(@Nullable DiskStore st, DiskIndex idx, DiskEntry d, ItemKey key,
                                                               int cost, ItemStack remaining,
                                                               @Nullable Set<CopperDriveBayBlockEntity> touched) {
    // The epoch sum before the insert tells whether the caches were current and may be patched.
    long prevEpoch = idx.diskItemEpochSum();
    long prevStored = d.data == null ? 0L : d.data.storedItems;
    int n = DiskStorage.insertItemDirect(st, d.disk, d.data, d.capacity, key, cost, remaining.getCount(), false);
    if (n <= 0) return touched;
    remaining.shrink(n);
    if (touched == null) touched = new HashSet<>();
    touched.add(d.bay);
    // Mirror the mutation into the cached location map and stored count instead of rebuilding them.
    // If the caches were not current before this insert, the epoch check fails and they are left to
    // be rebuilt on the next read.
    if (idx.diskAllocEpoch == DiskStorage.diskAllocEpoch()) {
      long newEpoch = idx.diskItemEpochSum();
      if (idx.itemLocationsEpoch == prevEpoch) {
        idx.recordPresent(key, d);
        idx.itemLocationsEpoch = newEpoch;
      }
      if (idx.cachedItemsStoredEpoch == prevEpoch && d.data != null) {
        // The stored count moves by the disk's own change, e.g. from 100 to 164 adds 64.
        idx.cachedItemsStored += d.data.storedItems - prevStored;
        idx.cachedItemsStoredEpoch = newEpoch;
      }
    }
    return touched;
  }

  /** Simulated insert: never mutates disks; externals are probed inside a transaction that is never
   *  committed. Returns what would not fit. */
  private static ItemStack simulateInsertItem(GolemNetwork net, @Nullable DiskStore st, DiskIndex idx,
                                              ItemStack remaining, int cost, @Nullable BlockPos skipTarget) {
    if (st != null && !idx.itemDisks.isEmpty()) {
      // Items costing more than one go through the disk's own dry-run insert, since their space is
      // not one unit per item.
      if (cost > 1) {
        for (DiskEntry d : idx.itemDisks) {
          int n = DiskStorage.insertItemDirect(st, d.disk, d.data, d.capacity, null, cost, remaining.getCount(), true);
          remaining.shrink(n);
          if (remaining.isEmpty()) return ItemStack.EMPTY;
        }
      } else {
        // Plain items: sum the free capacity of all item disks.
        int need = remaining.getCount();
        long free = 0L;
        for (DiskEntry d : idx.itemDisks) {
          long stored = d.data == null ? 0L : d.data.storedItems;
          free += Math.max(0L, d.capacity - stored);
          // Returns as soon as the summed free space covers the stack; e.g. disks with 30 and 50
          // free cover a stack of 64.
          if (free >= need) return ItemStack.EMPTY;
        }
        // free is below need here, so the cast fits in an int.
        remaining.shrink((int) free);
      }
    }
    if (!remaining.isEmpty() && !net.externals.isEmpty()) {
      ItemResource res = ItemResource.of(remaining);
      Set<GlobalPos> guards = sharedTargetSet(net.externals);
      Set<GlobalPos> triedDoubleChests = guards != null ? new HashSet<>() : null;
      // The root transaction is never committed, so every external insert is rolled back on close.
      try (Transaction tx = Transaction.openRoot()) {
        for (var tier : idx.tiersHigh) {
          if (remaining.isEmpty()) break;
          for (var ex : tier.exts) {
            if (remaining.isEmpty()) break;
            if (skips(net, ex, skipTarget) || !mayInsert(ex, remaining)) continue;
            ResourceHandler<ItemResource> h = itemHandler(ex);
            if (h == null) continue;
            // When targets are shared, offer to each double chest only once.
            if (triedDoubleChests != null) {
              BlockPos dc = doubleChestCanonicalPos(ex.level(), ex.target());
              // Later externals of the same double chest are skipped so its free space is not
              // counted twice.
              if (dc != null && !triedDoubleChests.add(GlobalPos.of(ex.level().dimension(), dc))) continue;
            }
            int moved = h.insert(res, remaining.getCount(), tx);
            if (moved > 0) remaining.shrink(moved);
          }
        }
      }
    }
    return remaining;
  }

  private static ItemStack insertIntoExternals(GolemNetwork net, Tier tier, ItemStack remaining, boolean simulate, @Nullable BlockPos skipTarget) {
    for (GolemNetwork.External ex : tier.exts) {
      if (remaining.isEmpty()) break;
      if (skips(net, ex, skipTarget)) continue;
      ResourceHandler<ItemResource> h = itemHandler(ex);
      if (h == null || !mayInsert(ex, remaining)) continue;
      // Externals of a tier are filled in list order, each getting only what the previous ones
      // left.
      remaining = Transfers.insertItem(h, remaining, false, simulate);
    }
    return remaining;
  }

  static ItemStack extractItem(GolemNetwork net, ItemStack template, int amount, boolean simulate, @Nullable BlockPos skipTarget) {
    if (template.isEmpty() || amount <= 0) return ItemStack.EMPTY;
    DiskStore st = DiskStorage.store();
    DiskIndex idx = index(net, st);

    ItemKey key = ItemKey.of(template);
    Object loc = idx.itemDisks.isEmpty() ? null : idx.itemLocations().get(key);
    // Nothing to do when no disk holds the key and there are no externals.
    if (loc == null && net.externals.isEmpty()) return ItemStack.EMPTY;

    int cost = Gear.cost(template);
    int left = amount;
    Set<CopperDriveBayBlockEntity> touched = null;

    if (net.externals.isEmpty()) {
      // Disks only.
      if (loc instanceof DiskEntry d) {
        long prevEpoch = idx.diskItemEpochSum();
        long prevStored = d.data == null ? 0L : d.data.storedItems;
        int n = DiskStorage.extractItemDirect(st, d.disk, d.data, key, cost, left, simulate);
        if (n > 0) {
          left -= n;
          if (!simulate) {
            touched = new HashSet<>(2);
            touched.add(d.bay);
            updateIndexAfterExtract(idx, d, key, prevEpoch, prevStored);
          }
        }
      } else if (loc instanceof List<?> raw) {
        List<DiskEntry> holders = (List<DiskEntry>) raw;
        // A single tier: the holder list is already in order.
        if (idx.tiersLow.size() == 1) {
          for (int i = 0; i < holders.size() && left > 0; i++) {
            DiskEntry entry = holders.get(i);
            long prevEpoch = idx.diskItemEpochSum();
            long prevStored = entry.data == null ? 0L : entry.data.storedItems;
            int n = DiskStorage.extractItemDirect(st, entry.disk, entry.data, key, cost, left, simulate);
            if (n > 0) {
              left -= n;
              if (!simulate) {
                if (touched == null) touched = new HashSet<>();
                touched.add(entry.bay);
                // updateIndexAfterExtract splices out a fully drained holder — step back one
                // so the next holder is not skipped: it shifted into this index.
                if (updateIndexAfterExtract(idx, entry, key, prevEpoch, prevStored)) i--;
              }
            }
          }
        } else {
          for (Tier tier : idx.tiersLow) {
            if (left <= 0) break;
            for (int i = 0; i < holders.size() && left > 0; i++) {
              DiskEntry entry = holders.get(i);
              // Holders are visited once per tier in ascending priority, taking only those of the
              // current tier.
              if (entry.tierIndexHigh == tier.indexHigh) {
                long prevEpoch = idx.diskItemEpochSum();
                long prevStored = entry.data == null ? 0L : entry.data.storedItems;
                int n = DiskStorage.extractItemDirect(st, entry.disk, entry.data, key, cost, left, simulate);
                if (n > 0) {
                  left -= n;
                  if (!simulate) {
                    if (touched == null) touched = new HashSet<>();
                    touched.add(entry.bay);
                    if (updateIndexAfterExtract(idx, entry, key, prevEpoch, prevStored)) i--;
                  }
                }
              }
            }
          }
        }
      }
    } else {
      // Disks and externals, tier by tier (priority ASC). Disks are extracted directly; all external
      // extracts share one root transaction, opened lazily and committed only for a real pass that
      // moved something.
      ItemResource want = ItemResource.of(template);
      Transaction tx = null;
      boolean txModified = false;
      try {
        for (Tier tier : idx.tiersLow) {
          if (left <= 0) break;
          // Within each tier disks are drained before externals.
          if (loc instanceof DiskEntry d) {
            if (d.tierIndexHigh == tier.indexHigh) {
              long prevEpoch = idx.diskItemEpochSum();
              long prevStored = d.data == null ? 0L : d.data.storedItems;
              int n = DiskStorage.extractItemDirect(st, d.disk, d.data, key, cost, left, simulate);
              if (n > 0) {
                left -= n;
                if (!simulate) {
                  if (touched == null) touched = new HashSet<>();
                  touched.add(d.bay);
                  updateIndexAfterExtract(idx, d, key, prevEpoch, prevStored);
                }
              }
            }
          } else if (loc instanceof List<?> raw) {
            List<DiskEntry> holders = (List<DiskEntry>) raw;
            for (int i = 0; i < holders.size() && left > 0; i++) {
              DiskEntry entry = holders.get(i);
              if (entry.tierIndexHigh == tier.indexHigh) {
                long prevEpoch = idx.diskItemEpochSum();
                long prevStored = entry.data == null ? 0L : entry.data.storedItems;
                int n = DiskStorage.extractItemDirect(st, entry.disk, entry.data, key, cost, left, simulate);
                if (n > 0) {
                  left -= n;
                  if (!simulate) {
                    if (touched == null) touched = new HashSet<>();
                    touched.add(entry.bay);
                    if (updateIndexAfterExtract(idx, entry, key, prevEpoch, prevStored)) i--;
                  }
                }
              }
            }
          }
          for (GolemNetwork.External ex : tier.exts) {
            if (left <= 0) break;
            if (skips(net, ex, skipTarget) || !mayExtract(ex, template)) continue;
            ResourceHandler<ItemResource> h = itemHandler(ex);
            if (h == null) continue;
            // One root transaction covers every external extract, so a failure leaves them all
            // unapplied.
            if (tx == null) tx = Transaction.openRoot();
            int got = h.extract(want, left, tx);
            if (got > 0) {
              left -= got;
              txModified = true;
            }
          }
        }
        // A simulated pass, or one that moved nothing, closes without commit and is rolled back.
        if (tx != null && !simulate && txModified) tx.commit();
      } finally {
        if (tx != null) tx.close();
      }
    }

    if (!simulate) {
      markBaysChanged(touched);
      // The network epoch only moves when something was taken.
      if (left != amount) net.bumpEpoch();
    }
    int taken = amount - left;
    return taken > 0 ? template.copyWithCount(taken) : ItemStack.EMPTY;
  }

  /** Keeps the cached location map and stored count coherent after an extract from {@code d}. Returns
   *  whether {@code d} was removed from a multi-disk holder list — callers iterating that list must
   *  not advance the cursor, or they skip the holder that just shifted in. */
  private static boolean updateIndexAfterExtract(DiskIndex idx, DiskEntry d, ItemKey key, long prevEpoch, long prevStored) {
    long newEpoch = idx.diskItemEpochSum();
    boolean removedFromList = false;
    // The location map is only patched when it was current before this extract.
    if (idx.itemLocationsEpoch == prevEpoch) {
      // The holder is dropped only once the disk no longer has any of the key.
      if (d.data == null || !d.data.items.containsKey(key)) {
        boolean wasList = idx.itemLocations != null && idx.itemLocations.get(key) instanceof List;
        idx.recordAbsent(key, d);
        // Only removal from a list shifts later holders; removing a bare entry leaves no list to
        // shift.
        removedFromList = wasList;
      }
      idx.itemLocationsEpoch = newEpoch;
    }
    if (idx.cachedItemsStoredEpoch == prevEpoch && d.data != null) {
      idx.cachedItemsStored += d.data.storedItems - prevStored;
      idx.cachedItemsStoredEpoch = newEpoch;
    }
    return removedFromList;
  }

  /** Distinct fluids on the disks plus the extractable contents of the network's externals, guarded by
   *  {@link ResourceSlotSeen} like {@link #listItems}. The cryo source fluid is left out of the
   *  externals. */
  static List<FluidStack> listFluids(GolemNetwork net) {
    DiskIndex idx = index(net, DiskStorage.store());
    List<FluidStack> small = null; // used until FLUID_MAP_THRESHOLD distinct fluids are exceeded
    Map<FluidResource, Long> totals = null;
    for (var d : idx.fluidDisks) {
      if (d.data == null) continue;
      for (var f : d.data.fluids) {
        if (f.isEmpty()) continue;
        if (totals != null) {
          // After switching to the map, each fluid is merged there directly.
          totals.merge(FluidResource.of(f), (long) f.getAmount(), Long::sum);
          continue;
        }
        if (small == null) small = new ArrayList<>(4);
        // The small list returns a map once it would exceed the threshold; from then on totals is
        // used.
        totals = mergeFluidSmall(small, f, f.getAmount());
      }
    }
    Set<GlobalPos> guards = sharedTargetSet(net.externals);
    Set<GlobalPos> multiOwner = guards != null ? multiOwnerTargets(net.externals, guards, true) : null;
    try (ResourceSlotSeen<FluidResource> seenTanks = guards != null ? new ResourceSlotSeen<>() : null) {
      for (var ex : net.externals) {
        ResourceHandler<FluidResource> h = fluidHandler(ex);
        if (h == null) continue;
        GlobalPos canon = sharedCanonical(guards, ex);
        boolean mayAlias = canon != null && multiOwner != null && multiOwner.contains(canon);
        for (int i = 0; i < h.size(); i++) {
          FluidResource r = h.getResource(i);
          int amt = h.getAmountAsInt(i);
          if (r.isEmpty() || amt <= 0) continue;
          FluidStack f = r.toStack(1);
          // Cryo source is produced by the network, not stored, so external stocks of it are not
          // listed.
          if (CryoSource.is(f)) continue;
          if (!mayExtract(ex, f)) continue;
          if (canon == null || seenTanks.markNew(canon, h, i, r, amt, null, i, mayAlias)) {
            if (totals != null) totals.merge(r, (long) amt, Long::sum);
            else {
              if (small == null) small = new ArrayList<>(4);
              totals = mergeFluidSmall(small, f, amt);
            }
          }
        }
      }
    }
    if (totals != null) {
      List<FluidStack> all = new ArrayList<>(totals.size());
      for (var e : totals.entrySet()) {
        // Totals are long and clamped to int for the stack amount.
        all.add(e.getKey().toStack((int) Math.min(e.getValue(), Integer.MAX_VALUE)));
      }
      return all;
    }
    return small == null ? List.of() : small;
  }

  /**
   * Merges {@code amount} of {@code fluid} into the small list, capping each entry at
   * {@link Integer#MAX_VALUE}. Once more than {@link #FLUID_MAP_THRESHOLD} distinct fluids would be
   * needed, returns a map holding the list's contents plus the new amount; otherwise {@code null}.
   */
  @Nullable
  private static Map<FluidResource, Long> mergeFluidSmall(List<FluidStack> small, FluidStack fluid, int amount) {
    for (int i = 0; i < small.size(); i++) {
      FluidStack existing = small.get(i);
      if (FluidStack.isSameFluidSameComponents(existing, fluid)) {
        long sum = (long) existing.getAmount() + amount;
        // The merged amount is clamped so two large entries cannot wrap around.
        existing.setAmount((int) Math.min(sum, Integer.MAX_VALUE));
        return null;
      }
    }
    if (small.size() < FLUID_MAP_THRESHOLD) { small.add(fluid.copyWithAmount(amount)); return null; }
    // The new map keeps the list's order and absorbs the fluid that overflowed the list.
    Map<FluidResource, Long> map = new LinkedHashMap<>(small.size() * 2);
    for (FluidStack f : small) map.merge(FluidResource.of(f), (long) f.getAmount(), Long::sum);
    map.merge(FluidResource.of(fluid), (long) amount, Long::sum);
    return map;
  }

  /** Priority-ordered fill of disks (matching fluid first) then externals; returns the amount accepted. */
  static int insertFluid(GolemNetwork net, FluidStack input, boolean simulate, @Nullable BlockPos skipTarget) {
    // Cryo source cannot be stored, so none of it is accepted.
    if (input.isEmpty() || CryoSource.is(input)) return 0;
    DiskStore st = DiskStorage.store();
    DiskIndex idx = index(net, st);
    int left = input.getAmount();
    if (simulate && st != null) {
      // Simulated: count the free capacity of all fluid disks.
      long free = 0L;
      for (var d : idx.fluidDisks) {
        long stored = d.data == null ? 0L : d.data.storedFluids;
        free += Math.max(0L, (long) d.capacity - stored);
        // When the free space covers the whole input the simulation reports it all as accepted.
        if (free >= left) return input.getAmount();
      }
      // free is below left here, so the cast fits in an int.
      left -= (int) free;
    }
    Set<CopperDriveBayBlockEntity> touched = null;
    FluidResource fluidRes = FluidResource.of(input);
    Transaction tx = null;
    boolean txModified = false;
    try {
      for (Tier tier : idx.tiersHigh) {
      if (left <= 0) break;
      // Disk filling: MATCHING disk(s) first (merge same-fluid), then any other disk.
      if (!simulate && !tier.fluidDisks.isEmpty()) {
        // The first pass merges into disks already holding the fluid; the second fills any disk.
        for (int pass = 0; pass < 2 && left > 0; pass++) {
          for (var d : tier.fluidDisks) {
            if (left <= 0) break;
            if (pass == 0 && !DiskStorage.containsFluidDirect(d.data, input)) continue; // pass 0 = matching only
            int n = DiskStorage.insertFluidDirect(st, d.disk, d.data, d.capacity, input, left, false);
            if (n > 0) { left -= n; if (touched == null) touched = new HashSet<>(); touched.add(d.bay); }
          }
        }
      }
      for (GolemNetwork.External ex : tier.exts) {
        if (left <= 0) break;
            if (skips(net, ex, skipTarget) || !mayInsert(ex, input)) continue;
              ResourceHandler<FluidResource> h = fluidHandler(ex);
              if (h == null) continue;
              // The transaction is opened only once some external is actually offered fluid.
              if (tx == null) tx = Transaction.openRoot();
              int moved = h.insert(fluidRes, left, tx);
              if (moved > 0) {
                left -= moved;
                txModified = true;
              }
            }
          }
      // A simulated pass, or one that moved nothing, is rolled back on close.
      if (tx != null && !simulate && txModified) tx.commit();
    } finally {
      if (tx != null) tx.close();
    }
    if (!simulate) {
      markBaysChanged(touched);
      if (left != input.getAmount()) net.bumpEpoch();
    }
    return input.getAmount() - left;
  }

  static FluidStack extractFluid(GolemNetwork net, FluidStack template, int amount, boolean simulate, @Nullable BlockPos skipTarget) {
    if (template.isEmpty() || amount <= 0) return FluidStack.EMPTY;
    // Cryo source is generated and paid for instead of pulled from storage.
    if (CryoSource.is(template)) return extractCryoSource(net, amount, simulate);
    DiskStore st = DiskStorage.store();
    DiskIndex idx = index(net, st);
    int left = amount;
    // Only bays that actually yielded fluid are marked below.
    Set<CopperDriveBayBlockEntity> touched = null;
    FluidResource fluidRes = FluidResource.of(template);
    Transaction tx = null;
    boolean txModified = false;
    try {
      for (Tier tier : idx.tiersLow) {
      if (left <= 0) break;
      // Each tier's disks are drained before its externals, lowest priority first.
      for (var d : tier.fluidDisks) {
        if (left <= 0) break;
        int n = DiskStorage.extractFluidDirect(st, d.disk, d.data, template, left, simulate);
        if (n > 0) {
          left -= n;
          if (!simulate) { if (touched == null) touched = new HashSet<>(); touched.add(d.bay); }
        }
      }
      for (GolemNetwork.External ex : tier.exts) {
        if (left <= 0) break;
            if (skips(net, ex, skipTarget) || !mayExtract(ex, template)) continue;
              ResourceHandler<FluidResource> h = fluidHandler(ex);
              if (h == null) continue;
              if (tx == null) tx = Transaction.openRoot();
              int got = h.extract(fluidRes, left, tx);
              if (got > 0) {
                left -= got;
                txModified = true;
              }
            }
          }
      if (tx != null && !simulate && txModified) tx.commit();
    } finally {
      if (tx != null) tx.close();
    }
    // Bays and the network epoch are only touched when something was actually taken.
    if (!simulate && left != amount) {
      markBaysChanged(touched);
      net.bumpEpoch();
    }
    int taken = amount - left;
    return taken > 0 ? template.copyWithAmount(taken) : FluidStack.EMPTY;
  }

  /** Disk plus external count of one fluid, guarded by {@link ResourceSlotSeen} like
   *  {@link #listFluids}. The cryo source fluid reports {@link #cryoSourceAvailable}. */
  static long fluidCountOf(GolemNetwork net, FluidStack fluid) {
    if (fluid.isEmpty()) return 0L;
    if (CryoSource.is(fluid)) return cryoSourceAvailable(net);
    DiskIndex idx = index(net, DiskStorage.store());
    long n = 0L;
    // Disk counts always come first; externals are added after.
    for (var d : idx.fluidDisks) n += DiskStorage.fluidCountDirect(d.data, fluid);
    if (net.externals.isEmpty()) return n;
    FluidResource want = FluidResource.of(fluid);
    Set<GlobalPos> guards = sharedTargetSet(net.externals);
    Set<GlobalPos> multiOwner = guards != null ? multiOwnerTargets(net.externals, guards, true) : null;
    try (ResourceSlotSeen<FluidResource> seenTanks = guards != null ? new ResourceSlotSeen<>() : null) {
      for (var ex : net.externals) {
        if (!mayExtract(ex, fluid)) continue;
        ResourceHandler<FluidResource> h = fluidHandler(ex);
        if (h == null) continue;
        GlobalPos canon = sharedCanonical(guards, ex);
        boolean mayAlias = canon != null && multiOwner != null && multiOwner.contains(canon);
        for (int i = 0; i < h.size(); i++) {
          int amt = h.getAmountAsInt(i);
          if (amt > 0 && h.getResource(i).equals(want)
              && (canon == null || seenTanks.markNew(canon, h, i, want, amt, null, i, mayAlias))) {
            n += amt;
          }
        }
      }
    }
    return n;
  }

  /** Fluid count for fluid keys, item count otherwise. */
  static long countOf(GolemNetwork net, ItemKey key) {
    return Ingredients.isFluid(key) ? fluidCountOf(net, Ingredients.fluid(key, 1)) : itemCountOf(net, key);
  }

  /** Source available from the network's unique leaf suppliers. */
  private static long availableSource(GolemNetwork net) {
    if (net.sources.isEmpty()) return 0L;
    Set<SourceHelper.Supplier> leaves = new LinkedHashSet<>();
    // Leaves are collected into a set, so a supplier reachable through several sources is counted
    // once.
    for (SourceHelper.Supplier s : net.sources) s.collectLeafSuppliers(leaves);
    long total = 0L;
    for (SourceHelper.Supplier leaf : leaves) total += leaf.available();
    return total;
  }

  /** Cryo source units the network can supply right now: 0 when offline, unbounded
   *  ({@link Integer#MAX_VALUE}) when no source has to be paid, else the affordable base at the
   *  current discount divided by {@link GolemConfig#CRYO_SOURCE_COST}. */
  static long cryoSourceAvailable(GolemNetwork net) {
    if (!net.isOnline()) return 0L;
    long per = GolemConfig.CRYO_SOURCE_COST.get();
    int discount = net.sourceDiscountPercent();
    // Cost only applies when positive, not fully discounted, required and not infinite; otherwise
    // supply is unbounded.
    if (per > 0L && discount < 100 && SourceHelper.sourceRequired() && !net.hasInfiniteSource()) {
      long maxBase = net.sourceDiscount().maxAffordableBase(availableSource(net), discount);
      // E.g. an affordable base of 250 with a cost of 100 per unit yields 2 units.
      return maxBase / per;
    }
    return Integer.MAX_VALUE;
  }

  /** Produces up to {@code amount} cryo source fluid, paying its source cost unless simulated. */
  private static FluidStack extractCryoSource(GolemNetwork net, int amount, boolean simulate) {
    // Clamps to int even when available is the unbounded value.
    int n = (int) Math.min(amount, cryoSourceAvailable(net));
    long per = GolemConfig.CRYO_SOURCE_COST.get();
    // Keep the total cost within int range when it has to be paid.
    if (per > 0L && net.sourceDiscountPercent() < 100 && SourceHelper.sourceRequired() && !net.hasInfiniteSource()) {
      // Caps n so the per-unit cost times n stays within int range.
      n = (int) Math.min(n, Integer.MAX_VALUE / per);
    }
    if (n <= 0) return FluidStack.EMPTY;
    // A failed payment returns nothing, so fluid is only produced once its cost is taken.
    if (!simulate && !consumeSource(net, (int) CryoSource.cost(n))) return FluidStack.EMPTY;
    return CryoSource.stack(n);
  }

  static boolean hasSource(GolemNetwork net, int amount) {
    if (amount <= 0 || !SourceHelper.sourceRequired() || net.hasInfiniteSource()) return true;
    int discount = net.sourceDiscountPercent();
    // Compares the discounted amount, not the raw one, against supply.
    int needed = net.sourceDiscount().previewDrain(amount, discount);
    return availableSource(net) >= needed;
  }

  /** Drains {@code amount} units (after discount) across all unique supplier leaves, skipping
   *  already-walked leaves so a supplier listed twice can't double-charge, then charges the discount
   *  meter. Returns false when the supply falls short. */
  static boolean consumeSource(GolemNetwork net, int amount) {
    if (amount <= 0 || !SourceHelper.sourceRequired() || net.hasInfiniteSource()) return true;
    int discount = net.sourceDiscountPercent();
    SourceDiscount meter = net.sourceDiscount();
    int needed = meter.previewDrain(amount, discount);
    // Checking the whole amount first avoids a partial drain when supply is short.
    if (availableSource(net) < needed) return false;

    int left = needed;
    Set<SourceHelper.Supplier> visited = new LinkedHashSet<>();
    for (SourceHelper.Supplier s : net.sources) {
      if (left <= 0) break;
      // The visited set is shared across sources, so each leaf is drained at most once.
      left -= s.drainUnique(left, visited);
    }
    if (left > 0) return false; // supply came up short

    // Mark the core changed when the meter's credit changed, so it gets saved.
    int creditBefore = meter.creditHundredths();
    // The meter is charged only after the drain fully succeeded.
    meter.charge(amount, discount);
    if (net.core != null && meter.creditHundredths() != creditBefore) net.core.setChanged();
    return true;
  }

}
