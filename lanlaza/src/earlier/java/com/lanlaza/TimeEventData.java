/*
 * Keeps a tick value per dimension and an empty-server timestamp in one static SaveContainer, and
 * persists it as pretty-printed JSON under the server's save directory. The getters and setters
 * change only memory. saveAll writes the whole container and load replaces it from the file, so
 * anything set before a load and not yet saved is lost. Dimension keys are the dimension's
 * resource location string, so each dimension has its own entry.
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

    // JSON 序列化器
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // 存档文件名
    private static final String DATA_FILE_NAME = "EasyServerOPTData.json";

    /**
     * 保存到 JSON 文件中的数据容器
     */
    public static class SaveContainer {

        public long lastEmptyTimestamp = 0;

        /**
         * A concurrent map, so ticks for different dimensions can be set while another thread
         * reads. A dimension that is absent here reads back as 0.
         */
        public ConcurrentHashMap<String, Long> dimensionTicks = new ConcurrentHashMap<>();
    }

    // 当前内存中的数据
    private static SaveContainer container = new SaveContainer();

    /**
     * 获取该维度保存的 tick。
     */
    public static long getLastTick(ServerLevel level) {
        // 通过 Level 拿到维度名字
        String dimensionKey = getDimensionKey(level);

        // 如果 dimensionTicks 里没有这个维度的记录，返回默认值 0
        return container.dimensionTicks.getOrDefault(dimensionKey, 0L);
    }

    /**
     * 记录该维度的 tick。
     */
    public static void setLastTick(ServerLevel level, long tick) {
        // 同样，先获取维度名字
        String dimensionKey = getDimensionKey(level);

        // 把数据登记到 dimensionTicks 里
        container.dimensionTicks.put(dimensionKey, tick);
    }

    /**
     * 获取上次空置的时间戳。
     */
    public static long getLastEmptyTimestamp() {
        return container.lastEmptyTimestamp;
    }

    /**
     * 设置上次空置的时间戳。
     */
    public static void setLastEmptyTimestamp(long timestamp) {
        container.lastEmptyTimestamp = timestamp;
    }

    /**
     * 把整个数据容器写入 JSON 文件。
     */
    public static void saveAll(MinecraftServer server) {
        File dataFile = getSaveFile(server);
        if (dataFile == null) return;

        // Creates the data folder on first save, because FileWriter fails when the parent
        // directory is missing. The existing file is overwritten, not appended to.
        dataFile.getParentFile().mkdirs();

        try (FileWriter writer = new FileWriter(dataFile)) {
            GSON.toJson(container, writer);
        } catch (IOException e) {
            LanlaZaMod.LOGGER.error("Failed to save tick data for world!", e);
        }
    }

    /**
     * 从 JSON 文件加载数据；解析失败时尝试旧版 Map 格式。
     */
    public static void load(ServerLevel level) {
        // The file belongs to the server, not the level, so calling this for each level re-reads
        // the same data every time.
        File dataFile = getSaveFile(level.m_7654_());

        // 文件不存在时无事可做
        if (dataFile == null || !dataFile.exists()) {
            LanlaZaMod.LOGGER.warn("No tick data file found. This is normal on first run.");
            return;
        }

        try (FileReader reader = new FileReader(dataFile)) {
            Type type = new TypeToken<SaveContainer>(){}.getType();
            // Gson gives null for an empty file, which leaves the current container in place.
            SaveContainer loadedData = GSON.fromJson(reader, type);
            // The flat dimension-to-tick map parses without error into an empty container; it is
            // sent to the legacy fallback below instead of replacing the data.
            if (loadedData != null && loadedData.dimensionTicks.isEmpty() && loadedData.lastEmptyTimestamp == 0) throw new JsonParseException("map-only layout");

            // 确保加载的数据不是空的，然后替换 container
            if (loadedData != null) {
                container = loadedData;
            }

        } catch (Exception e) {
            // Catching Exception also sends read errors and the deliberate map-only exception into
            // the fallback. A new-format file holding only a zero timestamp and an empty map lands
            // here too. Parsing it as a map fails on the nested object, which is logged below and
            // leaves memory unchanged.
            LanlaZaMod.LOGGER.warn("[LanlaZa] Failed to parse SaveContainer, trying legacy map format...", e);

            // 回退方案：兼容老版本的 Map<String, Long>
            try (FileReader reader2 = new FileReader(dataFile)) {
                Type typeMap = new TypeToken<ConcurrentHashMap<String, Long>>(){}.getType();
                ConcurrentHashMap<String, Long> loadedMap = GSON.fromJson(reader2, typeMap);
                // The fallback fills the existing container instead of replacing it, and it clears
                // the old ticks first so that no dimension keeps a value from before the load.
                if (loadedMap != null) {
                    container.dimensionTicks.clear();
                    container.dimensionTicks.putAll(loadedMap);
                    // 旧格式没有这个字段，使用默认值 0
                    container.lastEmptyTimestamp = 0L;

                }
            } catch (IOException | RuntimeException ex) {
                LanlaZaMod.LOGGER.error("Failed to load tick data for world!", ex);
            }
        }
    }

    /**
     * 把该维度的时间设为保存的 tick。
     */
    public static void restoreTime(ServerLevel level, long savedTick) {
        // getLastTick returns 0 for an unrecorded dimension, so passing its result here leaves
        // that dimension's time unchanged. A negative tick is ignored the same way.
        if (savedTick <= 0) {
            return; // 如果保存的时间无效，就什么都不做
        }
        level.m_8615_(savedTick);
    }


    // 存档目录下的数据文件位置
    private static File getSaveFile(MinecraftServer server) {
        // Resolves to lanlaza-server-data/EasyServerOPTData.json under the save directory the
        // server returns for that resource.
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("lanlaza-server-data") // 存档目录下的数据文件夹
                .resolve(DATA_FILE_NAME)          // 数据文件
                .toFile();
    }

    // 维度的唯一标识
    private static String getDimensionKey(ServerLevel level) {
        ResourceLocation dimension = level.m_46472_().m_135782_();
        return dimension.toString(); // 例如 "minecraft:overworld"
    }


}
