/*
 * Checks that, with distancePackets enabled, a far-away zombie reaches a client that supports the
 * capability as custom payload snapshots instead of entity move packets, while a client without it
 * keeps getting move packets. Three players join, and only A ends up reporting support. A zombie
 * is walked away, recorded while far, walked back near, and finally the advanced status counters
 * are checked. The packet recorder is attached only after the first walk, so the assertions cover
 * the far and return legs.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.*;

import com.lanlaza.network.ClientCapabilities;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class DistancePacketsTest {
    /**
     * Appends an outbound handler to the player's pipeline that keeps every message written
     * through it, then forwards it with ctx.write so delivery is unchanged. The returned list
     * fills in as the host ticks.
     */
    private static List<Object> record(ServerPlayer p) {
        List<Object> sent = new ArrayList<>();
        p.f_8906_.f_9742_.channel().pipeline().addLast(new ChannelOutboundHandlerAdapter() {
            @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) { sent.add(msg); ctx.write(msg, promise); }
        });
        return sent;
    }

    /**
     * Steps the zombie from `from` to `to` in 4-block steps, ticking 3 times per step, and
     * includes `to` itself; for example, 8..44 visits 8, 12, …, 44, ten positions. The 12 extra
     * ticks let the last position reach clients. The gap must be a multiple of 4, or x never
     * equals the stop value.
     */
    private static void walk(TestHost host, Zombie z, int from, int to) {
        for (int x = from; x != to + Integer.signum(to - from) * 4; x += Integer.signum(to - from) * 4) { z.moveTo(x + .5, 64, .5); host.tick(3); }
        host.tick(12);
    }

    private static boolean any(List<Object> sent, Class<?> type) { return sent.stream().anyMatch(type::isInstance); }

    @Test
    void farMobMovesBySnapshotsOnModdedClientsAndHandsBackNear() throws Exception {
        try (TestHost host = new TestHost(Files.createTempDirectory("lanlaza-dp"), "[NetworkSettings]\ndistancePackets = true\n")) {
            ServerPlayer a = host.server.m_6846_().join("A", false), v = host.server.m_6846_().join("V", true);
            ServerPlayer f = host.server.m_6846_().join("F", false);
            ((EmbeddedChannel) f.f_8906_.f_9742_.channel()).releaseOutbound();
            Connection.clientOf(f).runAs(() -> ClientCapabilities.CHANNEL.sendToServer(new ClientCapabilities.Ack(0)));
            // One tick lets the server process F's Ack before support is asserted.
            host.tick(1);
            assertTrue(ClientCapabilities.supports(a));
            assertFalse(ClientCapabilities.supports(v) || ClientCapabilities.supports(f));
            Zombie z = host.summon("minecraft:zombie", 4.5, 64, .5);
            z.m_21557_(true);
            walk(host, z, 8, 44);
            // The zombie's copy in A's client world, found by entity id; its x shows whether
            // snapshots actually moved it there.
            Entity copy = Connection.clientOf(a).f_91073_.m_6815_(z.m_19879_());
            assertEquals(44.5, copy.m_20185_(), 1e-3);
            List<Object> toA = record(a), toV = record(v);
            // While the zombie is at 48..60, A must get payloads but no move packets, and V the
            // opposite.
            walk(host, z, 48, 60);
            assertFalse(any(toA, ClientboundMoveEntityPacket.class));
            assertTrue(any(toA, ClientboundCustomPayloadPacket.class));
            assertTrue(any(toV, ClientboundMoveEntityPacket.class));
            assertFalse(any(toV, ClientboundCustomPayloadPacket.class));
            assertEquals(60.5, copy.m_20185_(), 1e-3);
            // Walking back from 56 to 40 is still far enough that A gets no move packets.
            walk(host, z, 56, 40);
            assertFalse(any(toA, ClientboundMoveEntityPacket.class));
            // Reaching 8 hands the zombie back to move packets for A, and the client copy ends at
            // 8.5.
            walk(host, z, 36, 8);
            assertEquals(8.5, copy.m_20185_(), 1e-3);
            assertTrue(any(toA, ClientboundMoveEntityPacket.class));
            // The status must show the three connections, one negotiated and one pending client,
            // and exactly one handoff back to move packets from the return walk.
            String status = host.reply("opt advanced");
            for (String s : List.of("Native: disabled", "zlibConnections=3", "negotiatedClients=1", "pendingClients=1", "vanillaHandoffsSinceStart=1",
                    "absoluteSnapshotsSinceStart=", "Flock enabled=false: {"))
                assertTrue(status.contains(s), s + " in " + status);
        }
    }
}
