/*
 * Marker interface with no members for implementers to supply.
 */
package com.lanlaza.flight;

public interface PlayerTicketMarker {}
