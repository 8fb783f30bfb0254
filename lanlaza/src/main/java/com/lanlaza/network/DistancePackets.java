/*
 * Decides, per player and per entity, whether a mob's vanilla movement packets are passed through
 * or swallowed and replaced by periodic Motion snapshots on ClientCapabilities.CHANNEL. A mob
 * enters far mode at 48 blocks and leaves it below 40 blocks. While far, a snapshot goes out on
 * entry and then at most every 4 or 8 ticks from send or from the end-of-tick flush. On return to
 * near range, three fresh vanilla packets hand the entity back. Leave, logout and stop events
 * prune the shared state, and snapshot() exposes the counters.
 */
package com.lanlaza.network;

import com.lanlaza.Config;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

@Mod.EventBusSubscriber(modid = "lanlaza")
public final class DistancePackets {
    /**
     * Maps each player to entity ids and their far-mode state. The WeakHashMap lets unreferenced
     * players drop out, and logout, leave and stop also remove entries explicitly.
     */
    private static final Map<ServerPlayer, Map<Integer, State>> STATES = new WeakHashMap<>();

    /**
     * Counters reported by snapshot() and zeroed on server stop.
     */
    private static long suppressed;
    private static long snapshots;
    private static long handoffs;

    /**
     * Read from config at server start and cleared at stop; while it is false, send passes every
     * packet through.
     */
    private static boolean enabled;

    @SubscribeEvent
    public static void start(ServerStartingEvent event) {
        enabled = Config.DISTANCE_PACKETS.get();
    }

    /**
     * far marks suppressed mode for this player, and dirty means a movement packet was swallowed
     * since the last snapshot. sent and handoff hold tick numbers and start at Long.MIN_VALUE.
     */
    private static final class State {
        boolean far;
        boolean dirty;
        long sent = Long.MIN_VALUE;
        long handoff = Long.MIN_VALUE;
        WeakReference<Entity> entity;
    }

    /**
     * Teleport packets are not in this set, so broadcast leaves them to the caller.
     */
    public static boolean movement(Packet<?> packet) {
        return packet instanceof ClientboundMoveEntityPacket
                || packet instanceof ClientboundRotateHeadPacket
                || packet instanceof ClientboundSetEntityMotionPacket;
    }

    /**
     * Returns false without sending for non-mob entities or non-movement packets, leaving delivery
     * to the caller. Otherwise it routes the packet to each connection's m_142253_() through send
     * and returns true.
     */
    public static boolean broadcast(Entity entity, Packet<?> packet,
                                    Set<ServerPlayerConnection> players) {
        if (!(entity instanceof Mob) || !movement(packet)) {
            return false;
        }
        for (ServerPlayerConnection connection : players) {
            send(entity, packet, connection.m_142253_());
        }
        return true;
    }

    public static void send(Entity entity, Packet<?> packet, ServerPlayer player) {
        // With the feature off, or for a player whose client lacks the capability, the packet is
        // passed on unchanged and no state is created.
        if (!enabled || !ClientCapabilities.supports(player)) {
            player.f_8906_.m_9829_(packet);
            return;
        }

        Map<Integer, State> entities = STATES.computeIfAbsent(player, ignored -> new HashMap<>());
        State state = entities.get(entity.m_19879_());
        // Only a Mob passing every check in this chain can enter far mode. WitherBoss and
        // EnderDragon are excluded outright, as is any mob with a non-null m_5448_() or a non-zero
        // f_20916_.
        boolean eligible = entity instanceof Mob mob
                && !mob.m_8077_()
                && !mob.m_21532_()
                && !mob.m_20160_()
                && !mob.m_20159_()
                && !mob.f_19864_
                && mob.f_20916_ == 0
                && mob.m_5448_() == null
                && !mob.m_6060_()
                && !(mob instanceof WitherBoss)
                && !(mob instanceof EnderDragon);

        double distanceSquared = entity.m_20280_(player);
        long tick = entity.f_19853_.m_46467_();
        // Hysteresis: enter far mode at 48 blocks, leave it only below 40 blocks.
        boolean far = eligible && distanceSquared >= (state != null && state.far ? 40 * 40 : 48 * 48);
        // Coming back near from far mode sends teleport, motion and head-rotation packets built
        // from current values in place of the triggering packet, and records the tick. Later
        // packets in that same tick are dropped, since the handoff already carried the latest
        // values. Example: a far entity at 45 blocks has 2025 >= 1600 and stays far, while at 39
        // blocks 1521 < 1600 triggers the handoff.
        if (!far) {
            if (state != null && state.far) {
                player.f_8906_.m_9829_(new ClientboundTeleportEntityPacket(entity));
                player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(entity));
                player.f_8906_.m_9829_(new ClientboundRotateHeadPacket(entity,
                        (byte) Mth.m_14143_(entity.m_6080_() * 256.0F / 360.0F)));
                state.far = false;
                state.dirty = false;
                state.handoff = tick;
                handoffs++;
                suppressed++;
            } else if (state != null && state.handoff == tick) {
                suppressed++;
            } else {
                player.f_8906_.m_9829_(packet);
            }
            return;
        }

        if (state == null) {
            // Each player tracks at most 4096 entities; beyond that, new far entities keep
            // receiving ordinary packets.
            if (entities.size() >= 4096) {
                player.f_8906_.m_9829_(packet);
                return;
            }
            state = new State();
            entities.put(entity.m_19879_(), state);
        }

        boolean entering = !state.far;
        state.far = true;
        // The weak reference is replaced when a different Entity object now holds this id, so the
        // tick flush reads the current one.
        if (state.entity == null || state.entity.get() != entity) {
            state.entity = new WeakReference<>(entity);
        }
        state.dirty = true;

        // Snapshots go out every 8 ticks at 96 blocks or more and every 4 ticks when closer, and
        // one is sent at once on entering far mode. Every far-mode call counts as suppressed,
        // whether or not it emitted a snapshot.
        int interval = distanceSquared >= 96 * 96 ? 8 : 4;
        if (entering || tick - state.sent >= interval) {
            emit(entity, player, state, tick, interval);
        }
        suppressed++;
    }

    private static void emit(Entity entity, ServerPlayer player, State state, long tick,
                             int interval) {
        Vec3 position = entity.m_213870_();
        Vec3 motion = entity.m_20184_();
        // updates rounds interval up to a multiple of divisor and caps it at 12. Interval 8 with
        // divisor 3 gives ceil(8/3) = 3, so 9; interval 4 with divisor 20 gives 20, capped to 12.
        int divisor = Math.max(1, entity.m_6095_().m_20682_());
        int updates = Math.min(12, ((interval + divisor - 1) / divisor) * divisor);
        ClientCapabilities.CHANNEL.sendTo(new ClientCapabilities.Motion(
                entity.m_19879_(), position.f_82479_, position.f_82480_, position.f_82481_,
                entity.m_146908_(), entity.m_146909_(), entity.m_6080_(),
                motion.f_82479_, motion.f_82480_, motion.f_82481_, entity.m_20096_(),
                updates), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        // Marks the state clean, so the tick flush waits until another packet is swallowed.
        state.sent = tick;
        state.dirty = false;
        snapshots++;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // At END of each server tick, every far, dirty state gets a snapshot once its interval has
        // passed. This lets the last swallowed movement reach the client even when no further
        // packets arrive.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (Map.Entry<ServerPlayer, Map<Integer, State>> entry : STATES.entrySet()) {
            Iterator<State> iterator = entry.getValue().values().iterator();
            while (iterator.hasNext()) {
                State state = iterator.next();
                if (!state.far || !state.dirty) {
                    continue;
                }
                Entity entity = state.entity == null ? null : state.entity.get();
                ServerPlayer target = entry.getKey();
                // Drops states whose entity was collected, reports m_213877_(), or sits in a
                // different f_19853_ than the player. Clean or near states are skipped before this
                // check, so this loop does not prune them.
                if (entity == null || entity.m_213877_() || entity.f_19853_ != target.f_19853_) {
                    iterator.remove();
                    continue;
                }

                long tick = entity.f_19853_.m_46467_();
                double distanceSquared = entity.m_20280_(target);
                int interval = distanceSquared >= 96 * 96 ? 8 : 4;
                if (tick - state.sent >= interval) {
                    emit(entity, target, state, tick, interval);
                }
            }
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        // A leaving player loses its whole map, and the leaving entity's id is removed from every
        // player's map, so a reused id starts with fresh state.
        if (event.getEntity() instanceof ServerPlayer player) {
            STATES.remove(player);
        }
        int entityId = event.getEntity().m_19879_();
        for (Map<Integer, State> entities : STATES.values()) {
            entities.remove(entityId);
        }
    }

    /**
     * Removes one entity's state for one player; a player with no map is ignored.
     */
    public static void forget(ServerPlayer player, int entityId) {
        Map<Integer, State> entities = STATES.get(player);
        if (entities != null) {
            entities.remove(entityId);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Clears all state and counters and disables the feature until the next
        // ServerStartingEvent reads the config again.
        STATES.clear();
        handoffs = 0L;
        snapshots = 0L;
        suppressed = 0L;
        enabled = false;
    }

    /**
     * Returns an immutable map of the enabled flag and the three counters.
     */
    public static Map<String, Object> snapshot() {
        return Map.of("enabled", enabled,
                "movementPacketsReplacedSinceStart", suppressed,
                "absoluteSnapshotsSinceStart", snapshots,
                "vanillaHandoffsSinceStart", handoffs);
    }
}
