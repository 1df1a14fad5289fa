package com.dradavio.integration.ars;

import com.dradavio.system.Recipes;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Reads Ars Nouveau's imbuement recipes at runtime and converts those that make source gems
 * (without pedestal items) into entries of this mod's own form.
 */
public final class ArsImbuement {
    private ArsImbuement() {}

    private static final Identifier TYPE = Identifier.fromNamespaceAndPath("ars_nouveau", "imbuement");

    /** The recipe outputs that are converted: source gems and source gem blocks. */
    private static final Set<Identifier> OUTPUTS = Set.of(
            Identifier.fromNamespaceAndPath("ars_nouveau", "source_gem"),
            Identifier.fromNamespaceAndPath("ars_nouveau", "source_gem_block"));

    /** Source handled per charging second in the chamber. */
    private static final int CHAMBER_SOURCE_PER_SECOND = 200;
    /** Floor on chamber time, in ticks. */
    private static final int CHAMBER_MIN_TICKS = 100;

    /** Multiplier from a recipe's source cost to the entry's source amount. */
    public static final float SOURCE_FACTOR = 1.33f;

    public record Entry(Ingredient input, ItemStack output, int chamberSource, int chamberTicks,
                        int source, int ticks) {}

    /**
     * Weak keys let a replaced recipe map, after a reload, drop its entries; synchronized because
     * lookups can come from more than one thread.
     */
    private static final Map<RecipeMap, List<Entry>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Chamber time in ticks for a source amount: whole seconds rounded up, never below the floor. */
    public static int chamberTicks(int source) {
        // Ceiling division: 201 source gives 2 seconds, 0 source gives 0.
        int seconds = (source + CHAMBER_SOURCE_PER_SECOND - 1) / CHAMBER_SOURCE_PER_SECOND;
        // Example: 1000 source is 5 seconds, 100 ticks; 2000 source is 10 seconds, 200 ticks.
        return Math.max(CHAMBER_MIN_TICKS, seconds * 20);
    }

    /** All convertible recipes for this level's recipe map, parsed once per recipe map. */
    public static List<Entry> all(@Nullable Level level) {
        if (level == null) return List.of();
        RecipeMap manager = Recipes.map(level);
        // Get then put is not atomic, so two threads may both parse; both build the same list, so
        // the last put wins harmlessly.
        List<Entry> list = CACHE.get(manager);
        if (list == null) {
            list = read(level, manager);
            CACHE.put(manager, list);
        }
        return list;
    }

    @Nullable
    public static Entry find(@Nullable Level level, ItemStack input) {
        if (input.isEmpty()) return null;
        // The first matching entry wins, in recipe map order.
        for (Entry e : all(level)) if (e.input.test(input)) return e;
        return null;
    }

    private static List<Entry> read(Level level, RecipeMap manager) {
        RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.getValue(TYPE);
        // Without Ars Nouveau the type is not registered and nothing is converted.
        if (type == null) return List.of();
        // Registry-aware ops so item and ingredient codecs can resolve registry entries in the
        // JSON.
        DynamicOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        List<Entry> out = new ArrayList<>();
        for (RecipeHolder<?> holder : manager.byType(type)) {
            Entry entry = parseRecipe(holder.value(), ops);
            if (entry != null) out.add(entry);
        }
        // Immutable, since the list is shared through the cache.
        return List.copyOf(out);
    }

    @Nullable
    private static Entry parseRecipe(Recipe<?> recipe, DynamicOps<JsonElement> ops) {
        try { // a malformed/addon recipe must not break the others
            // Encode the recipe with its own codec and read the fields from the JSON.
            MapCodec<Recipe<?>> codec = (MapCodec) recipe.getSerializer().codec();
            // Fields are read from the encoded JSON so no Ars Nouveau class is referenced; an
            // encode error gives null and the recipe is skipped.
            JsonElement json = codec.codec().encodeStart(ops, recipe).result().orElse(null);
            if (json == null || !json.isJsonObject()) return null;
            JsonObject obj = json.getAsJsonObject();
            // Only recipes with no pedestal items, or an empty pedestal array, are converted.
            if (obj.has("pedestalItems") && obj.get("pedestalItems").isJsonArray()
                    && !obj.getAsJsonArray("pedestalItems").isEmpty()) return null;
            ItemStack result = obj.has("output")
                    ? ItemStack.CODEC.parse(ops, obj.get("output")).result().orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            if (result.isEmpty()
                    || !OUTPUTS.contains(BuiltInRegistries.ITEM.getKey(result.getItem()))) return null;
            Ingredient input = obj.has("input")
                    ? Ingredient.CODEC.parse(ops, obj.get("input")).result().orElse(null) : null;
            // A negative source is treated as 0; a non-numeric value throws and is caught below.
            int source = obj.has("source") ? Math.max(0, obj.get("source").getAsInt()) : 0;
            if (input == null || input.isEmpty()) return null;
            int chamber = chamberTicks(source);
            // Example: source 1000 gives chamberTicks 100, source round(1330) = 1330 and ticks 50;
            // ticks never go below 1.
            return new Entry(input, result, source, chamber,
                    Math.round(source * SOURCE_FACTOR), Math.max(1, chamber / 2));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
