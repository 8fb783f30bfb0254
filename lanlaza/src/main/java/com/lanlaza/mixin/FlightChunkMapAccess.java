/*
 * Opens ChunkMap's private getVisibleChunkIfPresent and playerLoadedChunk as interface methods on
 * any ChunkMap cast to this type. A call through lanlaza$send still passes FlightChunkMapMixin's
 * HEAD hook, so it is deferred too whenever FlightChunks.defer returns true.
 */
package com.lanlaza.mixin;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface FlightChunkMapAccess {
    @Invoker("getVisibleChunkIfPresent")
    ChunkHolder lanlaza$visible(long chunk);

    @Invoker("playerLoadedChunk")
    void lanlaza$send(ServerPlayer player, MutableObject<ClientboundLevelChunkWithLightPacket> packet,
                        LevelChunk chunk);
}
