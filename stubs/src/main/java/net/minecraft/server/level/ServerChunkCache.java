// Stand-in for Minecraft 1.20.1's ServerChunkCache (host API): a plain stand-in that lets the mod run.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap f_8325_; // chunkMap
    private int simulationDistance;

    public ServerChunkCache(ServerLevel level, int viewDistance, int simulationDistance) {
        f_8325_ = new ChunkMap(level, viewDistance);
        this.simulationDistance = simulationDistance;
    }

    public void tick() { f_8325_.tick(); }
    public boolean hasChunk(int x, int z) { return f_8325_.hasChunk(ChunkPos.m_45589_(x, z)); }
    public LevelChunk getChunkNow(int x, int z) { ChunkHolder h = f_8325_.getVisibleChunkIfPresent(ChunkPos.m_45589_(x, z)); return h == null ? null : h.getFullChunk(); }
    public void setViewDistance(int distance) { f_8325_.setViewDistance(distance); }
    /**
     * The value is only stored here, whereas in Minecraft the new distance also changes which
     * chunks tick.
     */
    public void setSimulationDistance(int distance) { simulationDistance = distance; }
    public int getSimulationDistance() { return simulationDistance; }
}
