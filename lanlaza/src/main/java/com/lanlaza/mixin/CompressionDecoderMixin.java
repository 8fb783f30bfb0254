/*
 * Handles decompression for a network channel: a frame that begins with a four-byte -1 followed by
 * the byte 0x0F is decoded here as Zstd, and every other frame is left to vanilla with optional
 * timing. The HEAD hook looks up the channel's metrics and, for vanilla frames, saves the input
 * size, output list size and start time in unique fields. The RETURN hook reads those fields to
 * record one sample. The fields belong to the decoder instance and are cleared after each call, so
 * both hooks must run within the same decode call.
 */
package com.lanlaza.mixin;

import com.lanlaza.bench.BenchmarkManager;
import com.lanlaza.bench.ConnectionMetrics;
import com.lanlaza.network.CodecNegotiation;
import com.lanlaza.network.NativeZstd;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderException;

import java.util.List;

import net.minecraft.network.CompressionDecoder;
import net.minecraft.network.FriendlyByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CompressionDecoder.class)
public abstract class CompressionDecoderMixin {
    @Shadow
    private int f_129435_;

    @Shadow
    private boolean f_182673_;
    /**
     * Metrics for the decode call in progress; when BenchmarkManager returns null, both hooks skip
     * all timing and counting.
     */
    @Unique
    private ConnectionMetrics lanlaza$metrics;
    @Unique
    private long lanlaza$started;
    @Unique
    private int lanlaza$input;
    /**
     * Size of the output list before vanilla decodes, so the RETURN hook counts only entries this
     * call added.
     */
    @Unique
    private int lanlaza$outputStart;

    @Inject(method = "decode", at = @At("HEAD"), cancellable = true)
    private void lanlaza$start(final ChannelHandlerContext ctx, final ByteBuf input, final List<Object> output,
                                 final CallbackInfo ci) {
        this.lanlaza$metrics = BenchmarkManager.metrics(ctx.channel());
        // getInt and getUnsignedByte do not move the reader index, so a frame without the marker
        // reaches vanilla unchanged.
        if (input.readableBytes() >= 5 && input.getInt(input.readerIndex()) == -1
                && input.getUnsignedByte(input.readerIndex() + 4) == 0x0F) {
            input.skipBytes(5);
            // A marked frame on a channel that has not negotiated reading Zstd fails the decode
            // and is not passed to vanilla.
            if (!CodecNegotiation.readsZstd(ctx.channel())) {
                throw new DecoderException("Zstd frame received without negotiated capability");
            }
            // The m_130242_ value becomes the decoded size, and the bytes still readable after
            // this read are counted as compressed input.
            final int size = new FriendlyByteBuf(input).m_130242_();
            final var metrics = this.lanlaza$metrics;
            final long started = metrics == null ? 0L : System.nanoTime();
            final int compressed = input.readableBytes();
            output.add(NativeZstd.decode(ctx, input, size, this.f_129435_, this.f_182673_));
            if (metrics != null) {
                metrics.decode(System.nanoTime() - started, compressed, size);
                metrics.zstdDecodeCalls.increment();
            }
            // Cancelling at HEAD skips the rest of decode, including the RETURN hook, so the field
            // is cleared here instead.
            this.lanlaza$metrics = null;
            ci.cancel();
            return;
        }
        if (this.lanlaza$metrics == null) return;
        this.lanlaza$input = input.readableBytes();
        this.lanlaza$outputStart = output.size();
        this.lanlaza$started = System.nanoTime();
    }

    @Inject(method = "decode", at = @At("RETURN"))
    private void lanlaza$end(final ChannelHandlerContext ctx, final ByteBuf input, final List<Object> output,
                               final CallbackInfo ci) {
        // No sample is taken when vanilla added nothing. For example, if outputStart is 2 and the
        // list grows to 3, only index 2 is counted.
        if (this.lanlaza$metrics != null && output.size() > this.lanlaza$outputStart) {
            int bytes = 0;
            for (int i = this.lanlaza$outputStart; i < output.size(); i++) {
                // Entries that are not ByteBufs add zero to the decoded byte count.
                if (output.get(i) instanceof ByteBuf buffer) bytes += buffer.readableBytes();
            }
            this.lanlaza$metrics.decode(System.nanoTime() - this.lanlaza$started, this.lanlaza$input, bytes);
        }
        this.lanlaza$metrics = null;
    }
}
