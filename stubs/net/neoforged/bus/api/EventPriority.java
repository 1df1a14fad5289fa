// Stand-in for net.neoforged.bus.api.EventPriority (listener order, first to last): only what the mod calls.
package net.neoforged.bus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
