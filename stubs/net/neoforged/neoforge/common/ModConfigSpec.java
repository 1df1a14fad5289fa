// Stand-in for net.neoforged.neoforge.common.ModConfigSpec (a mod's config spec): values sit at their defaults; no file.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The launcher's "config loaded": every value back at its default. */
    public void load() {
        for (ConfigValue<?> v : values) v.reset();
        loaded = true;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /**
         * Comment lines are dropped in this stub, while NeoForge's builder attaches them to the
         * next defined value and writes them into the config file.
         */
        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String section) {
            path.add(section);
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("pop() without push()");
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return List.copyOf(p);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(pathOf(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(pathOf(name), defaultValue));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Unclosed config section " + path);
            return new ModConfigSpec(new ArrayList<>(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private T value;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /**
         * This stub returns the value even before the spec is loaded, whereas NeoForge throws an
         * IllegalStateException when a value is read before its config has loaded.
         */
        @Override
        public T get() {
            return value;
        }

        public List<String> getPath() {
            return path;
        }

        public void set(T value) {
            this.value = value;
        }

        /**
         * Does nothing in this stub; NeoForge writes the config back to its file.
         */
        public void save() {
        }

        void reset() {
            value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default out of range: " + path);
            this.min = min;
            this.max = max;
        }

        @Override
        public void set(Integer value) {
            super.set(Math.max(min, Math.min(max, value)));
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default out of range: " + path);
            this.min = min;
            this.max = max;
        }

        @Override
        public void set(Double value) {
            super.set(Math.max(min, Math.min(max, value)));
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue);
        }
    }
}
