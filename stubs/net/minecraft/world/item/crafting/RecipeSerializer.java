// Stand-in for net.minecraft.world.item.crafting.RecipeSerializer (a recipe's JSON and network codecs; vanilla ones registered at class init): only what the mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record RecipeSerializer<T extends Recipe<?>>(MapCodec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec) {
    public static final RecipeSerializer<ShapedRecipe> SHAPED_RECIPE =
            register("crafting_shaped", ShapedRecipe.MAP_CODEC, ShapedRecipe.STREAM_CODEC);
    public static final RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE =
            register("crafting_shapeless", ShapelessRecipe.MAP_CODEC, ShapelessRecipe.STREAM_CODEC);
    public static final RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE =
            register("smelting", SmeltingRecipe.MAP_CODEC, SmeltingRecipe.STREAM_CODEC);

    private static <T extends Recipe<?>> RecipeSerializer<T> register(String path, MapCodec<T> codec,
                                                                   StreamCodec<RegistryFriendlyByteBuf, T> streamCodec) {
        return Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, Identifier.withDefaultNamespace(path),
                new RecipeSerializer<>(codec, streamCodec));
    }
}
