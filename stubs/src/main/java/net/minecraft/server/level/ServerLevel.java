// Stand-in for Minecraft 1.20.1's ServerLevel (host API): a plain stand-in that lets the mod run.
package net.minecraft.server.level;

import java.io.File;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.*;

/**
 * A server level. Game and day time live in the world data (shared by all levels, advanced by the
 * overworld, day time only while doDaylightCycle is on). A tick: time, weather, chunks and entity
 * tracking, then every entity.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private boolean raining, thundering;
    private int clearWeatherTime, rainTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataDir) {
        super(false, dimension);
        this.server = server;
        dataStorage = new DimensionDataStorage(dataDir);
        chunkSource = new ServerChunkCache(this, server.m_6846_().m_11312_(), server.m_6846_().m_184213_());
        // Vanilla's spawn chunks: a START ticket at level 22 keeps the chunks around 0,0 loaded.
        if (dimension == f_46428_) chunkSource.f_8325_.m_143145_().m_140792_(TicketType.START, new ChunkPos(0, 0), 22, new ChunkPos(0, 0));
    }

    private ServerLevelData data() { return server.m_129910_().m_5996_(); }
    @Override public long m_46467_() { return data().getGameTime(); }
    @Override public long getDayTime() { return data().getDayTime(); }
    @Override public boolean hasChunk(int x, int z) { return chunkSource.hasChunk(x, z); }
    @SuppressWarnings("unchecked")
    @Override public List<ServerPlayer> players() { return (List<ServerPlayer>) (List<?>) players; }

    public void tick() {
        GameRules rules = server.m_129900_();
        if (m_46472_() == f_46428_) {
            data().m_6253_(data().getGameTime() + 1);
            if (rules.m_46170_(GameRules.f_46140_).m_46223_()) data().m_6247_(data().getDayTime() + 1);
        }
        if (rules.m_46170_(GameRules.f_46150_).m_46223_()) tickWeather();
        chunkSource.tick();
        tickEntities();
    }

    private void tickWeather() {
        if (clearWeatherTime > 0) { clearWeatherTime--; raining = thundering = false; }
        else if (--rainTime <= 0) { raining = !raining; rainTime = 12000 + random.nextInt(12000); }
    }

    @Override protected void onEntityAdded(Entity e) { chunkSource.f_8325_.addEntity(e); }
    @Override protected void onEntityRemoved(Entity e) { chunkSource.f_8325_.removeEntity(e); }

    public MinecraftServer m_7654_() { return server; } // getServer()
    public Iterable<Entity> m_8583_() { return entityList(); } // getAllEntities()
    /** setWeatherParameters(clearTime, rainTime, raining, thundering) */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        clearWeatherTime = clearTime; this.rainTime = rainTime; this.raining = raining; this.thundering = thundering;
    }
    public boolean isRaining() { return raining; }
    public void m_8615_(long time) { data().m_6247_(time); } // setDayTime(time)
    public DimensionDataStorage m_8895_() { return dataStorage; } // getDataStorage()
    public ServerChunkCache m_7726_() { return chunkSource; } // getChunkSource()
}
