/*
 * Speeds up chunk delivery for players moving fast in flight, updating every 5 server ticks. When
 * a player qualifies, FlightShape describes a forward corridor plus a small radius; the chunks in
 * it get tickets, ready ones are sent in priority order, and sent chunks outside the shape are
 * dropped. When flight stops, tickets are removed and a restore phase sends the normal view area
 * nearest-first until every chunk in it has been sent. STATES, SENT and the counters are static
 * and shared with outside callers of defer, sent, forgot and skipForget; ServerStoppedEvent resets
 * all of it.
 */
package com.lanlaza.flight;

import com.mojang.brigadier.CommandDispatcher;
import com.lanlaza.Config;
import com.lanlaza.LanlaZaMod;
import com.lanlaza.mixin.FlightChunkMapAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.commons.lang3.mutable.MutableObject;

@Mod.EventBusSubscriber(modid = "lanlaza")
public final class FlightChunks {
	/**
	 * Tickets are keyed by player UUID and always added and removed at level 31, so removal
	 * matches the ticket that was added.
	 */
	private static final TicketType<UUID> TICKET = TicketType.m_9462_("lanlaza_flight", Comparator.naturalOrder());
	/**
	 * Keyed by object identity, so each DistanceManager passed to register maps to its own
	 * tracker.
	 */
	private static final Map<DistanceManager, FlightTracker> TRACKERS = new IdentityHashMap<>();
	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Packed chunk positions reported as sent to each player through sent and removed through
	 * forgot; wasSent reads it.
	 */
	private static final Map<UUID, Set<Long>> SENT = new HashMap<>();
	private static boolean enabled;
	/**
	 * True only while sendReady is sending, so defer lets those sends through.
	 */
	private static boolean draining;
	/**
	 * The counters below feed snapshot and status and are zeroed by stop.
	 */
	private static long deferred;
	private static long sentCount;
	private static long addedCount;
	private static long removedCount;
	private static long forgetSuppressed;
	private static long recoveryPlansBuilt;

	/**
	 * Per-player flight state; level and previous are captured when the state is created and
	 * replaced on a level change.
	 */
	private static final class State {
		ServerLevel level;
		Vec3 previous;
		FlightShape shape;
		boolean active;
		boolean restore;
		final Set<Long> tickets = new HashSet<>();
		List<Long> desired = List.of();
		/**
		 * Cached restore plan, reused while recoveryCenter and recoveryView still match the
		 * player.
		 */
		List<Long> recoveryChunks;
		long recoveryCenter;
		int recoveryView;
		State(ServerPlayer p) {
			level = p.m_9236_();
			previous = p.m_20182_();
		}
    }

	public static void register(DistanceManager manager, FlightTracker tracker) { TRACKERS.put(manager, tracker); }

	@SubscribeEvent public static void start(ServerStartingEvent event) {
		enabled = Config.FLIGHT_CHUNKS_DEFAULT.get();
		LanlaZaMod.LOGGER.info("Automatic flight chunks at startup: {}", enabled ? "ON" : "OFF");
	}

	/**
	 * A state from another level never counts as active.
	 */
	public static boolean active(ServerPlayer p) {
		State s = STATES.get(p.m_20148_());
		return s != null && s.active && s.level == p.m_9236_();
	}

	/**
	 * Returns true to hold back a chunk for an active player, except for the sends sendReady
	 * makes.
	 */
	public static boolean defer(ServerPlayer p) {
		if (!draining && active(p)) { deferred++; return true; }
		return false;
	}

	public static void sent(ServerPlayer p, long chunk) { SENT.computeIfAbsent(p.m_20148_(), i -> new HashSet<>()).add(chunk); }
	public static void forgot(ServerPlayer p, long chunk) { Set<Long> s = SENT.get(p.m_20148_()); if (s != null) s.remove(chunk); }
	public static boolean wasSent(ServerPlayer p, long chunk) { Set<Long> s = SENT.get(p.m_20148_()); return s != null && s.contains(chunk); }
	/**
	 * While flying or restoring, a forget for a chunk never sent is suppressed and counted.
	 */
	public static boolean skipForget(ServerPlayer p, long chunk) {
		State s = STATES.get(p.m_20148_());
		if (s != null && s.level == p.m_9236_() && (s.active || s.restore) && !wasSent(p, chunk)) {
			forgetSuppressed++;
			return true;
		}
		return false;
	}

	public static Map<String, Object> snapshot() {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("enabled", enabled);
		result.put("activePlayers", STATES.values().stream().filter(s -> s.active).count());
		result.put("corridorTickets", STATES.values().stream().mapToInt(s -> s.tickets.size()).sum());
		result.put("ticketsAddedSinceStart", addedCount);
		result.put("ticketsRemovedSinceStart", removedCount);
		result.put("chunkCallbacksDeferredSinceStart", deferred);
		result.put("prioritySendsSinceStart", sentCount);
		result.put("forgetRequestsSuppressedSinceStart", forgetSuppressed);
		result.put("recoveryPlansBuiltSinceStart", recoveryPlansBuilt);
		return result;
	}

	private static void refresh(State s, long chunk, boolean present) {
		FlightTracker tracker = TRACKERS.get(s.level.m_7726_().f_8325_.m_143145_());
		if (tracker != null) tracker.lanlaza$refresh(chunk, present);
	}

	/**
	 * Uses the state's own level, so tickets are removed from the level they were added in even
	 * after the player has moved on.
	 */
	private static void removeTickets(UUID id, State s) {
		DistanceManager manager = s.level.m_7726_().f_8325_.m_143145_();
		for (long key : s.tickets) {
			manager.m_140823_(TICKET, new ChunkPos(key), 31, id);
			removedCount++;
		}
		s.tickets.clear();
	}

	private static void deactivate(ServerPlayer p, State s) {
		// Only an active state changes; it switches to restore and drops any old plan so a fresh
		// one is built for the current position.
		if (!s.active) return; s.active = false; s.restore = true; s.recoveryChunks = null; refresh(s, p.m_146902_().m_45588_(), true); removeTickets(p.m_20148_(), s);
	}

	@SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
		// Runs only at the END phase when m_129921_ is a multiple of 5, which is why updatePlayer
		// divides distance by 5.0.
		if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 5 != 0) return;
		MinecraftServer server = event.getServer();
		for (ServerPlayer p : server.m_6846_().m_11314_()) updatePlayer(p, server.m_6846_().m_11312_());
	}

	public static void updatePlayer(ServerPlayer p, int view) {
		State s = STATES.computeIfAbsent(p.m_20148_(), id -> new State(p));
		// Tickets must be removed before the state is replaced, because removeTickets reads the
		// old level from the state.
		if (s.level != p.m_9236_()) { removeTickets(p.m_20148_(), s); s = new State(p); STATES.put(p.m_20148_(), s); SENT.remove(p.m_20148_()); }
        Vec3 movement = p.m_20182_().m_82546_(s.previous);
		s.previous = p.m_20182_();
		double distance = movement.m_165924_();
		// Speed is blocks per tick over the 5-tick gap: 6 blocks moved gives 1.2.
		double speed = distance / 5.0;
		boolean eligible = enabled && !p.m_20159_() && !p.m_8958_() && (p.m_21255_() || p.m_21209_() || p.m_150110_().f_35935_)
			&& distance < 160.0;
		// Activation needs 1.1 blocks per tick (5.5 blocks per update), but an active player stays
		// active down to 0.65 (3.25 blocks); either threshold keeps distance above zero for the
		// division below.
		boolean fast = eligible && speed >= (s.active ? 0.65 : 1.1); // avoid on/off flapping at the threshold
		if (fast) {
			ChunkPos pos = p.m_146902_();
			s.shape = new FlightShape(pos.f_45578_, pos.f_45579_, movement.f_82479_ / distance, movement.f_82481_ / distance, view);
			if (!s.active) { s.active = true; s.restore = false; s.recoveryChunks = null; refresh(s, pos.m_45588_(), false); }
			// Order matters: desired must be rebuilt before tickets are synced and before sent
			// chunks are trimmed against the new shape.
			updateDesired(s); updateTickets(p, s); trimSent(p, s); sendReady(p, s.desired, 40);
		} else { deactivate(p, s);
			if (s.restore) { long center = p.m_146902_().m_45588_();
				// The plan is rebuilt only when the center chunk or the view distance changes.
				if (s.recoveryChunks == null || s.recoveryCenter != center || s.recoveryView != view) {
					s.recoveryChunks = normalChunks(p, view);
					s.recoveryCenter = center;
					s.recoveryView = view;
				}
				List<Long> normal = s.recoveryChunks;
				// Restore ends once every planned chunk has been sent; until then each update
				// sends at most 40 more.
				sendReady(p, normal, 40); if (normal.stream().allMatch(key -> wasSent(p, key))) { s.restore = false; s.recoveryChunks = null; } }
		}
	}

	/**
	 * Scans the (2*view+1) square around the player, keeps chunks inside the shape that pass
	 * m_200878_ with view+1, and sorts them by ascending FlightShape.priority so the nearest ring
	 * and the corridor center come first.
	 */
	private static void updateDesired(State s) { FlightShape shape = s.shape; List<Long> result = new ArrayList<>(); for (int x = shape.x() - shape.view(); x <= shape.x() + shape.view(); x++) for (int z = shape.z() - shape.view(); z <= shape.z() + shape.view(); z++) if (shape.contains(x, z) && ChunkMap.m_200878_(x, z, shape.x(), shape.z(), shape.view() + 1)) result.add(ChunkPos.m_45589_(x, z)); result.sort(Comparator.comparingDouble(key -> shape.priority(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key)))); s.desired = result; }

	/**
	 * Unwanted tickets are released first, then at most 80 new ones are added per update in
	 * priority order, so a larger corridor fills over several updates.
	 */
	private static void updateTickets(ServerPlayer p, State s) { DistanceManager manager = s.level.m_7726_().f_8325_.m_143145_(); Set<Long> wanted = new HashSet<>(s.desired); Iterator<Long> it = s.tickets.iterator(); while (it.hasNext()) { long key = it.next(); if (!wanted.contains(key)) { manager.m_140823_(TICKET, new ChunkPos(key), 31, p.m_20148_()); it.remove(); removedCount++; } } int budget = 80; for (long key : s.desired) { if (s.tickets.contains(key)) continue; manager.m_140792_(TICKET, new ChunkPos(key), 31, p.m_20148_()); s.tickets.add(key); addedCount++; if (--budget == 0) break; } }

	/**
	 * Iterates over a copy of the set, so the loop is unaffected if the set changes while chunks
	 * outside the shape are dropped.
	 */
	private static void trimSent(ServerPlayer p, State s) { Set<Long> set = SENT.get(p.m_20148_()); if (set == null) return; for (long key : new ArrayList<>(set)) { if (!s.shape.contains(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key))) { ChunkPos pos = new ChunkPos(key); p.m_9088_(pos); ForgeEventFactory.fireChunkUnWatch(p, pos, p.m_9236_()); } } }

	private static List<Long> normalChunks(ServerPlayer p, int view) { recoveryPlansBuilt++;
		// Scans two chunks beyond view on each side and keeps chunks passing m_200878_ with
		// view+1; with view 10 that is a 25 by 25 scan, sorted by squared distance so the nearest
		// chunks come first.
		ChunkPos center = p.m_146902_(); List<Long> result = new ArrayList<>(); for (int x = center.f_45578_ - view - 2; x <= center.f_45578_ + view + 2; x++) for (int z = center.f_45579_ - view - 2; z <= center.f_45579_ + view + 2; z++) if (ChunkMap.m_200878_(x, z, center.f_45578_, center.f_45579_, view + 1)) result.add(ChunkPos.m_45589_(x, z)); result.sort(Comparator.comparingLong(key -> { long x = ChunkPos.m_45592_(key) - center.f_45578_, z = ChunkPos.m_45602_(key) - center.f_45579_; return x * x + z * z; })); return result; }

	/**
	 * Chunks already sent, or with no holder or loaded chunk yet, are skipped without using
	 * budget; only real sends count, at most budget per call.
	 */
	private static void sendReady(ServerPlayer p, List<Long> chunks, int budget) { FlightChunkMapAccess map = (FlightChunkMapAccess) p.m_9236_().m_7726_().f_8325_; for (long key : chunks) { if (wasSent(p, key)) continue; ChunkHolder holder = map.lanlaza$visible(key); LevelChunk chunk = holder == null ? null : holder.m_140085_(); if (chunk == null) continue; draining = true; try { map.lanlaza$send(p, new MutableObject<>(), chunk); sentCount++; } finally { draining = false; } if (--budget == 0) break; } }

	/**
	 * Logout, dimension change and respawn all drop the player's state, tickets and sent set.
	 */
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { UUID id = event.getEntity().m_20148_(); State s = STATES.remove(id); if (s != null) removeTickets(id, s); SENT.remove(id); }
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clearPlayer(event); }
	@SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { clearPlayer(event); }
	private static void clearPlayer(PlayerEvent event) { UUID id = event.getEntity().m_20148_(); State s = STATES.remove(id); if (s != null) removeTickets(id, s); SENT.remove(id); }
	@SubscribeEvent public static void stop(ServerStoppedEvent event) { STATES.clear(); SENT.clear(); TRACKERS.clear(); enabled = false; draining = false; recoveryPlansBuilt = forgetSuppressed = removedCount = addedCount = sentCount = deferred = 0; }

	/**
	 * Registers /opt flightchunks with status, on and off, gated by m_6761_(2); off deactivates
	 * every online player with state, which starts their restore phase.
	 */
	public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) { dispatcher.register(Commands.m_82127_("opt").requires(s -> s.m_6761_(2)).then(Commands.m_82127_("flightchunks").executes(ctx -> status(ctx.getSource())).then(Commands.m_82127_("status").executes(ctx -> status(ctx.getSource()))).then(Commands.m_82127_("on").executes(ctx -> { enabled = true; ctx.getSource().m_81354_(Component.m_237113_("Flight chunks ON (experimental): fast flight only; forward corridor + 4-chunk safety radius. Simulation tickets remain active."), true); return 1; })).then(Commands.m_82127_("off").executes(ctx -> { enabled = false; for (ServerPlayer p : ctx.getSource().m_81377_().m_6846_().m_11314_()) { State s = STATES.get(p.m_20148_()); if (s != null) deactivate(p, s); } ctx.getSource().m_81354_(Component.m_237113_("Flight chunks OFF: normal loading restored; missing chunks refill as they become ready."), true); return 1; })))); }

	/**
	 * Reports the same figures as snapshot on one chat line, plus the simulation value from the
	 * player list.
	 */
	private static int status(CommandSourceStack source) { long active = STATES.values().stream().filter(s -> s.active).count(); int tickets = STATES.values().stream().mapToInt(s -> s.tickets.size()).sum(); source.m_81354_(Component.m_237113_("Flight chunks " + (enabled ? "ON" : "OFF") + " | active=" + active + " | corridor tickets=" + tickets + " | added/removed=" + addedCount + "/" + removedCount + " | deferred=" + deferred + " | priority sends=" + sentCount + " | redundant forgets skipped=" + forgetSuppressed + " | simulation=" + source.m_81377_().m_6846_().m_184213_()), false); return 1; }
}
