// Stand-in for com.klikli_dev.occultism.registry.OccultismRecipes (Occultism's recipe types and serializers): only what the
// mod calls. Registered at class init: occultism:spirit_fire ({"ingredient": ..., "result": item stack}).
package com.klikli_dev.occultism.registry;

import com.klikli_dev.occultism.crafting.recipe.SpiritFireRecipe;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public final class OccultismRecipes {
    private static final Identifier SPIRIT_FIRE_ID = Identifier.fromNamespaceAndPath("occultism", "spirit_fire");

    private static final RecipeType<SpiritFireRecipe> SPIRIT_FIRE_TYPE_VALUE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, SPIRIT_FIRE_ID, RecipeType.simple(SPIRIT_FIRE_ID));

    private static final MapCodec<SpiritFireRecipe> SPIRIT_FIRE_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(SpiritFireRecipe::input),
            ItemStack.CODEC.fieldOf("result").forGetter(SpiritFireRecipe::output)).apply(i, SpiritFireRecipe::new));

    private static final RecipeSerializer<SpiritFireRecipe> SPIRIT_FIRE_VALUE = Registry.register(
            BuiltInRegistries.RECIPE_SERIALIZER, SPIRIT_FIRE_ID, new RecipeSerializer<>(SPIRIT_FIRE_CODEC,
                    StreamCodec.composite(Ingredient.CONTENTS_STREAM_CODEC, SpiritFireRecipe::input,
                            ItemStack.OPTIONAL_STREAM_CODEC, SpiritFireRecipe::output, SpiritFireRecipe::new)));

    public static final Supplier<RecipeType<SpiritFireRecipe>> SPIRIT_FIRE_TYPE = () -> SPIRIT_FIRE_TYPE_VALUE;
    public static final Supplier<RecipeSerializer<SpiritFireRecipe>> SPIRIT_FIRE = () -> SPIRIT_FIRE_VALUE;

    private OccultismRecipes() {
    }
}
