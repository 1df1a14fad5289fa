// Stand-in for net.minecraft.advancements.AdvancementRequirements (groups of criteria; each group needs one done): only what the mod calls.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static final Codec<AdvancementRequirements> CODEC =
            Codec.STRING.listOf().listOf().xmap(AdvancementRequirements::new, AdvancementRequirements::requirements);
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    /** Every criterion is needed. */
    public static AdvancementRequirements allOf(Collection<String> criteria) {
        return new AdvancementRequirements(criteria.stream().map(List::of).toList());
    }

    /** Whether every group has a criterion for which {@code done} holds. */
    public boolean test(Predicate<String> done) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            boolean any = false;
            for (String c : group) if (done.test(c)) { any = true; break; }
            if (!any) return false;
        }
        return true;
    }

    public boolean isEmpty() {
        return requirements.isEmpty();
    }

    /**
     * Returns a list, distinct in first-seen order; Minecraft's names() returns a set.
     */
    public List<String> names() {
        return requirements.stream().flatMap(List::stream).distinct().toList();
    }
}
