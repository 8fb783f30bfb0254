// Stand-in for Minecraft 1.20.1's SavedData (host API): data written to a file when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag); // save: writes into tag, returns it
    public void m_77762_() { dirty = true; } // setDirty
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    public void save(File file) { // when dirty: {data: ..., DataVersion}, gzip NBT
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.putInt("DataVersion", 3465);
        try { NbtIo.writeCompressed(root, file); } catch (IOException e) { throw new UncheckedIOException("Could not save data " + file, e); }
        dirty = false;
    }
}
