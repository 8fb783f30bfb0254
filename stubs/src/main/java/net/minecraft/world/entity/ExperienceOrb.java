// Stand-in for Minecraft 1.20.1's ExperienceOrb (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.*;

/** An orb of value xp standing for count orbs; once a second it merges nearby orbs it canMerge with, like vanilla. */
public class ExperienceOrb extends Entity {
    public int f_20770_; // value
    /** count: how many orbs of this value this one stands for. */
    private int f_147072_ = 1;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        f_20770_ = value;
    }

    @Override public void tick() {
        super.tick();
        if (f_19853_.f_46443_ || m_213877_()) return;
        fall();
        if (++age >= 6000) { m_146870_(); return; }
        if (f_19797_ % 20 == 1) scanForEntities();
    }

    private void scanForEntities() {
        if (!(f_19853_ instanceof ServerLevel)) return;
        for (ExperienceOrb orb : f_19853_.m_6443_(ExperienceOrb.class, m_20191_().m_82400_(0.5), this::canMerge)) merge(orb);
    }

    /** Spawns value as orbs at pos, adding to an existing orb of the same value when one is in the 1-block box. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        if (amount <= 0) return;
        int group = level.getRandom().nextInt(40);
        for (ExperienceOrb orb : level.m_6443_(ExperienceOrb.class, new AABB(pos.f_82479_ - 0.5, pos.f_82480_ - 0.5, pos.f_82481_ - 0.5, pos.f_82479_ + 0.5, pos.f_82480_ + 0.5, pos.f_82481_ + 0.5), o -> canMerge(o, group, amount))) {
            orb.f_147072_++;
            orb.age = 0;
            return;
        }
        level.addFreshEntity(new ExperienceOrb(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, amount));
    }

    private boolean canMerge(ExperienceOrb other) { return other != this && canMerge(other, m_19879_(), f_20770_); }

    private static boolean canMerge(ExperienceOrb orb, int group, int value) {
        return !orb.m_213877_() && (orb.m_19879_() - group) % 40 == 0 && orb.f_20770_ == value;
    }

    private void merge(ExperienceOrb other) {
        f_147072_ += other.f_147072_;
        age = Math.min(age, other.age);
        other.m_146870_();
    }

    public int getCount() { return f_147072_; }
}
