/*
 * Runs the "eso bench" commands end to end on a TestHost: start, report and stop. Each test then
 * waits for the separate export thread to write a JSON report and reads per-connection packet
 * counts, byte totals and the summary back from it. awaitReport is shared with CompressionTest,
 * which also runs a benchmark. The second test covers a connection opened during the run and one
 * closed before stop.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlaza.bench.BenchmarkSummary;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class BenchmarkTest {
    /** Ticks until the export's reply names the report file (the export runs on its own thread). */
    static Path awaitReport(TestHost host) throws Exception {
        // It waits up to 200 rounds of 25 ms, about 5 seconds, ticking once per round and scanning
        // every reply. The path is the rest of the reply after "\nReport: ", whose 9 characters
        // are skipped.
        for (int i = 0; i < 200; i++, Thread.sleep(25)) {
            host.tick(1);
            for (String r : host.server.replies()) if (r.contains("\nReport: ")) return Path.of(r.substring(r.indexOf("\nReport: ") + 9));
        }
        throw new AssertionError("no benchmark export");
    }

    @Test
    void benchRunExportsThePlayersPacketsBytesAndSummary() throws Exception {
        try (TestHost host = new TestHost()) {
            ServerPlayer a = host.server.m_6846_().join("A", false);
            host.tick(1);
            // Only one run may exist at a time, so a second start is refused with a fixed message.
            assertTrue(host.reply("eso bench start").startsWith("Benchmark started"));
            assertEquals("A benchmark is already running or exporting.", host.reply("eso bench start"));
            host.tick(1);
            AtomicLong received = new AtomicLong();
            // The counter sits first in the client end's pipeline, so it sees every framed byte
            // before decoding and then passes the message on. Its total must equal the report's
            // outboundFramedBytes.
            Connection.clientOf(a).connection().channel().pipeline().addFirst(new ChannelInboundHandlerAdapter() {
                @Override public void channelRead(ChannelHandlerContext ctx, Object msg) { received.addAndGet(((ByteBuf) msg).readableBytes()); ctx.fireChannelRead(msg); }
            });
            host.summon("minecraft:zombie", 3, 64, 3);
            host.tick(5);
            // "6 measured ticks" counts the single tick after start plus the five here.
            assertTrue(host.reply("eso bench report").matches("Benchmark running [\\d.]+s, 1 connections, 6 measured ticks."));
            // Stop only schedules the export, after network observers drain, so a second stop
            // already finds no running benchmark.
            assertEquals("Benchmark stopped; exporting after network observers drain.", host.reply("eso bench stop"));
            assertEquals("No benchmark is running.", host.reply("eso bench stop"));
            host.tick(1);
            // The byte count is read after one more tick and before waiting for the export. The
            // equality below requires no further bytes to reach the client after this point.
            long got = received.get();
            Path file = awaitReport(host);
            JsonObject report = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonObject c = report.getAsJsonArray("connections").get(0).getAsJsonObject();
            // The one zombie summoned during the run appears as exactly one entity-add packet.
            assertEquals(1, c.getAsJsonObject("packets").get("out:ClientboundAddEntityPacket").getAsInt());
            assertTrue(got > 0);
            assertEquals(got, c.get("outboundFramedBytes").getAsLong());
            assertEquals(BenchmarkSummary.format(report), report.get("summary").getAsString());
            // Once exported, the report command returns the stored summary followed by the report
            // path.
            assertEquals(report.get("summary").getAsString() + "\nLast report: " + file, host.reply("eso bench report"));
            assertEquals("No valid measurement duration.", BenchmarkSummary.format(JsonParser.parseString("{\"durationSeconds\": 0}").getAsJsonObject()));
        }
    }

    @Test
    void aPlayerJoiningDuringTheRunIsCountedFromLoginAndOneLeavingBeforeStopDoesNotHoldTheExport() throws Exception {
        try (TestHost host = new TestHost()) {
            host.server.m_6846_().join("A", false);
            host.tick(1);
            host.reply("eso bench start");
            // The connection's long channel id is the value the report stores in each entry's
            // "connection" field, so B's entry can be found by it.
            String b = host.server.m_6846_().join("B", false).f_8906_.f_9742_.channel().id().asLongText();
            host.tick(1);
            // A leaves before stop, yet the export completes and still lists both connections.
            host.server.m_6846_().leave("A");
            host.tick(1);
            host.reply("eso bench stop");
            JsonArray connections = JsonParser.parseString(Files.readString(awaitReport(host))).getAsJsonObject().getAsJsonArray("connections");
            assertEquals(2, connections.size());
            // The capabilities hello written at B's login, before the next pump, is counted.
            JsonObject packets = connections.asList().stream().map(JsonElement::getAsJsonObject)
                .filter(c -> c.get("connection").getAsString().equals(b)).findFirst().orElseThrow().getAsJsonObject("packets");
            assertEquals(1, packets.get("out:ClientboundCustomPayloadPacket").getAsInt());
            assertTrue(host.reply("eso bench start").startsWith("Benchmark started"));
            // The earlier run's reply is cleared so awaitReport cannot return the old path for
            // this run.
            host.server.replies().clear();
            host.reply("eso bench stop");
            awaitReport(host); // leaves no export running into the next test
        }
    }
}
