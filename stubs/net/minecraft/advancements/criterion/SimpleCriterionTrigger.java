// Stand-in for net.minecraft.advancements.criterion.SimpleCriterionTrigger (a trigger fired with a test on its instances): only what the mod calls.
package net.minecraft.advancements.criterion;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }

    /**
     * Awards, for every loaded advancement, each criterion of this trigger whose instance accepts
     * the player and passes {@code test}.
     */
    @SuppressWarnings("unchecked")
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        // Scans every loaded advancement; Minecraft checks only listeners for the player's
        // unfinished criteria.
        for (AdvancementHolder holder : player.level().getServer().getAdvancements().getAllAdvancements()) {
            for (Map.Entry<String, Criterion<?>> e : holder.value().criteria().entrySet()) {
                if (e.getValue().trigger() != this) continue;
                T instance = (T) e.getValue().triggerInstance();
                if (instance.player().map(p -> p.matches(player)).orElse(true) && test.test(instance))
                    player.getAdvancements().award(holder, e.getKey());
            }
        }
    }
}
