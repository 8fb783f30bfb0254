// Stand-in for Minecraft 1.20.1's NbtUtils (host API).
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public final class NbtUtils {
    public static CompoundTag m_129224_(BlockPos pos) { // writeBlockPos: {X, Y, Z}
        CompoundTag t = new CompoundTag();
        t.putInt("X", pos.m_123341_()); t.putInt("Y", pos.m_123342_()); t.putInt("Z", pos.m_123343_());
        return t;
    }
    public static BlockPos m_129239_(CompoundTag t) { return new BlockPos(t.getInt("X"), t.getInt("Y"), t.getInt("Z")); } // readBlockPos

    public static IntArrayTag createUUID(UUID id) { // four ints, most significant first
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] { (int) (m >> 32), (int) m, (int) (l >> 32), (int) l });
    }
    public static UUID loadUUID(Tag tag) {
        // A missing (null) tag gives IllegalArgumentException here; vanilla's loadUUID reads the
        // tag's type first and so throws NullPointerException.
        if (!(tag instanceof IntArrayTag t) || t.getAsIntArray().length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4");
        int[] a = t.getAsIntArray();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
}
