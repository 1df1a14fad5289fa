// Stand-in for net.minecraft.advancements.CriterionTrigger (a registered kind of advancement criterion): only what the mod calls.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;

public interface CriterionTrigger<T extends CriterionTriggerInstance> {
    /** Reads the criterion's "conditions" object. */
    Codec<T> codec();
}
