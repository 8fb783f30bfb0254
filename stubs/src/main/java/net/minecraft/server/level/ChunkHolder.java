// Stand-in for Minecraft 1.20.1's ChunkHolder (host API): a plain stand-in that lets the mod run.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** A loaded chunk and its ticket level (33 or lower; ticking at 32 or lower). */
public class ChunkHolder {
    private final ChunkPos pos;
    private final LevelChunk chunk;
    private int ticketLevel;

    public ChunkHolder(ChunkPos pos, int ticketLevel, LevelChunk chunk) { this.pos = pos; this.ticketLevel = ticketLevel; this.chunk = chunk; }
    /** getTickingChunk(): the chunk when it ticks, else null. */
    public LevelChunk m_140085_() { return ticketLevel <= 32 ? chunk : null; }
    public LevelChunk getFullChunk() { return chunk; }
    public ChunkPos getPos() { return pos; }
    public int getTicketLevel() { return ticketLevel; }
    void setTicketLevel(int level) { ticketLevel = level; }
}
