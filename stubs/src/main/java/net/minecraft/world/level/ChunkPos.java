// Stand-in for Minecraft 1.20.1's ChunkPos (host API), computing for real.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Keeps only the coordinates, the long packing and the block bounds; Minecraft's ChunkPos has more
 * members, such as getWorldPosition and getMiddleBlockX.
 */
public class ChunkPos {
    public final int f_45578_, f_45579_; // x, z

    public ChunkPos(int x, int z) { f_45578_ = x; f_45579_ = z; }
    public ChunkPos(long packed) { this(m_45592_(packed), m_45602_(packed)); }
    public ChunkPos(BlockPos p) { this(p.m_123341_() >> 4, p.m_123343_() >> 4); }

    public long m_45588_() { return m_45589_(f_45578_, f_45579_); } // toLong
    public static long m_45589_(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; } // asLong
    public static int m_45592_(long packed) { return (int) packed; } // getX
    public static int m_45602_(long packed) { return (int) (packed >>> 32); } // getZ
    public int m_45604_() { return f_45578_ << 4; } // getMinBlockX
    public int m_45605_() { return f_45579_ << 4; } // getMinBlockZ
    public int m_45608_() { return (f_45578_ << 4) + 15; } // getMaxBlockX
    public int m_45609_() { return (f_45579_ << 4) + 15; } // getMaxBlockZ

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }
    @Override public int hashCode() { return 1664525 * f_45578_ + 1013904223 ^ 1664525 * (f_45579_ ^ -559038737) + 1013904223; }
    @Override public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
