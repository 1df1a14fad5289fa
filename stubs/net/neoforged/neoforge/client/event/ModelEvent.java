// Stand-in for net.neoforged.neoforge.client.event.ModelEvent (host API, not served by any registry): only what the mod calls.
package net.neoforged.neoforge.client.event;

public class ModelEvent {
}
