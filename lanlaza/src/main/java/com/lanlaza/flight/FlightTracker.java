/*
 * Callback the flight code calls with a packed chunk and a presence flag.
 */
package com.lanlaza.flight;

public interface FlightTracker { void lanlaza$refresh(long chunk, boolean present); }
