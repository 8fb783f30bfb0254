/*
 * Takes over packet compression on a channel and times whichever encoder runs. Zstd is tried first
 * when the channel has negotiated writing it and the size fits the range; if NativeZstd.encode
 * returns false, the packet moves on to the deflate path. Deflate is taken over when direct
 * compression is on or a native deflater may be used on a server connection: NativeDeflater is
 * tried first and DirectDeflater is the fallback. Every other packet goes to vanilla, with start
 * state kept in unique fields for the RETURN hook.
 */
package com.lanlaza.mixin;

import com.lanlaza.bench.BenchmarkManager;
import com.lanlaza.bench.ConnectionMetrics;
import com.lanlaza.network.CodecNegotiation;
import com.lanlaza.network.DirectDeflater;
import com.lanlaza.network.NativeDeflater;
import com.lanlaza.network.NativeZstd;
import com.lanlaza.network.NetworkTuning;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.zip.Deflater;

import net.minecraft.network.CompressionEncoder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CompressionEncoder.class)
public abstract class CompressionEncoderMixin {
    @Shadow
    @Final
    private Deflater f_129445_;

    @Shadow
    private int f_129446_;

    @Unique
    private ConnectionMetrics lanlaza$metrics;
    @Unique
    private long lanlaza$started;
    @Unique
    private int lanlaza$input;
    /**
     * Writer index before vanilla writes, so the RETURN hook measures only the bytes this call
     * produced.
     */
    @Unique
    private int lanlaza$outputStart;

    @Inject(
            method = "encode(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Lio/netty/buffer/ByteBuf;)V",
            at = @At("HEAD"),
            cancellable = true)
    private void lanlaza$start(final ChannelHandlerContext ctx, final ByteBuf input, final ByteBuf output,
                                 final CallbackInfo ci) {
        // Metrics are null when benchmarking returns none for the channel; every timing branch
        // checks this.
        this.lanlaza$metrics = BenchmarkManager.metrics(ctx.channel());
        // Zstd is used only when negotiated and for packets between the threshold and 8 MiB.
        if (CodecNegotiation.writesZstd(ctx.channel()) && input.readableBytes() > 0
                && input.readableBytes() >= this.f_129446_ && input.readableBytes() <= 0x800000) {
            final var metrics = this.lanlaza$metrics;
            final int size = input.readableBytes();
            final int before = output.writerIndex();
            final long started = metrics == null ? 0L : System.nanoTime();
            // A false result leaves the packet to the deflate checks below instead of ending the
            // call.
            if (NativeZstd.encode(ctx, input, output)) {
                if (metrics != null) {
                    metrics.encode(System.nanoTime() - started, size, output.writerIndex() - before);
                    metrics.zstdEncodeCalls.increment();
                }
                this.lanlaza$metrics = null;
                ci.cancel();
                return;
            }
        }
        // SERVER_CONNECTION is set only by ConnectionMixin; an unset attribute reads as null, and
        // Boolean.TRUE.equals turns that into false.
        final boolean nativeAllowed = NativeDeflater.available()
                && Boolean.TRUE.equals(ctx.channel().attr(NetworkTuning.SERVER_CONNECTION).get());
        // Packets go to vanilla when neither direct nor native deflate is allowed, or when their
        // size lies outside f_129446_ to 0x800000.
        if (!(NetworkTuning.directCompression(ctx.channel()) || nativeAllowed) ||
                input.readableBytes() < this.f_129446_ || input.readableBytes() > 0x800000) {
            if (this.lanlaza$metrics == null) return;
            this.lanlaza$input = input.readableBytes();
            this.lanlaza$outputStart = output.writerIndex();
            this.lanlaza$started = System.nanoTime();
            return;
        }
        final var metrics = this.lanlaza$metrics;
        final int size = input.readableBytes();
        final int outputStart = output.writerIndex();
        final long started = metrics == null ? 0L : System.nanoTime();
        // NativeDeflater.encode runs only when allowed, and a false result sends the packet to
        // DirectDeflater using vanilla's f_129445_ deflater.
        final boolean nativeUsed = nativeAllowed && NativeDeflater.encode(ctx, input, output);
        if (!nativeUsed) DirectDeflater.encode(this.f_129445_, ctx.alloc(), input, output, this.f_129446_);
        if (metrics != null) {
            metrics.encode(System.nanoTime() - started, size, output.writerIndex() - outputStart);
            if (nativeUsed) metrics.nativeEncodeCalls.increment();
            else metrics.directEncodeCalls.increment();
            // Input counts as direct only when it is a direct buffer with exactly one NIO buffer;
            // every other layout counts as staged.
            if (input.isDirect() && input.nioBufferCount() == 1) metrics.compressionDirectInputBytes.add(size);
            else metrics.compressionStagedInputBytes.add(size);
        }
        this.lanlaza$metrics = null;
        // Cancelling skips both vanilla encoding and the RETURN hook, so the field was cleared
        // first.
        ci.cancel();
    }

    @Inject(
            method = "encode(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Lio/netty/buffer/ByteBuf;)V",
            at = @At("RETURN"))
    private void lanlaza$end(final ChannelHandlerContext ctx, final ByteBuf input, final ByteBuf output,
                               final CallbackInfo ci) {
        // Compressed size is the growth of the writer index; for example, from 10 to 110 records
        // 100 bytes.
        if (this.lanlaza$metrics != null) this.lanlaza$metrics.encode(System.nanoTime() - this.lanlaza$started,
                this.lanlaza$input, output.writerIndex() - this.lanlaza$outputStart);
        this.lanlaza$metrics = null;
    }
}
