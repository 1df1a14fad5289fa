/*
 * Registers recipe serializers, recipe types and one data-pack load condition through deferred
 * registers in the golem_logix namespace. Each public field is a supplier that yields its entry
 * only once the matching registry has been populated.
 */
package com.dradavio.init;

import com.dradavio.recipe.AnvilCrushingRecipe;
import com.dradavio.recipe.ChronometerUpgradeRecipe;
import com.dradavio.recipe.CopperTankJoinRecipe;
import com.dradavio.recipe.SaturatorRecipe;
import com.dradavio.recipe.SourceProviderCondition;
import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ModRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "golem_logix");
    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "golem_logix");

    /**
     * Declared above the field that registers into it: static fields initialize top to bottom, so
     * the reverse order would call register on a null register.
     */
    public static final DeferredRegister<MapCodec<? extends ICondition>> CONDITION_CODECS =
            DeferredRegister.create(NeoForgeRegistries.Keys.CONDITION_CODECS, "golem_logix");
    /**
     * Data files name this condition by the type golem_logix:source_provider, and its codec reads
     * the condition's fields from the file.
     */
    public static final java.util.function.Supplier<MapCodec<SourceProviderCondition>> SOURCE_PROVIDER_CONDITION =
            CONDITION_CODECS.register("source_provider", () -> SourceProviderCondition.CODEC);

    public static final Supplier<RecipeSerializer<ChronometerUpgradeRecipe>> CHRONOMETER_UPGRADE =
            SERIALIZERS.register("chronometer_upgrade", () -> ChronometerUpgradeRecipe.SERIALIZER);
    public static final Supplier<RecipeSerializer<CopperTankJoinRecipe>> COPPER_TANK_JOIN =
            SERIALIZERS.register("copper_tank_join", () -> CopperTankJoinRecipe.SERIALIZER);
    public static final Supplier<RecipeType<SaturatorRecipe>> SATURATOR_TYPE =
            TYPES.register("saturator", () -> type("saturator"));
    /**
     * Built from the recipe's CODEC, which reads data files, and its STREAM_CODEC, which sends
     * recipes over the network; anvil crushing below uses the same pairing.
     */
    public static final Supplier<RecipeSerializer<SaturatorRecipe>> SATURATOR =
            SERIALIZERS.register("saturator", () -> new RecipeSerializer<>(
                    SaturatorRecipe.CODEC, SaturatorRecipe.STREAM_CODEC));
    public static final Supplier<RecipeType<AnvilCrushingRecipe>> ANVIL_CRUSHING_TYPE =
            TYPES.register("anvil_crushing", () -> type("anvil_crushing"));
    public static final Supplier<RecipeSerializer<AnvilCrushingRecipe>> ANVIL_CRUSHING =
            SERIALIZERS.register("anvil_crushing", () -> new RecipeSerializer<>(
                    AnvilCrushingRecipe.CODEC, AnvilCrushingRecipe.STREAM_CODEC));

    /**
     * Builds a type whose id is the mod namespace plus the name, so type("saturator") yields
     * golem_logix:saturator, the same id it is registered under.
     */
    private static <T extends Recipe<?>> RecipeType<T> type(String name) {
        return RecipeType.simple(Identifier.fromNamespaceAndPath("golem_logix", name));
    }

}
