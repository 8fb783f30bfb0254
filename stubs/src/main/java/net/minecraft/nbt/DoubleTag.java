// Stand-in for Minecraft 1.20.1's DoubleTag (host API).
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private DoubleTag(double v) { super(TAG_DOUBLE, v); }
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }
}
