/*
 * An advancement criterion with no condition of its own beyond an optional player predicate. The
 * codec reads only a "player" field, and an absent field leaves the predicate empty, which matches
 * any player.
 */
package com.dradavio.secret;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.criterion.ContextAwarePredicate;
import net.minecraft.advancements.criterion.EntityPredicate;
import net.minecraft.advancements.criterion.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/**
 * Criterion "golem_logix:chronometer_dimension": a portable chronometer was used in another
 * dimension than the core it is bound to.
 */
public class ChronometerDimensionTrigger extends SimpleCriterionTrigger<ChronometerDimensionTrigger.TriggerInstance> {

    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player) {
        // The test accepts every instance, so each listener's player predicate is the only check
        // left.
        trigger(player, instance -> true);
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player) implements SimpleCriterionTrigger.SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player)
        ).apply(i, TriggerInstance::new));
    }
}
