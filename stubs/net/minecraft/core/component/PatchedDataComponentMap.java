// Stand-in for net.minecraft.core.component.PatchedDataComponentMap (a prototype's components plus a patch: what an
// ItemStack or FluidStack holds; equal when prototype and patch are equal): only what the stand-ins call.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Layers a patch over a prototype: reads check the patch first, and set or remove keep the patch
 * minimal, dropping entries that match the prototype and recording removals only for types the
 * prototype has.
 */
public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) {
        this(prototype, new LinkedHashMap<>());
    }

    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = patch;
    }

    public static PatchedDataComponentMap fromPatch(DataComponentMap prototype, DataComponentPatch patch) {
        PatchedDataComponentMap map = new PatchedDataComponentMap(prototype);
        map.applyPatch(patch);
        return map;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> p = patch.get(type);
        return p != null ? (T) p.orElse(null) : prototype.get(type);
    }

    /** Sets the value (null removes it); returns the previous one. */
    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        Object base = prototype.get(type);
        if (value == null) {
            if (base != null) patch.put(type, Optional.empty());
            else patch.remove(type);
        } else if (Objects.equals(value, base)) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (prototype.get(type) != null) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyPatch(DataComponentPatch p) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : p.map.entrySet()) {
            set((DataComponentType) e.getKey(), e.getValue().orElse(null));
        }
    }

    public DataComponentPatch asPatch() {
        return patch.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(new LinkedHashMap<>(patch));
    }

    public PatchedDataComponentMap copy() {
        return new PatchedDataComponentMap(prototype, new LinkedHashMap<>(patch));
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) keys.add(e.getKey());
            else keys.remove(e.getKey());
        }
        return keys;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PatchedDataComponentMap m && Objects.equals(m.prototype, prototype) && m.patch.equals(patch);
    }

    @Override
    public int hashCode() {
        return prototype.hashCode() * 31 + patch.hashCode();
    }

    @Override
    public String toString() {
        return "{" + prototype + " + " + patch + "}";
    }
}
