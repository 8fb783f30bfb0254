// Stand-in for Minecraft 1.20.1's CompoundTag (host API): named tags, vanilla type ids, UUIDs as int arrays.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.*;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order, so keys iterate and are written in the order they were put; vanilla's
     * CompoundTag holds a HashMap with no such order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag m_128365_(String key, Tag tag) { return tags.put(key, Objects.requireNonNull(tag)); } // put
    public Tag get(String key) { return tags.get(key); }
    public Tag remove(String key) { return tags.remove(key); }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean m_128425_(String key, int type) { // contains(key, type); 99 = any number
        int id = tags.containsKey(key) ? tags.get(key).getId() : TAG_END;
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public void putBoolean(String key, boolean v) { m_128365_(key, ByteTag.valueOf((byte) (v ? 1 : 0))); }
    public void putInt(String key, int v) { m_128365_(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { m_128365_(key, LongTag.valueOf(v)); }
    public void putDouble(String key, double v) { m_128365_(key, DoubleTag.valueOf(v)); }
    public void putString(String key, String v) { m_128365_(key, StringTag.valueOf(v)); }
    public void m_128362_(String key, UUID id) { m_128365_(key, NbtUtils.createUUID(id)); } // putUUID

    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : IntTag.valueOf(0); }
    public boolean getBoolean(String key) { return num(key).getAsInt() != 0; }
    public int getInt(String key) { return num(key).getAsInt(); }
    public long getLong(String key) { return num(key).getAsLong(); }
    public double getDouble(String key) { return num(key).getAsDouble(); }
    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }
    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag t && t.getAsIntArray().length == 4; } // hasUUID
    public UUID m_128342_(String key) { return NbtUtils.loadUUID(tags.get(key)); } // getUUID
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); } // getCompound
    public ListTag m_128437_(String key, int type) { // getList: empty unless the list holds that type
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type) ? l : new ListTag();
    }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) { out.writeByte(e.getValue().getId()); out.writeUTF(e.getKey()); e.getValue().write(out); }
        out.writeByte(TAG_END);
    }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Prints Java map syntax such as {a=1, b="x"}; vanilla prints SNBT, {a:1,b:"x"}.
     */
    @Override public String toString() { return tags.toString(); }
}
