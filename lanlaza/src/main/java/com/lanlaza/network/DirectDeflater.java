/*
 * Writes a packet body as a varint length followed by deflate output from the supplied Deflater.
 * Bodies below the threshold instead get a zero length and are copied raw. The Deflater is fed NIO
 * ByteBuffers: these are taken straight from ByteBufs that are direct and backed by a single
 * buffer, and otherwise routed through pooled direct scratch buffers. The Deflater is reset after
 * every call, so the caller can reuse one instance for many packets.
 */
package com.lanlaza.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.EncoderException;

import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public final class DirectDeflater {
    private DirectDeflater() {
    }

    public static void encode(Deflater deflater, ByteBufAllocator allocator, ByteBuf in, ByteBuf out,
                              int threshold) {
        int length = in.readableBytes();
        // Bodies shorter than the threshold get a zero length prefix, which marks them as
        // uncompressed, followed by the raw bytes. Empty bodies take this path too, even when the
        // threshold is zero or negative.
        if (length < threshold || length == 0) {
            writeVarInt(out, 0);
            out.writeBytes(in);
            return;
        }

        ByteBuf directInput = null;
        ByteBuf output = null;
        try {
            ByteBuffer source;
            // The Deflater reads a body in place only when it is one direct NIO region. Otherwise
            // the readable bytes are copied into a direct scratch buffer of exactly length bytes,
            // and in's reader index does not move.
            if (in.isDirect() && in.nioBufferCount() == 1) {
                source = in.nioBuffer(in.readerIndex(), length);
            } else {
                directInput = allocator.directBuffer(length, length);
                directInput.writeBytes(in, in.readerIndex(), length);
                source = directInput.nioBuffer(0, length);
            }

            writeVarInt(out, length);
            deflater.setInput(source);
            deflater.finish();
            if (out.isDirect() && out.nioBufferCount() == 1) {
                // Each round reserves at least 8192 writable bytes, lets deflate fill that region,
                // and then advances writerIndex by the count, because writing into the NIO view
                // does not move the ByteBuf indices. A zero count before finished would otherwise
                // loop forever.
                while (!deflater.finished()) {
                    out.ensureWritable(8192);
                    ByteBuffer target = out.internalNioBuffer(out.writerIndex(), out.writableBytes());
                    int written = deflater.deflate(target);
                    out.writerIndex(out.writerIndex() + written);
                    if (written == 0 && !deflater.finished()) {
                        throw new EncoderException("Deflater made no progress");
                    }
                }
            } else {
                // Heap or composite output goes through an 8192-byte direct scratch buffer, which
                // is filled from index 0 each round and then copied into out.
                output = allocator.directBuffer(8192, 8192);
                while (!deflater.finished()) {
                    ByteBuffer target = output.internalNioBuffer(0, output.capacity());
                    int written = deflater.deflate(target);
                    out.writeBytes(output, 0, written);
                    if (written == 0 && !deflater.finished()) {
                        throw new EncoderException("Deflater made no progress");
                    }
                }
            }

            // in is consumed only after all compressed bytes have been written.
            in.skipBytes(length);
        } finally {
            // Resetting in finally leaves the caller's Deflater ready for the next packet even
            // when encoding throws.
            deflater.reset();
            if (directInput != null) {
                directInput.release();
            }
            if (output != null) {
                output.release();
            }
        }
    }

    /**
     * Writes the value in 7-bit groups, lowest first, with the high bit set on every byte but the
     * last. For 300, the loop writes 300 & 127 | 128 = 172, shifts to 2, then writes 2.
     */
    private static void writeVarInt(ByteBuf out, int value) {
        while ((value & -128) != 0) {
            out.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
