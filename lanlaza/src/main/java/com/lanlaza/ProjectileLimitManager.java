/*
 * Caps how many projectiles each owning player has in the world. Projectiles with no shooter are
 * attributed to the player recorded for a dispenser facing their spawn point. The place, break and
 * explosion handlers keep per-level dispenser ownership in BlockOwnerSavedData, and exploded
 * positions are rechecked at the end of a server tick. onJoin appends each attributed projectile
 * to its owner's queue and discards the oldest ones past baseEntityLimit. The owners map points
 * projectile UUIDs back to their owner so onLeave can unlink them. The owner is also stored in the
 * projectile's persistent data so it is attributed again after a reload.
 */
package com.lanlaza;

import com.lanlaza.data.BlockOwnerSavedData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 弹射物数量管理器
 * 限制单个玩家（含其放置的发射器）拥有的弹射物数量，超过限制时删除最早的实体。
 */
@Mod.EventBusSubscriber(modid = "lanlaza")
public final class ProjectileLimitManager {
    /**
     * The per-owner cap; onJoin trims while a queue is longer than this value, so with a limit of
     * 40 the 41st live projectile discards the first.
     */
    public static int baseEntityLimit = 40;
    /**
     * Queues are kept in join order per owner UUID, so the head is always the oldest tracked
     * projectile.
     */
    private static final Map<UUID, Deque<Projectile>> queues = new HashMap<>();
    /**
     * Maps a projectile UUID to its owner, and also lets onJoin skip a projectile that is already
     * queued.
     */
    private static final Map<UUID, UUID> owners = new HashMap<>();
    /**
     * Positions hit by an explosion that had an ownership record, waiting to be checked in onTick.
     */
    private static final Map<ServerLevel, Set<BlockPos>> pendingValidation = new HashMap<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // LOWEST priority together with the cancel check means only placements that other handlers
        // let through change ownership.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        BlockOwnerSavedData data = BlockOwnerSavedData.get(level);
        if (event.getPlacedBlock().m_60734_() instanceof DispenserBlock && event.getEntity() instanceof Player player) {
            data.getBlockOwners().put(event.getPos().m_7949_(), player.m_20148_());
        } else {
            // Any non-dispenser placement, or a placement without a player, drops a record left at
            // that position.
            data.getBlockOwners().remove(event.getPos());
        }
        data.m_77762_();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        BlockOwnerSavedData data = BlockOwnerSavedData.get(level);
        // The data is flagged through m_77762_ only when a record was actually removed.
        if (data.getBlockOwners().remove(event.getPos()) != null) data.m_77762_();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockOwnerSavedData data = BlockOwnerSavedData.get(level);
        for (BlockPos pos : event.getAffectedBlocks()) {
            if (data.getBlockOwners().containsKey(pos)) {
                // Positions are only queued here; onTick later removes the record if the block
                // there is no longer a dispenser.
                pendingValidation.computeIfAbsent(level, ignored -> new HashSet<>()).add(pos.m_7949_());
            }
        }
    }

    /**
     * 查找朝向生成位置的已记录发射器的所有者
     *
     * @return 唯一的所有者；没有或有多个不同所有者时为 null
     */
    private static UUID blockOwner(ServerLevel level, BlockPos spawn) {
        BlockOwnerSavedData data = BlockOwnerSavedData.get(level);
        UUID result = null;
        // Checks all six neighbours of the spawn point. A record on a block that is no longer a
        // dispenser is pruned. A dispenser counts only if the neighbour in its facing direction is
        // the spawn point. Two matching dispensers with the same owner return that owner, while
        // different owners return null.
        for (Direction direction : Direction.values()) {
            BlockPos pos = spawn.m_121945_(direction);
            UUID owner = data.getBlockOwners().get(pos);
            if (owner == null) continue;

            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof DispenserBlock)) {
                data.getBlockOwners().remove(pos);
                data.m_77762_();
                continue;
            }

            if (pos.m_121945_(state.m_61143_(DispenserBlock.f_52659_)).equals(spawn)) {
                if (result != null && !result.equals(owner)) return null;
                result = owner;
            }
        }
        return result;
    }

    /**
     * 判断不应受配额和清理影响的弹射物
     */
    private static boolean protectedProjectile(Projectile p) {
        return p.m_8077_() || p instanceof ThrownTrident;
    }

    /**
     * 弹射物加入世界时，记入其所有者的配额队列末尾，超出上限时移除最早的弹射物
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Projectile projectile) || protectedProjectile(projectile)) return;

        // Owner resolution runs in this order: a player shooter's UUID; no owner for any other
        // non-null shooter; the stored quota key when there is no shooter; otherwise the dispenser
        // lookup, but only for fresh spawns. A projectile loaded from disk without the key is not
        // counted.
        UUID owner = projectile.m_37282_() instanceof Player player ? player.m_20148_()
                : projectile.m_37282_() != null ? null
                : projectile.getPersistentData().m_128403_("lanlaza:quotaOwner") ? projectile.getPersistentData().m_128342_("lanlaza:quotaOwner")
                : event.loadedFromDisk() ? null : blockOwner(level, projectile.m_20183_());
        if (owner == null || owners.containsKey(projectile.m_20148_())) return;

        Deque<Projectile> queue = queues.computeIfAbsent(owner, ignored -> new ArrayDeque<>());
        // Already-removed projectiles are pruned before appending so they do not count toward the
        // limit.
        queue.removeIf(p -> {
            if (!p.m_213877_()) return false;
            owners.remove(p.m_20148_());
            return true;
        });
        queue.addLast(projectile);
        owners.put(projectile.m_20148_(), owner);
        projectile.getPersistentData().m_128362_("lanlaza:quotaOwner", owner);
        // Polled entries always leave the queue and the owners map. Only live, unprotected ones
        // are discarded through m_146870_; those already gone or protected simply stop counting.
        while (queue.size() > baseEntityLimit) {
            Projectile oldest = queue.pollFirst();
            owners.remove(oldest.m_20148_());
            if (!oldest.m_213877_() && !protectedProjectile(oldest)) oldest.m_146870_();
        }
    }

    /**
     * 弹射物被移除后，取消其跟配额队列的关联
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Projectile p)) return;
        // Removing from owners first means untracked projectiles return without touching any
        // queue.
        UUID owner = owners.remove(p.m_20148_());
        if (owner == null) return;
        Deque<Projectile> queue = queues.get(owner);
        if (queue == null) return;
        queue.remove(p);
        // An emptied queue is removed so owners with no projectiles leave no entry.
        if (queue.isEmpty()) queues.remove(owner);
    }

    /**
     * 移除由生物射出、不可拾取且命中方块的箭
     */
    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        Projectile p = event.getProjectile();
        if (p.f_19853_.m_5776_() || protectedProjectile(p)) return;
        if (p instanceof AbstractArrow arrow && p.m_37282_() instanceof Mob
                && arrow.f_36705_ == AbstractArrow.Pickup.DISALLOWED
                && event.getRayTraceResult().m_6662_() == HitResult.Type.BLOCK) p.m_146870_();
    }

    /**
     * 核对爆炸波及的发射器位置，已不是发射器的移除其所有者记录；
     * 每 200 tick 清理队列中已移除的弹射物
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        pendingValidation.forEach((level, positions) -> {
            BlockOwnerSavedData data = BlockOwnerSavedData.get(level);
            // Unloaded positions are skipped, and because of the clear below they are dropped
            // without being checked.
            for (BlockPos pos : positions) {
                if (!level.m_46805_(pos)) continue;
                if (!(level.m_8055_(pos).m_60734_() instanceof DispenserBlock)) {
                    data.getBlockOwners().remove(pos);
                    data.m_77762_();
                }
            }
        });
        pendingValidation.clear();
        // Queue pruning runs only when the server's m_129921_ count is a multiple of 200. Queues
        // left empty are removed together with their owners entries.
        if (event.getServer().m_129921_() % 200 != 0) return;
        queues.values().removeIf(queue -> {
            queue.removeIf(p -> {
                if (!p.m_213877_()) return false;
                owners.remove(p.m_20148_());
                return true;
            });
            return queue.isEmpty();
        });
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        // Clears all in-memory tracking; ownership records in BlockOwnerSavedData and the
        // persistent quota keys are left as they are.
        queues.clear();
        owners.clear();
        pendingValidation.clear();
    }

}
