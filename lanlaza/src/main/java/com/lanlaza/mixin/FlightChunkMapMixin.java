/*
 * Hooks per-player chunk tracking in ChunkMap for flight. A tracked-to-untracked change is dropped
 * when FlightChunks.skipForget agrees for the chunk's long key, and sending a loaded chunk is
 * cancelled while FlightChunks.defer holds for the player.
 */
package com.lanlaza.mixin;

import com.lanlaza.flight.FlightChunks;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkMap.class)
public abstract class FlightChunkMapMixin {
    @Inject(method = "updateChunkTracking", at = @At("HEAD"), cancellable = true)
    private void lanlaza$skipUnwatched(final ServerPlayer player, final ChunkPos pos,
                                         final MutableObject<ClientboundLevelChunkWithLightPacket> packet,
                                         final boolean wasTracked, final boolean willTrack, final CallbackInfo ci) {
        // Only the wasTracked-to-not-willTrack change consults skipForget; every other combination
        // reaches vanilla.
        if (wasTracked && !willTrack && FlightChunks.skipForget(player, pos.m_45588_())) {
            ci.cancel();
        }
    }

    @Inject(method = "playerLoadedChunk", at = @At("HEAD"), cancellable = true)
    private void lanlaza$queue(final ServerPlayer player, final MutableObject<ClientboundLevelChunkWithLightPacket> packet,
                                 final LevelChunk chunk, final CallbackInfo ci) {
        // Cancelling skips the vanilla send for this player only, and the packet holder stays as
        // it is.
        if (FlightChunks.defer(player)) ci.cancel();
    }
}
