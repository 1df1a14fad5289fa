// Stand-in host side of Occultism's items: only occultism:datura (the Ouija board's catalyst, named by id), registered at
// class init.
package com.klikli_dev.occultism.registry;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class OccultismItems {
    public static final Supplier<Item> DATURA = item("datura");

    private OccultismItems() {
    }

    private static Supplier<Item> item(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("occultism", name));
        Item item = Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
        return () -> item;
    }
}
