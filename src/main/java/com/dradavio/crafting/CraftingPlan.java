package com.dradavio.crafting;

import com.dradavio.data.PatternData;
import com.dradavio.system.ItemKey;

import java.util.List;
import java.util.Map;

/**
 * The output of the recipe planner: per-pattern execution counts, the raw
 * materials taken from storage and what could be neither stocked nor crafted.
 *
 * @param targets     what the plan is for, and how much of each.
 * @param fromStorage raw materials taken out of the network.
 * @param steps       for each pattern, how often it must run.
 * @param missing     ingredients that are neither stocked nor craftable in
 *                    sufficient amount.
 */
public record CraftingPlan(
        Map<ItemKey, Long> targets,
        Map<ItemKey, Long> fromStorage,
        List<Step> steps,
        Map<ItemKey, Long> missing
) {
    public record Step(PatternData pattern, long times) {}

    /**
     * Assumes at least one target; an empty targets map throws here. With several targets only the
     * first in iteration order is returned.
     */
    public ItemKey target() { return targets.keySet().iterator().next(); }

    public long amount() { return targets.values().iterator().next(); }

    /**
     * An empty step list also counts as failure, so a plan covered fully from storage is not ok.
     */
    public boolean isOk() { return missing.isEmpty() && !steps.isEmpty(); }

    /**
     * Total pattern executions over all steps.
     */
    public long totalExecutions() {
        long n = 0;
        for (Step s : steps) {
            // Plain addition; the planner caps the total at MAX_EXECUTIONS, which keeps this well
            // inside a long.
            n += s.times();
        }
        return n;
    }
}
