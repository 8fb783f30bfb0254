// Stand-in for Forge 47's config spec (host), backed by night-config: defaults, validation and comments per value.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.mojang.logging.LogUtils;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = sectionComments;
    }

    /** Host use (ConfigTracker): the loaded, corrected file the values read from; null for defaults. */
    public void setConfig(CommentedConfig config) { this.config = config; }

    /**
     * Puts the default in place of every missing or invalid value, writes the comments and lays the values out in spec
     * order (dropping keys the spec does not know, as Forge does); true when a value or comment changed.
     */
    public boolean correct(CommentedConfig cfg) {
        boolean changed = false;
        List<Object> raw = new ArrayList<>();
        for (ConfigValue<?> v : values) {
            raw.add(cfg.get(v.path));
            changed |= v.comment != null && !v.comment.equals(cfg.getComment(v.path));
        }
        for (Map.Entry<List<String>, String> e : sectionComments.entrySet()) changed |= !e.getValue().equals(cfg.getComment(e.getKey()));
        for (ConfigValue<?> v : values) cfg.remove(v.path.subList(0, 1));
        for (int i = 0; i < values.size(); i++) {
            ConfigValue<?> v = values.get(i);
            Object value = raw.get(i);
            if (!v.validator.test(value)) {
                if (value != null) LogUtils.getLogger().warn("Incorrect key {} was corrected from {} to its default, {}", String.join(".", v.path), value, v.defaultValue);
                value = v.defaultValue;
                changed = true;
            }
            cfg.set(v.path, value);
            cfg.setComment(v.path, v.comment);
        }
        sectionComments.forEach(cfg::setComment);
        return changed;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        /** The comment of the next value or section. */
        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("pop() without push()");
            path.remove(path.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(), name, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(), name, defaultValue, o -> o instanceof Boolean);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            comment = (comment == null ? "" : comment + "\n") + "Range: " + min + " ~ " + max;
            return add(new IntValue(), name, defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(), name, defaultValue, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator));
        }

        private <T, V extends ConfigValue<T>> V add(V value, String name, T defaultValue, Predicate<Object> validator) {
            if (!validator.test(defaultValue)) throw new IllegalArgumentException("Default of " + name + " is not valid: " + defaultValue);
            value.path = new ArrayList<>(path);
            value.path.addAll(Arrays.asList(name.split("\\.")));
            value.defaultValue = defaultValue;
            value.validator = validator;
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(values, new LinkedHashMap<>(sectionComments));
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> {
        List<String> path;
        T defaultValue;
        Predicate<Object> validator;
        String comment;
        ForgeConfigSpec spec;

        /** What the loaded file says (already corrected), or the default before any file is loaded. */
        @SuppressWarnings("unchecked")
        public T get() {
            // Reads the file and runs the validator on every call, whereas Forge's ConfigValue
            // caches the value it read until the config is reloaded.
            CommentedConfig cfg = spec == null ? null : spec.config;
            if (cfg == null) return defaultValue;
            Object v = cfg.get(path);
            return validator.test(v) ? (T) v : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {}

    public static class IntValue extends ConfigValue<Integer> {}
}
