// Stand-in for Minecraft 1.20.1's ResourceKey (host API): interned (registry, location) pairs.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registry, location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) { this.registry = registry; this.location = location; }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(ResourceLocation registry, ResourceLocation loc) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry + " / " + loc, k -> new ResourceKey<>(registry, loc));
    }
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation loc) { return intern(registry.location, loc); }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation loc) { return intern(new ResourceLocation("root"), loc); }

    public ResourceLocation m_135782_() { return location; } // location
    /**
     * Only the location is exposed here, where vanilla also offers isFor and cast.
     */
    public ResourceLocation location() { return location; }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
