// Stand-in for Minecraft 1.20.1's pathfinder Node (host API): one block step of a path.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int f_77271_, f_77272_, f_77273_; // x, y, z

    public Node(int x, int y, int z) { f_77271_ = x; f_77272_ = y; f_77273_ = z; }
    public BlockPos m_77288_() { return new BlockPos(f_77271_, f_77272_, f_77273_); } // asBlockPos
    @Override public boolean equals(Object o) { return o instanceof Node n && n.f_77271_ == f_77271_ && n.f_77272_ == f_77272_ && n.f_77273_ == f_77273_; }
    @Override public int hashCode() { return (f_77272_ + f_77273_ * 31) * 31 + f_77271_; }
    @Override public String toString() { return "Node" + m_77288_(); }
}
