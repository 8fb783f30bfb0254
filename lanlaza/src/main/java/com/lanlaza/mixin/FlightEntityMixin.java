package com.lanlaza.mixin;

import com.lanlaza.flight.FlightChunks;
import com.lanlaza.network.DistancePackets;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class FlightEntityMixin {
    @Shadow
    @Final
    Entity f_140472_;

    @Shadow
    @Final
    private Set<ServerPlayerConnection> f_140475_;

    @Shadow
    public abstract void m_140485_(ServerPlayer player);

    @Inject(method = "broadcast", at = @At("HEAD"), cancellable = true)
    private void lanlaza$distance(final Packet<?> packet, final CallbackInfo ci) {
        // A true result means DistancePackets handled the send to the tracker's connections, so
        // vanilla broadcast is skipped.
        if (DistancePackets.broadcast(this.f_140472_, packet, this.f_140475_)) ci.cancel();
    }

    // Drop per-player packet state for this entity when the player stops tracking it.
    @Inject(method = "removePlayer", at = @At("HEAD"))
    private void lanlaza$forget(final ServerPlayer player, final CallbackInfo ci) {
        DistancePackets.forget(player, this.f_140472_.m_19879_());
    }

    // While a player is in flight, entities in chunks not yet sent to that
    // player are removed from its view instead of being tracked.
    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    private void lanlaza$visibility(final ServerPlayer player, final CallbackInfo ci) {
        // An entity is never hidden from its own player, and players not in flight get vanilla
        // tracking.
        if (this.f_140472_ == player || !FlightChunks.active(player)
                || FlightChunks.wasSent(player, this.f_140472_.m_146902_().m_45588_())) return;
        this.m_140485_(player);
        // The cancel keeps vanilla updatePlayer from running after m_140485_.
        ci.cancel();
    }
}
