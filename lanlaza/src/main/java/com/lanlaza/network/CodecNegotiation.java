/*
 * Negotiates, per Netty channel, whether a connection switches from zlib to zstd, and records the
 * outcome in channel attributes that writesZstd and readsZstd expose. On login the server stores a
 * random nonce and sends an Offer. The client answers with a Ready naming its choice, the server
 * commits and replies with a Confirm, and then the client commits. Each step must match the stored
 * nonce, and the attribute changes run on the channel's event loop. A ten-second timer drops an
 * unanswered offer back to zlib, and snapshot reports counts over the tracked server channels.
 */
package com.lanlaza.network;

import com.lanlaza.Config;
import com.lanlaza.LanlaZaMod;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "lanlaza")
public final class CodecNegotiation {
    public static final AttributeKey<Boolean> READ_ZSTD = AttributeKey.valueOf("lanlaza_read_zstd");
    public static final AttributeKey<Boolean> WRITE_ZSTD = AttributeKey.valueOf("lanlaza_write_zstd");
    private static final AttributeKey<Long> NONCE = AttributeKey.valueOf("lanlaza_codec_nonce");
    private static final AttributeKey<String> STATE = AttributeKey.valueOf("lanlaza_codec_state");
    /**
     * Server channels are added at login and removed by a close listener; only snapshot reads this
     * set.
     */
    private static final Set<Channel> SERVER_CHANNELS = ConcurrentHashMap.newKeySet();
    public static final ResourceLocation CHANNEL_ID = new ResourceLocation("lanlaza", "codec");
    /**
     * Any remote version is accepted here, so the check that gates negotiation is compatiblePeer
     * on the connection data.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(CHANNEL_ID, () -> "1", v -> true, v -> true);
    /**
     * Set from config at server start and cleared at stop; while it is false, login sends no
     * offer.
     */
    private static boolean enabled;

    public record Offer(long nonce, int codecs) {}
    public record Ready(long nonce, int codec) {}
    public record Confirm(long nonce, int codec) {}
    public static void register() {
        CHANNEL.registerMessage(0, Offer.class, (m, b) -> { b.writeLong(m.nonce); b.writeByte(m.codecs); }, b -> new Offer(b.readLong(), b.readUnsignedByte()), CodecNegotiation::offer, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(1, Ready.class, (m, b) -> { b.writeLong(m.nonce); b.writeByte(m.codec); }, b -> new Ready(b.readLong(), b.readUnsignedByte()), CodecNegotiation::ready, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(2, Confirm.class, (m, b) -> { b.writeLong(m.nonce); b.writeByte(m.codec); }, b -> new Confirm(b.readLong(), b.readUnsignedByte()), CodecNegotiation::confirm, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static boolean writesZstd(Channel c) { return Boolean.TRUE.equals(c.attr(WRITE_ZSTD).get()); }
    public static boolean readsZstd(Channel c) { return Boolean.TRUE.equals(c.attr(READ_ZSTD).get()); }
    public static boolean compatibleVersion(String version) { return "1".equals(version); }
    public static boolean compatiblePeer(Connection c) {
        var data = NetworkHooks.getConnectionData(c);
        // A peer without connection data, or without this channel at version 1, is treated as
        // incompatible.
        return data != null && compatibleVersion(data.getChannels().get(CHANNEL_ID));
    }

    /**
     * READ_ZSTD turns on at the offer while WRITE_ZSTD stays off. The client's WRITE_ZSTD turns on
     * only after Confirm, so on each side reading is enabled before the peer's writing.
     */
    public static void beginServer(Channel ch, long nonce) { ch.attr(NONCE).set(nonce); ch.attr(READ_ZSTD).set(true); ch.attr(WRITE_ZSTD).set(false); ch.attr(STATE).set("offered"); }

    public static int prepareClient(Channel ch, long nonce, int offered) {
        // Codec 1 is chosen only if bit 0 of the offer is set and the native library can be made
        // ready. Otherwise the choice is 0 and the client stays on zlib.
        int selected = (offered & 1) != 0 && NativeZstd.ensureAvailable() ? 1 : 0;
        ch.attr(NONCE).set(nonce); ch.attr(READ_ZSTD).set(selected == 1); ch.attr(WRITE_ZSTD).set(false);
        ch.attr(STATE).set(selected == 1 ? "ready" : "zlib"); return selected;
    }

    public static boolean commitServer(Channel ch, long nonce, int selected, Runnable confirm) {
        Long expected = ch.attr(NONCE).get();
        // Rejects a stale or missing nonce, a codec outside 0..1, and codec 1 when native zstd is
        // unavailable. Ready decodes the codec as an unsigned byte, so any value from 0 to 255 can
        // arrive here.
        if (expected == null || expected != nonce || selected < 0 || selected > 1 || selected == 1 && !NativeZstd.available()) return false;
        // The confirmation is sent before the codec attributes change, so it still uses the previous codec.
        confirm.run(); ch.attr(NONCE).set(null); ch.attr(READ_ZSTD).set(selected == 1); ch.attr(WRITE_ZSTD).set(selected == 1); ch.attr(STATE).set(selected == 1 ? "zstd" : "zlib"); return true;
    }

    public static boolean commitClient(Channel ch, long nonce, int selected) {
        Long expected = ch.attr(NONCE).get();
        // Codec 1 is refused unless prepareClient already enabled zstd reading, which ties the
        // commit to the client's own choice. Clearing NONCE makes a repeated Confirm fail.
        if (expected == null || expected != nonce || selected < 0 || selected > 1 || selected == 1 && !readsZstd(ch)) return false;
        ch.attr(NONCE).set(null); ch.attr(WRITE_ZSTD).set(selected == 1); ch.attr(READ_ZSTD).set(selected == 1); ch.attr(STATE).set(selected == 1 ? "zstd" : "zlib"); return true;
    }

    private static void offer(Offer m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get(); Connection conn = ctx.getNetworkManager(); Channel ch = conn.channel();
        ctx.enqueueWork(() -> { if (ch == null) return; ch.eventLoop().execute(() -> {
            int selected = prepareClient(ch, m.nonce, m.codecs); CHANNEL.sendTo(new Ready(m.nonce, selected), conn, NetworkDirection.PLAY_TO_SERVER);
        }); }); ctx.setPacketHandled(true);
    }

    private static void ready(Ready m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> { var p = ctx.getSender(); if (p == null) return; Connection conn = p.f_8906_.f_9742_; Channel ch = conn.channel();
            if (ch == null) return;
            // A false commit, such as a Ready arriving after the timeout cleared NONCE, sends no
            // Confirm and logs nothing.
            ch.eventLoop().execute(() -> { if (commitServer(ch, m.nonce, m.codec, () -> CHANNEL.sendTo(new Confirm(m.nonce, m.codec), conn, NetworkDirection.PLAY_TO_CLIENT)))
                LanlaZaMod.LOGGER.info("Negotiated compression for {}: {}", p.m_36316_().getName(), ch.attr(STATE).get()); }); });
        ctx.setPacketHandled(true);
    }

    private static void confirm(Confirm m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get(); Channel ch = ctx.getNetworkManager().channel();
        // Codec attributes are only changed on the channel's event loop.
        ctx.enqueueWork(() -> { if (ch != null) ch.eventLoop().execute(() -> commitClient(ch, m.nonce, m.codec)); }); ctx.setPacketHandled(true);
    }

    @SubscribeEvent public static void start(ServerStartingEvent e) { enabled = Config.NEGOTIATED_COMPRESSION.get(); if (enabled) NativeZstd.ensureAvailable(); LanlaZaMod.LOGGER.info("Optional peer codec: {}", enabled ? NativeZstd.status() : "disabled"); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Connection conn = p.f_8906_.f_9742_; Channel ch = conn.channel(); if (ch == null) return; SERVER_CHANNELS.add(ch); ch.closeFuture().addListener(f -> SERVER_CHANNELS.remove(ch)); ch.attr(STATE).set("zlib");
        // Every logged-in server channel is counted as zlib first. An offer requires the feature
        // to be enabled, native zstd, a version-1 peer, and both compress and decompress handlers
        // in the pipeline.
        if (!enabled || !NativeZstd.available() || !compatiblePeer(conn) || ch.pipeline().get("compress") == null || ch.pipeline().get("decompress") == null) return;
        long nonce = new SecureRandom().nextLong();
        ch.eventLoop().execute(() -> {
            beginServer(ch, nonce); CHANNEL.sendTo(new Offer(nonce, 1), conn, NetworkDirection.PLAY_TO_CLIENT);
            // The timeout acts only if NONCE still holds this login's nonce, so a committed or
            // replaced negotiation is left alone. It turns off the zstd reading that beginServer
            // turned on.
            ch.eventLoop().schedule(() -> { Long expected = ch.attr(NONCE).get(); if (expected != null && expected == nonce) { ch.attr(NONCE).set(null); ch.attr(READ_ZSTD).set(false); ch.attr(STATE).set("zlib (timeout)"); } }, 10, TimeUnit.SECONDS); });
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { enabled = false; SERVER_CHANNELS.clear(); }
    /**
     * zlibConnections counts every channel not writing zstd, so it includes channels still
     * pending.
     */
    public static Map<String, Object> snapshot() { long zstd = SERVER_CHANNELS.stream().filter(CodecNegotiation::writesZstd).count(); return Map.of("enabled", enabled, "zstdConnections", zstd, "zlibConnections", SERVER_CHANNELS.size() - zstd, "pendingConnections", SERVER_CHANNELS.stream().filter(ch -> ch.attr(NONCE).get() != null).count(), "backend", NativeZstd.status()); }
}
