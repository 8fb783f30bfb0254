/*
 * Exposes DistanceManager's private playersPerChunk map, keyed by long chunk values.
 * FlightSourceMixin uses it to look up the players in one chunk.
 */
package com.lanlaza.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DistanceManager.class)
public interface DistanceManagerAccess {
    @Accessor("playersPerChunk")
    Long2ObjectMap<ObjectSet<ServerPlayer>> lanlaza$players();
}
