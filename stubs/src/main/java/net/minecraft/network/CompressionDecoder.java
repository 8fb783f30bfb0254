// Stand-in for Minecraft's CompressionDecoder (vanilla zlib framing), a plain working replacement.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;
import java.util.List;
import java.util.zip.Inflater;

/** Reads one frame: varint 0 and raw bytes, or varint uncompressed length and a zlib stream. */
public class CompressionDecoder extends ByteToMessageDecoder {
    public static final int MAXIMUM_UNCOMPRESSED_LENGTH = 8388608;
    private final Inflater inflater = new Inflater();
    /** threshold */
    private int f_129435_;
    /** validateDecompressed */
    private boolean f_182673_;

    public CompressionDecoder(int threshold, boolean validateDecompressed) { this.f_129435_ = threshold; this.f_182673_ = validateDecompressed; }

    @Override protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() == 0) return;
        FriendlyByteBuf buf = new FriendlyByteBuf(in);
        int length = buf.m_130242_();
        if (length == 0) { out.add(buf.readBytes(buf.readableBytes())); return; }
        if (f_182673_) {
            if (length < f_129435_) throw new DecoderException("Badly compressed packet - size of " + length + " is below server threshold of " + f_129435_);
            if (length > MAXIMUM_UNCOMPRESSED_LENGTH) throw new DecoderException("Badly compressed packet - size of " + length + " is larger than protocol maximum of " + MAXIMUM_UNCOMPRESSED_LENGTH);
        }
        byte[] compressed = new byte[buf.readableBytes()];
        buf.readBytes(compressed);
        inflater.setInput(compressed);
        byte[] result = new byte[length];
        try {
            int n = 0;
            while (n < length && !inflater.finished()) {
                int k = inflater.inflate(result, n, length - n);
                if (k == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                n += k;
            }
            // Vanilla's decoder makes a single inflate call and does not check the count; here a
            // stream that yields fewer bytes than the declared length, or does not end there, is
            // rejected.
            if (n != length || !inflater.finished()) throw new DecoderException("Badly compressed packet - inflated " + n + " bytes, expected " + length);
        } finally {
            inflater.reset();
        }
        out.add(Unpooled.wrappedBuffer(result));
    }

    public void setThreshold(int threshold, boolean validateDecompressed) { this.f_129435_ = threshold; this.f_182673_ = validateDecompressed; }
}
