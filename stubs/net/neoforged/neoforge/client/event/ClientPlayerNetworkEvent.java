// Stand-in for net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent (game bus: the client joins or leaves a world): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    /** Posted when the client leaves its world (disconnect or quit to title). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
