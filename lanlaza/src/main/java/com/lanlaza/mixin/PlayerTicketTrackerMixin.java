/*
 * Tags DistanceManager$PlayerTicketTracker with PlayerTicketMarker, which FlightSourceMixin checks
 * so that its flight handling applies only to that tracker.
 */
package com.lanlaza.mixin;

import com.lanlaza.flight.PlayerTicketMarker;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.server.level.DistanceManager$PlayerTicketTracker")
public abstract class PlayerTicketTrackerMixin implements PlayerTicketMarker {}
