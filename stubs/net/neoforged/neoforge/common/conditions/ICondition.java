// Stand-in for net.neoforged.neoforge.common.conditions.ICondition (a load-time condition on a data file): only what the mod calls.
package net.neoforged.neoforge.common.conditions;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public interface ICondition {
    /** The key under which a data file lists its conditions. */
    String CONDITIONS_KEY = "neoforge:conditions";

    boolean test(IContext context);

    MapCodec<? extends ICondition> codec();

    /** What a condition may look at while data loads. */
    interface IContext {
        /** No tags known. */
        IContext EMPTY = new IContext() {
            @Override
            public <T> Collection<Holder<T>> getTag(TagKey<T> key) {
                return List.of();
            }
        };

        /** The members of a tag as loaded for this reload; empty when unknown. */
        <T> Collection<Holder<T>> getTag(TagKey<T> key);
    }

    /**
     * Whether every condition listed under {@link #CONDITIONS_KEY} of the object passes (true when
     * there are none). Each entry is {"type": id, ...fields}; {@code codecs} gives the codec of a
     * type id, null when unknown (an error).
     */
    static DataResult<Boolean> conditionsMatch(JsonObject json, DynamicOps<JsonElement> ops,
                                              Function<Identifier, MapCodec<? extends ICondition>> codecs, IContext context) {
        if (!json.has(CONDITIONS_KEY)) return DataResult.success(true);
        JsonElement list = json.get(CONDITIONS_KEY);
        JsonArray array = list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
        if (!list.isJsonArray()) array.add(list);
        for (JsonElement e : array) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has("type"))
                return DataResult.error(() -> "Condition without a type: " + e);
            Identifier type = Identifier.tryParse(e.getAsJsonObject().get("type").getAsString());
            MapCodec<? extends ICondition> codec = type == null ? null : codecs.apply(type);
            if (codec == null) return DataResult.error(() -> "Unknown condition type: " + e.getAsJsonObject().get("type"));
            DataResult<? extends ICondition> cond = codec.codec().parse(ops, e);
            if (cond.error().isPresent()) return DataResult.error(() -> "Bad condition " + e + ": " + cond.error().get().message());
            if (!cond.result().orElseThrow().test(context)) return DataResult.success(false);
        }
        return DataResult.success(true);
    }
}
