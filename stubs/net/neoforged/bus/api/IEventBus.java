// Stand-in for net.neoforged.bus.api.IEventBus (an event bus): only what the mod and the launcher call.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Listener type taken from the consumer's parameter (lambda or method reference). */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener);

    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    /** Runs the listeners of the event's class and supertypes by priority; cancelled events skip those not receiving cancelled ones. */
    <T extends Event> T post(T event);
}
