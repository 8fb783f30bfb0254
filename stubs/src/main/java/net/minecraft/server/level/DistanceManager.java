// Stand-in for Minecraft 1.20.1's DistanceManager (host API): a plain stand-in that lets the mod run.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.*;
import it.unimi.dsi.fastutil.objects.*;
import java.util.*;
import net.minecraft.world.level.ChunkPos;

/**
 * Chunk tickets and players per chunk. Players are the sources of the natural-spawn counter
 * (radius 8) and of the player ticket tracker, which keeps a PLAYER ticket (level 31) on every chunk
 * within the view distance. A chunk's level is the lowest ticket level + chessboard distance: 33
 * or lower is loaded, 32 or lower ticks.
 */
public class DistanceManager {
    static final int PLAYER_TICKET_LEVEL = 31, FULL_LEVEL = 33;
    private record Ticket(TicketType<?> type, int level, Object key) {}

    final Long2ObjectMap<ObjectSet<ServerPlayer>> playersPerChunk = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<Set<Ticket>> tickets = new Long2ObjectOpenHashMap<>();
    private final FixedPlayerDistanceChunkTracker naturalSpawnChunkCounter = new FixedPlayerDistanceChunkTracker(8);
    private final PlayerTicketTracker playerTicketManager = new PlayerTicketTracker(33);
    private boolean dirty = true;

    public DistanceManager(int viewDistance) { playerTicketManager.updateViewDistance(viewDistance); }

    /** addTicket(type, pos, level, key), removeTicket(type, pos, level, key) */
    public <T> void m_140792_(TicketType<T> type, ChunkPos pos, int level, T key) {
        dirty |= tickets.computeIfAbsent(pos.m_45588_(), k -> new HashSet<>()).add(new Ticket(type, level, key));
    }
    public <T> void m_140823_(TicketType<T> type, ChunkPos pos, int level, T key) {
        Set<Ticket> set = tickets.get(pos.m_45588_());
        if (set == null || !set.remove(new Ticket(type, level, key))) return;
        if (set.isEmpty()) tickets.remove(pos.m_45588_());
        dirty = true;
    }
    public int ticketCount() { return tickets.values().stream().mapToInt(Set::size).sum(); }

    void addPlayer(long chunk, ServerPlayer player) {
        playersPerChunk.computeIfAbsent(chunk, k -> new ObjectOpenHashSet<>()).add(player);
        naturalSpawnChunkCounter.m_140715_(chunk, 0, true);
        playerTicketManager.m_140715_(chunk, 0, true);
    }
    void removePlayer(long chunk, ServerPlayer player) {
        ObjectSet<ServerPlayer> set = playersPerChunk.get(chunk);
        if (set == null || !set.remove(player) || !set.isEmpty()) return;
        playersPerChunk.remove(chunk);
        naturalSpawnChunkCounter.m_140715_(chunk, Integer.MAX_VALUE, false);
        playerTicketManager.m_140715_(chunk, Integer.MAX_VALUE, false);
    }
    void updatePlayerTickets(int viewDistance) { playerTicketManager.updateViewDistance(viewDistance); }

    /** Every loaded chunk's level, or null when no ticket changed since the last call. */
    Long2IntMap runAllUpdates() {
        if (!dirty) return null;
        dirty = false;
        Long2IntOpenHashMap out = new Long2IntOpenHashMap();
        out.defaultReturnValue(Integer.MAX_VALUE);
        for (Long2ObjectMap.Entry<Set<Ticket>> e : tickets.long2ObjectEntrySet()) {
            int best = e.getValue().stream().mapToInt(Ticket::level).min().orElse(FULL_LEVEL + 1), r = FULL_LEVEL - best;
            int x = ChunkPos.m_45592_(e.getLongKey()), z = ChunkPos.m_45602_(e.getLongKey());
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                out.mergeInt(ChunkPos.m_45589_(x + dx, z + dz), best + Math.max(Math.abs(dx), Math.abs(dz)), Math::min);
        }
        return out;
    }

    /** Level 0 at chunks with players, one more per chunk out to maxDistance. */
    class FixedPlayerDistanceChunkTracker extends ChunkTracker {
        FixedPlayerDistanceChunkTracker(int maxDistance) { super(maxDistance + 2); }
        @Override protected int getLevelFromSource(long chunk) {
            ObjectSet<ServerPlayer> set = playersPerChunk.get(chunk);
            return set != null && !set.isEmpty() ? 0 : Integer.MAX_VALUE;
        }
    }

    /** Keeps a PLAYER ticket on every chunk whose level is at most the view distance. */
    class PlayerTicketTracker extends FixedPlayerDistanceChunkTracker {
        private int viewDistance;
        PlayerTicketTracker(int maxDistance) { super(maxDistance); }
        @Override protected void onLevelChange(long chunk, int oldLevel, int newLevel) { retick(chunk, oldLevel <= viewDistance, newLevel <= viewDistance); }
        void updateViewDistance(int distance) {
            int old = viewDistance;
            viewDistance = distance;
            for (Long2IntMap.Entry e : levels().long2IntEntrySet()) retick(e.getLongKey(), e.getIntValue() <= old, e.getIntValue() <= distance);
        }
        private void retick(long chunk, boolean had, boolean has) {
            ChunkPos pos = new ChunkPos(chunk);
            if (has && !had) m_140792_(TicketType.PLAYER, pos, PLAYER_TICKET_LEVEL, pos);
            if (had && !has) m_140823_(TicketType.PLAYER, pos, PLAYER_TICKET_LEVEL, pos);
        }
    }
}
