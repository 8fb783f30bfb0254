// Stand-in for Minecraft 1.20.1's Animal (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); speed = 0.2; }
    @Override protected void registerGoals() {
        addGoal(6, new RandomStrollGoal(this, 1.0));
        addGoal(8, new RandomLookAroundGoal(this));
    }
    @Override public void tick() { super.tick(); if (inLove > 0) inLove--; }
    public void setInLove(int ticks) { inLove = ticks; }
    public boolean m_27593_() { return inLove > 0; } // isInLove()
}
