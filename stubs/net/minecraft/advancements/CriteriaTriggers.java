// Stand-in for net.minecraft.advancements.CriteriaTriggers (the vanilla triggers, registered in BuiltInRegistries.TRIGGER_TYPES at class init): only what data files and the host use.
package net.minecraft.advancements;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.advancements.criterion.ContextAwarePredicate;
import net.minecraft.advancements.criterion.EntityPredicate;
import net.minecraft.advancements.criterion.KilledTrigger;
import net.minecraft.advancements.criterion.SimpleCriterionTrigger;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class CriteriaTriggers {
    private CriteriaTriggers() {}

    /** "minecraft:impossible": never fires; such criteria are only granted by code (PlayerAdvancements.award). */
    public static final ImpossibleTrigger IMPOSSIBLE = Registry.register(BuiltInRegistries.TRIGGER_TYPES,
            Identifier.withDefaultNamespace("impossible"), new ImpossibleTrigger());
    /** "minecraft:player_killed_entity": fired by LivingEntity's death when a player was the killer. */
    public static final KilledTrigger PLAYER_KILLED_ENTITY = Registry.register(BuiltInRegistries.TRIGGER_TYPES,
            Identifier.withDefaultNamespace("player_killed_entity"), new KilledTrigger());

    public static final class ImpossibleTrigger extends SimpleCriterionTrigger<ImpossibleTrigger.TriggerInstance> {
        public record TriggerInstance(Optional<ContextAwarePredicate> player) implements SimpleCriterionTrigger.SimpleInstance {
            public static final Codec<TriggerInstance> CODEC = EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player")
                    .codec().xmap(TriggerInstance::new, TriggerInstance::player);
        }

        @Override
        public Codec<TriggerInstance> codec() {
            return TriggerInstance.CODEC;
        }
    }
}
