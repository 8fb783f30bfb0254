/*
 * Caps how many projectiles each player can have in the world by keeping a first-in-first-out
 * queue per player UUID and removing the oldest entries once a queue grows past baseEntityLimit. A
 * projectile counts for its player owner. When it has no owner, it counts for whoever placed a
 * dispenser or dropper at or beside its position, as recorded in the level's BlockOwnerSavedData;
 * these records are dropped again when the block is broken or exploded. Protection is computed
 * once on join and cached by entity id for the join, leave and impact handlers. Projectiles from
 * non-player living shooters are removed separately when they hit a block.
 */
package com.lanlaza;

import com.lanlaza.data.BlockOwnerSavedData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DropperBlock;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 按玩家限制投射物数量：超过上限时移除该玩家最早的投射物
 */
@Mod.EventBusSubscriber(modid = "lanlaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ProjectileLimitManager {

    /**
     * Trimming runs while a queue is larger than this value, so at 40 each player keeps 40 queued
     * projectiles and the 41st pushes out the oldest. The value is read only when a projectile
     * joins, so a change takes effect from the next join.
     */
    public static int baseEntityLimit = 40; // 用于计算限制的配置值

    // 玩家-实体队列映射
    private static final Map<UUID, Deque<Projectile>> playerQueues = new HashMap<>();

    // 缓存每个实体是否受保护
    private static final Map<Integer, Boolean> protectedCache = new HashMap<>();


    /**
     * 监听方块放置事件
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel().m_5776_()) return;

        // 1. 检查放置方块的实体是否是玩家
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        Block placedBlock = event.getPlacedBlock().m_60734_();

        // 2. 检查放置的方块是否是发射器或投掷器
        if (placedBlock instanceof DispenserBlock || placedBlock instanceof DropperBlock) {
            // 3. 如果是，获取Level并存储数据
            if (event.getLevel() instanceof ServerLevel level) {
                // Owners are stored per level, so a dispenser in one dimension never matches a
                // projectile in another. Putting an owner at an already recorded position replaces
                // the earlier one.
                BlockOwnerSavedData data = BlockOwnerSavedData.get(level);
                // 记录这个方块是谁放的
                data.getBlockOwners().put(event.getPos(), player.m_20148_());
                data.m_77762_(); // 标记数据已更改 (低频操作，安全)
            }
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().m_5776_()) return;

        if (event.getLevel() instanceof ServerLevel level) {
            BlockOwnerSavedData data = BlockOwnerSavedData.get(level);
            // map.remove() 如果移除了元素，会返回被移除的值。如果位置原本就不存在，则返回null。
            if (data.getBlockOwners().remove(event.getPos()) != null) {
                // 只有当数据真的发生了变化，才调用 setDirty()
                data.m_77762_();
            }
        }
    }
    /**
     * Every exploded position is cleared, but the data is marked dirty only once, and only if at
     * least one entry was actually removed. An empty list returns before the saved data is even
     * fetched.
     */
    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            List<BlockPos> affected = event.getAffectedBlocks();
            if (affected.isEmpty()) return;
            BlockOwnerSavedData data = BlockOwnerSavedData.get(level);
            boolean dirty = false;
            for (BlockPos pos : affected) {
                if (data.getBlockOwners().remove(pos) != null) {
                    dirty = true;
                }
            }

            // 批量标记为脏数据
            if (dirty) {
                data.m_77762_();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the queue is dropped; the projectiles stay in the world. After rejoining, a player
        // starts from zero and earlier projectiles no longer count toward the limit.
        playerQueues.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Projectile projectile)) return;

        // ✅ 缓存受保护状态
        boolean protectedFlag = computeIsProtected(projectile);
        // Cached by entity id so impact handling can skip protected projectiles without rereading
        // NBT. Paths that do not queue the projectile remove the entry again, and every entry goes
        // when its projectile leaves the level.
        protectedCache.put(projectile.m_19879_(), protectedFlag);

        if (protectedFlag) return; // 保护的不加队列

        // There are three owner cases. A player counts directly. A missing owner falls back to
        // block ownership at or next to the spawn position. Any other entity owner leaves the
        // projectile unlimited, so its cache entry is dropped.
        Entity owner = projectile.m_19749_();
        UUID targetPlayerUUID = null;

        if (owner instanceof Player player) {
            targetPlayerUUID = player.m_20148_();
        } else if (owner == null) {
            if (event.getLevel() instanceof ServerLevel level) {
                BlockOwnerSavedData data = BlockOwnerSavedData.get(level);
                Map<BlockPos, UUID> ownerMap = data.getBlockOwners();
                targetPlayerUUID = findNearestBlockOwner(ownerMap, projectile.m_20183_());
            }
        } else {
            protectedCache.remove(projectile.m_19879_());
            return;
        }

        if (targetPlayerUUID == null) {
            protectedCache.remove(projectile.m_19879_());
            return;
        }

        Deque<Projectile> queue = playerQueues.computeIfAbsent(targetPlayerUUID, k -> new ArrayDeque<>());
        queue.addLast(projectile);

        // Example with a limit of 40: the 41st arrival makes the size 41, so the head is polled. A
        // head that is already gone is discarded without counting and the loop checks again. A
        // head flagged protected goes back to the tail and ends the loop for this join. Otherwise
        // the head is removed and the size returns to 40.
        while (queue.size() > baseEntityLimit) {
            Projectile oldest = queue.pollFirst();
            if (oldest == null) break;
            boolean oldestProtected = protectedCache.getOrDefault(oldest.m_19879_(), false);
            if (!oldest.m_6084_() || oldest.m_213877_()) {
                protectedCache.remove(oldest.m_19879_());
                continue;
            }
            if (oldestProtected) {
                queue.addLast(oldest);
                break; // ✅ 停止循环，等待下一轮再检查
            }

            oldest.m_146870_();
            protectedCache.remove(oldest.m_19879_());
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Queues are not touched here. A queued projectile that has left is only dropped when a
        // later trim reaches it and it fails the liveness check.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Projectile projectile) protectedCache.remove(projectile.m_19879_());
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return; // 只在服务端执行

        Projectile projectile = event.getProjectile();
        if (projectile == null) return;

        // ✅ 如果是受保护实体，不处理（不删除）
        boolean isProtected = protectedCache.getOrDefault(projectile.m_19879_(), false);
        if (isProtected) return;

        // A null owner is not an instance of either type, so this handler never removes an
        // ownerless projectile.
        Entity owner = projectile.m_19749_();

        // ✅ 只处理“非玩家”发射的实体
        boolean isNonPlayerFired = (owner instanceof Mob) || (owner instanceof LivingEntity && !(owner instanceof Player));

        if (!isNonPlayerFired) return; // 是玩家发射的，不处理

        // ✅ 当碰撞目标是方块时，立即删除
        if (event.getRayTraceResult().m_6662_() == HitResult.Type.BLOCK) {
            projectile.m_146870_();
            protectedCache.remove(projectile.m_19879_());
        }
    }



    /**
     * Checks the exact position first, then the six neighbours in Direction.values() order, and
     * returns the first owner found. Diagonals are never checked, so a projectile two blocks from
     * its dispenser gets null and is not limited.
     */
    private static UUID findNearestBlockOwner(Map<BlockPos, UUID> ownerMap, BlockPos projectilePos) {
        if (ownerMap.containsKey(projectilePos)) {
            return ownerMap.get(projectilePos);
        }

        // 检查周围6个方向
        for (Direction dir : Direction.values()) {
            BlockPos adjacent = projectilePos.m_121945_(dir);
            if (ownerMap.containsKey(adjacent)) {
                return ownerMap.get(adjacent);
            }
        }

        return null;
    }



    // 判定是否是受保护实体
    private static boolean computeIsProtected(Projectile projectile) {
        // Runs once per projectile, on join. For a trident it serialises the whole entity into a
        // fresh tag and rebuilds the stored item from its "Trident" compound. A trident without
        // that compound falls through to unprotected.
        if (projectile.m_8077_()) {
            return true; // 有自定义名称的实体
        }

        if (projectile instanceof ThrownTrident) { // 只对三叉戟检查
            CompoundTag tag = new CompoundTag();
            projectile.m_20240_(tag);
            if (tag.m_128441_("Trident")) {
                ItemStack trident = ItemStack.m_41712_(tag.m_128469_("Trident"));
                return trident.m_41788_(); // 如果三叉戟带附魔，返回 true
            }
        }

        return false; // 其他实体默认不保护
    }



}
