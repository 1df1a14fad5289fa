package com.dradavio.integration.jei;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Display-only representation of an anvil-crushing recipe.
 *
 * @param golemRepresentation item standing in for the golem; drawn when no live model is available
 * @param golemName           displayed at the top left
 * @param healthCondition     description of the health gate
 * @param output              the reward item
 * @param entity              live-model target, null = item-icon only
 * @param minHealth           lower bound of the hearts range; NaN omits the hearts row
 * @param maxHealth           upper bound of the hearts range
 * @param bonusChance         chance (0..1) shown as +N% beside the output; 0 = none
 */
public record AnvilCrushRecipe(
        ItemStack golemRepresentation,
        Component golemName,
        Component healthCondition,
        ItemStack output,
        @Nullable EntityType<?> entity,
        float minHealth,
        float maxHealth,
        float bonusChance) {
    @Nullable
    public EntityType<?> entity() {
        return entity;
    }
}
