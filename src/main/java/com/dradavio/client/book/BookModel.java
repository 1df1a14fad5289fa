/*
 * Builds and caches the client-side book: get() reads the selected language, load() looks up the
 * matching JSON resource, and parse() turns it into ordered categories and entries, with every
 * entry also indexed by id. Each entry precomputes lowercase search text from all string values in
 * its pages. Visibility is not fixed at load time: Entry.visible and pageVisible are evaluated on
 * each call against loaded mods, SourceHelper and ClientSecrets, and the static showAll flag
 * overrides both. stack converts icon ids from the JSON into ItemStacks and falls back to a
 * barrier for unresolvable ids.
 */
package com.dradavio.client.book;

import com.dradavio.DradaVioMod;
import com.dradavio.client.ClientSecrets;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.system.SourceHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Data of the in-game book: loaded from {@code assets/golem_logix/book/<lang>.json},
 * one file per language, falling back to en_us and ru_ru. {@link #get()} caches
 * the parsed book and re-parses it only when the selected language changes.
 */
public final class BookModel {
    public final String title;
    public final List<Category> categories = new ArrayList<>();
    /**
     * Keyed by entry id across all categories; a duplicate id replaces the earlier value but keeps
     * its first insertion position, while both entries remain in their category lists.
     */
    public final Map<String, Entry> byId = new LinkedHashMap<>();

    /** Last parsed book and the language it was parsed for. */
    private static BookModel cached;
    private static String cachedLang;

    private BookModel(String title) {
        this.title = title;
    }

    /** Snapshot matching the player's current language. Re-parsed only when that changes. */
    public static BookModel get() {
        String lang = Minecraft.getInstance().getLanguageManager().getSelected();
        // A null cache covers both the first call and a call after invalidate().
        if (cached == null || !lang.equals(cachedLang)) {
            cached = load(lang);
            cachedLang = lang;
        }
        return cached;
    }

    /**
     * Clearing both fields forces the next get() to re-read the resources even when the language
     * has not changed.
     */
    public static void invalidate() {
        cached = null;
        cachedLang = null;
    }

    /** When set, every entry and page is shown regardless of its conditions. */
    static boolean showAll;

    public static final class Category {
        public final String id;
        public final String title;
        public final String blurb;
        public final ItemStack icon;
        public final int color;
        public final List<Entry> entries = new ArrayList<>();

        Category(String id, String title, String blurb, ItemStack icon, int color) {
            this.id = id;
            this.title = title;
            this.blurb = blurb;
            this.icon = icon;
            this.color = color;
        }

        /**
         * True if at least one entry is visible, so a category with no entries is always hidden.
         */
        public boolean visible() {
            for (Entry e : entries) {
                if (e.visible()) return true;
            }
            return false;
        }
    }

    public static final class Entry {
        public final String id;
        public final String title;
        public final ItemStack icon;
        public final int x;
        public final int y;
        public final boolean gold;
        public final List<String> parents;
        public final List<JsonObject> pages;
        public final String secret;
        public final String requires;

        /**
         * Left non-final because parse assigns it after the Entry is constructed.
         */
        public Category category;
        /** Pre-lowercased title and body text, used for searching. */
        public final String lowerTitle;
        /**
         * Starts with the lowercased title, followed by each page string prefixed by a space; a
         * title "Pump" with a page {"text":"Cold"} gives "pump cold".
         */
        public final String searchText;

        Entry(String id, String title, ItemStack icon, int x, int y, boolean gold,
                List<String> parents, List<JsonObject> pages, String secret, String requires) {
            this.requires = requires;
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.x = x;
            this.y = y;
            this.gold = gold;
            this.parents = parents;
            this.pages = pages;
            this.secret = secret;
            this.lowerTitle = title.toLowerCase(Locale.ROOT);
            StringBuilder sb = new StringBuilder(lowerTitle);
            for (JsonObject p : pages) collectText(p, sb);
            this.searchText = sb.toString();
        }

        /** Hidden when none of the required mods is present or its secret is not yet unlocked. */
        public boolean visible() {
            if (showAll) return true;
            // "requires" is a "|"-separated list of mod ids; any one of them suffices
            if (!requires.isEmpty()) {
                boolean met = false;
                // Splits on a literal pipe, so "create|no_source_mod" is met if create is loaded
                // or the Cryo Pump is enabled; empty pieces from "a||b" are skipped below.
                for (String mod : requires.split("\\|")) {
                    if ("no_source_mod".equals(mod)) {
                        // met when the Cryo Pump is enabled
                        if (SourceHelper.cryoPumpEnabled()) {
                            met = true;
                            break;
                        }
                    } else if (!mod.isEmpty() && ModList.get().isLoaded(mod)) {
                        met = true;
                        break;
                    }
                }
                if (!met) return false;
            }
            // Reached only once any requires list is satisfied; an empty or unrecognised secret
            // leaves the entry visible.
            return switch (secret) {
                case "mind" -> ClientSecrets.mind();
                case "partial" -> ClientSecrets.any();
                case "full" -> ClientSecrets.all();
                default -> true;
            };
        }

        /** Flattens every string of a page into one lowercase blob. */
        private static void collectText(JsonElement e, StringBuilder sb) {
            // Only string values are collected; numbers, booleans and nulls are skipped, and
            // object keys are never added, only their values.
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                sb.append(' ').append(e.getAsString().toLowerCase(Locale.ROOT));
            } else if (e.isJsonArray()) {
                for (JsonElement x : e.getAsJsonArray()) collectText(x, sb);
            } else if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) {
                    collectText(kv.getValue(), sb);
                }
            }
        }
    }

    /**
     * Tries the candidates in order: a missing resource is skipped, and a read or parse failure is
     * logged before the next candidate is tried. If all fail, an empty book titled "Golem Logix"
     * is returned, and get() keeps it cached until the language changes or invalidate() is called.
     */
    private static BookModel load(String lang) {
        String[] candidates = { lang, "en_us", "ru_ru" };
        for (String code : candidates) {
            Identifier rl = Identifier.fromNamespaceAndPath("golem_logix", "book/" + code + ".json");
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(rl);
            if (res.isEmpty()) continue;
            try (BufferedReader reader = res.get().openAsReader()) {
                // Exceptions from parse, such as a missing required field, are caught here too, so
                // one malformed entry discards that whole language file.
                return parse(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception ex) {
                DradaVioMod.LOGGER.error("Failed to load book {}", rl, ex);
            }
        }
        return new BookModel("Golem Logix");
    }

    private static BookModel parse(JsonObject root) {
        BookModel book = new BookModel(root.has("title") ? root.get("title").getAsString() : "Golem Logix");
        for (JsonElement ce : root.getAsJsonArray("categories")) {
            JsonObject c = ce.getAsJsonObject();
            // Parsed as a Long so 8-digit hex still fits; the cast keeps the low 32 bits and alpha
            // is then forced opaque. "#38d9d6" gives 0x38D9D6, which becomes 0xFF38D9D6.
            int color = 0xFF000000 | (int) Long.parseLong(
                    c.has("color") ? c.get("color").getAsString().replace("#", "") : "38d9d6", 16);
            // id, title and icon are required on each category; blurb defaults to an empty string.
            Category cat = new Category(
                    c.get("id").getAsString(),
                    c.get("title").getAsString(),
                    c.has("blurb") ? c.get("blurb").getAsString() : "",
                    stack(c.get("icon").getAsString()), color);
            // Each entry needs id, title, icon, x, y and pages; parents, gold, secret and requires
            // are optional and default to empty, false and empty strings.
            for (JsonElement ee : c.getAsJsonArray("entries")) {
                JsonObject e = ee.getAsJsonObject();
                List<String> parents = new ArrayList<>();
                if (e.has("parents")) {
                    for (JsonElement p : e.getAsJsonArray("parents")) parents.add(p.getAsString());
                }
                List<JsonObject> pages = new ArrayList<>();
                for (JsonElement p : e.getAsJsonArray("pages")) pages.add(p.getAsJsonObject());
                Entry entry = new Entry(
                        e.get("id").getAsString(),
                        e.get("title").getAsString(),
                        stack(e.get("icon").getAsString()),
                        e.get("x").getAsInt(), e.get("y").getAsInt(),
                        e.has("gold") && e.get("gold").getAsBoolean(),
                        parents, pages,
                        e.has("secret") ? e.get("secret").getAsString() : "",
                        e.has("requires") ? e.get("requires").getAsString() : "");
                // Sets the back-reference that the Category constructor cannot provide.
                entry.category = cat;
                cat.entries.add(entry);
                book.byId.put(entry.id, entry);
            }
            book.categories.add(cat);
        }
        return book;
    }

    /** Page-level visibility from the page's optional "when" condition. */
    public static boolean pageVisible(JsonObject page) {
        // showAll and a missing condition both make the page visible before the condition is read.
        if (!page.has("when") || showAll) return true;
        String cond = page.get("when").getAsString();
        if ("no_source_mod".equals(cond)) return SourceHelper.cryoPumpEnabled();
        // Both flags are read before the switch. For "one", wither true and dimension false gives
        // true, while both true gives false. Unknown conditions are treated as visible.
        boolean w = ClientSecrets.wither();
        boolean d = ClientSecrets.dimension();
        return switch (cond) {
            case "wither" -> w;
            case "dimension" -> d;
            case "!wither" -> !w;
            case "!dimension" -> !d;
            case "both" -> w && d;
            case "one" -> w != d;
            default -> true;
        };
    }

    /** Reads a json field that may hold a single string or an array of strings. */
    public static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        // A missing key gives an empty mutable list; a non-string value or array element throws
        // from getAsString.
        if (!o.has(key)) return out;
        JsonElement e = o.get(key);
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        } else {
            out.add(e.getAsString());
        }
        return out;
    }

    public static ItemStack stack(String id) {
        // "fluid:<id>" shows the fluid as a ghost item; unknown ids show a barrier
        if (id.startsWith("fluid:")) {
            // Drops the six-character "fluid:" prefix, so "fluid:minecraft:water" is looked up as
            // "minecraft:water".
            Identifier fl = Identifier.tryParse(id.substring(6));
            Fluid fluid = fl == null ? null
                    : BuiltInRegistries.FLUID.getOptional(fl).orElse(null);
            // Fluids.EMPTY is rejected as well as an unknown id, so both show a barrier; a known
            // fluid is shown as a 1000-unit ghost stack.
            if (fluid != null && fluid != Fluids.EMPTY) {
                return FluidGhostItem.of(new FluidStack(fluid, 1000));
            }
            return new ItemStack(Items.BARRIER);
        }
        Identifier rl = Identifier.tryParse(id);
        // tryParse returns null for malformed ids instead of throwing, which lets bad JSON icons
        // degrade to a barrier.
        if (rl == null) return new ItemStack(Items.BARRIER);
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(rl);
        // getOptional is empty for an unregistered id, and that empty result maps to a barrier
        // stack.
        return item.map(ItemStack::new).orElseGet(() -> new ItemStack(Items.BARRIER));
    }
}
