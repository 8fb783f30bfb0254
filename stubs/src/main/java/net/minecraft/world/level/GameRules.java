// Stand-in for Minecraft 1.20.1's GameRules (host API): typed rules by Key, each instance with its own values.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/**
 * Registers only three rules, each instance taking fresh values from their factories; Minecraft
 * defines many more rules.
 */
public class GameRules {
    private static final Map<Key<?>, Supplier<? extends Value<?>>> RULES = new LinkedHashMap<>();
    public static final Key<BooleanValue> f_46140_ = register("doDaylightCycle", () -> new BooleanValue(true)); // RULE_DAYLIGHT
    public static final Key<BooleanValue> f_46150_ = register("doWeatherCycle", () -> new BooleanValue(true)); // RULE_WEATHER_CYCLE
    public static final Key<IntegerValue> f_46143_ = register("randomTickSpeed", () -> new IntegerValue(3)); // RULE_RANDOMTICKING

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();
    public GameRules() { RULES.forEach((k, f) -> rules.put(k, f.get())); }

    private static <T extends Value<T>> Key<T> register(String id, Supplier<T> factory) { Key<T> k = new Key<>(id); RULES.put(k, factory); return k; }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) { return (T) rules.get(key); } // getRule
    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); } // getBoolean
    public int m_46215_(Key<IntegerValue> key) { return m_46170_(key).m_46288_(); } // getInt

    public record Key<T extends Value<T>>(String getId) { @Override public String toString() { return getId; } }
    public abstract static class Value<T extends Value<T>> {}

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        public BooleanValue(boolean value) { this.value = value; }
        public boolean m_46223_() { return value; } // get
        /**
         * Ignores server, unlike Minecraft, which then runs the rule's change callback with it.
         */
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; } // set
        @Override public String toString() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;
        public IntegerValue(int value) { this.value = value; }
        public int m_46288_() { return value; } // get
        /**
         * The server is ignored here too, so no change callback runs.
         */
        public void m_151489_(int value, MinecraftServer server) { this.value = value; } // set
        @Override public String toString() { return Integer.toString(value); }
    }
}
