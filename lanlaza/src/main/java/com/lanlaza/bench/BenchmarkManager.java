/*
 * Collects a bounded benchmark session behind the `/eso bench start`, `stop` and `report`
 * commands, and writes the result to a JSON file. Starting a session attaches a
 * `ConnectionMetrics` to each player connection, both now and at later logins, and installs its
 * two observers on that connection's Netty pipeline. Two server-tick listeners time each tick into
 * the active `Session`. Stopping clears the shared `active` field, takes end readings, and waits
 * for every observer to be removed on its event loop. A separate thread then builds the report,
 * writes it, and keeps the last summary for `report`. The `exporting` flag blocks a new start
 * until that export thread finishes.
 */
package com.lanlaza.bench;

import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;
import com.lanlaza.FlockAi;
import com.lanlaza.LanlaZaMod;
import com.lanlaza.flight.FlightChunks;
import com.lanlaza.network.ClientCapabilities;
import com.lanlaza.network.CodecNegotiation;
import com.lanlaza.network.DistancePackets;
import com.lanlaza.network.NetworkTuning;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/** Local, bounded measurement collection behind /eso bench start/stop/report. */
@Mod.EventBusSubscriber(modid = "lanlaza")
public final class BenchmarkManager {
	/**
	 * Pipeline handler names; `detach` looks these names up to remove exactly the handlers that
	 * `attach` added.
	 */
	private static final String BYTES = "lanlaza_bench_bytes";
	private static final String PACKETS = "lanlaza_bench_packets";
	/**
	 * Channel attribute that exposes the live `ConnectionMetrics` for a connection; it is set on
	 * the event loop during attach and cleared during detach.
	 */
	private static final AttributeKey<ConnectionMetrics> METRICS =
		AttributeKey.valueOf("lanlaza_bench_metrics");

	/**
	 * Per-run state whose field initializers take every start reading when the session is
	 * constructed. End readings are taken later in `stop`, and the report pairs each start value
	 * with its end value.
	 */
	private static final class Session {
		final long start = System.nanoTime();
		final String startedAt = Instant.now().toString();
		final Map<String, Object> flightChunksStart = FlightChunks.snapshot();
		final Map<String, Object> flockStart = FlockAi.snapshot();
		final Map<String, Object> codecStart = CodecNegotiation.snapshot();
		final Map<String, Object> distancePacketsStart = DistancePackets.snapshot();
		/**
		 * Keyed by channel so that a connection counted once is not attached twice; attach caps
		 * this map at 1024 entries.
		 */
		final Map<Channel, ConnectionMetrics> connections = new ConcurrentHashMap<>();
		/**
		 * Tick durations in milliseconds, added by the tick-end listener and capped at 12,000
		 * entries, which at 20 TPS is the full 10-minute run.
		 */
		final List<Double> ticks = new ArrayList<>();
		/**
		 * These readings are -1 when the JVM cannot report them, and `stop` then writes null for
		 * the matching report field.
		 */
		final long allocationStart = allocatedBytes();
		final long cpuStart = cpuNanos();
		final List<String> mods = ModList.get().getMods().stream()
			.map(m -> m.getModId() + ":" + m.getVersion()).toList();
		/**
		 * Zero until the first tick-start event of this session; the tick-end listener skips
		 * timing while it is still zero.
		 */
		long tickStart;
	}

	/**
	 * The running session, or null. Readers copy it into a local first so that each handler works
	 * on one consistent session even if `stop` clears the field concurrently.
	 */
	private static volatile Session active;
	private static volatile String lastReport;
	private static volatile String lastSummary;
	/**
	 * True from `stop` until the export thread's finally block runs, so a new session cannot
	 * overlap an export in progress.
	 */
	private static volatile boolean exporting;

	/** Metrics attached to a connection, or null when none is attached. */
	public static ConnectionMetrics metrics(Channel channel) { return channel.attr(METRICS).get(); }

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("eso").requires(s -> s.m_6761_(2)).then(
			Commands.m_82127_("bench")
				.then(Commands.m_82127_("start").executes(c -> start(c.getSource())))
				.then(Commands.m_82127_("stop").executes(c -> stop(c.getSource().m_81377_(), c.getSource())))
				.then(Commands.m_82127_("report").executes(c -> report(c.getSource())))));
	}

	/**
	 * Refuses to start while a run is active or still exporting. Otherwise it publishes the new
	 * session before attaching the players already online.
	 */
	private static int start(CommandSourceStack source) {
		if (active != null || exporting) {
			source.m_81352_(Component.m_237113_("A benchmark is already running or exporting."));
			return 0;
		}
		Session s = new Session();
		active = s;
		for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) attach(s, player);
		source.m_81354_(Component.m_237113_(
			"Benchmark started; automatically stops after 10 minutes. Use /eso bench stop to export JSON."), true);
		return 1;
	}

	/**
	 * The metrics entry is registered synchronously, but the pipeline change is queued onto the
	 * channel's event loop. The queued task re-checks that this session is still active and the
	 * channel still open, so a run stopped in the meantime installs nothing. Its map entry stays,
	 * so it exports with zero counts.
	 */
	private static void attach(Session s, ServerPlayer player) {
		Channel ch = player.f_8906_.f_9742_.channel();
		if (ch == null || s.connections.size() >= 1024) return;
		ConnectionMetrics m = new ConnectionMetrics(ch.id().asLongText());
		if (s.connections.putIfAbsent(ch, m) != null) return;
		ch.eventLoop().execute(() -> {
			// `addAfter` needs the named encoder handler to exist, hence the check. The byte
			// observer goes first, at the head end, so it sees framed byte buffers. The packet
			// observer sits on the tail side of the encoder, so outbound writes reach it as packet
			// objects before they are encoded.
			if (active == s && ch.isActive() && ch.pipeline().get("encoder") != null) {
				ch.attr(METRICS).set(m);
				ch.pipeline().addFirst(BYTES, m.bytesObserver());
				ch.pipeline().addAfter("encoder", PACKETS, m.packetsObserver());
			}
		});
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Covers players who join after `start`; the 1024 cap and the duplicate check still apply.
		Session s = active;
		if (s != null && event.getEntity() instanceof ServerPlayer player) attach(s, player);
	}

	/**
	 * Returns a future that completes once the observers are gone. When the event loop is shutting
	 * down or rejects the task, only the attribute is cleared and the future completes at once, so
	 * a closed connection never holds up the export.
	 */
	private static CompletableFuture<Void> detach(Channel ch) {
		CompletableFuture<Void> done = new CompletableFuture<>();
		if (ch.eventLoop().isShuttingDown()) {
			ch.attr(METRICS).set(null);
			done.complete(null);
			return done;
		}
		try {
			ch.eventLoop().execute(() -> {
				try {
					ch.attr(METRICS).set(null);
					if (ch.pipeline().get(BYTES) != null) ch.pipeline().remove(BYTES);
					if (ch.pipeline().get(PACKETS) != null) ch.pipeline().remove(PACKETS);
					done.complete(null);
				} catch (Throwable t) {
					done.completeExceptionally(t);
				}
			});
		} catch (RejectedExecutionException e) {
			ch.attr(METRICS).set(null);
			done.complete(null);
		}
		return done;
	}

	/**
	 * Can be called from the command, from the 10-minute timeout (with a null source) or during
	 * server stop.
	 */
	public static int stop(MinecraftServer server, CommandSourceStack source) {
		Session s = active;
		if (s == null) {
			if (source != null) source.m_81352_(Component.m_237113_("No benchmark is running."));
			return 0;
		}
		// Clearing `active` first stops tick recording and makes any attach task still queued skip
		// its install, so the end readings below close a fixed window.
		active = null;
		exporting = true;
		long end = System.nanoTime();
		long allocationEnd = allocatedBytes();
		long cpuEnd = cpuNanos();
		// The copy freezes the tick list at this moment; the export thread reads only this copy.
		List<Double> ticks = List.copyOf(s.ticks);
		Map<String, Object> environment = new LinkedHashMap<>();
		environment.put("java", System.getProperty("java.version"));
		environment.put("jvmFlags", ManagementFactory.getRuntimeMXBean().getInputArguments());
		environment.put("os", System.getProperty("os.name") + " " + System.getProperty("os.arch"));
		environment.put("logicalProcessors", Runtime.getRuntime().availableProcessors());
		environment.put("maxHeapBytes", Runtime.getRuntime().maxMemory());
		environment.put("mods", s.mods);
		environment.put("networkTuning", NetworkTuning.snapshot());
		environment.put("flightChunksStart", s.flightChunksStart);
		environment.put("flightChunksEnd", FlightChunks.snapshot());
		environment.put("flockStart", s.flockStart);
		environment.put("flockEnd", FlockAi.snapshot());
		environment.put("clientCapabilities", ClientCapabilities.snapshot());
		environment.put("codecStart", s.codecStart);
		environment.put("codecEnd", CodecNegotiation.snapshot());
		environment.put("distancePacketsStart", s.distancePacketsStart);
		environment.put("distancePacketsEnd", DistancePackets.snapshot());
		// Writes to `lanlaza-bench/bench-<epoch millis>.json` under the directory the server
		// returns for `LevelResource.f_78182_`.
		Path output = server.m_129843_(LevelResource.f_78182_)
			.resolve("lanlaza-bench").resolve("bench-" + System.currentTimeMillis() + ".json");
		CompletableFuture<?>[] detached = s.connections.keySet().stream()
			.map(BenchmarkManager::detach).toArray(CompletableFuture[]::new);
		// The report is built only after every detach future completes, so the counters are no
		// longer being fed when they are read. A failed detach is turned into the export-failure
		// path.
		CompletableFuture.allOf(detached).whenCompleteAsync((ignored, error) -> {
			try {
				if (error != null) throw new IllegalStateException("Could not detach benchmark observers", error);
				// Duration runs from the session's construction to the end reading taken in
				// `stop`, not to this later export time.
				double seconds = (end - s.start) / 1_000_000_000.0D;
				Map<String, Object> result = new LinkedHashMap<>();
				result.put("schemaVersion", 1);
				result.put("startedAt", s.startedAt);
				result.put("durationSeconds", seconds);
				result.put("environment", environment);
				result.put("ticksMeasured", ticks.size());
				result.put("meanMspt", ticks.stream().mapToDouble(Double::doubleValue).average().orElse(0D));
				List<Double> sorted = new ArrayList<>(ticks);
				Collections.sort(sorted);
				// Nearest-rank 95th percentile. With 12,000 ticks it reads index ceil(11,400) - 1
				// = 11,399. With 1 tick it reads index ceil(0.95) - 1 = 0, and the `max` keeps the
				// index from going below zero.
				result.put("p95Mspt", sorted.isEmpty() ? 0D
					: sorted.get(Math.max(0, (int) Math.ceil(sorted.size() * 0.95D) - 1)));
				result.put("allocationBytesPerSecondEstimate",
					allocationEnd < s.allocationStart || s.allocationStart < 0L
						? null : (allocationEnd - s.allocationStart) / seconds);
				result.put("processCpuNanos", cpuEnd < s.cpuStart || s.cpuStart < 0L ? null : cpuEnd - s.cpuStart);
				result.put("connections", s.connections.values().stream().map(m -> m.snapshot(seconds)).toList());
				result.put("notes", List.of(
					"Bytes are framed connection payload, not TCP/IP or link-layer traffic. Counts record attempted writes, not delivery acknowledgements.",
					"Packet and codec statistics cover remote play connections after login, not login/chunk initialization before the login hook.",
					"Codec time includes framing and below-threshold passthrough, using the selected outbound backend.",
					"Allocation is an estimate from currently live JVM threads; terminated threads may be omitted.",
					"Tick timings cover the Forge server-tick event interval. No baseline or performance benefit is implied."));
				Files.createDirectories(output.getParent());
				// The summary is formatted from a JSON tree of the result before the `summary` key
				// is added, then stored in the same map so the file holds both.
				String summary = BenchmarkSummary.format(new GsonBuilder().create().toJsonTree(result).getAsJsonObject());
				result.put("summary", summary);
				Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(result), StandardCharsets.UTF_8);
				// A server that stopped meanwhile has cleared the results, and they stay cleared.
				if (server.m_130010_()) {
					lastSummary = summary;
					lastReport = output.toAbsolutePath().toString();
				}
				LanlaZaMod.LOGGER.info("Benchmark exported: {}", output.toAbsolutePath());
				if (source != null && server.m_130010_()) {
					server.execute(() -> source.m_81354_(
						Component.m_237113_(summary + "\nReport: " + output.toAbsolutePath()), false));
				}
			} catch (Exception e) {
				LanlaZaMod.LOGGER.error("Benchmark export failed", e);
				if (source != null && server.m_130010_()) {
					server.execute(() -> source.m_81352_(
						Component.m_237113_("Benchmark export failed; see server log.")));
				}
			} finally {
				exporting = false;
			}
		}, command -> {
			Thread worker = new Thread(command, "lanlaza-benchmark-export");
			worker.setDaemon(false);
			worker.start();
		});
		if (source != null) {
			source.m_81354_(Component.m_237113_(
				"Benchmark stopped; exporting after network observers drain."), false);
		}
		return 1;
	}

	/**
	 * While a run is active this reports elapsed seconds, attached connections and recorded ticks;
	 * otherwise it reports the last stored summary and report path.
	 */
	private static int report(CommandSourceStack source) {
		Session s = active;
		String reply = s == null
			? (lastSummary == null ? "No completed benchmark in this session." : lastSummary)
				+ "\nLast report: " + (lastReport == null ? "none" : lastReport)
			: String.format("Benchmark running %.1fs, %d connections, %d measured ticks.",
				(System.nanoTime() - s.start) / 1_000_000_000.0D, s.connections.size(), s.ticks.size());
		source.m_81354_(Component.m_237113_(reply), false);
		return 1;
	}

	/**
	 * Highest priority at the tick start and lowest at the tick end make the measured interval
	 * enclose the other listeners' work for that tick.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onTickStart(TickEvent.ServerTickEvent event) {
		Session s = active;
		if (s != null && event.phase == TickEvent.Phase.START) s.tickStart = System.nanoTime();
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onTickEnd(TickEvent.ServerTickEvent event) {
		Session s = active;
		if (s == null || event.phase != TickEvent.Phase.END) return;
		if (s.tickStart != 0L && s.ticks.size() < 12_000) {
			s.ticks.add((System.nanoTime() - s.tickStart) / 1_000_000.0D);
		}
		// 600,000,000,000 ns is 600 seconds, which gives the 10-minute automatic stop announced
		// when the run starts.
		if (System.nanoTime() - s.start >= 600_000_000_000L) stop(event.getServer(), null);
	}

	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		// A run still in progress is exported. The last results are cleared here, and the export
		// thread checks the server state before it publishes new ones.
		if (active != null) stop(event.getServer(), null);
		lastReport = null;
		lastSummary = null;
	}

	/**
	 * Sums the cumulative allocation counts of the threads alive now, skipping non-positive
	 * entries such as those for threads that ended after their IDs were taken.
	 */
	private static long allocatedBytes() {
		ThreadMXBean beans = ManagementFactory.getThreadMXBean();
		if (!(beans instanceof com.sun.management.ThreadMXBean sun)
			|| !sun.isThreadAllocatedMemorySupported()
			|| !sun.isThreadAllocatedMemoryEnabled()) return -1L;
		long total = 0L;
		for (long bytesForThread : sun.getThreadAllocatedBytes(sun.getAllThreadIds())) {
			if (bytesForThread > 0L) total += bytesForThread;
		}
		return total;
	}

	/**
	 * Process CPU time in nanoseconds, or -1 when the platform bean is not the extended one that
	 * provides this reading.
	 */
	private static long cpuNanos() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		return os instanceof com.sun.management.OperatingSystemMXBean sun ? sun.getProcessCpuTime() : -1L;
	}
}
