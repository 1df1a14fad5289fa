// Stand-in for net.minecraft.core.component.DataComponentPatch (changes to a prototype's components: set values and removals; saved as {"ns:type": value, "!ns:type": {}}): only what the mod and the stand-ins call.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * Maps each component type to an Optional, present for a set value and empty for a removal; the
 * codec writes removals under a '!'-prefixed key and skips transient types, and the stream codec
 * writes every set value before every removal, each led by its type.
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                DataComponentType<?> type = e.getKey();
                if (type.isTransient()) continue;
                String id = idOf(type).toString();
                if (e.getValue().isEmpty()) {
                    out.put("!" + id, ops.emptyMap());
                } else {
                    DataResult<T> v = encodeValue(ops, type, e.getValue().get());
                    if (v.isError()) return DataResult.error(() -> "Component " + id + ": " + v.error().get().message());
                    out.put(id, v.getOrThrow());
                }
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(entries -> {
                Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
                for (Map.Entry<String, T> e : entries.entrySet()) {
                    boolean removed = e.getKey().startsWith("!");
                    Identifier id = Identifier.tryParse(removed ? e.getKey().substring(1) : e.getKey());
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null) return DataResult.error(() -> "No component with type: '" + e.getKey() + "'");
                    if (removed) {
                        map.put(type, Optional.empty());
                    } else {
                        if (type.isTransient()) return DataResult.error(() -> "Encountered transient component " + id);
                        DataResult<?> v = type.codec().parse(ops, e.getValue());
                        if (v.isError()) return DataResult.error(() -> "Component " + id + ": " + v.error().get().message());
                        map.put(type, Optional.of(v.getOrThrow()));
                    }
                }
                return DataResult.success(map.isEmpty() ? EMPTY : new DataComponentPatch(map));
            });
        }
    };

    /** Count of set values, count of removals, then each as its type id (and the value by the type's stream codec). */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of(
            (buf, patch) -> {
                int added = 0, removed = 0;
                for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                    if (e.getKey().streamCodec() == null) continue;
                    if (e.getValue().isPresent()) added++;
                    else removed++;
                }
                ByteBufCodecs.VAR_INT.encode(buf, added);
                ByteBufCodecs.VAR_INT.encode(buf, removed);
                for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                    if (e.getKey().streamCodec() == null || e.getValue().isEmpty()) continue;
                    // Types travel as their id string, read back with Identifier.parse, where the
                    // game sends each type as its numeric registry id.
                    ByteBufCodecs.STRING_UTF8.encode(buf, idOf(e.getKey()).toString());
                    encodeValue(buf, e.getKey(), e.getValue().get());
                }
                for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                    if (e.getKey().streamCodec() == null || e.getValue().isPresent()) continue;
                    ByteBufCodecs.STRING_UTF8.encode(buf, idOf(e.getKey()).toString());
                }
            },
            buf -> {
                int added = ByteBufCodecs.VAR_INT.decode(buf);
                int removed = ByteBufCodecs.VAR_INT.decode(buf);
                if (added + removed == 0) return EMPTY;
                Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
                for (int i = 0; i < added; i++) {
                    DataComponentType<?> type = readType(buf);
                    map.put(type, Optional.of(type.streamCodec().decode(buf)));
                }
                for (int i = 0; i < removed; i++) map.put(readType(buf), Optional.empty());
                return new DataComponentPatch(map);
            });

    final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    private static Identifier idOf(DataComponentType<?> type) {
        Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        if (id == null) throw new EncoderException("Unregistered component type " + type);
        return id;
    }

    private static DataComponentType<?> readType(RegistryFriendlyByteBuf buf) {
        String id = ByteBufCodecs.STRING_UTF8.decode(buf);
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(id));
        if (type == null || type.streamCodec() == null) throw new DecoderException("Unknown component type " + id);
        return type;
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    @SuppressWarnings("unchecked")
    private static <V> void encodeValue(RegistryFriendlyByteBuf buf, DataComponentType<V> type, Object value) {
        type.streamCodec().encode(buf, (V) value);
    }

    /** Null when the patch says nothing about the type; an empty Optional when it removes it. */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) map.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableSet(map.entrySet());
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "{" + map + "}";
    }
}
