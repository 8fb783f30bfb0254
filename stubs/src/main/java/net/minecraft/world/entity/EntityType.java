// Stand-in for Minecraft 1.20.1's EntityType (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.*;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.*;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.*;
import net.minecraft.world.level.Level;

/** A kind of entity: its factory, size, tracking range (chunks) and update interval; each registers itself under minecraft:<id>. */
public final class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    public static final EntityType<Zombie> f_20501_ = register("zombie", Zombie::new, 0.6F, 1.95F, 8, 3); // ZOMBIE
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton::new, 0.6F, 1.99F, 8, 3);
    public static final EntityType<Cow> COW = register("cow", Cow::new, 0.9F, 1.4F, 10, 3);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, 0.6F, 0.85F, 10, 3);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6F, 1.95F, 10, 3);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, 6, 20);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, 0.5F, 0.5F, 6, 20);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, 0.5F, 0.5F, 4, 20);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", ThrownTrident::new, 0.5F, 0.5F, 4, 20);
    /**
     * In vanilla the player type has no factory, so creating a player through it gives null. Here
     * the factory builds a Player, passing null as its second argument.
     */
    public static final EntityType<Player> PLAYER = register("player", (t, l) -> new Player(l, null), 0.6F, 1.8F, 32, 2);
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss::new, 0.9F, 3.5F, 10, 3);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, 16.0F, 8.0F, 10, 3);

    private final EntityFactory<T> factory;
    private final float width, height;
    private final int trackingRange, updateInterval;

    private EntityType(EntityFactory<T> factory, float width, float height, int trackingRange, int updateInterval) {
        this.factory = factory; this.width = width; this.height = height; this.trackingRange = trackingRange; this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory, float w, float h, int range, int interval) {
        EntityType<T> type = new EntityType<>(factory, w, h, range, interval);
        BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.f_256780_.m_7981_(type); } // getKey(type)
    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        return Optional.ofNullable(loc == null ? null : BuiltInRegistries.f_256780_.get(loc));
    }
    /** create(level): a new entity of this type, not yet added. */
    public T m_20615_(Level level) { return factory.create(this, level); }
    /** updateInterval(): ticks between position updates sent to clients. */
    public int m_20682_() { return updateInterval; }
    public int clientTrackingRange() { return trackingRange; }
    public float width() { return width; }
    public float height() { return height; }
    @Override public String toString() { return String.valueOf(m_20613_(this)); }
}
