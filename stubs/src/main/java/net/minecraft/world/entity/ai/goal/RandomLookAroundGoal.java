// Stand-in for Minecraft 1.20.1's RandomLookAroundGoal (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

/** With a 2% chance per check, turns the head toward a random direction for 20 to 39 ticks. */
public class RandomLookAroundGoal extends Goal {
    private final Mob f_25715_; // mob
    private double relX, relZ;
    private int lookTime;

    public RandomLookAroundGoal(Mob mob) { f_25715_ = mob; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

    @Override public boolean canUse() { return f_25715_.getRandom().nextFloat() < 0.02F; }
    @Override public boolean canContinueToUse() { return lookTime >= 0; }
    @Override public void start() {
        double a = Math.PI * 2 * f_25715_.getRandom().nextDouble();
        relX = Math.cos(a); relZ = Math.sin(a);
        lookTime = 20 + f_25715_.getRandom().nextInt(20);
    }
    @Override public void tick() { lookTime--; f_25715_.turnHeadTowards(relX, relZ); }
}
