// Stand-in for Minecraft 1.20.1's ChunkTracker (host API): a plain stand-in that lets the mod run.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.*;
import net.minecraft.world.level.ChunkPos;

/**
 * Levels spread from source chunks: a chunk's level is the lowest source level + chessboard
 * distance, absent (Integer.MAX_VALUE) above levelCount - 2. Each change goes to onLevelChange.
 * Recomputed whole on each update, plenty for a few players.
 */
public abstract class ChunkTracker {
    protected final int levelCount;
    private final Long2IntOpenHashMap sources = new Long2IntOpenHashMap();
    private Long2IntOpenHashMap levels = new Long2IntOpenHashMap();

    protected ChunkTracker(int levelCount) { this.levelCount = levelCount; levels.defaultReturnValue(Integer.MAX_VALUE); sources.defaultReturnValue(Integer.MAX_VALUE); }

    /** A chunk's own source level: 0 for a source, Integer.MAX_VALUE for none. */
    protected abstract int getLevelFromSource(long chunk);
    protected void onLevelChange(long chunk, int oldLevel, int newLevel) {}
    public int getLevel(long chunk) { return levels.get(chunk); }
    protected Long2IntMap levels() { return levels; }

    /** update(chunk, level, decrease): a decrease is taken as given; otherwise the chunk's own source level is asked again. */
    public void m_140715_(long chunk, int level, boolean decrease) {
        int old = sources.get(chunk), src = Math.min(level, decrease ? old : getLevelFromSource(chunk));
        if (src > levelCount - 2) sources.remove(chunk); else sources.put(chunk, src);
        if (src == old) return;
        Long2IntOpenHashMap next = new Long2IntOpenHashMap(), prev = levels;
        next.defaultReturnValue(Integer.MAX_VALUE);
        for (Long2IntMap.Entry e : sources.long2IntEntrySet()) {
            int x = ChunkPos.m_45592_(e.getLongKey()), z = ChunkPos.m_45602_(e.getLongKey()), l = e.getIntValue(), r = levelCount - 2 - l;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                next.mergeInt(ChunkPos.m_45589_(x + dx, z + dz), l + Math.max(Math.abs(dx), Math.abs(dz)), Math::min);
        }
        levels = next;
        for (Long2IntMap.Entry e : prev.long2IntEntrySet()) if (next.get(e.getLongKey()) != e.getIntValue()) onLevelChange(e.getLongKey(), e.getIntValue(), next.get(e.getLongKey()));
        for (Long2IntMap.Entry e : next.long2IntEntrySet()) if (!prev.containsKey(e.getLongKey())) onLevelChange(e.getLongKey(), Integer.MAX_VALUE, e.getIntValue());
    }
}
