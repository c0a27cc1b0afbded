/* Stand-in for NeoForge's ModConfigSpec (host not available here): typed values with defaults, filled from a TOML file by the loader. */
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Takes each value of the right type and in range from the file; a missing or rejected value
     * keeps the default. Returns the rejected entries, for the loader's log.
     */
    public List<String> acceptConfig(UnmodifiableConfig file) {
        List<String> rejected = new ArrayList<>();
        for (ConfigValue<?> value : values) {
            Object raw = file.get(value.path);
            if (!value.load(raw)) {
                rejected.add(String.join(".", value.path) + " = " + raw + " (default " + value.defaultValue + " used)");
            }
        }
        return rejected;
    }

    public static final class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** Comments document the file; the stand-in loader only reads files, so they are not kept. */
        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            return key;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public abstract static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        volatile T loaded;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        /** The value from the file, or the default until a file is loaded or when it was rejected. */
        public T get() {
            T value = loaded;
            return value == null ? defaultValue : value;
        }

        /** Keeps the file's value when acceptable; false when it was present but rejected. */
        boolean load(Object raw) {
            loaded = raw == null ? null : accept(raw);
            return raw == null || loaded != null;
        }

        /** The file's value converted, or null when it is of the wrong type or out of range. */
        abstract T accept(Object raw);
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Boolean accept(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double accept(Object raw) {
            if (!(raw instanceof Number number)) {
                return null;
            }
            double value = number.doubleValue();
            return value >= min && value <= max ? value : null;
        }
    }
}
