// Stand-in for Minecraft 1.20.1's Entity (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.*;
import net.minecraft.world.phys.*;

/** Position, motion and rotation of a thing in a level. Copies on a client level step toward their lerp target each tick. */
public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    /** level, tickCount, hurtMarked */
    public Level f_19853_;
    public int f_19797_;
    public boolean f_19864_;
    protected final Random random = new Random();
    private final EntityType<?> type;
    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z, lerpX, lerpY, lerpZ;
    private float yRot, xRot, lerpYRot, lerpXRot, lerpHead;
    protected float yHeadRot;
    private int lerpSteps, lerpHeadSteps;
    private Vec3 delta = new Vec3(0, 0, 0), packetBase = delta;
    protected boolean onGround, onFire, noGravity;
    private boolean removed;
    private String customName;
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) { this.type = type; this.f_19853_ = level; }

    public void tick() {
        f_19797_++;
        if (f_19853_ == null || !f_19853_.f_46443_) return;
        if (lerpSteps > 0) {
            double f = 1.0 / lerpSteps--;
            yRot += wrapDegrees(lerpYRot - yRot) * f;
            xRot += (lerpXRot - xRot) * f;
            setPos(x + (lerpX - x) * f, y + (lerpY - y) * f, z + (lerpZ - z) * f);
        }
        if (lerpHeadSteps > 0) yHeadRot += wrapDegrees(lerpHead - yHeadRot) / lerpHeadSteps--;
    }

    public static float wrapDegrees(float deg) { float f = deg % 360F; return f >= 180F ? f - 360F : f < -180F ? f + 360F : f; }

    /** Plain gravity: drops half a block a tick until standing on a solid block. */
    protected void fall() {
        onGround = noGravity || f_19853_.m_8055_(Level.blockAt(x, y - 0.01, z)).isSolid();
        if (onGround) return;
        BlockPos below = Level.blockAt(x, y - 0.5, z);
        onGround = f_19853_.m_8055_(below).isSolid();
        setPos(x, onGround ? below.m_123342_() + 1 : y - 0.5, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        if (f_19853_ != null) f_19853_.entityMoved(this);
    }
    public void setPos(Vec3 p) { setPos(p.f_82479_, p.f_82480_, p.f_82481_); }
    /** Teleports there (pending lerp dropped). */
    public void moveTo(double x, double y, double z) { lerpSteps = 0; setPos(x, y, z); }
    public void setId(int id) { this.id = id; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public void setYRot(float r) { yRot = r; }
    public void setXRot(float r) { xRot = r; }
    public void setYHeadRot(float r) { yHeadRot = r; }
    public void setCustomName(String name) { customName = name; }
    public void setOnFire(boolean b) { onFire = b; }
    public Random getRandom() { return random; }
    public void unsetRemoved() { removed = false; }

    /** discard() */
    public void m_146870_() {
        if (removed) return;
        removed = true;
        if (f_19853_ != null) f_19853_.removeEntity(this);
    }
    /** chunkPosition(), getYRot(), getXRot(), getId(), getUUID() */
    public ChunkPos m_146902_() { return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4); }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public int m_19879_() { return id; }
    public UUID m_20148_() { return uuid; }
    /** isPassenger(), isVehicle(): nothing rides in the stand-in. */
    public boolean m_20159_() { return false; }
    public boolean m_20160_() { return false; }
    /** position(), blockPosition(), getDeltaMovement(), setDeltaMovement(x, y, z) */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return Level.blockAt(x, y, z); }
    public Vec3 m_20184_() { return delta; }
    public void m_20334_(double x, double y, double z) { delta = new Vec3(x, y, z); }
    /** getX(), getY(), getZ() */
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    /** getBoundingBox(): the type's width around x/z, its height up from y. */
    public AABB m_20191_() { double w = type.width() / 2; return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w); }
    public MinecraftServer m_20194_() { return f_19853_ instanceof ServerLevel s ? s.m_7654_() : null; } // getServer()
    public double m_20280_(Entity e) { double a = x - e.x, b = y - e.y, c = z - e.z; return a * a + b * b + c * c; } // distanceToSqr(entity)
    /** isInWater(), onGround(), setOnGround(b), trackingPosition() */
    public boolean m_20072_() { return !f_19853_.m_6425_(m_20183_()).m_76178_(); }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean b) { onGround = b; }
    public Vec3 m_213870_() { return m_20182_(); }
    /** isRemoved(), isAlive(), isOnFire(), getYHeadRot(), getType() */
    public boolean m_213877_() { return removed; }
    public boolean m_6084_() { return !removed; }
    public boolean m_6060_() { return onFire; }
    public float m_6080_() { return yHeadRot; }
    public EntityType<?> m_6095_() { return type; }
    /** isControlledByLocalInstance(): only the server moves a mob. */
    public boolean m_6109_() { return f_19853_ != null && !f_19853_.f_46443_; }
    /** hasCustomName(), level() */
    public boolean m_8077_() { return customName != null; }
    public Level m_9236_() { return f_19853_; }
    /** syncPacketPositionCodec(x, y, z): the base relative moves are read against. */
    public void m_217006_(double x, double y, double z) { packetBase = new Vec3(x, y, z); }
    /** lerpTo(x, y, z, yRot, xRot, steps, teleport): gets there over steps ticks. */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        lerpX = x; lerpY = y; lerpZ = z; lerpYRot = yRot; lerpXRot = xRot; lerpSteps = steps;
        if (steps <= 0) { this.yRot = yRot; this.xRot = xRot; setPos(x, y, z); }
    }
    public void m_6541_(float yaw, int steps) { lerpHead = yaw; lerpHeadSteps = steps; if (steps <= 0) yHeadRot = yaw; } // lerpHeadTo(yaw, steps)
    /** Forge: data kept with the entity. */
    public CompoundTag getPersistentData() { return persistentData == null ? persistentData = new CompoundTag() : persistentData; }
    @Override public String toString() { return getClass().getSimpleName() + "#" + id + m_20182_(); }
}
