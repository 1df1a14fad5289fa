// Stand-in for net.neoforged.neoforge.common.NeoForge (holds the game event bus): only what the mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = new EventBus("neoforge");

    private NeoForge() {
    }
}
