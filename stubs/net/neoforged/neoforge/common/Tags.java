// Stand-in for net.neoforged.neoforge.common.Tags (NeoForge's shared "c" tags): only what the mod uses.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class Tags {
    private Tags() {
    }

    public static final class Items {
        public static final TagKey<Item> TOOLS_IGNITER = tag("tools/igniter");

        private Items() {
        }

        private static TagKey<Item> tag(String path) {
            return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", path));
        }
    }
}
