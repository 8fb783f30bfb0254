// Stand-in for Minecraft 1.20.1's BlockPos (host API), computing for real.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3 v) { this(Mth.floor(v.f_82479_), Mth.floor(v.f_82480_), Mth.floor(v.f_82481_)); } // the block holding the point

    /**
     * Always a new object; the real offset returns this when all three steps are zero.
     */
    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz); }
    public BlockPos m_121945_(Direction d) { return offset(d.m_122429_(), d.m_122430_(), d.m_122431_()); } // relative
    public BlockPos m_7494_() { return offset(0, 1, 0); } // above
    public BlockPos m_7495_() { return offset(0, -1, 0); } // below
    public BlockPos m_7949_() { return this; } // immutable

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos setPos(int x, int y, int z) { set(x, y, z); return this; }
        @Override public BlockPos m_7949_() { return new BlockPos(m_123341_(), m_123342_(), m_123343_()); }
    }
}
