// Stand-in for net.neoforged.neoforge.client.event.RegisterGuiLayersEvent (mod bus: HUD layers, in drawing order): keeps them for the client and tests.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, GuiLayer> aboveAll = new LinkedHashMap<>();

    /** A layer drawn after every vanilla and earlier-registered layer. */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        if (aboveAll.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("GUI layer " + id + " is already registered");
    }

    /** The layers registered above all others, in drawing order. */
    public Map<Identifier, GuiLayer> layersAboveAll() {
        return Collections.unmodifiableMap(aboveAll);
    }
}
