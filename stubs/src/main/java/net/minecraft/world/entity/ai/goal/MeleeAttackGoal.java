// Stand-in for Minecraft 1.20.1's MeleeAttackGoal (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.*;

/** Chases the target, asking the navigation for a path to it every 4 to 10 ticks, and hits it when in reach. */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private int repath, cooldown;

    public MeleeAttackGoal(PathfinderMob mob, double speed) { this.mob = mob; speedModifier = speed; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

    @Override public boolean canUse() { LivingEntity t = mob.m_5448_(); return t != null && t.m_6084_(); }
    @Override public void start() { mob.m_21573_().moveTo(mob.m_5448_(), speedModifier); repath = 0; }
    @Override public void stop() { mob.m_21573_().stop(); }
    @Override public void tick() {
        LivingEntity t = mob.m_5448_();
        if (t == null) return;
        mob.turnHeadTowards(t.m_20185_() - mob.m_20185_(), t.m_20189_() - mob.m_20189_());
        if (--repath <= 0) { repath = 4 + mob.getRandom().nextInt(7); mob.m_21573_().moveTo(t, speedModifier); }
        if (--cooldown <= 0 && mob.m_20280_(t) <= 4) { cooldown = 20; t.hurt(mob, 3); }
    }
}
