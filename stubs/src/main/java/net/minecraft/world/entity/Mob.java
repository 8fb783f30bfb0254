// Stand-in for Minecraft 1.20.1's Mob (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Run by goals (re-chosen every other tick, as vanilla; goals sharing a flag exclude each other by priority) and a navigation, unless its AI is off. */
public abstract class Mob extends LivingEntity {
    private record Entry(int priority, Goal goal) {}
    private final List<Entry> goals = new ArrayList<>();
    private final Set<Goal> running = new LinkedHashSet<>();
    protected final PathNavigation navigation;
    protected double speed = 0.25;
    private boolean noAi, persistenceRequired, leashed;
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        navigation = new PathNavigation(this, level);
        if (level != null && !level.f_46443_) registerGoals();
    }

    protected void registerGoals() {}
    public void addGoal(int priority, Goal goal) { goals.add(new Entry(priority, goal)); goals.sort(Comparator.comparingInt(Entry::priority)); }

    @Override public void tick() {
        super.tick();
        if (f_19853_.f_46443_ || m_213877_()) return;
        Vec3 before = m_20182_();
        fall();
        if (!noAi) {
            if (f_19797_ % 2 == 0) selectGoals();
            for (Goal g : List.copyOf(running)) g.tick();
            navigation.tick();
        }
        Vec3 d = m_20182_().m_82546_(before);
        m_20334_(d.f_82479_, d.f_82480_, d.f_82481_);
    }

    private void selectGoals() {
        running.removeIf(g -> { if (g.canContinueToUse()) return false; g.stop(); return true; });
        for (Entry e : goals) {
            if (running.contains(e.goal()) || blocked(e) || !e.goal().canUse()) continue;
            stopOverlapping(e.goal());
            e.goal().start();
            running.add(e.goal());
        }
    }

    private void stopOverlapping(Goal g) {
        for (Goal o : List.copyOf(running)) if (overlaps(o, g)) { o.stop(); running.remove(o); }
    }

    /** A running goal of the same or better priority holds one of the flags this goal needs. */
    private boolean blocked(Entry e) {
        for (Entry o : goals) if (o.priority() <= e.priority() && o.goal() != e.goal() && running.contains(o.goal()) && overlaps(o.goal(), e.goal())) return true;
        return false;
    }

    private static boolean overlaps(Goal a, Goal b) { return !Collections.disjoint(a.getFlags(), b.getFlags()); }

    /** Turns the head toward a horizontal direction, at most 10 degrees a tick. */
    public void turnHeadTowards(double dx, double dz) {
        float want = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90F;
        float d = wrapDegrees(want - yHeadRot);
        yHeadRot += Math.max(-10F, Math.min(10F, d));
    }

    public double getSpeed() { return speed; }
    public float followRange() { return 16F; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public void setLeashed(boolean b) { leashed = b; }
    public void setTarget(LivingEntity target) { this.target = target; }

    public boolean m_21523_() { return leashed; } // isLeashed()
    /** isNoAi(), setNoAi(b) */
    public boolean m_21525_() { return noAi; }
    public void m_21557_(boolean b) { noAi = b; }
    public boolean m_21532_() { return persistenceRequired; } // isPersistenceRequired()
    public PathNavigation m_21573_() { return navigation; } // getNavigation()
    public LivingEntity m_5448_() { return target; } // getTarget()
}
