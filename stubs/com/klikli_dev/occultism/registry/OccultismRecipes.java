// Stand-in for com.klikli_dev.occultism.registry.OccultismRecipes (Occultism's recipe types and serializers): only what the
// mod calls. occultism:spirit_fire ({"ingredient": ..., "result": item stack}), registered in the host's registration step
// (the launcher posts the RegisterEvents on Occultism's bus), so a pack's spirit fire recipes load with the server's data.
package com.klikli_dev.occultism.registry;

import com.klikli_dev.occultism.crafting.recipe.SpiritFireRecipe;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class OccultismRecipes {
    private static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "occultism");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "occultism");

    private static final MapCodec<SpiritFireRecipe> SPIRIT_FIRE_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(SpiritFireRecipe::input),
            ItemStack.CODEC.fieldOf("result").forGetter(SpiritFireRecipe::output)).apply(i, SpiritFireRecipe::new));

    public static final Supplier<RecipeType<SpiritFireRecipe>> SPIRIT_FIRE_TYPE = TYPES.register("spirit_fire", RecipeType::simple);
    public static final Supplier<RecipeSerializer<SpiritFireRecipe>> SPIRIT_FIRE = SERIALIZERS.register("spirit_fire",
            () -> new RecipeSerializer<>(SPIRIT_FIRE_CODEC, StreamCodec.composite(Ingredient.CONTENTS_STREAM_CODEC,
                    SpiritFireRecipe::input, ItemStack.OPTIONAL_STREAM_CODEC, SpiritFireRecipe::output, SpiritFireRecipe::new)));

    private OccultismRecipes() {
    }

    /** Occultism's mod bus: its recipe types and serializers are made when the host posts their RegisterEvents. */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        SERIALIZERS.register(modBus);
    }
}
