// Stand-in for Ars Nouveau's imbuement recipe (an item in the imbuement chamber, with Source and the items on the pedestals
// around it, becomes another): only what the mod reads, through its serializer's codec.
package com.hollingsworth.arsnouveau.api.recipe;

import com.hollingsworth.arsnouveau.ArsNouveau;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public record ImbuementRecipe(Ingredient input, ItemStack output, int source, List<Ingredient> pedestalItems)
        implements Recipe<SingleRecipeInput> {
    /** {"input": ingredient, "output": item stack, "source": int, "pedestalItems": [ingredient, ...] (may be left out)}. */
    public static final MapCodec<ImbuementRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("input").forGetter(ImbuementRecipe::input),
            ItemStack.CODEC.fieldOf("output").forGetter(ImbuementRecipe::output),
            Codec.INT.fieldOf("source").forGetter(ImbuementRecipe::source),
            Ingredient.CODEC.listOf().optionalFieldOf("pedestalItems", List.of()).forGetter(ImbuementRecipe::pedestalItems))
            .apply(i, ImbuementRecipe::new));

    /** The chamber's item only; the pedestals are not stood in for. */
    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in) {
        return output.copy();
    }

    @Override
    public RecipeSerializer<ImbuementRecipe> getSerializer() {
        return ArsNouveau.IMBUEMENT_SERIALIZER.get();
    }

    @Override
    public RecipeType<ImbuementRecipe> getType() {
        return ArsNouveau.IMBUEMENT_TYPE.get();
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(List.of(input));
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
