// Stand-in for net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent (game bus: client resources (re)loaded): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ClientResourceLoadFinishedEvent extends Event {
}
