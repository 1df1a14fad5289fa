// Stand-in host side of Ars Nouveau's registrations: the items ars_nouveau:source_gem and ars_nouveau:source_gem_block, and
// the recipe type ars_nouveau:imbuement with its serializer, registered at class init. The launcher calls register()
// while ars_nouveau is loaded.
package com.hollingsworth.arsnouveau;

import com.hollingsworth.arsnouveau.api.recipe.ImbuementRecipe;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public final class ArsNouveau {
    private static final Identifier IMBUEMENT = Identifier.fromNamespaceAndPath("ars_nouveau", "imbuement");

    public static final Item SOURCE_GEM = item("source_gem");
    public static final Item SOURCE_GEM_BLOCK = item("source_gem_block");
    public static final RecipeType<ImbuementRecipe> IMBUEMENT_TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, IMBUEMENT, RecipeType.simple(IMBUEMENT));
    // no stream codec: recipes reach the client in-process here
    public static final RecipeSerializer<ImbuementRecipe> IMBUEMENT_SERIALIZER =
            Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, IMBUEMENT, new RecipeSerializer<>(ImbuementRecipe.CODEC, null));

    private ArsNouveau() {
    }

    /** Registers the entries above, once (the class's initialisation does it). */
    public static void register() {
    }

    private static Item item(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ars_nouveau", name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }
}
