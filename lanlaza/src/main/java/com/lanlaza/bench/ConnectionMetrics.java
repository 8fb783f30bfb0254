/*
 * Accumulates traffic and codec counters for one connection in thread-safe adders, so event-loop
 * threads can add to them while the export thread sums them. Two pipeline observers feed the
 * counters. `bytesObserver` counts byte-buffer reads, writes and flushes. `packetsObserver` counts
 * reads and writes per packet class under `in:` and `out:` keys, and it also records the last
 * outbound packet class. `encode` charges codec time to that recorded class, so the per-type
 * timing depends on the packet observer seeing the write first. The snapshot methods turn the
 * adders into plain maps for the JSON export.
 */
package com.lanlaza.bench;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.network.protocol.Packet;

/**
 * Framed bytes, remote-play packet traffic, and codec cost for one connection.
 * Byte counters see framed connection payload, not TCP/IP or link-layer bytes.
 * Packet and codec counts record attempted writes, so failed write promises
 * are included.
 */
public final class ConnectionMetrics {
	public final String id;
	private final ConcurrentHashMap<String, LongAdder> packets = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, LongAdder> codecNanosByType = new ConcurrentHashMap<>();
	public final LongAdder inboundBytes = new LongAdder();
	public final LongAdder outboundBytes = new LongAdder();
	public final LongAdder flushes = new LongAdder();
	public final LongAdder encodeNanos = new LongAdder();
	public final LongAdder decodeNanos = new LongAdder();
	public final LongAdder encodeInput = new LongAdder();
	public final LongAdder encodeOutput = new LongAdder();
	public final LongAdder decodeInput = new LongAdder();
	public final LongAdder decodeOutput = new LongAdder();
	public final LongAdder encodeCalls = new LongAdder();
	public final LongAdder decodeCalls = new LongAdder();
	public final LongAdder directEncodeCalls = new LongAdder();
	public final LongAdder nativeEncodeCalls = new LongAdder();
	public final LongAdder zstdEncodeCalls = new LongAdder();
	public final LongAdder zstdDecodeCalls = new LongAdder();
	public final LongAdder compressionDirectInputBytes = new LongAdder();
	public final LongAdder compressionStagedInputBytes = new LongAdder();
	/**
	 * Written by the packet observer on each outbound packet and read by `encode`; it stays
	 * "unknown" until the first outbound packet is seen.
	 */
	public String outboundType = "unknown";

	public ConnectionMetrics(String id) { this.id = id; }

	/** Adds to a counter; once 256 keys exist, new keys are folded into "other". */
	private static void add(ConcurrentHashMap<String, LongAdder> values, String key, long delta) {
		// The 256-key cap bounds the map. Once 256 keys exist, a 257th class name is folded into
		// "other", while existing keys keep counting. The check and insert are separate steps, so
		// concurrent callers can land slightly above the cap.
		if (!values.containsKey(key) && values.size() >= 256) key = "other";
		values.computeIfAbsent(key, k -> new LongAdder()).add(delta);
	}

	/**
	 * Adds one call's elapsed time and its input and output sizes. The time is also charged to the
	 * packet type most recently written.
	 */
	public void encode(long nanos, int input, int output) {
		encodeNanos.add(nanos);
		encodeInput.add(input);
		encodeOutput.add(output);
		encodeCalls.increment();
		add(codecNanosByType, outboundType, nanos);
	}

	public void decode(long nanos, int input, int output) {
		decodeNanos.add(nanos);
		decodeInput.add(input);
		decodeOutput.add(output);
		decodeCalls.increment();
	}

	public ChannelDuplexHandler bytesObserver() {
		return new ChannelDuplexHandler() {
			@Override public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
				// Only byte buffers are counted, and their readable size is taken before
				// forwarding. Other message types pass through uncounted.
				if (msg instanceof ByteBuf b) inboundBytes.add(b.readableBytes());
				ctx.fireChannelRead(msg);
			}
			@Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
				if (msg instanceof ByteBuf b) outboundBytes.add(b.readableBytes());
				// Counted before the write is attempted, so writes whose promise later fails are
				// included.
				ctx.write(msg, promise);
			}
			@Override public void flush(ChannelHandlerContext ctx) throws Exception {
				flushes.increment();
				ctx.flush();
			}
		};
	}

	public ChannelDuplexHandler packetsObserver() {
		return new ChannelDuplexHandler() {
			@Override public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
				// Inbound and outbound counts share one map, told apart by the `in:` and `out:`
				// prefixes, so both count toward the same 256-key cap.
				if (msg instanceof Packet<?>) add(packets, "in:" + msg.getClass().getSimpleName(), 1L);
				ctx.fireChannelRead(msg);
			}
			@Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
				if (msg instanceof Packet<?>) {
					outboundType = msg.getClass().getSimpleName();
					add(packets, "out:" + outboundType, 1L);
				}
				ctx.write(msg, promise);
			}
		};
	}

	private static Map<String, Long> sums(Map<String, LongAdder> values) {
		Map<String, Long> result = new HashMap<>();
		values.forEach((key, value) -> result.put(key, value.sum()));
		return result;
	}

	/**
	 * Each adder is summed separately while other threads may still add, so fields can be slightly
	 * out of step unless the observers have been removed first.
	 */
	public Map<String, Object> snapshot() {
		Map<String, Object> result = new HashMap<>();
		result.put("connection", id);
		result.put("packets", sums(packets));
		result.put("inboundFramedBytes", inboundBytes.sum());
		result.put("outboundFramedBytes", outboundBytes.sum());
		result.put("flushes", flushes.sum());
		result.put("encodeNanos", encodeNanos.sum());
		result.put("decodeNanos", decodeNanos.sum());
		result.put("encodeCalls", encodeCalls.sum());
		result.put("directEncodeCalls", directEncodeCalls.sum());
		result.put("nativeEncodeCalls", nativeEncodeCalls.sum());
		result.put("zstdEncodeCalls", zstdEncodeCalls.sum());
		result.put("zstdDecodeCalls", zstdDecodeCalls.sum());
		result.put("compressionDirectInputBytes", compressionDirectInputBytes.sum());
		result.put("compressionStagedInputBytes", compressionStagedInputBytes.sum());
		result.put("decodeCalls", decodeCalls.sum());
		result.put("encodeInputBytes", encodeInput.sum());
		result.put("encodeOutputBytes", encodeOutput.sum());
		result.put("decodeInputBytes", decodeInput.sum());
		result.put("decodeOutputBytes", decodeOutput.sum());
		result.put("encodeNanosByPacketType", sums(codecNanosByType));
		return result;
	}

	/**
	 * Adds per-second rates by dividing the summed counts by the given duration, which the export
	 * computes from the session's start and end readings.
	 */
	public Map<String, Object> snapshot(double seconds) {
		Map<String, Object> result = snapshot();
		Map<String, Double> packetRates = new HashMap<>();
		packets.forEach((type, value) -> packetRates.put(type, value.sum() / seconds));
		result.put("packetsPerSecond", packetRates);
		result.put("inboundFramedBytesPerSecond", inboundBytes.sum() / seconds);
		result.put("outboundFramedBytesPerSecond", outboundBytes.sum() / seconds);
		result.put("flushesPerSecond", flushes.sum() / seconds);
		return result;
	}
}
