// Stand-in for Minecraft 1.20.1's WitherBoss (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); speed = 0.6; health = 300; }
}
