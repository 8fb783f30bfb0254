/*
 * Keeps one last-tick value per dimension and one shared last-empty timestamp in a single static
 * container, and stores it as pretty-printed JSON under the world's save folder. The getters and
 * setters only touch that container in memory, and nothing reaches disk until saveAll runs. load
 * either replaces the container or refills it from the file. It accepts both the current object
 * layout and an older layout that is a bare map from dimension key to tick. restoreTime pushes a
 * stored tick back into a level and into the server's data.
 */
package com.lanlaza;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class TimeEventData {

    /**
     * Shared by save and load; pretty printing only changes how the file is laid out.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DATA_FILE_NAME = "EasyServerOPTData.json";


    public static class SaveContainer {
        public long lastEmptyTimestamp = 0;

        /**
         * Keyed by the string from getDimensionKey, such as "minecraft:overworld".
         */
        public ConcurrentHashMap<String, Long> dimensionTicks = new ConcurrentHashMap<>();
    }

    /**
     * There is one instance for the whole server, and load may swap it for a newly parsed object,
     * so members should always be reached through this field rather than through a held reference.
     */
    private static SaveContainer container = new SaveContainer();


    public static long getLastTick(ServerLevel level) {
        String dimensionKey = getDimensionKey(level);
        // A dimension with no entry yields 0, which restoreTime treats as nothing to restore.
        return container.dimensionTicks.getOrDefault(dimensionKey, 0L);
    }

    public static void setLastTick(ServerLevel level, long tick) {
        String dimensionKey = getDimensionKey(level);
        container.dimensionTicks.put(dimensionKey, tick);
    }


    public static long getLastEmptyTimestamp() {
        return container.lastEmptyTimestamp;
    }

    public static void setLastEmptyTimestamp(long timestamp) {
        container.lastEmptyTimestamp = timestamp;
    }


    public static void saveAll(MinecraftServer server) {
        File dataFile = getSaveFile(server);
        if (dataFile == null) return;

        // Creates the lanlaza-server-data folder on first save. Write failures are only logged
        // and leave the in-memory data untouched.
        dataFile.getParentFile().mkdirs();

        // FileWriter truncates the file, so each save rewrites the whole container.
        try (FileWriter writer = new FileWriter(dataFile)) {
            GSON.toJson(container, writer);
        } catch (IOException e) {
            LanlaZaMod.LOGGER.error("Failed to save tick data for world!", e);
        }
    }

    /**
     * 从文件中加载所有数据。
     * @param level 用于获取存档路径的ServerLevel
     */
    public static void load(ServerLevel level) {
        // Taking the server from the level gives the same path that saveAll writes to.
        File dataFile = getSaveFile(level.m_7654_());
        if (dataFile == null || !dataFile.exists()) {
            LanlaZaMod.LOGGER.warn("No tick data file found. This is normal on first run.");
            return;
        }

        try (FileReader reader = new FileReader(dataFile)) {
            Type type = new TypeToken<SaveContainer>() {}.getType();
            SaveContainer loadedData = GSON.fromJson(reader, type);
            // The older map-only layout parses without error into an empty container; it is sent to
            // the legacy branch below instead of replacing the data.
            if (loadedData != null && loadedData.dimensionTicks.isEmpty() && loadedData.lastEmptyTimestamp == 0) throw new JsonParseException("map-only layout");
            // Gson returns null for an empty file, and then the current container is kept as it
            // is.
            if (loadedData != null) {
                container = loadedData;
            }
        } catch (Exception e) {
            // 尝试按旧格式（仅含维度映射）读取JSON文件
            try (FileReader reader = new FileReader(dataFile)) {
                Type type = new TypeToken<ConcurrentHashMap<String, Long>>() {}.getType();
                ConcurrentHashMap<String, Long> loadedMap = GSON.fromJson(reader, type);
                if (loadedMap != null) {
                    // Entries are replaced in place on the existing container instead of swapping
                    // in a new object.
                    container.dimensionTicks.clear();
                    container.dimensionTicks.putAll(loadedMap);
                    container.lastEmptyTimestamp = 0; // 旧格式没有这个字段，初始化为0
                }
            } catch (IOException | RuntimeException ex) {
                LanlaZaMod.LOGGER.error("Failed to load tick data for world!", ex);
            }
        }
    }


    public static void restoreTime(ServerLevel level, long savedTick) {
        // Zero or negative values, including the 0 that getLastTick returns for an unknown
        // dimension, leave the level untouched.
        if (savedTick <= 0) return;
        level.m_8615_(savedTick);

        MinecraftServer server = level.m_7654_();
        if (server != null && server.m_129910_() != null) {
            server.m_129910_().m_5996_().m_6253_(savedTick);
            server.m_129910_().m_5996_().m_6247_(savedTick);
        }
    }


    private static File getSaveFile(MinecraftServer server) {
        // Resolves to lanlaza-server-data/EasyServerOPTData.json under the directory that
        // m_129843_ returns for LevelResource.f_78182_.
        return server.m_129843_(LevelResource.f_78182_).resolve("lanlaza-server-data").resolve(DATA_FILE_NAME).toFile();
    }

    private static String getDimensionKey(ServerLevel level) {
        ResourceLocation dimension = level.m_46472_().m_135782_();
        return dimension.toString();
    }
}
