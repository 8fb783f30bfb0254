// Stand-in for Minecraft 1.20.1's NbtIo (host API): binary NBT with a named root compound, gzip-compressed in files.
package net.minecraft.nbt;

import java.io.*;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    public static void write(CompoundTag tag, DataOutput out) throws IOException { out.writeByte(Tag.TAG_COMPOUND); out.writeUTF(""); tag.write(out); }
    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) payload(Tag.TAG_COMPOUND, in);
    }
    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) { write(tag, out); }
    }
    public static CompoundTag readCompressed(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(file)))) { return read(in); }
    }

    private static Tag payload(byte id, DataInput in) throws IOException {
        switch (id) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LIST: { byte t = in.readByte(); ListTag l = new ListTag(); for (int i = in.readInt(); i > 0; i--) l.add(payload(t, in)); return l; }
            case Tag.TAG_COMPOUND: { CompoundTag c = new CompoundTag(); for (byte t; (t = in.readByte()) != Tag.TAG_END; ) c.m_128365_(in.readUTF(), payload(t, in)); return c; }
            // Short, float, byte array and long array tags, which vanilla reads, end here with
            // this IOException.
            default: throw new IOException("Unsupported NBT tag type " + id);
        }
    }
}
