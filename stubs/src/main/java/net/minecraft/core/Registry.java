// Stand-in for Minecraft 1.20.1's Registry (host API): a two-way map between ids and values.
package net.minecraft.core;

import java.util.*;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class Registry<T> implements Iterable<T> {
    public static final Registry<EntityType<?>> f_122826_ = new Registry<>(Registries.ENTITY_TYPE); // ENTITY_TYPE, == BuiltInRegistries.f_256780_

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public synchronized void register(ResourceLocation id, T value) {
        if (byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        byValue.put(value, id);
    }
    /**
     * Unknown values and ids give null here; vanilla's entity type and item registries are
     * defaulted and return their default entry or key instead.
     */
    public synchronized ResourceLocation m_7981_(T value) { return byValue.get(value); } // getKey, null when absent
    public synchronized T get(ResourceLocation id) { return byId.get(id); }
    public synchronized Set<ResourceLocation> keySet() { return new LinkedHashSet<>(byId.keySet()); }
    @Override public synchronized Iterator<T> iterator() { return new ArrayList<>(byId.values()).iterator(); }
}
