// Stand-in for net.minecraft.advancements.criterion.EntityPredicate (entity conditions in data files): only what the mod calls.
package net.minecraft.advancements.criterion;

import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.Identifier;

public final class EntityPredicate {
    private EntityPredicate() {}

    /** Reads {"type": "<entity type id>"} as a type condition; any other conditions read as {@link ContextAwarePredicate#ANY}. */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ContextAwarePredicate input) {
            if (input.type() == null) return DataResult.success(ops.emptyMap());
            return DataResult.success(ops.createMap(Map.of("type", ops.createString(input.type().toString()))));
        }

        @Override
        public <T> DataResult<ContextAwarePredicate> parse(DynamicOps<T> ops, T input) {
            // Non-object input, such as a loot-condition list Minecraft would decode, reads as ANY
            // here.
            T type = ops.getMap(input).result().map(m -> m.get("type")).orElse(null);
            if (type == null) return DataResult.success(ContextAwarePredicate.ANY);
            return ops.getStringValue(type).flatMap(name -> {
                Identifier id = Identifier.tryParse(name);
                return id == null ? DataResult.error(() -> "Bad entity type: " + name) : DataResult.success(new ContextAwarePredicate(id));
            });
        }
    };
}
