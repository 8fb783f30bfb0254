// Stand-in for Minecraft 1.20.1's Monster (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Hostile: every 10 ticks targets the nearest player within its follow range (35) and chases it; else strolls and looks around. */
public abstract class Monster extends PathfinderMob {
    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); }
    @Override protected void registerGoals() {
        addGoal(2, new MeleeAttackGoal(this, 1.0));
        addGoal(7, new RandomStrollGoal(this, 1.0));
        addGoal(8, new RandomLookAroundGoal(this));
    }
    @Override public float followRange() { return 35F; }
    @Override public void tick() {
        if (!f_19853_.f_46443_ && !m_21525_() && f_19797_ % 10 == 0) {
            LivingEntity t = m_5448_();
            if (t == null || !t.m_6084_() || t instanceof Player p && p.m_5833_() || m_20280_(t) > followRange() * followRange())
                setTarget(f_19853_.m_45924_(m_20185_(), m_20186_(), m_20189_(), followRange(), false));
        }
        super.tick();
    }
}
