/*
 * Extends the fixed-distance player tracker so that the tracker implementing PlayerTicketMarker
 * ignores chunks where every player is in flight. The constructor hook stores the owning
 * DistanceManager and registers marked trackers with FlightChunks. getLevelFromSource then checks
 * the owner's players-per-chunk map through DistanceManagerAccess, and lanlaza$refresh pushes a
 * new source level for one chunk.
 */
package com.lanlaza.mixin;

import com.lanlaza.flight.FlightChunks;
import com.lanlaza.flight.FlightTracker;
import com.lanlaza.flight.PlayerTicketMarker;

import net.minecraft.server.level.ChunkTracker;
import net.minecraft.server.level.DistanceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.server.level.DistanceManager$FixedPlayerDistanceChunkTracker")
public abstract class FlightSourceMixin implements FlightTracker {
    @Unique
    private DistanceManager lanlaza$owner;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void lanlaza$init(final DistanceManager owner, final int distance, final CallbackInfo ci) {
        this.lanlaza$owner = owner;
        // Only trackers that also implement PlayerTicketMarker are registered;
        // PlayerTicketTrackerMixin adds it to DistanceManager$PlayerTicketTracker.
        if (this instanceof PlayerTicketMarker) FlightChunks.register(owner, this);
    }

    // For the player ticket tracker, a chunk whose players are all in flight
    // is treated as having no source.
    @Inject(method = "getLevelFromSource", at = @At("HEAD"), cancellable = true)
    private void lanlaza$source(final long chunk, final CallbackInfoReturnable<Integer> cir) {
        if (!(this instanceof PlayerTicketMarker)) return;
        final var players = ((DistanceManagerAccess)this.lanlaza$owner).lanlaza$players().get(chunk);
        // A missing or empty player set leaves the level to vanilla.
        if (players == null || players.isEmpty()) return;

        // One player not in flight ends the hook, so vanilla computes the level; for example, with
        // two players of whom one is flying, vanilla still decides.
        for (final var it = players.iterator(); it.hasNext();) {
            if (!FlightChunks.active(it.next())) return;
        }
        // Integer.MAX_VALUE is returned as the source level once every listed player is in flight.
        cir.setReturnValue(Integer.MAX_VALUE);
    }

    /**
     * A present chunk gets level 0 and an absent one Integer.MAX_VALUE, passed to m_140715_ with
     * the same flag.
     */
    @Override
    public void lanlaza$refresh(final long chunk, final boolean present) {
        ((ChunkTracker)(Object)this).m_140715_(chunk, present ? 0 : Integer.MAX_VALUE, present);
    }
}
