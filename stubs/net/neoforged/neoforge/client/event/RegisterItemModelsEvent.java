// Stand-in for net.neoforged.neoforge.client.event.RegisterItemModelsEvent (mod bus: item model types by id): each goes to
// ItemModels.ID_MAPPER (which item model JSON is read through) and is kept here for tests.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterItemModelsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> codecs = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends ItemModel.Unbaked> codec) {
        if (codecs.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("Item model type " + id + " is already registered");
        ItemModels.ID_MAPPER.put(id, codec);
    }

    public Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> registered() {
        return Collections.unmodifiableMap(codecs);
    }
}
