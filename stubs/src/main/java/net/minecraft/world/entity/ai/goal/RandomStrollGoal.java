// Stand-in for Minecraft 1.20.1's RandomStrollGoal (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Now and then (1 in interval/2 checks, or when triggered) walks to a random spot within 10 blocks. */
public class RandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_; // mob
    protected final double speedModifier;
    protected int interval;
    protected boolean f_25731_; // forceTrigger
    protected double wantedX, wantedY, wantedZ;

    public RandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 120); }
    public RandomStrollGoal(PathfinderMob mob, double speed, int interval) {
        f_25725_ = mob; speedModifier = speed; this.interval = interval;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override public boolean canUse() {
        if (f_25725_.m_20160_()) return false;
        // Vanilla also refuses here once the mob has gone 100 ticks without action. This stub
        // skips that check, so a stroll can start however long the mob has been idle.
        if (!f_25731_ && f_25725_.getRandom().nextInt(Math.max(1, interval / 2)) != 0) return false;
        Vec3 p = getPosition();
        if (p == null) return false;
        wantedX = p.f_82479_; wantedY = p.f_82480_; wantedZ = p.f_82481_;
        f_25731_ = false;
        return true;
    }

    protected Vec3 getPosition() {
        var r = f_25725_.getRandom();
        return new Vec3(f_25725_.m_20185_() + r.nextInt(21) - 10, f_25725_.m_20186_(), f_25725_.m_20189_() + r.nextInt(21) - 10);
    }

    @Override public boolean canContinueToUse() { return !f_25725_.m_21573_().isDone() && !f_25725_.m_20160_(); }
    @Override public void start() { f_25725_.m_21573_().moveTo(wantedX, wantedY, wantedZ, speedModifier); }
    @Override public void stop() { f_25725_.m_21573_().stop(); }
    public void trigger() { f_25731_ = true; }
}
