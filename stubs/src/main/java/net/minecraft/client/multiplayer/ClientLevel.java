// Stand-in for Minecraft's ClientLevel (a client's copy of the world it is shown), a plain working replacement.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Holds the entity copies the server sent (Level's entity store, no events) and the chunk columns it has loaded. */
public class ClientLevel extends Level {
    private final LongSet loadedChunks = new LongOpenHashSet();

    public ClientLevel(ResourceKey<Level> dimension) { super(true, dimension); }

    public void loadChunk(int x, int z) { loadedChunks.add(ChunkPos.m_45589_(x, z)); }
    public void unloadChunk(int x, int z) { loadedChunks.remove(ChunkPos.m_45589_(x, z)); }
    @Override public boolean hasChunk(int x, int z) { return loadedChunks.contains(ChunkPos.m_45589_(x, z)); }
    public LongSet loadedChunks() { return new LongOpenHashSet(loadedChunks); }
}
