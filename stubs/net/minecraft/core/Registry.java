// Stand-in for net.minecraft.core.Registry (a two-way map Identifier <-> object, with holders and tags): only what the mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Declares lookups between identifiers, resource keys, numeric ids and values; the static register
 * helpers cast the registry to MappedRegistry, so any other implementation fails there.
 */
public interface Registry<T> extends Iterable<T>, HolderLookup.RegistryLookup<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T getValue(Identifier id);

    Optional<T> getOptional(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    Stream<T> stream();

    Codec<T> byNameCodec();

    Holder<T> wrapAsHolder(T value);

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        ((MappedRegistry) registry).register(ResourceKey.create((ResourceKey) registry.key(), id), value);
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return ((MappedRegistry<T>) registry).register(ResourceKey.create((ResourceKey) registry.key(), id), value);
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }
}
