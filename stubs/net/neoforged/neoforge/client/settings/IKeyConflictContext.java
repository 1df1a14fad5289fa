// Stand-in for net.neoforged.neoforge.client.settings.IKeyConflictContext (when a key binding is live): only what KeyMapping uses.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
