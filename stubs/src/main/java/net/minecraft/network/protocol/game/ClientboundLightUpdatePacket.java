// Stand-in for Minecraft's ClientboundLightUpdatePacket, a plain working replacement.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
    private final int x, z;
    private final Light light;

    /**
     * Light of one chunk column: which sections carry sky and block light, and a 2048-byte nibble
     * array for each of them (vanilla's ClientboundLightUpdatePacketData, without the empty masks).
     */
    public record Light(BitSet skyMask, BitSet blockMask, List<byte[]> sky, List<byte[]> block) {
        public static Light none() { return new Light(new BitSet(), new BitSet(), List.of(), List.of()); }
        public static Light read(FriendlyByteBuf b) { return new Light(mask(b), mask(b), arrays(b), arrays(b)); }
        public void write(FriendlyByteBuf b) { mask(b, skyMask); mask(b, blockMask); arrays(b, sky); arrays(b, block); }
        private static BitSet mask(FriendlyByteBuf b) { long[] v = new long[b.m_130242_()]; for (int i = 0; i < v.length; i++) v[i] = b.readLong(); return BitSet.valueOf(v); }
        private static void mask(FriendlyByteBuf b, BitSet m) { long[] v = m.toLongArray(); b.m_130130_(v.length); for (long l : v) b.writeLong(l); }
        /**
         * Arrays are read at whatever length the buffer gives, with no cap; vanilla limits each
         * sky or block array to 2048 bytes.
         */
        private static List<byte[]> arrays(FriendlyByteBuf b) { int n = b.m_130242_(); List<byte[]> l = new ArrayList<>(n); for (int i = 0; i < n; i++) { byte[] a = new byte[b.m_130242_()]; b.readBytes(a); l.add(a); } return l; }
        private static void arrays(FriendlyByteBuf b, List<byte[]> l) { b.m_130130_(l.size()); for (byte[] a : l) { b.m_130130_(a.length); b.writeBytes(a); } }
    }

    public ClientboundLightUpdatePacket(int x, int z, Light light) { this.x = x; this.z = z; this.light = light; }
    public ClientboundLightUpdatePacket(FriendlyByteBuf b) { x = b.m_130242_(); z = b.m_130242_(); light = Light.read(b); }
    @Override public void write(FriendlyByteBuf b) { b.m_130130_(x); b.m_130130_(z); light.write(b); }
    @Override public void handle(ClientGamePacketListener l) { l.handleLightUpdatePacket(this); }
    public int getX() { return x; }
    public int getZ() { return z; }
    public Light getLight() { return light; }
}
