/*
 * Applies network settings read from the config when the server starts and resets them when it
 * stops, exposing them through a volatile Settings snapshot that channel code reads. On login it
 * stores the player's entity id on the channel and, when flush batching is on, inserts a
 * BoundedFlushHandler before the packet handler, whose predicate chooses which packets may be
 * batched. It also registers an operator command that prints the status of the native backend and
 * other network features.
 */
package com.lanlaza.network;

import com.mojang.brigadier.CommandDispatcher;
import com.lanlaza.Config;
import com.lanlaza.FlockAi;
import com.lanlaza.LanlaZaMod;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.flush.FlushConsolidationHandler;
import io.netty.util.AttributeKey;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runtime wiring for the network feature family: server lifecycle settings,
 * per-channel attributes, flush batching and the advanced status command.
 */
@Mod.EventBusSubscriber(modid = "lanlaza")
public final class NetworkTuning {
	/**
	 * directCompression requires this to be Boolean.TRUE, so a missing value counts as false.
	 */
	public static final AttributeKey<Boolean> SERVER_CONNECTION =
			AttributeKey.valueOf("lanlaza_server_connection");
	/**
	 * The player's entity id, read by the batching predicate for every packet and refreshed on
	 * login and respawn.
	 */
	public static final AttributeKey<Integer> OWN_ENTITY_ID =
			AttributeKey.valueOf("lanlaza_own_entity_id");
	public static final String FLUSH_HANDLER = "lanlaza_bounded_flush";

	/**
	 * Immutable, so one volatile read yields a consistent set of values.
	 */
	private record Settings(boolean direct, boolean flush, int delay, int maxFlushRequests) {
	}

	/**
	 * Defaults: both features off, 2 ms delay, 128 requests; onStop restores exactly these.
	 */
	private static volatile Settings settings = new Settings(false, false, 2, 128);

	/** True only for server connections while direct compression is enabled. */
	public static boolean directCompression(Channel channel) {
		return settings.direct && Boolean.TRUE.equals(channel.attr(SERVER_CONNECTION).get());
	}

	public static Map<String, Object> snapshot() {
		// Reads the volatile field once so all entries come from the same Settings; Map.of gives
		// no defined iteration order.
		Settings current = settings;
		return Map.of("directCompression", current.direct, "flushBatching", current.flush,
				"flushDelayMillis", current.delay, "flushMaxRequests", current.maxFlushRequests,
				"nativeBackend", NativeDeflater.status());
	}

	/** Packet types eligible for flush batching. */
	public static boolean batchable(Object packet) {
		return packet instanceof ClientboundMoveEntityPacket
				|| packet instanceof ClientboundRotateHeadPacket
				|| packet instanceof ClientboundSetEntityMotionPacket
				|| packet instanceof ClientboundLevelChunkWithLightPacket
				|| packet instanceof ClientboundLightUpdatePacket;
	}

	public static void registerStatus(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Registers "opt advanced", gated by m_6761_(2); the reply is one multi-line message sent
		// through m_81354_ with false.
		dispatcher.register(Commands.m_82127_("opt").requires(source -> source.m_6761_(2))
				.then(Commands.m_82127_("advanced").executes(context -> {
					context.getSource().m_81354_(Component.m_237113_("Native: "
							+ NativeDeflater.status() + "\nPeer codec: " + CodecNegotiation.snapshot()
							+ "\nClients: " + ClientCapabilities.snapshot()
							+ "\nDistance packets: " + DistancePackets.snapshot()
							+ "\nFlock enabled=" + Config.FLOCK_AI.get()
							+ ": " + FlockAi.snapshot()), false);
					return 1;
				})));
	}

	/** A player's own motion packets are never batched. */
	public static boolean batchable(Object packet, int ownEntityId) {
		// A motion packet is excluded when m_133192_ returns ownEntityId; everything else falls
		// through to the type check.
		if (packet instanceof ClientboundSetEntityMotionPacket motion
				&& motion.m_133192_() == ownEntityId) return false;
		return batchable(packet);
	}

	@SubscribeEvent
	public static void onStart(ServerStartingEvent event) {
		// The backend is initialized before the settings are replaced; config is read only here,
		// so changes take effect at the next server start.
		NativeDeflater.initialize(Config.NATIVE_COMPRESSION.get());
		LanlaZaMod.LOGGER.info("Outbound compression backend: {}", NativeDeflater.status());
		settings = new Settings(Config.DIRECT_COMPRESSION.get(), Config.FLUSH_BATCHING.get(),
				Config.FLUSH_DELAY_MS.get(), Config.FLUSH_MAX_REQUESTS.get());
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Channel channel = player.f_8906_.f_9742_.channel();
		Settings current = settings;
		// The entity id is stored before the flush check, so it is set even when batching is off.
		if (channel != null) channel.attr(OWN_ENTITY_ID).set(player.m_19879_());
		if (channel == null || !current.flush) return;
		// Pipeline inspection and insertion run on the channel's event loop, in order with its
		// I/O.
		channel.eventLoop().execute(() -> {
			ChannelPipeline pipeline = channel.pipeline();
			// Skips closed channels, pipelines lacking the encoder or packet_handler anchors, and
			// channels that already carry the handler, so a repeated login adds no duplicate.
			if (!channel.isActive() || pipeline.get("encoder") == null
					|| pipeline.get("packet_handler") == null
					|| pipeline.get(FLUSH_HANDLER) != null) return;
			if (pipeline.toMap().values().stream().anyMatch(
					handler -> handler instanceof FlushConsolidationHandler)) {
				LanlaZaMod.LOGGER.info("Existing Netty flush consolidation detected; leaving it in charge.");
				return;
			}
			// Delay and request limit come from the settings captured at login, not from any later
			// change.
			pipeline.addBefore("packet_handler", FLUSH_HANDLER, new BoundedFlushHandler(
					packet -> {
						// Read per packet so an id updated on respawn is seen; -1 is used when
						// none was stored.
						Integer id = channel.attr(OWN_ENTITY_ID).get();
						return batchable(packet, id == null ? -1 : id);
					},
					current.maxFlushRequests, current.delay));
		});
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			Channel channel = player.f_8906_.f_9742_.channel();
			// Re-stores the current entity id so the predicate keeps excluding this player's own
			// motion packets.
			if (channel != null) channel.attr(OWN_ENTITY_ID).set(player.m_19879_());
		}
	}

	@SubscribeEvent
	public static void onStop(ServerStoppedEvent event) {
		// Restores the defaults and initializes the native backend with false.
		settings = new Settings(false, false, 2, 128);
		NativeDeflater.initialize(false);
	}
}
