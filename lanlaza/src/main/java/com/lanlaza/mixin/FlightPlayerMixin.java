/*
 * Keeps FlightChunks in step with each ServerPlayer's chunk sends by reporting trackChunk and
 * untrackChunk after vanilla finishes. An untrack can also be cancelled at HEAD when
 * FlightChunks.skipForget returns true.
 */
package com.lanlaza.mixin;

import com.lanlaza.flight.FlightChunks;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class FlightPlayerMixin {
    @Inject(method = "untrackChunk", at = @At("HEAD"), cancellable = true)
    private void lanlaza$skipUnknown(final ChunkPos pos, final CallbackInfo ci) {
        // When this cancels, the RETURN hook below does not run, so forgot is not reported for
        // that chunk.
        if (FlightChunks.skipForget((ServerPlayer)(Object)this, pos.m_45588_())) ci.cancel();
    }

    @Inject(method = "trackChunk", at = @At("RETURN"))
    private void lanlaza$sent(final ChunkPos pos, final Packet<?> packet, final CallbackInfo ci) {
        // Running at RETURN means sent is recorded only after vanilla trackChunk completes.
        FlightChunks.sent((ServerPlayer)(Object)this, pos.m_45588_());
    }

    @Inject(method = "untrackChunk", at = @At("RETURN"))
    private void lanlaza$forgot(final ChunkPos pos, final CallbackInfo ci) {
        FlightChunks.forgot((ServerPlayer)(Object)this, pos.m_45588_());
    }
}
