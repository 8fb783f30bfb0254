// Stand-in for Minecraft 1.20.1's pathfinder Path (host API): nodes walked in order towards a target.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int next;

    public Path(List<Node> nodes, BlockPos target, boolean reached) { this.nodes = nodes; this.target = target; this.reached = reached; }

    public boolean m_77392_() { return next >= nodes.size(); } // isDone
    public BlockPos m_77406_() { return target; } // getTarget
    public int m_77399_() { return next; } // getNextNodeIndex
    public void setNextNodeIndex(int i) { next = i; }
    public void advance() { next++; }
    public int m_77398_() { return nodes.size(); } // getNodeCount
    public Node m_77375_(int i) { return nodes.get(i); } // getNode
    public boolean canReach() { return reached; }
    /**
     * Ignores the entity and always gives the bottom centre of the node's block; Minecraft offsets
     * by the entity's width, so entities at least one block wide land elsewhere.
     */
    public Vec3 m_77382_(Entity entity, int i) { return Vec3.m_82539_(nodes.get(i).m_77288_()); } // getEntityPosAtNode: bottom centre
    public Vec3 getNextEntityPos(Entity entity) { return m_77382_(entity, next); }
    @Override public String toString() { return "Path(" + nodes.size() + " nodes, next=" + next + ", target=" + target + ")"; }
}
