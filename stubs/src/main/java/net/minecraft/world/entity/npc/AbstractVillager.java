// Stand-in for Minecraft 1.20.1's AbstractVillager (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); speed = 0.5; }
}
