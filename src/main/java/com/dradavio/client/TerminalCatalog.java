/*
 * Builds the filtered, sorted rows the terminal screen lists, from the menu's client entries and
 * its info payload. The view settings (sort, reverse, view mode, craftable filter, last search)
 * are static, so every instance shares them and they outlive any one instance. Rows change only
 * through ensureBuilt, which rebuilds when the catalog is marked dirty or menu.clientVersion
 * differs from the built one. A rebuild adds item rows first, then fluid rows that merge stored
 * fluids with craftable fluid ghosts, and sorts the whole list. Lowercased names, namespaces and
 * tooltip text are cached per ItemKey, across rebuilds.
 */
package com.dradavio.client;

import com.dradavio.config.GolemClientConfig;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.TerminalInfoPayload;
import com.dradavio.network.TerminalListPayload;
import com.dradavio.system.Gear;
import com.dradavio.system.ItemKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Client-side view model of the terminal listing: sort and view modes, search, and name/tooltip
 * caches. Rebuilt lazily when the menu snapshot's version changes or it is marked dirty.
 */
final class TerminalCatalog {
    /** Meta-cache size limit; both caches are cleared wholesale on overflow. */
    private static final int META_CACHE_LIMIT = 8192;

    enum SortMode {
        NAME, COUNT, MOD;

        /**
         * Wraps around, so MOD goes back to NAME.
         */
        SortMode next() {
            SortMode[] vals = values();
            return vals[(ordinal() + 1) % vals.length];
        }

        String langKey() {
            // For example COUNT gives "gui.golem_logix.sort.count".
            return "gui.golem_logix.sort." + name().toLowerCase(Locale.ROOT);
        }
    }

    enum ViewMode {
        ALL, ITEMS, FLUIDS;

        /**
         * ALL shows items and fluids, ITEMS hides fluids, FLUIDS hides items; the cycle wraps from
         * FLUIDS to ALL.
         */
        ViewMode next() {
            ViewMode[] vals = values();
            return vals[(ordinal() + 1) % vals.length];
        }

        String langKey() {
            return "gui.golem_logix.view." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One listed entry. Item rows carry FluidStack.EMPTY. Fluid rows carry the craftable ghost, or
     * ItemStack.EMPTY, as stack, and the amount as count. name is lowercased and countText is
     * preformatted.
     */
    record Row(ItemStack stack,
               long count,
               boolean craftable,
               FluidStack fluid,
               String name,
               String namespace,
               String countText,
               boolean gear) {
        boolean isFluid() {
            return !fluid.isEmpty();
        }

        /**
         * Fluids count in buckets so the COUNT sort compares them on the item scale; 2500 mB gives
         * 2.5.
         */
        double units() {
            return isFluid() ? fluid.getAmount() / 1000D : count;
        }
    }

    private record ItemMeta(String lowerName, String namespace, boolean gear) {
    }

    /**
     * Static view settings shared by every catalog; the toggles below only flip them, and a
     * rebuild is needed before the rows reflect the change.
     */
    private static SortMode sortMode = SortMode.NAME;
    private static boolean reverse = false;
    private static ViewMode viewMode = ViewMode.ALL;
    private static boolean craftableOnly = false;
    private static String lastSearch = "";

    static SortMode sortMode() {
        return sortMode;
    }

    static void cycleSort() {
        sortMode = sortMode.next();
    }

    static boolean reverse() {
        return reverse;
    }

    static void toggleReverse() {
        reverse = !reverse;
    }

    static ViewMode viewMode() {
        return viewMode;
    }

    static void cycleView() {
        viewMode = viewMode.next();
    }

    static boolean craftableOnly() {
        return craftableOnly;
    }

    static void toggleCraftableOnly() {
        craftableOnly = !craftableOnly;
    }

    static String lastSearch() {
        return lastSearch;
    }

    static void setLastSearch(String s) {
        lastSearch = s;
    }

    /** Client-only preference: an unloaded config reads as the default instead of throwing. */
    static GolemClientConfig.JeiSync jeiSync() {
        try {
            // Reading the value throws IllegalStateException before the client config loads, so
            // TWO_WAY stands in.
            return GolemClientConfig.JEI_SYNC.get();
        } catch (IllegalStateException notLoaded) {
            return GolemClientConfig.JeiSync.TWO_WAY;
        }
    }

    static GolemClientConfig.TerminalSize sizeMode() {
        try {
            // Falls back to NORMAL when the config is not loaded yet.
            return GolemClientConfig.TERMINAL_SIZE.get();
        } catch (IllegalStateException notLoaded) {
            return GolemClientConfig.TerminalSize.NORMAL;
        }
    }

    /** Stores and saves the setting; does nothing if the config isn't loaded. */
    static void setJeiSync(GolemClientConfig.JeiSync mode) {
        try {
            // set changes the value in memory and save writes it to the config file.
            GolemClientConfig.JEI_SYNC.set(mode);
            GolemClientConfig.JEI_SYNC.save();
        } catch (IllegalStateException notLoaded) {
            // config not loaded - nothing to persist to
        }
    }

    static void setSizeMode(GolemClientConfig.TerminalSize mode) {
        try {
            GolemClientConfig.TERMINAL_SIZE.set(mode);
            GolemClientConfig.TERMINAL_SIZE.save();
        } catch (IllegalStateException notLoaded) {
            // config not loaded - nothing to persist to
        }
    }

    private int builtVersion = -1;
    /**
     * Starts dirty, so the first ensureBuilt always builds.
     */
    private boolean dirty = true;
    private final List<Row> rows = new ArrayList<>();
    private final Map<ItemKey, ItemMeta> metaCache = new HashMap<>();
    private final Map<ItemKey, String> tooltipCache = new HashMap<>();

    void markDirty() {
        dirty = true;
    }

    /**
     * Does not mark the catalog dirty; existing rows keep their names until the next rebuild.
     */
    void clearCaches() {
        metaCache.clear();
        tooltipCache.clear();
    }

    int size() {
        return rows.size();
    }

    Row get(int idx) {
        return rows.get(idx);
    }

    /** Rebuilds the rows if stale; returns {@code true} when a rebuild happened. */
    boolean ensureBuilt(TerminalMenu menu, String rawQuery, Minecraft mc) {
        // A different rawQuery alone does not trigger a rebuild, so callers must call markDirty
        // when the search or the modes change.
        if (!dirty && builtVersion == menu.clientVersion) {
            return false;
        }
        rebuild(menu, rawQuery, mc);
        return true;
    }

    /** First row whose name contains {@code part} (lowercased); -1 when nothing matches. */
    int indexOfName(TerminalMenu menu, String rawQuery, Minecraft mc, String part) {
        ensureBuilt(menu, rawQuery, mc);
        String q = part.toLowerCase(Locale.ROOT);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).name().contains(q)) return i;
        }
        return -1;
    }

    private ItemMeta metaOf(ItemKey key, ItemStack stack) {
        // The size is checked before inserting, so the cache can reach 8193 entries before the
        // next call clears both caches.
        if (metaCache.size() > META_CACHE_LIMIT) {
            metaCache.clear();
            tooltipCache.clear();
        }
        // Name, namespace and gear flag are computed only the first time a key is seen and reused
        // after that.
        return metaCache.computeIfAbsent(key, k -> new ItemMeta(
                stack.getHoverName().getString().toLowerCase(Locale.ROOT),
                BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace(),
                Gear.is(stack)));
    }

    /** Lowercased tooltip text, cached per key, for {@code #} searches. */
    private String tooltipTextOf(ItemKey key, ItemStack stack, Minecraft mc) {
        // Each tooltip line is lowercased and ends in a newline. The text is built only when a #
        // search first reaches that key.
        return tooltipCache.computeIfAbsent(key, k -> {
            StringBuilder sb = new StringBuilder();
            for (Component line : Screen.getTooltipFromItem(mc, stack)) {
                sb.append(line.getString().toLowerCase(Locale.ROOT)).append('\n');
            }
            return sb.toString();
        });
    }

    private void rebuild(TerminalMenu menu, String rawQuery, Minecraft mc) {
        // Records the version before building, so the next ensureBuilt with the same version skips
        // the rebuild.
        dirty = false;
        builtVersion = menu.clientVersion;
        rows.clear();
        // A null query counts as empty, which matches everything.
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        // Count text shown for craftable rows with nothing stored.
        String craftShort = Component.translatable("gui.golem_logix.craft_short").getString();

        // Fluid ghost entries are not item rows; craftable ones are collected to be merged
        // with the stored fluid list from the info payload.
        TerminalInfoPayload info = menu.clientInfo;
        boolean showItems = viewMode != ViewMode.FLUIDS;
        // Fluids also stay hidden when no info payload has arrived. In that case craftFluids is
        // null and fluid ghosts are skipped without being collected.
        boolean showFluids = viewMode != ViewMode.ITEMS && info != null;
        List<ItemStack> craftFluids = showFluids ? new ArrayList<>() : null;

        for (TerminalListPayload.Entry e : menu.clientEntries) {
            ItemStack keyStack = e.key();
            // Fluid ghosts never become item rows, even in ITEMS view.
            if (FluidGhostItem.is(keyStack)) {
                if (craftFluids != null && e.craftable()) craftFluids.add(keyStack);
                continue;
            }
            // Reads as !showItems || (craftableOnly && !e.craftable()).
            if (!showItems || craftableOnly && !e.craftable()) continue;
            ItemKey key = ItemKey.of(keyStack);
            ItemMeta meta = metaOf(key, keyStack);
            if (!matchesItem(key, keyStack, meta, query, mc)) continue;
            // A count of 0 can only come from a craftable-only entry, so it shows the craft label.
            String countText = e.count() > 0 ? GolemGui.formatCount(e.count()) : craftShort;
            rows.add(new Row(keyStack, e.count(), e.craftable(), FluidStack.EMPTY,
                    meta.lowerName(), meta.namespace(), countText, meta.gear()));
        }
        if (showFluids) appendFluids(info.fluids(), craftFluids, query, craftShort);

        Comparator<Row> byName = Comparator.comparing(Row::name);
        Comparator<Row> cmp = switch (sortMode) {
            case NAME -> byName;
            // Largest amount first, then by name A to Z. reverse flips the whole comparator,
            // including the tie-break on name.
            case COUNT -> Comparator.comparingDouble(Row::units).reversed().thenComparing(byName);
            case MOD -> Comparator.comparing(Row::namespace).thenComparing(byName);
        };
        rows.sort(reverse ? cmp.reversed() : cmp);
    }

    /** Merge stored fluids with craftable fluid ghosts into one row per fluid, matched by
     *  fluid and components. */
    private void appendFluids(List<FluidStack> storedFluids, List<ItemStack> craftFluids,
                              String query, String craftShort) {
        for (FluidStack f : storedFluids) {
            if (f.isEmpty()) continue;
            ItemStack ghost = ItemStack.EMPTY;
            // The first ghost with the same fluid and components is removed from the list, so it
            // is paired once and never listed again in the second loop.
            for (int i = 0; i < craftFluids.size(); i++) {
                if (FluidStack.isSameFluidSameComponents(FluidGhostItem.fluid(craftFluids.get(i)), f)) {
                    ghost = craftFluids.remove(i);
                    break;
                }
            }
            // The craftable filter drops stored fluids that have no ghost.
            if (craftableOnly && ghost.isEmpty()) continue;
            String name = f.getHoverName().getString().toLowerCase(Locale.ROOT);
            String ns = BuiltInRegistries.FLUID.getKey(f.getFluid()).getNamespace();
            if (!matchesFluid(name, ns, query)) continue;
            // FLUIDS view shows the raw amount; mixed views show buckets through formatBuckets.
            String countText = viewMode == ViewMode.FLUIDS
                    ? GolemGui.formatCount(f.getAmount())
                    : GolemGui.formatBuckets(f.getAmount());
            rows.add(new Row(ghost, f.getAmount(), !ghost.isEmpty(), f,
                    name, ns, countText, false));
        }
        // What's left in craftFluids are craftable fluids with nothing stored yet.
        for (ItemStack ghost : craftFluids) {
            FluidStack f = FluidGhostItem.fluid(ghost);
            if (f.isEmpty()) continue;
            String name = f.getHoverName().getString().toLowerCase(Locale.ROOT);
            String ns = BuiltInRegistries.FLUID.getKey(f.getFluid()).getNamespace();
            if (!matchesFluid(name, ns, query)) continue;
            // The amount is set to 1 rather than 0 because a FluidStack with amount 0 is empty,
            // and isFluid would then be false. units therefore reads 0.001 while count stays 0.
            rows.add(new Row(ghost, 0, true, f.copyWithAmount(1),
                    name, ns, craftShort, false));
        }
    }

    private static boolean matchesFluid(String name, String namespace, String query) {
        if (query.isEmpty()) return true;
        // "@mine" matches any namespace containing "mine", such as minecraft.
        if (query.startsWith("@")) return namespace.contains(query.substring(1));
        if (query.startsWith("#")) return false; // tooltip search applies to items only
        return name.contains(query);
    }

    private boolean matchesItem(ItemKey key, ItemStack stack, ItemMeta meta, String query, Minecraft mc) {
        if (query.isEmpty()) return true;
        if (query.startsWith("@")) return meta.namespace().contains(query.substring(1));
        // The tooltip text is built and cached only when a # query actually reaches this item.
        if (query.startsWith("#")) return tooltipTextOf(key, stack, mc).contains(query.substring(1));
        return meta.lowerName().contains(query);
    }
}
