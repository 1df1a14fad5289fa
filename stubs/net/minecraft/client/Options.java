// Stand-in for net.minecraft.client.Options (the client's settings): only what the mod calls; key bindings registered
// through RegisterKeyMappingsEvent are kept here.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public KeyMapping[] keyMappings = REGISTERED.toArray(KeyMapping[]::new);
    public boolean hideGui;

    /** Adds a binding (RegisterKeyMappingsEvent); every Options sees it. */
    public static void addKeyMapping(KeyMapping mapping) {
        if (!REGISTERED.contains(mapping)) REGISTERED.add(mapping);
        Minecraft mc = Minecraft.getInstanceOrNull();
        if (mc != null) mc.options.keyMappings = REGISTERED.toArray(KeyMapping[]::new);
    }
}
