// Stand-in for Minecraft 1.20.1's AbstractArrow (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.*;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Flies with gravity, tracing its move every quarter block. A hit posts ProjectileImpactEvent;
 * unless canceled, an entity hit hurts it and ends the arrow, a block hit sticks it there for 1200 ticks.
 */
public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
    public Pickup f_36705_ = Pickup.DISALLOWED; // pickup
    protected boolean inGround;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    @Override public void tick() {
        super.tick();
        if (f_19853_.f_46443_ || m_213877_()) return;
        if (inGround) { if (++life >= 1200) m_146870_(); return; }
        Vec3 from = m_20182_(), v = m_20184_(), to = new Vec3(from.f_82479_ + v.f_82479_, from.f_82480_ + v.f_82480_, from.f_82481_ + v.f_82481_);
        HitResult hit = trace(from, to);
        if (hit != null && !ForgeEventFactory.onProjectileImpact(this, hit)) onHit(hit);
        if (m_213877_() || inGround) return;
        setPos(to);
        m_20334_(v.f_82479_ * 0.99, v.f_82480_ * 0.99 - 0.05, v.f_82481_ * 0.99);
    }

    private HitResult trace(Vec3 from, Vec3 to) {
        int steps = Math.max(1, (int) Math.ceil(from.m_82554_(to) * 4));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.m_165921_(to, (double) i / steps);
            for (LivingEntity e : f_19853_.m_6443_(LivingEntity.class, m_20191_().m_82383_(p.m_82546_(from)), e -> e != m_37282_())) return new EntityHitResult(e, p);
            BlockPos b = new BlockPos(p);
            if (f_19853_.m_8055_(b).isSolid()) return new BlockHitResult(p, Direction.UP, b, false);
        }
        return null;
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult e) {
            if (e.getEntity() instanceof LivingEntity l) l.hurt(m_37282_(), 2);
            m_146870_();
        } else {
            setPos(hit.getLocation());
            m_20334_(0, 0, 0);
            inGround = true;
        }
    }
}
