// Stand-in for Minecraft 1.20.1's LivingEntity (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** hurtTime: ticks left of the hurt animation. */
    public int f_20916_;
    protected float health = 20;
    protected boolean fallFlying, autoSpinAttack;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    @Override public void tick() {
        super.tick();
        if (f_20916_ > 0) f_20916_--;
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTime > 100)) lastHurtByMob = null;
    }

    /** Takes damage from an attacker (or null); dies at zero health. */
    public boolean hurt(Entity attacker, float amount) {
        if (f_19853_.f_46443_ || !m_6084_()) return false;
        f_20916_ = 10;
        f_19864_ = true;
        if (attacker instanceof LivingEntity l) { lastHurtByMob = l; lastHurtByMobTime = f_19797_; }
        health -= amount;
        if (health <= 0) die();
        return true;
    }
    protected void die() { m_146870_(); }
    public void setFallFlying(boolean b) { fallFlying = b; }
    public void setAutoSpinAttack(boolean b) { autoSpinAttack = b; }

    public LivingEntity m_21188_() { return lastHurtByMob; } // getLastHurtByMob()
    /** isAutoSpinAttack(), isFallFlying() */
    public boolean m_21209_() { return autoSpinAttack; }
    public boolean m_21255_() { return fallFlying; }
    public boolean m_6162_() { return false; } // isBaby()
    @Override public boolean m_6084_() { return super.m_6084_() && health > 0; }
}
