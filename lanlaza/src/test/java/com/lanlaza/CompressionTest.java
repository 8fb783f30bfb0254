/*
 * Covers three compression paths. Direct compression runs through a joined player's send path. The
 * CodecNegotiation commit rules are checked on bare EmbeddedChannels. Negotiated zstd is exercised
 * between a server connection and its client end. Every frame the server writes is read back
 * through a varint frame splitter, CompressionDecoder and PacketDecoder, and the payload must
 * round-trip byte for byte.
 */
package com.lanlaza;

import static com.lanlaza.network.CodecNegotiation.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanlaza.bench.BenchmarkManager;
import com.lanlaza.network.NativeDeflater;
import com.lanlaza.network.NativeZstd;
import com.sun.jna.Native;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.minecraft.network.CompressionDecoder;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketDecoder;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class CompressionTest {
    private static TestHost host(String settings) throws Exception {
        return new TestHost(Files.createTempDirectory("lanlaza-cz"), "[NetworkSettings]\n" + settings);
    }

    private static EmbeddedChannel channel(ServerPlayer p) { return (EmbeddedChannel) p.f_8906_.f_9742_.channel(); }

    /** Sends a custom payload to the player and returns the frame its connection wrote. */
    private static ByteBuf send(ServerPlayer p, byte[] data) {
        p.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(new ResourceLocation("lanlaza", "t"), new FriendlyByteBuf(Unpooled.wrappedBuffer(data))));
        return channel(p).readOutbound();
    }

    /** Reads a frame back with the vanilla splitter, decompressor and packet decoder. */
    private static byte[] decode(ByteBuf frame, boolean zstd) {
        EmbeddedChannel in = new EmbeddedChannel(new ProtobufVarint32FrameDecoder(), new CompressionDecoder(256, true), new PacketDecoder(PacketFlow.CLIENTBOUND));
        // The decoder's channel gets READ_ZSTD before any input, matching whether the frame was
        // written with zstd.
        in.attr(READ_ZSTD).set(zstd);
        in.writeInbound(frame);
        FriendlyByteBuf data = ((ClientboundCustomPayloadPacket) in.readInbound()).getData();
        byte[] bytes = new byte[data.readableBytes()];
        data.readBytes(bytes);
        return bytes;
    }

    private static byte[] data(int n) {
        byte[] b = new byte[n];
        // A repeating pattern of period 7 compresses well, which is why 2000 bytes fit in fewer
        // than 500.
        for (int i = 0; i < n; i++) b[i] = (byte) (i % 7);
        return b;
    }

    /** Where the frame's body starts, after its length prefix. */
    private static int body(ByteBuf frame) {
        // Working on a duplicate reads past the varint length without moving the frame's own
        // reader index.
        FriendlyByteBuf b = new FriendlyByteBuf(frame.duplicate());
        b.m_130242_();
        return b.readerIndex();
    }

    @Test
    void directCompressionFramesReadBackWithVanillaAndSmallPacketsStayRaw() throws Exception {
        try (TestHost host = host("directCompression = true\nnativeCompression = true\n")) {
            // On this platform the native deflater is missing, and the host reports the Deflater
            // fallback.
            assertTrue(host.reply("opt advanced").startsWith("Native: unsupported platform; Deflater fallback\n"));
            assertFalse(NativeDeflater.available());
            ServerPlayer p = host.server.m_6846_().join("V", true);
            // A running benchmark is needed for the channel to have metrics to read.
            host.run("eso bench start");
            host.tick(1);
            var metrics = BenchmarkManager.metrics(channel(p));
            long calls = metrics.directEncodeCalls.sum(), encodes = metrics.encodeCalls.sum();
            byte[] big = data(2000), small = data(100);
            ByteBuf frame = send(p, big);
            assertTrue(frame.readableBytes() < 500);
            assertArrayEquals(big, decode(frame, false));
            assertEquals(calls + 1, metrics.directEncodeCalls.sum());
            // The 100-byte payload is left raw: its body starts with 0 and directEncodeCalls does
            // not grow, while encodeCalls grows once for each of the two packets.
            frame = send(p, small);
            assertEquals(0, frame.getByte(body(frame)));
            assertArrayEquals(small, decode(frame, false));
            assertEquals(calls + 1, metrics.directEncodeCalls.sum());
            assertEquals(encodes + 2, metrics.encodeCalls.sum());
            host.run("eso bench stop");
            BenchmarkTest.awaitReport(host);
        }
    }

    @Test
    void commitsCheckNonceCodecAndBackendAndZstdFramesNeedNegotiation() {
        EmbeddedChannel s = new EmbeddedChannel(), c = new EmbeddedChannel();
        List<Boolean> confirmed = new ArrayList<>();
        Runnable confirm = () -> confirmed.add(readsZstd(s));
        // After beginServer with nonce 5, the channel reads zstd but does not write it until a
        // commit succeeds.
        beginServer(s, 5);
        assertTrue(readsZstd(s) && !writesZstd(s));
        // A wrong nonce, or any second value but 0, is refused without running the confirm
        // callback.
        assertFalse(commitServer(s, 6, 0, confirm) || commitServer(s, 5, 2, confirm) || commitServer(s, 5, -1, confirm) || commitServer(s, 5, 1, confirm));
        assertTrue(confirmed.isEmpty());
        assertTrue(commitServer(s, 5, 0, confirm));
        // The callback runs once, while the channel still reads zstd.
        assertEquals(List.of(true), confirmed);
        // After the successful commit both flags are false, and repeating the same commit fails,
        // so a commit is accepted only once.
        assertFalse(readsZstd(s) || writesZstd(s) || commitServer(s, 5, 0, confirm));
        // prepareClient returns 0 and leaves the client not reading zstd. Its commit also fails on
        // a wrong nonce or a nonzero second value, and succeeds once with (7, 0).
        assertEquals(0, prepareClient(c, 7, 1));
        assertFalse(readsZstd(c) || commitClient(c, 7, 1) || commitClient(c, 8, 0) || commitClient(c, 7, 2));
        assertTrue(commitClient(c, 7, 0));
        assertFalse(commitClient(c, 7, 0));
        EmbeddedChannel in = new EmbeddedChannel(new CompressionDecoder(256, true));
        // A decoder with no negotiation state rejects this input with a "without negotiated"
        // message.
        DecoderException e = assertThrows(DecoderException.class, () -> in.writeInbound(Unpooled.wrappedBuffer(new byte[] {-1, -1, -1, -1, 15, 1, 2})));
        assertTrue(e.getMessage().contains("without negotiated"));
    }

    @Test
    void unansweredOfferTimesOutAndAnsweredOneSwitchesBothEndsToZstd() throws Exception {
        // The static api field is swapped by reflection and set back to null in finally, so other
        // tests do not see the loaded library.
        Field api = NativeZstd.class.getDeclaredField("api");
        api.setAccessible(true);
        try (TestHost host = host("negotiatedCompression = true\n")) {
            // The bundled backend is a Windows DLL; here the system's libzstd stands in for it.
            try { api.set(null, Native.load("zstd", NativeZstd.Api.class)); } catch (UnsatisfiedLinkError e) { Assumptions.abort("no libzstd here"); }
            try {
                EmbeddedChannel a = channel(host.server.m_6846_().join("A", false));
                // Pending tasks send the offer, and the written frames are discarded because only
                // the flags are checked.
                a.runPendingTasks();
                a.releaseOutbound();
                assertTrue(readsZstd(a));
                // At 9 seconds the offer is still pending. One more second makes it time out,
                // which turns both reading and writing off.
                a.advanceTimeBy(9, TimeUnit.SECONDS);
                a.runScheduledPendingTasks();
                assertTrue(readsZstd(a));
                a.advanceTimeBy(1, TimeUnit.SECONDS);
                a.runScheduledPendingTasks();
                assertFalse(readsZstd(a) || writesZstd(a));
                ServerPlayer b = host.server.m_6846_().join("B", false);
                // One tick lets B's client end answer the offer, after which both ends write zstd.
                host.tick(1);
                assertTrue(writesZstd(channel(b)) && writesZstd(Connection.clientOf(b).connection().channel()));
                ByteBuf frame = send(b, data(2000));
                assertEquals(-1, frame.getInt(body(frame)));
                assertEquals(15, frame.getByte(body(frame) + 4));
                // The frame decodes with READ_ZSTD true back to the original 2000 bytes.
                assertArrayEquals(data(2000), decode(frame, true));
            } finally {
                api.set(null, null);
            }
        }
    }
}
