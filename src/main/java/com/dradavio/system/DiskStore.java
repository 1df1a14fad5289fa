/*
 * Keeps the contents of every disk in a map keyed by disk id and saves it as world data. get
 * resolves the store through the server's data storage once and caches it per server instance.
 * TYPE's default factory adopts the older separate file when no level data exists, and its codec
 * wraps load and save with registries taken from the current server. Each Disk's counters
 * (storedItems, gearItems, storedFluids) are derived from its items and fluids: load rebuilds
 * them, recount resyncs them, and DiskStorage keeps them current on each insert or extract.
 */
package com.dradavio.system;

import com.dradavio.DradaVioMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Server-side record of every disk's contents, keyed by the disk's
 * {@link com.dradavio.init.ModDataComponents#DISK_ID}. The disk stacks themselves keep
 * only their id and a stored count.
 */
public class DiskStore extends SavedData {
    public static final String NAME = "golem_logix_disks";

    /**
     * Mutable contents of one disk, edited in place by DiskStorage; its counters must stay equal
     * to what its items and fluids imply.
     */
    public static final class Disk {
        /**
         * Insertion order is kept, so items are listed and saved in the order they first arrived.
         */
        public final LinkedHashMap<ItemKey, Integer> items = new LinkedHashMap<>();
        public final List<FluidStack> fluids = new ArrayList<>();
        /**
         * Capacity units, not item count: the sum of count times Gear.cost, so 3 items of cost 1
         * plus 2 of cost 8 give 19, with gearItems at 2.
         */
        public long storedItems;
        public long storedFluids;
        /** Number of gear-priced items held. */
        public int gearItems;
        /** Bumps on every item change. */
        public long itemEpoch;

        /**
         * Looks only at contents, not counters; load and save both drop a disk for which this is
         * true.
         */
        public boolean isEmpty() {
            return items.isEmpty() && fluids.isEmpty();
        }

        /** Rebuilds each disk's derived counters from its items and bumps the item epochs. */
        static void recountAll(Iterable<Disk> disks) {
            for (Disk disk : disks) {
                long sum = 0;
                int gear = 0;
                // Same rule as load uses: each key adds count times cost, and only keys with a
                // cost above 1 count as gear.
                for (var e : disk.items.entrySet()) {
                    int c = e.getValue();
                    int cost = Gear.cost(e.getKey().stack());
                    // The long cast keeps a large count times a large cost from overflowing int
                    // before it is added.
                    sum += (long) c * cost;
                    if (cost > 1) gear += c;
                }
                disk.storedItems = sum;
                disk.gearItems = gear;
                disk.itemEpoch++;
            }
            // The global item epoch is bumped once per call, after all disks, even when there are
            // no disks.
            DiskStorage.markItemsMutated();
        }
    }

    /** The store last resolved for a server, so repeat lookups skip the data storage. */
    private record ServerCache(MinecraftServer server, DiskStore store) {}

    private final Map<UUID, Disk> disks = new HashMap<>();

    /**
     * Holding server and store in one record read through one volatile field means a reader never
     * pairs one server with another server's store.
     */
    private static volatile ServerCache serverCache;

    /**
     * The first function supplies the store when the level has no saved data; the second builds
     * the codec that turns the saved compound tag into a store and back.
     */
    private static final SavedDataType<DiskStore> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("golem_logix", "disks"),
            // Absent level data → adopt the older separate file if one exists.
            level -> fromLegacyFile(),
            // Codec built per call: item and fluid stacks need the registries.
            level -> {
                // Registries come from the current server when the codec is built, so a server
                // must be running at that point.
                HolderLookup.Provider registries = registries();
                return CompoundTag.CODEC.xmap(
                        tag -> load(tag, registries),
                        store -> store.save(new CompoundTag(), registries));
            });

    public static DiskStore get(MinecraftServer server) {
        ServerCache cached = serverCache;
        // Compared by identity, so a new server instance always re-resolves instead of reusing the
        // previous world's store.
        if (cached != null && cached.server() == server) {
            return cached.store();
        }
        // Either loads the saved data or, when none exists, calls the default factory, which is
        // fromLegacyFile.
        DiskStore store = server.getDataStorage().computeIfAbsent(TYPE);
        serverCache = new ServerCache(server, store);
        return store;
    }

    /** Clears the cached store so the next {@link #get} resolves it again. */
    static void forgetCachedServer() {
        serverCache = null;
    }

    /** Looked up from the current server at each call. */
    private static HolderLookup.Provider registries() {
        return ServerLifecycleHooks.getCurrentServer().registryAccess();
    }

    /** Reads the older {@code golem_logix_disks.dat} file, if one exists, into a store
     *  marked dirty; otherwise returns an empty store. */
    private static DiskStore fromLegacyFile() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no server, or no old file, the result is a fresh empty store.
        if (server != null) {
            Path old = server.getWorldPath(LevelResource.DATA).resolve("golem_logix_disks.dat");
            if (Files.isRegularFile(old)) {
                try {
                    CompoundTag root = NbtIo.readCompressed(old, NbtAccounter.unlimitedHeap());
                    DiskStore store = DiskStore.load(root.getCompoundOrEmpty("data"), server.registryAccess());
                    // Marked dirty so the adopted contents are written out under the new data type
                    // at the next save.
                    store.setDirty();
                    DradaVioMod.LOGGER.info("Golem Logix: moved {} disks from {}", store.disks.size(), old.getFileName());
                    return store;
                } catch (IOException | RuntimeException e) {
                    DradaVioMod.LOGGER.warn("Golem Logix: could not read the old disk file {}", old, e);
                }
            }
        }
        return new DiskStore();
    }

    public Disk getOrNull(UUID id) {
        return disks.get(id);
    }

    public Disk getOrCreate(UUID id) {
        // The lambda runs only for an id not yet present, so the allocation epoch bumps once per
        // new record, not on every lookup.
        return disks.computeIfAbsent(id, k -> {
            DiskStorage.markDiskAllocated();
            return new Disk();
        });
    }

    /** Resync derived counters. */
    public void recount() {
        Disk.recountAll(disks.values());
    }

    /**
     * Counters are rebuilt from the loaded entries rather than read from the tag. An entry with no
     * valid Id is skipped, and a repeated Id replaces the earlier one.
     */
    public static DiskStore load(CompoundTag tag, HolderLookup.Provider provider) {
        DiskStore store = new DiskStore();
        ListTag list = tag.getListOrEmpty("Disks");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            UUID id = t.read("Id", UUIDUtil.CODEC).orElse(null);
            if (id == null) continue;
            Disk disk = new Disk();
            ListTag items = t.getListOrEmpty("Items");
            for (int j = 0; j < items.size(); j++) {
                CompoundTag it = items.getCompoundOrEmpty(j);
                // A stack that fails to decode becomes EMPTY and is then skipped with its count.
                ItemStack stack = NbtBridge.loadItem(provider, it.getCompoundOrEmpty("Item"))
                        .orElse(ItemStack.EMPTY);
                int count = it.getIntOr("Count", 0);
                if (!stack.isEmpty() && count > 0) {
                    // Entries with equal keys are merged, so two saved lines of the same item give
                    // one key with the summed count.
                    disk.items.merge(ItemKey.of(stack), count, Integer::sum);
                    int cost = Gear.cost(stack);
                    disk.storedItems += (long) count * cost;
                    if (cost > 1) disk.gearItems += count;
                }
            }
            ListTag fluids = t.getListOrEmpty("Fluids");
            for (int j = 0; j < fluids.size(); j++) {
                // Fluids are appended as read, not merged, so duplicate fluid entries stay
                // separate in the list.
                NbtBridge.loadFluid(provider, fluids.getCompoundOrEmpty(j)).ifPresent(f -> {
                    if (!f.isEmpty()) {
                        disk.fluids.add(f);
                        disk.storedFluids += f.getAmount();
                    }
                });
            }
            if (!disk.isEmpty()) store.disks.put(id, disk);
            // Empty disks are not kept.
        }
        return store;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        RegistryOps<Tag> ops = provider.createSerializationContext(NbtOps.INSTANCE);
        ListTag list = new ListTag();
        // Entries whose disk is empty are skipped; an entry is written with its Id plus separate
        // Items and Fluids lists.
        for (var e : disks.entrySet()) {
            Disk disk = e.getValue();
            if (disk.isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.store("Id", UUIDUtil.CODEC, e.getKey());
            ListTag items = new ListTag();
            for (var it : disk.items.entrySet()) {
                try {
                    // Each key is encoded as a single stack and the real count goes in its own
                    // Count int, so counts above a stack's size limit survive.
                    ItemStack stack = it.getKey().toStack(1);
                    ItemStack.CODEC.encodeStart(ops, stack)
                            .resultOrPartial(err -> DradaVioMod.LOGGER.error(
                                    "Golem Logix: failed to save item {} on disk {}: {}", stack.getItem(), e.getKey(), err))
                            .ifPresent(encoded -> {
                                CompoundTag c = new CompoundTag();
                                c.put("Item", encoded);
                                c.putInt("Count", it.getValue());
                                items.add(c);
                            });
                } catch (RuntimeException ex) {
                    DradaVioMod.LOGGER.error("Golem Logix: failed to save item on disk {}", e.getKey(), ex);
                }
            }
            t.put("Items", items);
            ListTag fluids = new ListTag();
            for (FluidStack f : disk.fluids) {
                try {
                    FluidStack.CODEC.encodeStart(ops, f)
                            .resultOrPartial(err -> DradaVioMod.LOGGER.error(
                                    "Golem Logix: failed to save fluid {} on disk {}: {}", f.getFluid(), e.getKey(), err))
                            .ifPresent(fluids::add);
                } catch (RuntimeException ex) {
                    DradaVioMod.LOGGER.error("Golem Logix: failed to save fluid on disk {}", e.getKey(), ex);
                }
            }
            t.put("Fluids", fluids);
            list.add(t);
        }
        tag.put("Disks", list);
        return tag;
    }
}
