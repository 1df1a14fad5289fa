// Stand-in for NeoForge's event bus implementation (net.neoforged.bus.EventBus): listeners by priority, cancellation.
package net.neoforged.bus;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.jodah.typetools.TypeResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Object> action,
            long order) {
    }

    private final String name;
    private volatile List<Listener> listeners = List.of();
    private long counter;

    public EventBus(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        addListener(priority, false, typeOf(listener), listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, type, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener) {
        add(type, priority, receiveCanceled, (Consumer<Object>) (Consumer<?>) listener);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> typeOf(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type))
            throw new IllegalArgumentException("Cannot tell the event type of listener " + listener);
        return (Class<T>) type;
    }

    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Object> action) {
        List<Listener> sorted = new ArrayList<>(listeners);
        sorted.add(new Listener(type, priority, receiveCanceled, action, counter++));
        sorted.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
        listeners = List.copyOf(sorted);
    }

    @Override
    public void register(Object target) {
        if (register(target, type -> true) == 0)
            throw new IllegalArgumentException(target + " has no @SubscribeEvent methods");
    }

    /**
     * Launcher: registers only the @SubscribeEvent methods whose event type passes the filter (so one
     * subscriber class can be split between the mod bus and the game bus); returns how many.
     */
    public int register(Object target, Predicate<Class<?>> eventTypes) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            // A @SubscribeEvent method whose static-ness does not match the target is skipped
            // silently here; NeoForge's bus throws IllegalArgumentException for such a method
            // instead.
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
            if (!eventTypes.test(m.getParameterTypes()[0])) continue;
            found++;
            MethodHandle handle;
            try {
                m.setAccessible(true);
                handle = MethodHandles.lookup().unreflect(m);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalArgumentException("Cannot access " + m, e);
            }
            MethodHandle bound = statics ? handle : handle.bindTo(target);
            add(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), event -> {
                try {
                    bound.invoke(event);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            });
        }
        return found;
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener l : listeners) {
            if (!l.type().isInstance(event)) continue;
            if (!l.receiveCanceled() && event instanceof ICancellableEvent c && c.isCanceled()) continue;
            l.action().accept(event);
        }
        return event;
    }
}
