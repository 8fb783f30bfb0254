// Stand-in for Minecraft 1.20.1's PathNavigation (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.ai.navigation;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.*;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a mob along a path. Paths are built plainly: a block at a time straight toward the nearest
 * target, stepping up 1 or down up to 3 onto a solid block with two free blocks above; where no
 * step fits the path ends short of the target.
 */
public class PathNavigation {
    /** mob, path, targetPos, reachRange */
    protected final Mob f_26494_;
    protected Path f_26496_;
    private BlockPos f_26509_;
    private int f_26510_;
    protected final Level level;
    protected double speedModifier;
    private int stuck;

    public PathNavigation(Mob mob, Level level) { f_26494_ = mob; this.level = level; }

    /** getPath(), resetStuckTimeout() */
    public Path m_26570_() { return f_26496_; }
    private void m_26565_() { stuck = 0; }
    public BlockPos getTargetPos() { return f_26509_; }
    public boolean isDone() { return f_26496_ == null || f_26496_.m_77392_(); }
    public void stop() { f_26496_ = null; }

    public Path createPath(BlockPos pos, int accuracy) { return createPath(Set.of(pos), 8, false, accuracy); }
    public Path createPath(Entity entity, int accuracy) { return createPath(Set.of(entity.m_20183_()), 16, true, accuracy); }
    public Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        return createPath(targets, regionOffset, offsetUpward, accuracy, f_26494_.followRange());
    }

    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        if (targets.isEmpty() || f_26494_.m_20186_() < level.m_141937_() || !(f_26494_.m_20096_() || f_26494_.m_20072_())) return null;
        if (f_26496_ != null && !f_26496_.m_77392_() && targets.contains(f_26509_)) return f_26496_;
        BlockPos target = Collections.min(targets, Comparator.comparingDouble(p -> p.m_123331_(f_26494_.m_20183_())));
        List<Node> nodes = new ArrayList<>();
        BlockPos at = f_26494_.m_20183_();
        boolean reached = false;
        while (nodes.size() < followRange + regionOffset) {
            int dx = target.m_123341_() - at.m_123341_(), dz = target.m_123343_() - at.m_123343_(), sx = Integer.signum(dx), sz = Integer.signum(dz);
            if (reached = Math.abs(dx) <= accuracy && Math.abs(dz) <= accuracy && Math.abs(target.m_123342_() - at.m_123342_()) <= accuracy + 1) break;
            BlockPos next = stand(at.m_123341_() + sx, at.m_123342_(), at.m_123343_() + sz);
            if (next == null && sx != 0 && sz != 0) next = Math.abs(dx) >= Math.abs(dz) ? stand(at.m_123341_() + sx, at.m_123342_(), at.m_123343_()) : stand(at.m_123341_(), at.m_123342_(), at.m_123343_() + sz);
            if (next == null) break;
            nodes.add(new Node(next.m_123341_(), next.m_123342_(), next.m_123343_()));
            at = next;
        }
        f_26509_ = target;
        f_26510_ = accuracy;
        m_26565_();
        return new Path(nodes, target, reached);
    }

    /** Where a mob could stand in this column near height y, or null. */
    private BlockPos stand(int x, int y, int z) {
        for (int dy : new int[] {0, 1, -1, -2, -3}) {
            BlockPos p = new BlockPos(x, y + dy, z);
            if (level.m_46805_(p) && !level.m_8055_(p).isSolid() && !level.m_8055_(p.m_7494_()).isSolid() && level.m_8055_(p.m_7495_()).isSolid()) return p;
        }
        return null;
    }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(Level.blockAt(x, y, z), 1), speed); }
    public boolean moveTo(Entity entity, double speed) { Path p = createPath(entity, 1); return p != null && moveTo(p, speed); }
    public boolean moveTo(Path path, double speed) {
        f_26496_ = path;
        speedModifier = speed;
        return !isDone();
    }

    /** Steps the mob toward the next node at its speed, passing the node once on it; gives up after 400 ticks. */
    public void tick() {
        if (isDone()) return;
        if (++stuck > 400) { stop(); return; }
        Mob m = f_26494_;
        Vec3 next = f_26496_.m_77382_(m, f_26496_.m_77399_());
        double dx = next.f_82479_ - m.m_20185_(), dz = next.f_82481_ - m.m_20189_(), d = Math.sqrt(dx * dx + dz * dz), step = m.getSpeed() * speedModifier;
        double y = Math.max(m.m_20186_(), next.f_82480_);
        if (d <= step) { m.setPos(next.f_82479_, y, next.f_82481_); f_26496_.advance(); }
        else m.setPos(m.m_20185_() + dx / d * step, y, m.m_20189_() + dz / d * step);
        if (d > 1e-4) { m.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90F); m.setYHeadRot(m.m_146908_()); }
    }
}
