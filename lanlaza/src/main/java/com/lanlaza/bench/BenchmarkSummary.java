/*
 * Turns an exported benchmark JSON object into a short multi-line text summary. It totals framed
 * outbound bytes, flushes, encode time, and packet counts under keys prefixed `out:` across all
 * connections. Each total is divided by the run's duration.
 */
package com.lanlaza.bench;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

public final class BenchmarkSummary {
	private BenchmarkSummary() {}

	public static String format(JsonObject report) {
		double seconds = report.get("durationSeconds").getAsDouble();
		// Rejects a zero, negative, NaN or infinite duration before any of the divisions below.
		if (seconds <= 0D || !Double.isFinite(seconds)) return "No valid measurement duration.";
		long outboundBytes = 0L, outboundPackets = 0L, flushes = 0L, encodeNanos = 0L;
		JsonArray connections = report.getAsJsonArray("connections");
		for (JsonElement connectionElement : connections) {
			JsonObject connection = connectionElement.getAsJsonObject();
			outboundBytes += connection.get("outboundFramedBytes").getAsLong();
			flushes += connection.get("flushes").getAsLong();
			encodeNanos += connection.get("encodeNanos").getAsLong();
			for (Map.Entry<String, JsonElement> entry : connection.getAsJsonObject("packets").entrySet()) {
				if (entry.getKey().startsWith("out:")) outboundPackets += entry.getValue().getAsLong();
			}
		}
		// `Locale.ROOT` keeps the decimal point fixed. Worked examples: 2,048 bytes over 2 s
		// prints 1.0 KiB/s, and 5,000,000 encode nanos over 10 s prints 0.50 ms per second.
		return String.format(Locale.ROOT,
			"Benchmark %.1fs, %d connections\nMSPT mean %.2f / p95 %.2f (20 TPS budget: 50 ms)\n"
				+ "Outgoing total: %.1f KiB/s, %.0f packets/s; %.0f flushes/s\n"
				+ "Outbound encode codec: %.2f ms elapsed per measured second\n"
				+ "One run only; compare matching A/B runs to measure improvement.",
			seconds, connections.size(),
			report.get("meanMspt").getAsDouble(), report.get("p95Mspt").getAsDouble(),
			outboundBytes / seconds / 1024.0D, outboundPackets / seconds, flushes / seconds,
			encodeNanos / seconds / 1_000_000.0D);
	}
}
