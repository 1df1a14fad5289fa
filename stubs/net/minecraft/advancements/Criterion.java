// Stand-in for net.minecraft.advancements.Criterion (a trigger with its conditions): only what the mod calls.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {
    /** {"trigger": registered trigger id, "conditions": {...}}; absent conditions read as {}. */
    public static final Codec<Criterion<?>> CODEC = new Codec<>() {
        @Override
        public <O> DataResult<O> encodeStart(DynamicOps<O> ops, Criterion<?> input) {
            return encode(ops, input);
        }

        @Override
        public <O> DataResult<Criterion<?>> parse(DynamicOps<O> ops, O input) {
            return ops.getMap(input).flatMap(map -> {
                O t = map.get("trigger");
                if (t == null) return DataResult.error(() -> "Criterion without a trigger: " + input);
                return ops.getStringValue(t).flatMap(name -> {
                    Identifier id = Identifier.tryParse(name);
                    Optional<CriterionTrigger<?>> trigger = id == null ? Optional.empty() : BuiltInRegistries.TRIGGER_TYPES.getOptional(id);
                    if (trigger.isEmpty()) return DataResult.error(() -> "Unknown criterion trigger: " + name);
                    O conditions = map.get("conditions");
                    return decode(ops, trigger.get(), conditions == null ? ops.emptyMap() : conditions);
                });
            });
        }
    };

    private static <O, T extends CriterionTriggerInstance> DataResult<Criterion<?>> decode(DynamicOps<O> ops, CriterionTrigger<T> trigger, O conditions) {
        return trigger.codec().parse(ops, conditions).map(t -> new Criterion<>(trigger, t));
    }

    private static <O, T extends CriterionTriggerInstance> DataResult<O> encode(DynamicOps<O> ops, Criterion<T> criterion) {
        Identifier id = BuiltInRegistries.TRIGGER_TYPES.getKey(criterion.trigger());
        return criterion.trigger().codec().encodeStart(ops, criterion.triggerInstance()).map(c -> {
            Map<String, O> map = new LinkedHashMap<>();
            // An unregistered trigger is written with the id "null" here, whereas vanilla's
            // registry name codec returns an encoding error instead.
            map.put("trigger", ops.createString(String.valueOf(id)));
            map.put("conditions", c);
            return ops.createMap(map);
        });
    }
}
