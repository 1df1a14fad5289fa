// Stand-in for net.minecraft.world.level.block.state.StateHolder (a state as a map property -> value, with its neighbour table): only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Property<?>, Map<Comparable<?>, S>> neighbours = Map.of();

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(values);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        return withValue(property, value);
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        T current = getValue(property);
        Iterator<T> it = possible.iterator();
        while (it.hasNext()) {
            if (it.next().equals(current)) return setValue(property, it.hasNext() ? it.next() : possible.getFirst());
        }
        return setValue(property, possible.getFirst());
    }

    private <T extends Comparable<T>> S withValue(Property<T> property, T value) {
        Comparable<?> current = values.get(property);
        if (current.equals(value)) return self();
        S s = neighbours.get(property).get(value);
        if (s == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }

    /** Fills the table property -> value -> state from every state of the definition. */
    void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> all) {
        // Calling this again rebuilds the table here, while Minecraft throws IllegalStateException
        // once the table is filled.
        Map<Property<?>, Map<Comparable<?>, S>> table = new HashMap<>();
        for (Property<?> p : values.keySet()) {
            Map<Comparable<?>, S> row = new HashMap<>();
            for (Comparable<?> v : p.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> key = new HashMap<>(values);
                key.put(p, v);
                row.put(v, all.get(key));
            }
            table.put(p, row);
        }
        this.neighbours = table;
    }

    @Override
    public String toString() {
        String props = values.entrySet().stream().map(e -> e.getKey().getName() + "=" + nameOf(e.getKey(), e.getValue()))
                .collect(Collectors.joining(","));
        return owner + (props.isEmpty() ? "" : "[" + props + "]");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }
}
