// Stand-in for Minecraft 1.20.1's ByteTag (host API).
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private ByteTag(byte v) { super(TAG_BYTE, v); }
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }
}
