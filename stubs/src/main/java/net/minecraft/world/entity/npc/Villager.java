// Stand-in for Minecraft 1.20.1's Villager (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
    @Override protected void registerGoals() {
        addGoal(6, new RandomStrollGoal(this, 0.6));
        addGoal(8, new RandomLookAroundGoal(this));
    }
}
