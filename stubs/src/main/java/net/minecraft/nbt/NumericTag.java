// Stand-in for Minecraft 1.20.1's NumericTag (host API): the numeric NBT tags.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public abstract class NumericTag implements Tag {
    private final byte id;
    private final Number value;
    protected NumericTag(byte id, Number value) { this.id = id; this.value = value; }

    @Override public byte getId() { return id; }
    /**
     * A double tag truncates toward zero here (-1.5 gives -1); vanilla's DoubleTag floors it (-2).
     */
    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public double getAsDouble() { return value.doubleValue(); }
    @Override public void write(DataOutput out) throws IOException {
        if (id == TAG_BYTE) out.writeByte(value.byteValue()); else if (id == TAG_INT) out.writeInt(value.intValue());
        else if (id == TAG_LONG) out.writeLong(value.longValue()); else out.writeDouble(value.doubleValue());
    }
    @Override public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return value + (id == TAG_BYTE ? "b" : id == TAG_LONG ? "L" : id == TAG_DOUBLE ? "d" : ""); }
}
