// Stand-in for Minecraft 1.20.1's DimensionDataStorage (host API): SavedData kept as <name>.dat in a data folder.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    @SuppressWarnings("unchecked") // computeIfAbsent: cached, else read from its file, else created
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) cache.computeIfAbsent(name, n -> {
            File file = new File(dataFolder, n + ".dat");
            try { return file.exists() ? load.apply(NbtIo.readCompressed(file).m_128469_("data")) : create.get(); }
            catch (IOException e) { throw new UncheckedIOException("Could not read data " + file, e); }
        });
    }

    public synchronized void save() { // writes every dirty SavedData
        dataFolder.mkdirs();
        cache.forEach((name, data) -> data.save(new File(dataFolder, name + ".dat")));
    }
}
