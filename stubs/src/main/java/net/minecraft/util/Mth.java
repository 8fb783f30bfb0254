// Stand-in for Minecraft 1.20.1's Mth (host API), computing for real.
package net.minecraft.util;

public final class Mth {
    public static int m_14143_(float v) { int i = (int) v; return v < i ? i - 1 : i; } // floor(float)
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp
    public static int floor(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static float wrapDegrees(float deg) { float f = deg % 360f; return f >= 180f ? f - 360f : f < -180f ? f + 360f : f; }
}
