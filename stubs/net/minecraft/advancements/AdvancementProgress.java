// Stand-in for net.minecraft.advancements.AdvancementProgress (one player's progress on one advancement): only what the mod calls.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    /** Takes the advancement's criteria; progress on criteria it no longer has is dropped. */
    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        criteria.keySet().retainAll(requirements.names());
        for (String name : requirements.names()) criteria.computeIfAbsent(name, n -> new CriterionProgress());
    }

    @Nullable
    public CriterionProgress getCriterion(String name) {
        return criteria.get(name);
    }

    /** True when the criterion exists and was not done before. */
    public boolean grantProgress(String name) {
        CriterionProgress c = criteria.get(name);
        if (c == null || c.isDone()) return false;
        c.grant();
        return true;
    }

    /** True when the criterion exists and was done before. */
    public boolean revokeProgress(String name) {
        CriterionProgress c = criteria.get(name);
        if (c == null || !c.isDone()) return false;
        c.revoke();
        return true;
    }

    public boolean isDone() {
        return requirements.test(name -> {
            CriterionProgress c = criteria.get(name);
            return c != null && c.isDone();
        });
    }
}
