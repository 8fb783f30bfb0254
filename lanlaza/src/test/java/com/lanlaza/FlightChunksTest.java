/*
 * Drives FlightChunks on a live server with a modded player moving fast along +x. It checks that
 * corridor tickets appear, that chunk sending keeps to the corridor, and that stopping or
 * switching the feature off removes every flight ticket and sends the normal view again. An
 * outbound handler mirrors chunk and forget packets into `got` and counts forgets for chunks never
 * sent. FlightShape's containment and priority are checked directly. `flying` must run before the
 * other helpers, since it sets `h` and `p`.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.*;

import com.lanlaza.flight.FlightChunks;
import com.lanlaza.flight.FlightShape;
import io.netty.channel.*;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;

class FlightChunksTest {
    TestHost h;
    ServerPlayer p;
    /**
     * Chunk positions whose chunk packet went out and that have not been forgotten since.
     */
    final Set<Long> got = new HashSet<>();
    /**
     * Counts forget packets for chunks missing from `got`; it must stay 0.
     */
    int badForgets;

    @SuppressWarnings("unchecked")
    long flightTickets() throws Exception {
        // Reads DistanceManager's private ticket map by reflection and counts tickets whose text
        // contains lanlaza_flight. This is how the tests see tickets independently of
        // FlightChunks' own counter.
        var f = DistanceManager.class.getDeclaredField("tickets");
        f.setAccessible(true);
        return ((Map<?, Set<?>>) f.get(h.overworld().m_7726_().f_8325_.m_143145_())).values().stream()
                .flatMap(Set::stream).filter(t -> t.toString().contains("lanlaza_flight")).count();
    }

    /**
     * The boxed type matters: activePlayers is compared with a Long and corridorTickets with an
     * Integer, so assertEquals on the Object uses that type.
     */
    Object stat(String key) { return FlightChunks.snapshot().get(key); }

    /** Flies steps moves of dx blocks, one per 5 ticks (the update period). */
    void fly(int steps, double dx) {
        // Sets the ability flag f_35935_ before moving; the tests clear this flag to end flight.
        p.m_150110_().f_35935_ = true;
        for (int i = 0; i < steps; i++) {
            p.moveTo(p.m_20185_() + dx, 100, 0.5);
            h.tick(5);
        }
    }

    /**
     * Offsets are relative to the player's current chunk and are packed into a chunk key for
     * FlightChunks.wasSent.
     */
    boolean sent(int dx, int dz) { ChunkPos c = p.m_146902_(); return FlightChunks.wasSent(p, ChunkPos.m_45589_(c.f_45578_ + dx, c.f_45579_ + dz)); }

    /** Restore ends with the normal view sent, and no forget ever went out for a chunk never sent. */
    void assertRestored() {
        h.tick(40);
        assertEquals(0, badForgets);
        // Checks a square one chunk wider than the view on each side. A chunk must be sent exactly
        // when ChunkMap.m_200878_ accepts its offset for that radius around the player's chunk.
        int view = h.server.m_6846_().m_11312_() + 1;
        for (int x = -view - 1; x <= view + 1; x++) for (int z = -view - 1; z <= view + 1; z++) assertEquals(ChunkMap.m_200878_(x, z, 0, 0, view), sent(x, z), x + "," + z);
        assertEquals(0L, stat("activePlayers"));
        assertEquals(0, stat("corridorTickets"));
    }

    /** Flight chunks on, a modded player that flew 10 chunks along +x fast enough to be active. */
    void flying(TestHost host) throws Exception {
        h = host;
        h.run("opt auto off");
        assertTrue(h.reply("opt flightchunks on").startsWith("Flight chunks ON"));
        p = h.server.m_6846_().join("f", false);
        p.f_8906_.f_9742_.channel().pipeline().addLast(new ChannelOutboundHandlerAdapter() {
            @Override public void write(ChannelHandlerContext c, Object m, ChannelPromise f) throws Exception {
                if (m instanceof ClientboundLevelChunkWithLightPacket k) got.add(ChunkPos.m_45589_(k.getX(), k.getZ()));
                if (m instanceof ClientboundForgetLevelChunkPacket k && !got.remove(ChunkPos.m_45589_(k.getX(), k.getZ()))) badForgets++;
                super.write(c, m, f);
            }
        });
        h.tick(5);
        // A single 5-block step is too slow to make the player active.
        fly(1, 5);
        assertEquals(0L, stat("activePlayers"));
        // Ten moves of 16 blocks every 5 ticks make the player active and add flight tickets.
        fly(10, 16);
        fly(1, 4);
        assertEquals(1L, stat("activePlayers"));
        assertTrue(flightTickets() > 0);
    }

    @Test
    void fastFlightKeepsToCorridorUntilItStops() throws Exception {
        try (TestHost host = new TestHost()) {
            flying(host);
            Object tickets = stat("corridorTickets");
            // Cast because flightTickets counts as a long while the snapshot stores an int.
            assertEquals(tickets, (int) flightTickets());
            assertTrue((Long) stat("chunkCallbacksDeferredSinceStart") > 0 && (Long) stat("forgetRequestsSuppressedSinceStart") > 0);
            // Chunk 8 ahead on the corridor was sent; chunk 6 behind was not.
            assertTrue(sent(8, 0) && !sent(-6, 0));
            assertTrue(h.reply("opt flightchunks status").startsWith("Flight chunks ON | active=1 | corridor tickets=" + tickets
                    + " | added/removed=" + stat("ticketsAddedSinceStart") + "/" + stat("ticketsRemovedSinceStart") + " | deferred="
                    + stat("chunkCallbacksDeferredSinceStart") + " | priority sends=" + stat("prioritySendsSinceStart")
                    + " | redundant forgets skipped=" + stat("forgetRequestsSuppressedSinceStart")));
            p.moveTo(p.m_20185_() + 16, 100, 0.5);
            h.tick(1); // before the next update: a chunk entering view off the corridor waits
            assertFalse(sent(11, 3));

            // Clearing the flag, then ticking the rest of the 5-tick period, must drop every
            // flight ticket.
            p.m_150110_().f_35935_ = false;
            h.tick(4);
            assertEquals(0L, flightTickets());
            assertRestored();
            // A move after restoring builds exactly one recovery plan.
            p.moveTo(p.m_20185_() + 16, 100, 0.5);
            h.tick(5);
            assertEquals(1L, stat("recoveryPlansBuiltSinceStart"));
        }
    }

    @Test
    void offDropsTicketsAtOnceAndRestores() throws Exception {
        try (TestHost host = new TestHost()) {
            flying(host);
            assertTrue(h.reply("opt flightchunks off").startsWith("Flight chunks OFF"));
            assertEquals(0L, flightTickets());
            fly(1, 16);
            assertEquals(0L, stat("activePlayers"));
            assertRestored();
            assertTrue(h.reply("opt flightchunks").startsWith("Flight chunks OFF | active=0 | corridor tickets=0"));
        }
    }

    @Test
    void shapeKeepsRingAndForwardCorridorNearestFirst() {
        // Contained points show a ring reaching (-4,4) but not (-6,0) and a corridor along +x out
        // to 10 that covers (6,3) but not (6,4).
        FlightShape s = new FlightShape(0, 0, 1, 0, 10);
        assertTrue(s.contains(6, 3) && s.contains(-4, 4) && s.contains(10, 0));
        assertFalse(s.contains(6, 4) || s.contains(-6, 0) || s.contains(11, 0));
        // Ring chunks get their straight-line distance as priority, for example hypot(4,4) for
        // (-4,4). Corridor chunks get larger values, such as 15 for (5,0) and 22 for (6,3).
        assertEquals(22.0, s.priority(6, 3));
        assertEquals(Math.hypot(4, 4), s.priority(-4, 4));
        assertEquals(15.0, s.priority(5, 0));
    }
}
