// Stand-in for Minecraft's CompressionEncoder (vanilla zlib framing), a plain working replacement.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import java.util.zip.Deflater;

/** Below the threshold: varint 0 and the raw bytes. At or above it: varint uncompressed length and a zlib stream. */
public class CompressionEncoder extends MessageToByteEncoder<ByteBuf> {
    private final byte[] encodeBuf = new byte[8192];
    /** deflater */
    private final Deflater f_129445_;
    /** threshold */
    private int f_129446_;

    public CompressionEncoder(int threshold) { this.f_129446_ = threshold; this.f_129445_ = new Deflater(); }

    @Override protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        int length = in.readableBytes();
        FriendlyByteBuf buf = new FriendlyByteBuf(out);
        if (length < f_129446_) {
            buf.m_130130_(0);
            buf.writeBytes(in);
        } else {
            byte[] bytes = new byte[length];
            in.readBytes(bytes);
            buf.m_130130_(length);
            f_129445_.setInput(bytes, 0, length);
            f_129445_.finish();
            while (!f_129445_.finished()) buf.writeBytes(encodeBuf, 0, f_129445_.deflate(encodeBuf));
            f_129445_.reset();
        }
    }

    public int getThreshold() { return f_129446_; }
    public void setThreshold(int threshold) { this.f_129446_ = threshold; }
}
