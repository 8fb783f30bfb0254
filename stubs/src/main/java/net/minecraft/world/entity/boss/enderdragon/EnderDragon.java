// Stand-in for Minecraft 1.20.1's EnderDragon (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;

/** Hovers where it is put (no gravity, no goals). */
public class EnderDragon extends Mob {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) { super(type, level); noGravity = true; health = 200; }
}
