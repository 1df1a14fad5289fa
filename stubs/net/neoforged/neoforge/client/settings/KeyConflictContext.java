// Stand-in for net.neoforged.neoforge.client.settings.KeyConflictContext (host API, not served by any registry): only what the mod calls.
package net.neoforged.neoforge.client.settings;

public class KeyConflictContext {
}
