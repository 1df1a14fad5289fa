// Stand-in for net.minecraft.advancements.criterion.EntityPredicate (entity conditions in data files): only what the mod calls.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class EntityPredicate {
    private EntityPredicate() {}

    /** Reads any player conditions as {@link ContextAwarePredicate#ANY}; writes {}. */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ContextAwarePredicate input) {
            return DataResult.success(ops.emptyMap());
        }

        @Override
        public <T> DataResult<ContextAwarePredicate> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(ContextAwarePredicate.ANY);
        }
    };
}
