// Stand-in for net.neoforged.bus.api.ICancellableEvent (an event listeners may cancel): only what the mod calls.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).canceled = canceled;
    }

    default boolean isCanceled() {
        return ((Event) this).canceled;
    }
}
