// Stand-in for Minecraft 1.20.1's Projectile (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;
    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    public Entity m_37282_() { return owner; } // getOwner
    public void setOwner(Entity owner) { this.owner = owner; }
    /** Sets the motion to that direction at velocity blocks a tick. */
    public void shoot(double dx, double dy, double dz, float velocity) {
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        m_20334_(dx / len * velocity, dy / len * velocity, dz / len * velocity);
    }
}
