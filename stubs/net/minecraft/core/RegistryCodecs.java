// Stand-in for net.minecraft.core.RegistryCodecs (codecs for sets of registry entries): only what the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Builds a holder-set codec that writes a tag as its '#'-prefixed id and any other set as a list
 * of entry ids, and reads by looking tags and entries up through the RegistryOps lookup provider,
 * failing on the first name it cannot resolve.
 */
public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /**
     * "#ns:tag" (a tag), "ns:id" (one entry) or ["ns:id", ...] (those entries). Reading needs RegistryOps, as in
     * the host, to look entries and tags up.
     */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registry) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, HolderSet<E> set) {
                Optional<TagKey<E>> tag = set.unwrapKey();
                if (tag.isPresent()) return DataResult.success(ops.createString("#" + tag.get().location()));
                List<T> ids = new ArrayList<>();
                for (Holder<E> h : set) {
                    Optional<ResourceKey<E>> key = h.unwrapKey();
                    if (key.isEmpty()) return DataResult.error(() -> "Unregistered entry in " + registry + ": " + h);
                    ids.add(ops.createString(key.get().identifier().toString()));
                }
                // A one-entry set still becomes a list here, where the game's codec writes a lone
                // entry as a bare id.
                return DataResult.success(ops.createList(ids.stream()));
            }

            @Override
            public <T> DataResult<HolderSet<E>> parse(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) {
                    return DataResult.error(() -> "Can't access registry " + registry + " without RegistryOps");
                }
                HolderGetter<E> getter = registryOps.lookupProvider().lookupOrThrow(registry);
                DataResult<String> single = ops.getStringValue(input);
                if (single.isSuccess() && single.getOrThrow().startsWith("#")) {
                    Identifier id = Identifier.tryParse(single.getOrThrow().substring(1));
                    if (id == null) return DataResult.error(() -> "Bad tag id " + single.getOrThrow());
                    Optional<HolderSet.Named<E>> named = getter.get(TagKey.create(registry, id));
                    return named.<DataResult<HolderSet<E>>>map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "Missing tag " + id + " in " + registry));
                }
                List<String> names = new ArrayList<>();
                if (single.isSuccess()) {
                    names.add(single.getOrThrow());
                } else {
                    DataResult<List<T>> list = ops.getList(input);
                    if (list.isError()) return DataResult.error(() -> "Not a string or list of ids: " + input);
                    for (T element : list.getOrThrow()) {
                        DataResult<String> s = ops.getStringValue(element);
                        if (s.isError()) return DataResult.error(() -> "Not an id: " + element);
                        names.add(s.getOrThrow());
                    }
                }
                List<Holder<E>> holders = new ArrayList<>();
                for (String name : names) {
                    Identifier id = Identifier.tryParse(name);
                    Optional<Holder.Reference<E>> h = id == null ? Optional.empty()
                            : getter.get(ResourceKey.create(registry, id));
                    if (h.isEmpty()) return DataResult.error(() -> "Unknown element " + name + " in " + registry);
                    holders.add(h.get());
                }
                return DataResult.success(HolderSet.direct(holders));
            }
        };
    }
}
