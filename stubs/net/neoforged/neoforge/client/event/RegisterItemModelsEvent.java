// Stand-in for net.neoforged.neoforge.client.event.RegisterItemModelsEvent (host API, not served by any registry): only what the mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterItemModelsEvent {
}
