// Stand-in for Minecraft's FriendlyByteBuf (network buffer), a plain working replacement: a ByteBuf delegating to another.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/**
 * A big-endian ByteBuf that hands every call to the source buffer (shared content and indices).
 * The delegation is netty's SwappedByteBuf applied twice: wrapping the source's little-endian
 * view swaps every multi-byte value back, so values read and write as in the (big-endian) source.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    private final ByteBuf s;
    public FriendlyByteBuf(ByteBuf source) { super(source.order(ByteOrder.LITTLE_ENDIAN)); this.s = source; }

    /** writeVarInt: 7 bits a byte, low bits first, high bit set while more follow. */
    public FriendlyByteBuf m_130130_(int v) { while ((v & -128) != 0) { s.writeByte(v & 127 | 128); v >>>= 7; } s.writeByte(v); return this; }
    /** readVarInt, at most 5 bytes. */
    public int m_130242_() { int v = 0, n = 0; byte b; do { b = s.readByte(); v |= (b & 127) << n++ * 7; if (n > 5) throw new DecoderException("VarInt too big"); } while ((b & 128) != 0); return v; }
    /** writeVarLong. */
    public FriendlyByteBuf m_130103_(long v) { while ((v & -128L) != 0L) { s.writeByte((int) (v & 127L) | 128); v >>>= 7; } s.writeByte((int) v); return this; }
    /** readVarLong, at most 10 bytes. */
    public long m_130258_() { long v = 0L; int n = 0; byte b; do { b = s.readByte(); v |= (long) (b & 127) << n++ * 7; if (n > 10) throw new DecoderException("VarLong too big"); } while ((b & 128) != 0); return v; }
    public FriendlyByteBuf writeUtf(String text) { byte[] b = text.getBytes(StandardCharsets.UTF_8); if (b.length > 32767 * 3) throw new EncoderException("String too big (was " + b.length + " bytes encoded)"); m_130130_(b.length); s.writeBytes(b); return this; }
    public String readUtf() { int n = m_130242_(); if (n < 0 || n > 32767 * 3 || n > s.readableBytes()) throw new DecoderException("Bad string length " + n); String t = s.toString(s.readerIndex(), n, StandardCharsets.UTF_8); s.skipBytes(n); return t; }
    public FriendlyByteBuf writeUUID(UUID id) { s.writeLong(id.getMostSignificantBits()); s.writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(s.readLong(), s.readLong()); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return new ResourceLocation(readUtf()); }
}
