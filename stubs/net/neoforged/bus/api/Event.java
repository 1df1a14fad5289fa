// Stand-in for net.neoforged.bus.api.Event (base of every posted event): only what the mod calls.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;

    protected Event() {
    }
}
