// Stand-in for net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent (mod bus: key mappings and their categories):
// each mapping is added to the game options' list; both lists are kept here for tests.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("Category " + category + " is already registered");
        categories.add(category);
    }

    public void register(KeyMapping mapping) {
        Options.addKeyMapping(mapping);
        mappings.add(mapping);
    }

    public List<KeyMapping.Category> categories() {
        return Collections.unmodifiableList(categories);
    }

    public List<KeyMapping> mappings() {
        return Collections.unmodifiableList(mappings);
    }
}
