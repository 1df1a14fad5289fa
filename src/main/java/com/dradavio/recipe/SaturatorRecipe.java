/*
 * Describes a data-driven saturator recipe that maps one ingredient to a result, with an optional
 * second hand result, a source amount, a tick count and a secret flag. CODEC reads these from JSON
 * with defaults and range limits, and STREAM_CODEC sends the same fields to clients. find builds a
 * SingleRecipeInput for Recipes.find, which in turn decides a match through matches and its
 * ingredient test. result and handResult each build fresh stacks from the stored templates.
 */
package com.dradavio.recipe;

import com.dradavio.init.ModRecipes;
import com.dradavio.system.Recipes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** One item -> one result. */
public record SaturatorRecipe(
        Ingredient ingredient,
        ItemStackTemplate resultTemplate,
        Optional<ItemStackTemplate> handTemplate,
        int source,
        int ticks,
        boolean secret) implements Recipe<SingleRecipeInput> {

    /**
     * Used by CODEC when the recipe JSON omits "source".
     */
    public static final int DEFAULT_SOURCE = 1000;
    /**
     * Used by CODEC when the recipe JSON omits "ticks".
     */
    public static final int DEFAULT_TICKS = 100;

    /**
     * source may be 0 and is capped at 1,000,000. ticks must be at least 1 and at most 72,000, so
     * a recipe with zero ticks fails to load. secret defaults to false when absent.
     */
    public static final MapCodec<SaturatorRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(SaturatorRecipe::ingredient),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(SaturatorRecipe::resultTemplate),
            ItemStackTemplate.CODEC.optionalFieldOf("hand_result").forGetter(SaturatorRecipe::handTemplate),
            Codec.intRange(0, 1_000_000).optionalFieldOf("source", DEFAULT_SOURCE).forGetter(SaturatorRecipe::source),
            Codec.intRange(1, 72_000).optionalFieldOf("ticks", DEFAULT_TICKS).forGetter(SaturatorRecipe::ticks),
            Codec.BOOL.optionalFieldOf("secret", false).forGetter(SaturatorRecipe::secret)
    ).apply(i, SaturatorRecipe::new));

    /**
     * Writes the fields in constructor order. The integers are sent as VAR_INT without the JSON
     * range checks, which apply only in CODEC.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SaturatorRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, SaturatorRecipe::ingredient,
            ItemStackTemplate.STREAM_CODEC, SaturatorRecipe::resultTemplate,
            ByteBufCodecs.optional(ItemStackTemplate.STREAM_CODEC), SaturatorRecipe::handTemplate,
            ByteBufCodecs.VAR_INT, SaturatorRecipe::source,
            ByteBufCodecs.VAR_INT, SaturatorRecipe::ticks,
            ByteBufCodecs.BOOL, SaturatorRecipe::secret,
            SaturatorRecipe::new);

    /** The one result (fresh stack). */
    public ItemStack result() {
        // Each call creates a new stack, so callers can change it freely.
        return resultTemplate.create();
    }

    /** Optional extra stack for the hand, empty when absent. */
    public ItemStack handResult() {
        // Returns EMPTY when hand_result is absent, so callers can test isEmpty instead of
        // unwrapping the Optional.
        return handTemplate.map(ItemStackTemplate::create).orElse(ItemStack.EMPTY);
    }

    /** Recipe for {@code input}, or null. */
    public static @org.jetbrains.annotations.Nullable SaturatorRecipe find(@org.jetbrains.annotations.Nullable Level level, ItemStack input) {
        // A null level or an empty stack returns null before any recipe lookup is made.
        if (level == null || input.isEmpty()) return null;
        return Recipes.find(level, ModRecipes.SATURATOR_TYPE.get(), new SingleRecipeInput(input))
                .map(RecipeHolder::value).orElse(null);
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Only the ingredient test decides the match; level and the other fields play no part.
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input) {
        // Always the main result; the hand result is reached only through handResult.
        return result();
    }

    @Override
    public boolean isSpecial() {
        // Along with the next three overrides, this keeps the recipe out of recipe-book handling:
        // it is marked special, raises no toast, has no group and cannot be placed.
        return true;
    }

    @Override
    public boolean showNotification() {
        return false;
    }

    @Override
    public String group() {
        return "";
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.CRAFTING_MISC;
    }

    @Override
    public RecipeSerializer<SaturatorRecipe> getSerializer() {
        return ModRecipes.SATURATOR.get();
    }

    @Override
    public RecipeType<SaturatorRecipe> getType() {
        return ModRecipes.SATURATOR_TYPE.get();
    }
}
