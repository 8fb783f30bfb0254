/*
 * Detects, per player, whether the client runs a matching handler for the lanlaza motion channel,
 * and sends such clients compact entity motion updates. On login the server sends a Hello carrying
 * a random nonce and keeps that nonce in pending. The client echoes it in an Ack, and a matching
 * Ack moves the player's UUID into accepted, which supports() reads. Logout and server stop clear
 * both collections. The channel also accepts absent and vanilla peers, so clients without it can
 * still join.
 */
package com.lanlaza.network;

import com.lanlaza.client.MotionInterpolation;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "lanlaza")
public final class ClientCapabilities {
    public static final String VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("lanlaza", "motion"), () -> VERSION, ClientCapabilities::accepts, ClientCapabilities::accepts);
    /**
     * Both collections are keyed by player UUID: pending holds the nonce awaiting an Ack, and
     * accepted holds the players that returned it. Both are a plain HashMap and HashSet without
     * locking.
     */
    private static final Map<UUID, Long> pending = new HashMap<>(); private static final Set<UUID> accepted = new HashSet<>();

    public static boolean accepts(String protocol) { return VERSION.equals(protocol) || NetworkRegistry.ABSENT.equals(protocol) || NetworkRegistry.ACCEPTVANILLA.equals(protocol); }
    public record Hello(long nonce) {}
    public record Ack(long nonce) {}
    public record Motion(int id, double x, double y, double z, float yaw, float pitch, float head, double vx, double vy, double vz, boolean ground, int steps) {
        // Positions are zigzag varlongs in 1/4096-block units, angles are single bytes, and
        // velocity is clamped to +-3.9 and stored as shorts; steps and the ground flag share one byte.
        public static void encode(Motion m, FriendlyByteBuf b) {
            b.m_130130_(m.id); coordinate(b, m.x); coordinate(b, m.y); coordinate(b, m.z);
            // An angle maps 360 degrees onto 256 and keeps the low byte. For example, 270 gives
            // 192, which readByte returns as -64 and which decodes to -90 degrees, the same
            // direction.
            b.writeByte(Mth.m_14143_(m.yaw * 256f / 360f)); b.writeByte(Mth.m_14143_(m.pitch * 256f / 360f)); b.writeByte(Mth.m_14143_(m.head * 256f / 360f));
            velocity(b, m.vx); velocity(b, m.vy); velocity(b, m.vz);
            // Steps are clamped to 1..12 and stored minus one above the ground bit. Steps 5 on the
            // ground gives (4 << 1) | 1 = 9; decode reads 9 & 1 = 1 and (9 >>> 1) + 1 = 5. Steps 0
            // is sent as 1.
            b.writeByte((Math.max(1, Math.min(12, m.steps)) - 1) << 1 | (m.ground ? 1 : 0));
        }
        public static Motion decode(FriendlyByteBuf b) {
            int id = b.m_130242_(); double x = coordinate(b), y = coordinate(b), z = coordinate(b); float yaw = b.readByte() * 360f / 256f, pitch = b.readByte() * 360f / 256f, head = b.readByte() * 360f / 256f;
            double vx = b.readShort() / 8000D, vy = b.readShort() / 8000D, vz = b.readShort() / 8000D; int flags = b.readUnsignedByte(); return new Motion(id, x, y, z, yaw, pitch, head, vx, vy, vz, (flags & 1) != 0, Math.min(12, (flags >>> 1) + 1));
        }
        /**
         * Zigzag keeps small negatives small. For example, -1.5 gives n = -6144 and (-12288) ^ -1
         * = 12287, while 1.5 gives 12288.
         */
        private static void coordinate(FriendlyByteBuf b, double value) { long n = Math.round(value * 4096); b.m_130103_(n << 1 ^ n >> 63); }
        /**
         * Decoding 12287: 12287 >>> 1 = 6143, and 6143 ^ -1 = -6144, which divided by 4096 gives
         * -1.5.
         */
        private static double coordinate(FriendlyByteBuf b) { long n = b.m_130258_(); return (n >>> 1 ^ -(n & 1)) / 4096D; }
        /**
         * Clamping first keeps the product within a short, since 3.9 * 8000 = 31200. A value of
         * 0.5 is sent as 4000 and read back as 0.5, and the int cast truncates toward zero.
         */
        private static void velocity(FriendlyByteBuf b, double v) { b.writeShort((int) (Mth.m_14008_(v, -3.9, 3.9) * 8000)); }
    }

    public static void register() {
        CHANNEL.registerMessage(0, Hello.class, (m, b) -> b.writeLong(m.nonce), b -> new Hello(b.readLong()), ClientCapabilities::hello, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(1, Ack.class, (m, b) -> b.writeLong(m.nonce), b -> new Ack(b.readLong()), ClientCapabilities::ack, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(2, Motion.class, Motion::encode, Motion::decode, ClientCapabilities::motion, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
    private static void hello(Hello h, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> CHANNEL.sendToServer(new Ack(h.nonce))); c.setPacketHandled(true); }
    /**
     * A missing or mismatched nonce leaves pending unchanged, so only an Ack carrying the exact
     * value from the latest Hello promotes the player.
     */
    private static void ack(Ack a, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> { var p = c.getSender(); if (p == null) return; Long nonce = pending.get(p.m_20148_()); if (nonce != null && nonce == a.nonce) { pending.remove(p.m_20148_()); accepted.add(p.m_20148_()); } }); c.setPacketHandled(true); }
    /**
     * apply runs only on the client distribution; elsewhere the packet is marked handled with no
     * effect.
     */
    private static void motion(Motion m, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MotionInterpolation.apply(m))); c.setPacketHandled(true); }
    public static boolean supports(ServerPlayer p) { return accepted.contains(p.m_20148_()); }

    /**
     * Old state for the UUID is cleared first, so a reconnecting player is unsupported until its
     * new Ack arrives. Players whose client lacks the channel are never put in pending.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) { accepted.remove(p.m_20148_()); pending.remove(p.m_20148_()); if (CHANNEL.isRemotePresent(p.f_8906_.f_9742_)) { long nonce = new SecureRandom().nextLong(); pending.put(p.m_20148_(), nonce); CHANNEL.sendTo(new Hello(nonce), p.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT); } } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { accepted.remove(e.getEntity().m_20148_()); pending.remove(e.getEntity().m_20148_()); }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { accepted.clear(); pending.clear(); }
    public static Map<String, Object> snapshot() { return Map.of("negotiatedClients", accepted.size(), "pendingClients", pending.size(), "protocol", VERSION); }
}
