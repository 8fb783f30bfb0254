// Stand-in for Minecraft 1.20.1's Wolf (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); speed = 0.3; }
}
