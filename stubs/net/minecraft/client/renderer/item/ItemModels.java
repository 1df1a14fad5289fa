// Stand-in for net.minecraft.client.renderer.item.ItemModels (item model kinds by id, and their dispatching codec): only what the mod calls.
package net.minecraft.client.renderer.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Keeps item model kinds in a plain concurrent map, decodes by looking up the "type" field there,
 * and encodes by searching the map for the codec by identity.
 */
public final class ItemModels {
    /** Item model kinds by type id; RegisterItemModelsEvent adds the mod's. */
    public static final Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> ID_MAPPER = new ConcurrentHashMap<>();

    /** Reads {@code {"type": id, ...}} through the kind registered for that id. */
    public static final Codec<ItemModel.Unbaked> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemModel.Unbaked input) {
            MapCodec<ItemModel.Unbaked> codec = (MapCodec<ItemModel.Unbaked>) input.type();
            Identifier id = ID_MAPPER.entrySet().stream().filter(e -> e.getValue() == codec)
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            if (id == null) return DataResult.error(() -> "Unregistered item model type " + input);
            Map<String, T> prefix = new LinkedHashMap<>();
            prefix.put("type", ops.createString(id.toString()));
            return codec.encode(input, ops, prefix).map(ops::createMap);
        }

        @Override
        public <T> DataResult<ItemModel.Unbaked> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T type = map.get("type");
                if (type == null) return DataResult.error(() -> "Item model has no type");
                return ops.getStringValue(type).flatMap(s -> {
                    MapCodec<? extends ItemModel.Unbaked> codec = ID_MAPPER.get(Identifier.parse(s));
                    if (codec == null) return DataResult.error(() -> "Unknown item model type " + s);
                    return codec.decode(ops, map).map(u -> (ItemModel.Unbaked) u);
                });
            });
        }
    };

    private ItemModels() {
    }
}
