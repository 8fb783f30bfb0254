// Stand-in for Minecraft 1.20.1's Zombie (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby;
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); speed = 0.23; }
    public void setBaby(boolean baby) { this.baby = baby; }
    @Override public boolean m_6162_() { return baby; }
}
