/*
 * Pure geometry for one player's flight corridor, anchored at chunk (x, z) with direction (dx,
 * dz). contains accepts chunks within min(4, view) of the center, or ahead of it within 3.5 chunks
 * of the line; priority ranks those inner chunks below every other chunk.
 */
package com.lanlaza.flight;

/** Pure geometry used by tickets, send priority and view trimming. */
public record FlightShape(int x, int z, double dx, double dz, int view) {
	public boolean contains(int cx, int cz) {
		int ox = cx - x, oz = cz - z;
		if (Math.max(Math.abs(ox), Math.abs(oz)) > view) return false;
		if (Math.max(Math.abs(ox), Math.abs(oz)) <= Math.min(4, view)) return true;
		// Moving along +x (dx=1, dz=0), offset (6,3) gives forward 6, side 3 and is kept; offset
		// (6,4) gives side 4 and is not.
		double forward = ox * dx + oz * dz, side = Math.abs(ox * dz - oz * dx);
		return forward >= 0.0 && side <= 3.5;
	}
	/**
	 * Inner chunks score at most about 5.66, others at least 10; offset (6,3) along +x scores
	 * 10+6+3*2=22.
	 */
	public double priority(int cx, int cz) { int ox = cx - x, oz = cz - z; if (Math.max(Math.abs(ox), Math.abs(oz)) <= 4) return Math.hypot(ox, oz); return 10.0 + Math.max(0.0, ox * dx + oz * dz) + Math.abs(ox * dz - oz * dx) * 2.0; }
}
