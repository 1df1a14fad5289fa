package com.dradavio.system;

import com.dradavio.blockentity.CreativeSourceJarBlockEntity;
import com.dradavio.blockentity.CryoJarBlockEntity;
import com.dradavio.blockentity.EternalFrostResonatorBlockEntity;
import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.blocks.SnowPipeBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModTags;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.conditions.ICondition;

/**
 * Source provider gates and source transfer. All Ars Nouveau access goes through
 * reflection behind a Class.forName gate so the mod loads cleanly when Ars Nouveau
 * is absent.
 */
public class SourceHelper {

    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Set last inside initArsNouveau, after every method lookup has succeeded, so a non-null value
     * means all six reflected methods below are usable.
     */
    private static Class<?> sourceTileClass = null;
    private static Method getSourceMethod = null;
    private static Method getMaxSourceMethod = null;
    private static Method removeSourceMethod = null;
    private static Method addSourceMethod = null;
    private static Method canProvideMethod = null;
    private static Method canAcceptMethod = null;

    /**
     * Volatile so the unsynchronized first check in initArsNouveau sees the fields written inside
     * the lock once this flag reads true.
     */
    private static volatile boolean checkedArsNouveau = false;

    /**
     * Memoizes, per runtime class, whether a tile class overrides the Ars two-arg
     * add/removeSource methods.
     */
    private record TileCaps(boolean overridesRemove, boolean overridesAdd) {}

    /**
     * ClassValue caches one TileCaps per tile class, so the reflective getMethod lookup runs once
     * per class rather than on every available, drain or fill call.
     */
    private static final ClassValue<TileCaps> TILE_CAPS = new ClassValue<TileCaps>() {
        @Override
        protected TileCaps computeValue(Class<?> type) {
            return new TileCaps(
                overrides2Arg(type, "removeSource"),
                overrides2Arg(type, "addSource"));
        }
    };

    /**
     * True when the public two-arg method resolved on the tile class is declared somewhere other
     * than ISourceTile itself. Returns false before initArsNouveau has found the interface, or on
     * any lookup failure.
     */
    private static boolean overrides2Arg(Class<?> type, String name) {
        if (sourceTileClass == null) return false;
        try {
            return type.getMethod(name, int.class, boolean.class)
                .getDeclaringClass() != sourceTileClass;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void initArsNouveau() {
        if (checkedArsNouveau) return;
        // Double-checked locking: the second read under the lock stops two threads from both
        // running the reflection setup.
        synchronized (SourceHelper.class) {
            if (checkedArsNouveau) return;

            try {
                Class<?> cls = Class.forName("com.hollingsworth.arsnouveau.api.source.ISourceTile");
                getSourceMethod    = cls.getMethod("getSource");
                getMaxSourceMethod = cls.getMethod("getMaxSource");
                removeSourceMethod = cls.getMethod("removeSource", int.class, boolean.class);
                addSourceMethod    = cls.getMethod("addSource", int.class, boolean.class);
                canProvideMethod   = cls.getMethod("canProvideSource");
                canAcceptMethod    = cls.getMethod("canAcceptSource");
                sourceTileClass    = cls;
            } catch (Throwable ignored) {
                sourceTileClass = null;
            }

            // Set even on failure, so a missing Ars Nouveau is probed only once.
            checkedArsNouveau = true;
        }
    }

    // ---- Per-source presence -----------------------------------------------------------
    // A source provider is usable only when its mod is installed and its config toggle is on.
    public static boolean arsNouveauLoaded()  { return ModList.get().isLoaded("ars_nouveau"); }
    public static boolean thaumaturgeLoaded() { return ModList.get().isLoaded("thaumaturge"); }
    public static boolean occultismLoaded()   { return ModList.get().isLoaded("occultism"); }

    /**
     * Whether distillation fuel is obtainable: Neovitae is loaded, or the
     * {@link ModTags#CRYO_DISTILLABLE} fluid tag has entries (checked in the given
     * condition context when there is one, then in the fluid registry).
     *
     * <p>Not gated by {@link #distillationConfigEnabled()}.
     */
    public static boolean distillationAvailable() {
        return distillationAvailable(null);
    }

    public static boolean distillationAvailable(@Nullable ICondition.IContext context) {
        if (ModList.get().isLoaded("neovitae")) return true;
        if (context != null && !context.getTag(ModTags.CRYO_DISTILLABLE).isEmpty()) return true;
        // Falls back to the registry tag when no condition context is given or the context's tag
        // is empty; an absent tag counts as unavailable.
        return BuiltInRegistries.FLUID.get(ModTags.CRYO_DISTILLABLE)
            .map(t -> t.size() > 0).orElse(false);
    }

    // Config toggles. When the config is not yet loaded they default to true.
    public static boolean arsNouveauConfigEnabled() {
        // Reads true before the config spec is loaded, so checks made during early loading treat
        // the provider as toggled on.
        return !GolemConfig.SPEC.isLoaded() || GolemConfig.SOURCE_ARS_NOUVEAU.get();
    }

    public static boolean distillationConfigEnabled() {
        return !GolemConfig.SPEC.isLoaded() || GolemConfig.SOURCE_DISTILLATION.get();
    }

    public static boolean thaumaturgeConfigEnabled() {
        return !GolemConfig.SPEC.isLoaded() || GolemConfig.SOURCE_THAUMATURGE.get();
    }

    public static boolean occultismConfigEnabled() {
        return !GolemConfig.SPEC.isLoaded() || GolemConfig.SOURCE_OCCULTISM.get();
    }

    /**
     * AUTO is used until the config is loaded.
     */
    public static SourceProviderPolicy.CryoPumpMode cryoPumpConfigMode() {
        return GolemConfig.SPEC.isLoaded()
            ? GolemConfig.SOURCE_CRYO_PUMP.get()
            : SourceProviderPolicy.CryoPumpMode.AUTO;
    }

    public static boolean resolveCryoPumpEnabled(SourceProviderPolicy.CryoPumpMode mode,
                                                 boolean arsEnabled,
                                                 boolean distillationEnabled,
                                                 boolean thaumaturgeEnabled,
                                                 boolean occultismEnabled) {
        return SourceProviderPolicy.isCryoPumpEnabled(
            mode, arsEnabled, distillationEnabled, thaumaturgeEnabled, occultismEnabled);
    }

    public static boolean resolveCryoSourceJarEnabled(boolean distillationEnabled,
                                                      boolean thaumaturgeEnabled,
                                                      boolean occultismEnabled,
                                                      boolean cryoPumpEnabled) {
        return SourceProviderPolicy.isCryoSourceJarEnabled(
            distillationEnabled, thaumaturgeEnabled, occultismEnabled, cryoPumpEnabled);
    }

    // Effective runtime gates: installed and toggled on.
    public static boolean arsNouveauEnabled()        { return arsNouveauLoaded()  && arsNouveauConfigEnabled(); }
    public static boolean thaumaturgeSourceEnabled() { return thaumaturgeLoaded() && thaumaturgeConfigEnabled(); }
    public static boolean occultismSourceEnabled()   { return occultismLoaded()   && occultismConfigEnabled(); }

    public static boolean distillationEnabled() {
        return distillationEnabled(null);
    }

    public static boolean distillationEnabled(@Nullable ICondition.IContext context) {
        return distillationConfigEnabled() && distillationAvailable(context);
    }

    /** True when at least one source fuel provider is installed and toggled on. */
    public static boolean hasSourceProviderMod() {
        return hasSourceProviderMod(null);
    }

    public static boolean hasSourceProviderMod(@Nullable ICondition.IContext context) {
        return arsNouveauEnabled()
            || distillationEnabled(context)
            || thaumaturgeSourceEnabled()
            || occultismSourceEnabled();
    }

    /**
     * Whether the cryo source pump is enabled.
     * AUTO means "only when no other source provider is enabled".
     */
    public static boolean cryoPumpEnabled() {
        return cryoPumpEnabled(null);
    }

    public static boolean cryoPumpEnabled(@Nullable ICondition.IContext context) {
        return resolveCryoPumpEnabled(
            cryoPumpConfigMode(),
            arsNouveauEnabled(),
            distillationEnabled(context),
            thaumaturgeSourceEnabled(),
            occultismSourceEnabled()
        );
    }

    /** Whether the shared cryo source jar is enabled. */
    public static boolean cryoSourceJarEnabled() {
        return cryoSourceJarEnabled(null);
    }

    public static boolean cryoSourceJarEnabled(@Nullable ICondition.IContext context) {
        return resolveCryoSourceJarEnabled(
            distillationEnabled(context),
            thaumaturgeSourceEnabled(),
            occultismSourceEnabled(),
            cryoPumpEnabled(context)
        );
    }

    /** Whether the require_source config option is on. */
    public static boolean sourceRequired() {
        // Unlike the toggles above, this has no isLoaded fallback and reads the config value
        // directly.
        return GolemConfig.REQUIRE_SOURCE.get();
    }

    /** One source provider: drains pull from it, fills push into it. */
    public interface Supplier {
        /** True for an unlimited source (a creative source jar). */
        boolean infinite();

        /** Source currently available. */
        int available();

        /** Draw up to {@code amount}, returning how much was supplied. */
        int drain(int amount);

        /** Push source into this provider, returning how much was accepted; by default nothing. */
        default int fill(int amount, boolean simulate) {
            return 0;
        }

        /** Adds the leaf suppliers this supplier stands for; by default itself. */
        default void collectLeafSuppliers(Set<Supplier> out) {
            out.add(this);
        }

        /** Draw at most once per supplier within one {@code visited} set. */
        default int drainUnique(int amount, Set<Supplier> visited) {
            // A zero or negative amount, or a supplier already in visited, draws nothing. Adding
            // to visited first means the supplier is marked even when its drain returns 0.
            if (amount <= 0 || !visited.add(this)) return 0;
            return drain(amount);
        }
    }

    /** The creative supplier. Stateless, so one shared instance is used. */
    private static final class InfiniteSupplier implements Supplier {
        @Override public boolean infinite() { return true; }
        /**
         * Reports Integer.MAX_VALUE and hands back any requested amount without tracking a
         * balance.
         */
        @Override public int available() { return Integer.MAX_VALUE; }
        @Override public int drain(int amount) { return amount; }
    }

    private static final InfiniteSupplier INFINITE = new InfiniteSupplier();

    /**
     * Ars Nouveau source tile, driven through the reflected ISourceTile methods
     * resolved in {@link #initArsNouveau()}. Fills go through {@link #fillAt} at the
     * tile's position. Equality is by tile.
     */
    private static final class ArsSupplier implements Supplier {
        private final BlockEntity be;

        private ArsSupplier(BlockEntity be) {
            this.be = be;
        }

        @Override public boolean infinite() { return false; }

        @Override
        public int available() {
            if (!arsNouveauConfigEnabled() || be.isRemoved()) return 0;
            try {
                if (!(boolean) canProvideMethod.invoke(be)) return 0;
                // A tile that overrides removeSource is asked through a simulated removal of
                // Integer.MAX_VALUE, so its own rules decide what it can give. Other tiles report
                // their raw getSource value.
                if (TILE_CAPS.get(be.getClass()).overridesRemove()) {
                    return Math.max(0, (int) removeSourceMethod.invoke(be, Integer.MAX_VALUE, true));
                }
                return Math.max(0, (int) getSourceMethod.invoke(be));
            } catch (Throwable t) {
                return 0;
            }
        }

        @Override
        public int drain(int amount) {
            if (!arsNouveauConfigEnabled() || be.isRemoved() || amount <= 0) return 0;
            // Capped by available(), so the drain never asks for more than the tile reports it can
            // provide.
            int take = Math.min(amount, available());
            if (take <= 0) return 0;
            try {
                if (TILE_CAPS.get(be.getClass()).overridesRemove()) {
                    // An overriding tile returns its own removed amount, and the result is clamped
                    // to the range 0 to take.
                    return Math.max(0, Math.min(take, (int) removeSourceMethod.invoke(be, take, false)));
                }

                // For non-overriding tiles the amount actually removed is measured as before minus
                // after. For example, before 500, take 200 and after 320 report 180, not 200.
                int before = (int) getSourceMethod.invoke(be);
                removeSourceMethod.invoke(be, take, false);
                int after = (int) getSourceMethod.invoke(be);
                return Math.max(0, Math.min(take, before - after));
            } catch (Throwable t) {
                return 0;
            }
        }

        @Override
        public int fill(int amount, boolean simulate) {
            // Delegates to fillAt so Ars tiles and cryo jars share one acceptance path.
            if (amount <= 0 || be.isRemoved() || be.getLevel() == null) return 0;
            return fillAt(be.getLevel(), be.getBlockPos(), amount, simulate);
        }

        // Identity by tile so suppliers over one tile compare equal.
        @Override public boolean equals(Object o) { return this == o || o instanceof ArsSupplier other && be == other.be; }
        /**
         * Identity hash of the tile, consistent with equals comparing the tile by reference.
         */
        @Override public int hashCode() { return System.identityHashCode(be); }
    }

    /**
     * The supplier for a block entity, or null when it provides none. Cryo jars resolve
     * to their owner, the creative jar is the shared infinite supplier, and Ars source
     * tiles are reached through reflection.
     */
    public static Supplier asSupplier(BlockEntity be) {
        if (be instanceof CreativeSourceJarBlockEntity) return INFINITE;
        // Joined cryo jars all map to their owner, so draining any one of them draws from the
        // shared store. This may be null.
        if (be instanceof CryoJarBlockEntity jar) return jar.owner();
        // The resonator is excluded before the Ars check, so it never acts as a supplier even if
        // it implements ISourceTile.
        if (be instanceof EternalFrostResonatorBlockEntity) return null;
        if (arsNouveauConfigEnabled()) {
            initArsNouveau();
            if (sourceTileClass != null && sourceTileClass.isInstance(be)) return new ArsSupplier(be);
        }
        return null;
    }

    /**
     * Drain up to {@code amount} from suppliers adjacent to {@code region}, once per owner
     * (one tile next to several region blocks is counted a single time). A creative
     * supplier covers the whole draw. Returns the units actually gathered.
     */
    public static int drainAround(Level level, Collection<BlockPos> region, int amount) {
        // With at most one cell, no neighbour can be inside the region, so the lookup set is
        // skipped.
        Set<BlockPos> inside = region.size() <= 1 ? null : new HashSet<>(region);
        Set<BlockEntity> seen = new HashSet<>();
        int taken = 0;
        for (BlockPos cell : region) {
            for (Direction dir : DIRECTIONS) {
                BlockPos p = cell.relative(dir);
                if (inside != null && inside.contains(p)) continue; // a region block is not its own source
                if (!level.isLoaded(p)) continue; // must not force-load
                BlockEntity be = level.getBlockEntity(p);
                // Keyed by owner, so a multi-jar store touching several region cells is drained
                // only once.
                if (be == null || !seen.add(owner(be))) continue;
                Supplier s = asSupplier(be);
                if (s == null) continue;
                // Returns the full amount without draining anything.
                if (s.infinite()) return amount; // creative supplier: the whole draw is covered
                taken += s.drain(amount - taken);
                if (taken >= amount) return taken;
            }
        }
        return taken;
    }

    /** The block entity standing for {@code be}: a cryo jar's owner, or the tile itself. */
    public static BlockEntity owner(BlockEntity be) {
        if (be instanceof CryoJarBlockEntity jar) {
            BlockEntity o = jar.owner();
            return o == null ? be : o;
        }
        return be;
    }

    /** Fill the source acceptor at one position, returning units accepted. */
    private static int fillAt(Level level, BlockPos p, int amount, boolean simulate) {
        // An unloaded position is never read, so filling never force-loads a chunk.
        if (amount <= 0 || !level.isLoaded(p)) return 0;
        BlockEntity be = level.getBlockEntity(p);
        if (be instanceof CryoJarBlockEntity jar) return jar.fill(amount, simulate);

        if (!arsNouveauConfigEnabled()) return 0;
        initArsNouveau();
        if (be == null || be.isRemoved() || sourceTileClass == null || !sourceTileClass.isInstance(be)) return 0;
        try {
            if (!(boolean) canAcceptMethod.invoke(be)) return 0;
            if (TILE_CAPS.get(be.getClass()).overridesAdd()) {
                // An overriding tile decides its own acceptance, including simulation, and its
                // reply is clamped to the range 0 to amount.
                return Math.max(0, Math.min(amount, (int) addSourceMethod.invoke(be, amount, simulate)));
            }

            int max = (int) getMaxSourceMethod.invoke(be);
            int cur = (int) getSourceMethod.invoke(be);
            // Accepts only up to the free capacity. For example, max 1000, cur 900 and amount 250
            // give add 100.
            int add = Math.max(0, Math.min(amount, max - cur));
            if (add <= 0 || simulate) return add;
            addSourceMethod.invoke(be, add, false);

            int after = (int) getSourceMethod.invoke(be);
            // The amount accepted is measured from the change in source rather than trusted from
            // the request.
            int actual = Math.max(0, Math.min(add, after - cur));
            return actual;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Fill source acceptors around {@code pos}. */
    public static int pushSourceToNeighbours(Level level, BlockPos pos, int amount) {
        return fillAround(level, List.of(pos), amount, false);
    }

    /**
     * Fill source acceptors adjacent to {@code region}, once per owner.
     * Returns the units placed.
     */
    public static int fillAround(Level level, Collection<BlockPos> region, int amount, boolean simulate) {
        Set<BlockPos> inside = region.size() <= 1 ? null : new HashSet<>(region);
        Set<BlockEntity> seen = new HashSet<>();
        int left = amount;
        for (BlockPos cell : region) {
            for (Direction dir : DIRECTIONS) {
                // Checked before each neighbour, so the walk stops as soon as the amount is
                // placed, and a non-positive amount places nothing.
                if (left <= 0) return amount - left;
                BlockPos p = cell.relative(dir);
                if (inside != null && inside.contains(p)) continue;
                if (!level.isLoaded(p)) continue;
                BlockEntity be = level.getBlockEntity(p);
                if (be == null || !seen.add(owner(be))) continue;
                left -= fillAt(level, p, left, simulate);
            }
        }
        return amount - left;
    }

    /**
     * Source extraction around a region plus the networks adjacent to it. Drains the
     * adjacent suppliers first, then the suppliers of the adjacent networks.
     */
    public static int drainAroundAndNetworks(Level level, Collection<BlockPos> region, int amount) {
        if (amount <= 0) return 0;
        int taken = drainAround(level, region, amount);
        if (taken >= amount) return taken;
        Set<GolemNetwork> nets = adjacentNetworks(level, region);
        if (nets.isEmpty()) return taken;
        // Shared across networks so a supplier reachable through several of them is drained once.
        Set<Supplier> visited = new LinkedHashSet<>();
        for (GolemNetwork net : nets) {
            // Checked per network because earlier networks may already have covered the draw.
            if (taken >= amount) return taken;
            // A network with an infinite source covers the whole draw.
            if (net.hasInfiniteSource()) return amount;
            // An online core with a source discount may cover the remainder itself.
            if (net.hasCore() && net.isOnline()
                    && net.sourceDiscountPercent() > 0
                    && net.consumeSource(amount - taken)) return amount;
            for (Supplier s : net.sources()) {
                if (taken >= amount) return taken;
                taken += s.drainUnique(amount - taken, visited);
            }
        }
        return taken;
    }

    /**
     * Source ingestion around a region plus the networks adjacent to it. Fills the
     * adjacent acceptors first, then the networks' joined cryo jars, then their other
     * sources, skipping owners that are already adjacent. Returns the units placed.
     */
    public static int fillAroundAndNetworks(Level level, Collection<BlockPos> region, int amount, boolean simulate) {
        if (amount <= 0) return 0;
        int put = fillAround(level, region, amount, simulate);
        if (put >= amount) return put;
        Set<GolemNetwork> nets = adjacentNetworks(level, region);
        if (nets.isEmpty()) return put;
        // Computed separately from fillAround because this set is needed again to exclude owners
        // already filled above.
        Set<BlockPos> inside = region.size() <= 1 ? null : new HashSet<>(region);
        Set<Object> nearOwners = collectAdjacentOwners(level, region, inside);
        List<Supplier> joinedTargets = null, otherTargets = null;
        Set<Object> seenFar = new HashSet<>();
        for (GolemNetwork net : nets) {
            for (CryoJarBlockEntity jar : net.joinedJars()) {
                CryoJarBlockEntity owner = jar.owner();
                // Skips owners already offered the fill as neighbours, and skips owners already
                // queued through another network.
                if (owner == null || nearOwners.contains(owner) || !seenFar.add(owner)) continue;
                if (joinedTargets == null) joinedTargets = new ArrayList<>();
                joinedTargets.add(owner);
            }
            for (Supplier s : net.sources()) {
                // Suppliers that are block entities are keyed by owner, matching nearOwners and
                // the joined-jar keys. Ars suppliers are keyed by their tile, and other suppliers
                // by themselves.
                Object key = s instanceof BlockEntity be ? owner(be)
                    : s instanceof ArsSupplier ars ? ars.be : s;
                if (nearOwners.contains(key) || !seenFar.add(key)) continue;
                if (otherTargets == null) otherTargets = new ArrayList<>();
                otherTargets.add(s);
            }
        }
        // Joined cryo jars are filled before the other sources, and each stage receives only what
        // the previous stage left.
        put += fillTargets(joinedTargets, amount - put, simulate);
        put += fillTargets(otherTargets, amount - put, simulate);
        return put;
    }

    private static int fillTargets(@Nullable List<Supplier> targets, int left, boolean simulate) {
        if (targets == null || left <= 0) return 0;
        int put = 0;
        for (Supplier target : targets) {
            if (put >= left) break;
            put += target.fill(left - put, simulate);
        }
        return put;
    }

    // ---- Shared walks: adjacent networks and adjacent owners.
    private static Set<GolemNetwork> adjacentNetworks(Level level, Collection<BlockPos> region) {
        Set<BlockPos> inside = region.size() <= 1 ? null : new HashSet<>(region);
        // Identity set, so each network object is counted once.
        Set<GolemNetwork> nets = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BlockPos cell : region) {
            for (Direction d : DIRECTIONS) {
                BlockPos p = cell.relative(d);
                if (inside != null && inside.contains(p)) continue;
                if (!level.isLoaded(p)) continue;
                BlockState state = level.getBlockState(p);
                if (!(state.getBlock() instanceof GolemNode)) continue;
                // A snow pipe plugged on the face toward the region does not connect its network.
                if (state.getBlock() instanceof SnowPipeBlock
                        && PipeBlockEntity.plugged(level, p, d.getOpposite())) continue;
                // Several adjacent pipes of one network resolve to the same network object, so the
                // identity set keeps one entry.
                nets.add(GolemNetwork.get(level, p));
            }
        }
        return nets;
    }

    /**
     * inside may be null when the region has at most one cell; the walk then checks no membership.
     */
    private static Set<Object> collectAdjacentOwners(Level level, Collection<BlockPos> region, Set<BlockPos> inside) {
        Set<Object> near = new HashSet<>();
        for (BlockPos cell : region) for (Direction d : DIRECTIONS) {
            BlockPos p = cell.relative(d);
            if (inside != null && inside.contains(p)) continue;
            if (!level.isLoaded(p)) continue;
            BlockEntity be = level.getBlockEntity(p);
            if (be != null) near.add(owner(be));
        }
        return near;
    }
}
