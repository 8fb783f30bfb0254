/*
 * Decides for each mob whether its AI may be throttled because no player is close by. The decision
 * has hysteresis: the last verdict for each mob is remembered in a weak map. shouldThrottle writes
 * that map on every call, either by removing the entry or by storing the new verdict. The
 * level-leave and server-stopped handlers drop entries, so an old verdict does not carry into a
 * later session.
 */
package com.lanlaza;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lanlaza")
public final class AiThrottle {
    /**
     * Weak keys mean an entry does not keep its mob alive. A value of true marks a mob that was
     * judged distant on its last check.
     */
    private static final Map<Mob, Boolean> distant = new WeakHashMap<>();

    public static boolean shouldThrottle(Mob mob) {
        // Any exclusion, including the config switch being off or the mob's registry id being
        // missing from AI_TYPES, forgets the stored verdict and returns false. A mob that later
        // qualifies again therefore starts as not distant and is tested at the far radius.
        if (mob.f_19853_.m_5776_() || !Config.AI_THROTTLE.get() || mob.m_21525_() || !mob.m_6084_()
                || mob instanceof AbstractVillager || mob instanceof TamableAnimal || mob.m_8077_() || mob.m_21532_() || mob.m_5448_() != null || mob.m_21523_()
                || mob instanceof Animal animal && animal.m_27593_() || mob.f_20916_ > 0
                || mob.m_21188_() != null || mob.m_20072_() || mob.m_6060_()
                || mob.m_20159_() || mob.m_20160_() || mob.m_20184_().m_82556_() > 0.04
                || !Config.AI_TYPES.get().contains(Registry.f_122826_.m_7981_(mob.m_6095_()).toString())) {
            distant.remove(mob);
            return false;
        }

        // 滞后判定：已判定为远离的生物，需有玩家进入近距离才恢复；否则按远距离判定。
        int nearDistance = Config.AI_NEAR_DISTANCE.get();
        // Far is kept at least one block beyond near, so the band exists even when the config sets
        // far at or below near; for example, near 32 and far 20 gives far 33.
        int farDistance = Math.max(nearDistance + 1, Config.AI_FAR_DISTANCE.get());
        boolean wasDistant = distant.getOrDefault(mob, false);
        // A mob that is already distant wakes only when a player comes within near, and an active
        // mob turns distant only when no player is within far. With near 32 and far 48, a player
        // at 40 leaves the mob in whichever state it had.
        double checkDistance = wasDistant ? nearDistance : farDistance;
        Player nearest = mob.f_19853_.m_45924_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), checkDistance, false);
        // A null result from m_45924_ means no player was found within checkDistance of the mob's
        // position.
        boolean isDistant = nearest == null;
        distant.put(mob, isDistant);
        return isDistant;
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // This uses the same m_5776_ test as the first exclusion in shouldThrottle, so only levels
        // whose mobs could have been stored are cleaned.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Mob mob) {
            distant.remove(mob);
        }
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        // Clears verdicts from a stopped server so they are not read in the next session.
        distant.clear();
    }

}
