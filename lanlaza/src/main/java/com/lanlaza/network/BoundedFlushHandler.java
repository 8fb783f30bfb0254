/*
 * Coalesces outbound flushes on a Netty pipeline so that several writes leave in one flush. A
 * flush request either passes straight through, flushes at once, or arms a single delayed task.
 * flushNow is the one path that clears the counters and cancels that task. A write marks the batch
 * urgent for any message that batchable rejects. Writability loss, close, disconnect, handler
 * removal and exceptions drain pending requests before passing the event on.
 */
package com.lanlaza.network;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public final class BoundedFlushHandler extends ChannelDuplexHandler {
    private final Predicate<Object> batchable;
    private final int maxFlushRequests;
    private final int delayMillis;
    private ScheduledFuture<?> scheduled;
    private int pendingFlushes;
    private boolean urgent;
    private boolean wroteSinceFlush;

    public BoundedFlushHandler(Predicate<Object> batchable, int maxFlushRequests, int delayMillis) {
        // Both limits must be at least 1. With maxFlushRequests 1, every counted flush request is
        // immediate.
        if (maxFlushRequests < 1 || delayMillis < 1) throw new IllegalArgumentException();
        this.batchable = batchable; this.maxFlushRequests = maxFlushRequests; this.delayMillis = delayMillis;
    }

    @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        urgent |= !batchable.test(msg); wroteSinceFlush = true; ctx.write(msg, promise);
        // A full outbound buffer is flushed at once rather than waiting for the timer.
        if (!ctx.channel().isWritable()) flushNow(ctx);
    }

    @Override public void flush(ChannelHandlerContext ctx) {
        // With nothing written since the last flush and nothing pending, the request is forwarded
        // as is and no state changes.
        if (!wroteSinceFlush && pendingFlushes == 0) { ctx.flush(); return; }
        // The counter is incremented only when the batch is neither urgent nor blocked. With
        // maxFlushRequests 3, the first two requests wait, and the third flushes immediately and
        // cancels the timer.
        if (urgent || !ctx.channel().isWritable() || ++pendingFlushes >= maxFlushRequests) { flushNow(ctx); return; }
        // Coalesce flush requests until the delay elapses or the request limit is reached.
        if (scheduled == null) scheduled = ctx.executor().schedule(() -> { scheduled = null; if (pendingFlushes > 0) flushNow(ctx); }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private void flushNow(ChannelHandlerContext ctx) {
        if (scheduled != null) { scheduled.cancel(false); scheduled = null; }
        pendingFlushes = 0; urgent = false; wroteSinceFlush = false; ctx.flush();
    }

    @Override public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        if (!ctx.channel().isWritable() && pendingFlushes > 0) flushNow(ctx);
        ctx.fireChannelWritabilityChanged();
    }

    @Override public void handlerRemoved(ChannelHandlerContext ctx) {
        if (pendingFlushes > 0) flushNow(ctx); else if (scheduled != null) { scheduled.cancel(false); scheduled = null; }
    }

    @Override public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        if (pendingFlushes > 0) flushNow(ctx); ctx.close(promise);
    }

    @Override public void disconnect(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        if (pendingFlushes > 0) flushNow(ctx); ctx.disconnect(promise);
    }

    @Override public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Unlike the other exits, inactivity drops the pending count without flushing.
        if (scheduled != null) { scheduled.cancel(false); scheduled = null; } pendingFlushes = 0; ctx.fireChannelInactive();
    }

    @Override public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (pendingFlushes > 0) flushNow(ctx); ctx.fireExceptionCaught(cause);
    }
}
