// Stand-in for Forge 47's ProjectileImpactEvent (host API): a plain stand-in that lets the mod run.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when a projectile hits something; canceled means the hit is not processed. */
@Cancelable
public class ProjectileImpactEvent extends EntityEvent {
    private final HitResult ray;
    private final Projectile projectile;
    public ProjectileImpactEvent(Projectile projectile, HitResult ray) { super(projectile); this.projectile = projectile; this.ray = ray; }
    public Projectile getProjectile() { return projectile; }
    public HitResult getRayTraceResult() { return ray; }
}
