// Stand-in for Minecraft 1.20.1's AgeableMob (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
    public void setAge(int age) { this.age = age; }
    @Override public void tick() { super.tick(); if (!f_19853_.f_46443_ && age < 0) age++; }
    /** isBaby(): a negative age grows toward 0. */
    @Override public boolean m_6162_() { return age < 0; }
}
