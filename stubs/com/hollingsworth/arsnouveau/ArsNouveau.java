// Stand-in host side of Ars Nouveau's registrations: the items ars_nouveau:source_gem and ars_nouveau:source_gem_block, and
// the recipe type ars_nouveau:imbuement with its serializer, made when the host posts their RegisterEvents (the launcher
// posts them on Ars's bus while ars_nouveau is loaded).
package com.hollingsworth.arsnouveau;

import com.hollingsworth.arsnouveau.api.recipe.ImbuementRecipe;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArsNouveau {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ars_nouveau");
    private static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "ars_nouveau");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "ars_nouveau");

    public static final DeferredItem<Item> SOURCE_GEM = ITEMS.register("source_gem", ArsNouveau::item);
    public static final DeferredItem<Item> SOURCE_GEM_BLOCK = ITEMS.register("source_gem_block", ArsNouveau::item);
    public static final Supplier<RecipeType<ImbuementRecipe>> IMBUEMENT_TYPE = TYPES.register("imbuement", RecipeType::simple);
    // no stream codec: recipes reach the client in-process here
    public static final Supplier<RecipeSerializer<ImbuementRecipe>> IMBUEMENT_SERIALIZER =
            SERIALIZERS.register("imbuement", () -> new RecipeSerializer<>(ImbuementRecipe.CODEC, null));

    private ArsNouveau() {
    }

    /** Ars's mod bus: its items, recipe type and serializer are made when the host posts their RegisterEvents. */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        TYPES.register(modBus);
        SERIALIZERS.register(modBus);
    }

    private static Item item(Identifier id) {
        return new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)));
    }
}
