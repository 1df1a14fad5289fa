// Stand-in for net.minecraft.world.item.crafting.SmeltingRecipe (a furnace recipe): only what the mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

public record SmeltingRecipe(Ingredient input, ItemStackTemplate result) implements Recipe<SingleRecipeInput> {
    /** {"ingredient": ..., "result": stack}. */
    public static final MapCodec<SmeltingRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(SmeltingRecipe::input),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(SmeltingRecipe::result)
    ).apply(i, SmeltingRecipe::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, SmeltingRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, SmeltingRecipe::input,
            ItemStackTemplate.STREAM_CODEC, SmeltingRecipe::result,
            SmeltingRecipe::new);

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in) {
        return result.create();
    }

    @Override
    public RecipeSerializer<SmeltingRecipe> getSerializer() {
        return RecipeSerializer.SMELTING_RECIPE;
    }

    @Override
    public RecipeType<SmeltingRecipe> getType() {
        return RecipeType.SMELTING;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(java.util.List.of(input));
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // Every smelting recipe lands in the crafting misc tab here; the game puts furnace recipes
        // in the furnace food, blocks or misc tabs by their category.
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
