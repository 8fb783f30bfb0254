// Stand-in for Minecraft 1.20.1's ChunkMap (host API): a plain stand-in that lets the mod run.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.*;
import it.unimi.dsi.fastutil.longs.*;
import java.util.*;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.*;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * A level's loaded chunks, the chunks each player is sent (isChunkInRange of its chunk by
 * viewDistance = view distance + 1, all held ticking by its PLAYER tickets) and one TrackedEntity
 * per entity.
 */
public class ChunkMap {
    private final ServerLevel level;
    private final DistanceManager distanceManager;
    private final Long2ObjectMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectLinkedOpenHashMap<>();
    private final Map<ServerPlayer, ChunkPos> playerChunks = new HashMap<>();
    private int viewDistance;

    public ChunkMap(ServerLevel level, int viewDistance) {
        this.level = level;
        this.viewDistance = Math.max(3, Math.min(33, viewDistance + 1));
        distanceManager = new DistanceManager(this.viewDistance);
    }

    /** isChunkInRange(x1, z1, x2, z2, distance) */
    public static boolean m_200878_(int x1, int z1, int x2, int z2, int distance) {
        int i = Math.max(0, Math.abs(x1 - x2) - 1), j = Math.max(0, Math.abs(z1 - z2) - 1);
        long k = Math.max(0, Math.max(i, j) - 1), l = Math.min(i, j), d = distance - 1;
        return l * l + k * k <= d * d;
    }

    public DistanceManager m_143145_() { return distanceManager; } // getDistanceManager()
    protected ChunkHolder getVisibleChunkIfPresent(long chunk) { return visibleChunkMap.get(chunk); }
    public boolean hasChunk(long chunk) { return visibleChunkMap.containsKey(chunk); }
    public int loadedChunkCount() { return visibleChunkMap.size(); }

    protected void updateChunkTracking(ServerPlayer player, ChunkPos pos, MutableObject<ClientboundLevelChunkWithLightPacket> packet, boolean wasLoaded, boolean load) {
        if (player.m_9236_() != level) return;
        if (load && !wasLoaded) {
            ChunkHolder holder = getVisibleChunkIfPresent(pos.m_45588_());
            LevelChunk chunk = holder == null ? null : holder.m_140085_();
            if (chunk != null) playerLoadedChunk(player, packet, chunk);
        }
        if (!load && wasLoaded) {
            player.untrackChunk(pos);
            ForgeEventFactory.fireChunkUnWatch(player, pos, level);
        }
    }

    private void playerLoadedChunk(ServerPlayer player, MutableObject<ClientboundLevelChunkWithLightPacket> packet, LevelChunk chunk) {
        if (packet.getValue() == null) packet.setValue(new ClientboundLevelChunkWithLightPacket(chunk));
        player.trackChunk(chunk.m_7697_(), packet.getValue());
        ForgeEventFactory.fireChunkWatch(player, chunk, level);
    }

    /** Players' chunk moves, ticket changes into loaded chunks, then entity tracking. */
    void tick() {
        for (ServerPlayer p : level.players()) move(p);
        Long2IntMap levels = distanceManager.runAllUpdates();
        if (levels != null) updateHolders(levels);
        for (TrackedEntity t : List.copyOf(entityMap.values())) { t.updatePlayers(level.players()); t.sendChanges(); }
    }

    /** Unloads chunks above level 33, loads new ones; a chunk that starts ticking goes to the players that see it. */
    private void updateHolders(Long2IntMap levels) {
        // Chunks whose level rises past 33 are just dropped from the map and nothing is saved,
        // whereas Minecraft schedules them for unloading and writes them to disk.
        visibleChunkMap.keySet().removeIf(k -> levels.get(k) > DistanceManager.FULL_LEVEL);
        for (Long2IntMap.Entry e : levels.long2IntEntrySet()) {
            ChunkHolder holder = visibleChunkMap.get(e.getLongKey());
            boolean wasTicking = holder != null && holder.m_140085_() != null;
            ChunkPos pos = new ChunkPos(e.getLongKey());
            // A chunk that is not yet present is made at once as a new LevelChunk within this same
            // tick, while Minecraft loads or generates it from storage asynchronously over later
            // ticks.
            if (holder == null) visibleChunkMap.put(e.getLongKey(), holder = new ChunkHolder(pos, e.getIntValue(), new LevelChunk(level, pos)));
            else holder.setTicketLevel(e.getIntValue());
            LevelChunk chunk = holder.m_140085_();
            if (wasTicking || chunk == null) continue;
            MutableObject<ClientboundLevelChunkWithLightPacket> packet = new MutableObject<>();
            playerChunks.forEach((p, c) -> { if (m_200878_(pos.f_45578_, pos.f_45579_, c.f_45578_, c.f_45579_, viewDistance)) playerLoadedChunk(p, packet, chunk); });
        }
    }

    void addPlayer(ServerPlayer player) {
        ChunkPos c = player.m_146902_();
        playerChunks.put(player, c);
        distanceManager.addPlayer(c.m_45588_(), player);
        updateView(player, null, c, 0, viewDistance);
    }

    void removePlayer(ServerPlayer player) {
        ChunkPos c = playerChunks.remove(player);
        if (c == null) return;
        distanceManager.removePlayer(c.m_45588_(), player);
        updateView(player, c, null, viewDistance, 0);
    }

    public void move(ServerPlayer player) {
        ChunkPos old = playerChunks.get(player), now = player.m_146902_();
        if (old == null || old.equals(now)) return;
        distanceManager.removePlayer(old.m_45588_(), player);
        distanceManager.addPlayer(now.m_45588_(), player);
        playerChunks.put(player, now);
        updateView(player, old, now, viewDistance, viewDistance);
    }

    public void setViewDistance(int distance) {
        int d = Math.max(3, Math.min(33, distance + 1)), old = viewDistance;
        if (d == old) return;
        viewDistance = d;
        distanceManager.updatePlayerTickets(d);
        Map.copyOf(playerChunks).forEach((p, c) -> updateView(p, c, c, old, d));
    }

    /** updateChunkTracking for every chunk whose in-view state differs between (old, oldD) and (now, newD). */
    private void updateView(ServerPlayer player, ChunkPos old, ChunkPos now, int oldD, int newD) {
        if (old != null && now != null && Math.max(Math.abs(old.f_45578_ - now.f_45578_), Math.abs(old.f_45579_ - now.f_45579_)) > oldD + newD + 2) {
            updateView(player, old, null, oldD, 0);
            updateView(player, null, now, 0, newD);
            return;
        }
        ChunkPos a = old != null ? old : now, b = now != null ? now : old;
        int r = Math.max(oldD, newD) + 1;
        for (int x = Math.min(a.f_45578_, b.f_45578_) - r; x <= Math.max(a.f_45578_, b.f_45578_) + r; x++)
            for (int z = Math.min(a.f_45579_, b.f_45579_) - r; z <= Math.max(a.f_45579_, b.f_45579_) + r; z++) {
                boolean was = old != null && m_200878_(x, z, old.f_45578_, old.f_45579_, oldD);
                boolean will = now != null && m_200878_(x, z, now.f_45578_, now.f_45579_, newD);
                if (was != will) updateChunkTracking(player, new ChunkPos(x, z), new MutableObject<>(), was, will);
            }
    }

    void addEntity(Entity entity) {
        // An entity id that is already tracked is silently ignored in this stub, whereas Minecraft
        // throws an IllegalStateException for an entity that is already tracked.
        if (entityMap.containsKey(entity.m_19879_())) return;
        if (entity instanceof ServerPlayer player) {
            addPlayer(player);
            for (TrackedEntity t : entityMap.values()) t.updatePlayer(player);
        }
        TrackedEntity tracked = new TrackedEntity(entity);
        entityMap.put(entity.m_19879_(), tracked);
        tracked.updatePlayers(level.players());
    }

    void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            removePlayer(player);
            for (TrackedEntity t : List.copyOf(entityMap.values())) t.removePlayer(player);
        }
        TrackedEntity tracked = entityMap.remove(entity.m_19879_());
        if (tracked != null) for (ServerPlayerConnection c : List.copyOf(tracked.f_140475_)) tracked.removePlayer(c.m_142253_());
    }

    /** Which players see one entity (by horizontal range), and what they are sent when it moves. */
    public class TrackedEntity {
        /** entity, seenBy */
        final Entity f_140472_;
        private final Set<ServerPlayerConnection> f_140475_ = Collections.newSetFromMap(new IdentityHashMap<>());
        private final int range, updateInterval;
        private Vec3 sentPos, sentMotion;
        private int sentYRot, sentXRot, sentHead, tickCount;

        public TrackedEntity(Entity entity) {
            f_140472_ = entity;
            range = entity.m_6095_().clientTrackingRange() * 16;
            updateInterval = Math.max(1, entity.m_6095_().m_20682_());
            remember();
        }

        public void broadcast(Packet<?> packet) { for (ServerPlayerConnection c : List.copyOf(f_140475_)) c.m_9829_(packet); }

        public void updatePlayer(ServerPlayer player) {
            if (player == f_140472_ || player.f_8906_ == null) return;
            Vec3 d = player.m_20182_().m_82546_(f_140472_.m_20182_());
            double r = Math.min(range, (viewDistance - 1) * 16);
            if (d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_ > r * r || f_140472_.m_213877_()) removePlayer(player);
            else if (f_140475_.add(player.f_8906_)) player.f_8906_.m_9829_(new ClientboundAddEntityPacket(f_140472_));
        }

        public void removePlayer(ServerPlayer player) {
            if (player.f_8906_ != null && f_140475_.remove(player.f_8906_)) player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(f_140472_.m_19879_()));
        }
        public void m_140485_(ServerPlayer player) { removePlayer(player); } // removePlayer(player)

        void updatePlayers(List<ServerPlayer> players) { for (ServerPlayer p : List.copyOf(players)) updatePlayer(p); }

        /** Every updateInterval ticks: position (a teleport past 8 blocks), head rotation and motion, each when changed. */
        void sendChanges() {
            // Only teleport, move, head-rotation and motion packets are sent in this stub, whereas
            // Minecraft's server entity tracking also sends changed synched entity data and
            // passenger updates.
            Entity e = f_140472_;
            if (tickCount++ % updateInterval != 0) return;
            double moved = e.m_20182_().m_82557_(sentPos);
            if (moved > 64) broadcast(new ClientboundTeleportEntityPacket(e));
            else if (moved > 1e-7 || angle(e.m_146908_()) != sentYRot || angle(e.m_146909_()) != sentXRot) broadcast(new ClientboundMoveEntityPacket(e));
            if (angle(e.m_6080_()) != sentHead) broadcast(new ClientboundRotateHeadPacket(e, (byte) angle(e.m_6080_())));
            if (e.m_20184_().m_82557_(sentMotion) > 1e-7 || e.f_19864_) broadcast(new ClientboundSetEntityMotionPacket(e));
            e.f_19864_ = false;
            remember();
        }

        private void remember() {
            sentPos = f_140472_.m_20182_(); sentMotion = f_140472_.m_20184_();
            sentYRot = angle(f_140472_.m_146908_()); sentXRot = angle(f_140472_.m_146909_()); sentHead = angle(f_140472_.m_6080_());
        }

        private static int angle(float degrees) { return Mth.m_14143_(degrees * 256F / 360F) & 0xFF; }
    }
}
