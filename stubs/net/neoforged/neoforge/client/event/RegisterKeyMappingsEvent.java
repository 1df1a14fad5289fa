// Stand-in for net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent (mod bus: key mappings and their categories):
// each mapping is added to the game options' list; a category may be registered once.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping.Category> categories = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("Category " + category + " is already registered");
        categories.add(category);
    }

    public void register(KeyMapping mapping) {
        Options.addKeyMapping(mapping);
    }
}
