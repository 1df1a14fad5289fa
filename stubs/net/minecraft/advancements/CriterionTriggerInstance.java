// Stand-in for net.minecraft.advancements.CriterionTriggerInstance (the decoded conditions of one criterion): only what the mod calls.
package net.minecraft.advancements;

public interface CriterionTriggerInstance {
}
