// Stand-in for net.minecraft.advancements.criterion.KilledTrigger (a player killed an entity): only what the host fires.
package net.minecraft.advancements.criterion;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class KilledTrigger extends SimpleCriterionTrigger<KilledTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /**
     * Vanilla also takes the damage source and tests "killing_blow"; this stub neither takes nor
     * reads it, so that condition is ignored.
     */
    public void trigger(ServerPlayer player, Entity killed) {
        trigger(player, instance -> instance.entity().map(p -> p.matches(killed)).orElse(true));
    }

    /** Conditions {"player": ..., "entity": {"type": ...}}. */
    public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<ContextAwarePredicate> entity)
            implements SimpleCriterionTrigger.SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("entity").forGetter(TriggerInstance::entity)
        ).apply(i, TriggerInstance::new));
    }
}
