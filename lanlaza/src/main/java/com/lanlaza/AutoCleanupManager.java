/*
 * Adjusts entities as they join a level, returning early when the level's flag is set, and running
 * up to three checks in order: an unnamed-by-check mob is discarded if its chunk column already
 * holds too many mobs, a new experience orb folds its value into a live orb within 4 blocks, and
 * an item entity gets a lifespan from a rule table. The rule map, mob limit and XP toggle are
 * shared static state, and addRule and clearRules edit the map the handler reads.
 */
package com.lanlaza;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AutoCleanupManager {
    // Хранилище правил: "предмет_или_тип" -> "ticks"
    public static final Map<ResourceLocation, Integer> activeRules = new HashMap<>();
    public static boolean enableXpMerge = true;
    public static int mobLimitPerChunk = 40;

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_) return;

        Entity entity = event.getEntity();

        // 1. Ограничитель мобов (Mob limiter), мобы с именем не затрагиваются
        if (entity instanceof Mob mobEntity && !mobEntity.m_8077_()) {
            ChunkPos chunkPos = mobEntity.m_146902_();
            AABB chunkAABB = new AABB(chunkPos.m_45604_(), event.getLevel().m_141937_(), chunkPos.m_45605_(),
                    chunkPos.m_45608_() + 1, event.getLevel().m_151558_(), chunkPos.m_45609_() + 1);

            List<Mob> mobsInChunk = event.getLevel().m_45976_(Mob.class, chunkAABB);
            // Uses >= so the join is refused once the query already finds the limit, e.g. 40 mobs
            // with the default.
            if (mobsInChunk.size() >= mobLimitPerChunk) {
                // The mob is discarded and the event cancelled, so it neither stays nor joins.
                mobEntity.m_146870_();
                event.setCanceled(true);
                return;
            }
        }

        // 2. Объединение опыта (XP Merger)
        if (entity instanceof ExperienceOrb newOrb && enableXpMerge) {
            List<ExperienceOrb> nearby = event.getLevel().m_45976_(ExperienceOrb.class, newOrb.m_20191_().m_82400_(4.0));
            for (ExperienceOrb existingOrb : nearby) {
                // The query box can include the new orb itself, so it is skipped, and only the
                // first live orb merges, e.g. values 3 and 5 leave one orb of 8.
                if (existingOrb != newOrb && existingOrb.m_6084_()) {
                    existingOrb.f_20770_ += newOrb.f_20770_;
                    existingOrb.f_19797_ = 0;
                    newOrb.m_146870_();
                    event.setCanceled(true);
                    return;
                }
            }
        }

        // 3. Время жизни предметов по правилам (Строго по ResourceLocation)
        if (entity instanceof ItemEntity itemEntity) {
            ItemStack stack = itemEntity.m_32055_();
            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            ResourceLocation entityTypeId = EntityType.m_20613_(itemEntity.m_6095_());

            int newLifespan = -1;
            // An item id rule wins over an entity type rule for the same entity.
            if (activeRules.containsKey(itemId)) {
                newLifespan = activeRules.get(itemId);
            } else if (activeRules.containsKey(entityTypeId)) {
                newLifespan = activeRules.get(entityTypeId);
            }

            // Missing rules and values of zero or less keep the entity's existing lifespan.
            if (newLifespan > 0) {
                itemEntity.lifespan = newLifespan;
            }
        }
    }

    public static void addRule(ResourceLocation id, int ticks) {
        // A second rule for the same id replaces the earlier tick count.
        activeRules.put(id, ticks);
    }

    public static void clearRules() {
        activeRules.clear();
    }
}
