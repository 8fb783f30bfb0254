// Stand-in for Minecraft 1.20.1's IntTag (host API).
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private IntTag(int v) { super(TAG_INT, v); }
    public static IntTag valueOf(int v) { return new IntTag(v); }
}
