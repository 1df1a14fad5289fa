// Stand-in for net.minecraft.world.item.crafting.RecipeManager (the server's recipes, added or loaded from JSON): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class RecipeManager {
    private RecipeMap recipes = RecipeMap.EMPTY;

    public RecipeMap recipeMap() {
        return recipes;
    }

    /** The first recipe of the type matching the input. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return recipes.getRecipesFor(type, input, level).findFirst();
    }

    /** Adds (or replaces by id) one recipe. */
    public void add(RecipeHolder<?> holder) {
        List<RecipeHolder<?>> all = new ArrayList<>(recipes.values());
        all.add(holder);
        recipes = RecipeMap.create(all);
    }

    /** Replaces every recipe. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> holders) {
        recipes = RecipeMap.create(holders);
    }

    /**
     * Replaces every recipe by the decoded files (id -> JSON), with serializers from
     * BuiltInRegistries.RECIPE_SERIALIZER and condition codecs from NeoForge's registry. Files whose
     * conditions fail are skipped; returns one message per file that could not be read.
     */
    public List<String> load(Map<Identifier, JsonElement> files, DynamicOps<JsonElement> ops, ICondition.IContext context) {
        List<RecipeHolder<?>> loaded = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (Map.Entry<Identifier, JsonElement> e : files.entrySet()) {
            DataResult<Optional<RecipeHolder<?>>> r = decode(e.getKey(), e.getValue(), ops,
                    id -> BuiltInRegistries.RECIPE_SERIALIZER.getOptional(id).orElse(null),
                    id -> NeoForgeRegistries.CONDITION_SERIALIZERS.getOptional(id).orElse(null), context);
            r.result().ifPresent(h -> h.ifPresent(loaded::add));
            r.error().ifPresent(err -> errors.add(e.getKey() + ": " + err.message()));
        }
        replaceRecipes(loaded);
        return errors;
    }

    /**
     * Decodes one recipe file: "neoforge:conditions" (each {"type": id, ...} decoded by
     * {@code conditionCodecs}, null when unknown) must all pass, then "type" picks the serializer whose MapCodec reads
     * the object. Returns empty when a condition fails; a malformed file is an error result.
     */
    public static DataResult<Optional<RecipeHolder<?>>> decode(Identifier id, JsonElement json, DynamicOps<JsonElement> ops,
            Function<Identifier, RecipeSerializer<?>> serializers,
            Function<Identifier, MapCodec<? extends ICondition>> conditionCodecs,
            ICondition.IContext context) {
        if (!json.isJsonObject()) return DataResult.error(() -> "not a JSON object");
        JsonObject obj = json.getAsJsonObject();
        DataResult<Boolean> pass = ICondition.conditionsMatch(obj, ops, conditionCodecs, context);
        if (pass.error().isPresent() || !pass.result().orElse(false))
            return pass.map(ok -> Optional.<RecipeHolder<?>>empty());
        Identifier type = obj.has("type") ? Identifier.tryParse(obj.get("type").getAsString()) : null;
        RecipeSerializer<?> serializer = type == null ? null : serializers.apply(type);
        if (serializer == null) return DataResult.error(() -> "unknown recipe type " + obj.get("type"));
        ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, id);
        return serializer.codec().codec().parse(ops, obj).map(r -> Optional.<RecipeHolder<?>>of(new RecipeHolder<>(key, r)));
    }
}
