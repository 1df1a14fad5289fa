// Stand-in for net.minecraft.tags.TagKey (names a tag of one registry; contents come from data/*/tags JSON): only what the mod calls.
package net.minecraft.tags;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        // Not interned, unlike the game; compare with equals, not ==.
        return new TagKey<>(registry, location);
    }

    /** Encodes as the bare tag id, "namespace:path". */
    public static <T> Codec<TagKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), TagKey::location);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
