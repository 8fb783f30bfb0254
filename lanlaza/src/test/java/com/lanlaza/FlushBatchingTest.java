/*
 * Checks the bounded flush handler in a live pipeline and on its own. When enabled, it is
 * installed once, just before packet_handler, and skipped on a pipeline that already has a
 * FlushConsolidationHandler. On its own it holds batchable flushes until a message count or a
 * delay is reached, while other messages flush at once.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.*;

import com.lanlaza.network.BoundedFlushHandler;
import com.lanlaza.network.NetworkTuning;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.flush.FlushConsolidationHandler;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class FlushBatchingTest {
    @Test
    void installedOnceBeforePacketHandlerUnlessConsolidatedAndOwnMotionIsUrgent() throws Exception {
        try (TestHost host = new TestHost(Files.createTempDirectory("lanlaza-fb"), "[NetworkSettings]\nflushBatching = true\n")) {
            ServerPlayer a = host.server.m_6846_().join("A", true), b = host.server.m_6846_().join("B", true);
            EmbeddedChannel ch = (EmbeddedChannel) a.f_8906_.f_9742_.channel();
            // B's pipeline already consolidates flushes, so no second flush handler may be added
            // there.
            ChannelPipeline other = b.f_8906_.f_9742_.channel().pipeline().addFirst(new FlushConsolidationHandler());
            // Posting the login event again checks that a repeat install still leaves exactly one
            // handler.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(a));
            host.tick(1);
            List<String> names = ch.pipeline().names();
            assertEquals(names.indexOf("packet_handler") - 1, names.indexOf(NetworkTuning.FLUSH_HANDLER));
            assertEquals(1, ch.pipeline().toMap().values().stream().filter(BoundedFlushHandler.class::isInstance).count());
            assertNull(other.get(NetworkTuning.FLUSH_HANDLER));
            // A motion packet for another player's entity is batchable, so the flush is held and
            // nothing is readable yet.
            ch.writeAndFlush(new ClientboundSetEntityMotionPacket(b));
            assertNull(ch.readOutbound());
            // A's own motion packet is urgent, so it flushes itself and the held packet together.
            ch.writeAndFlush(new ClientboundSetEntityMotionPacket(a));
            assertEquals(2, ch.outboundMessages().size());
        }
    }

    @Test
    void holdsBatchableFlushesUntilTheLimitOrTheDelay() {
        // Held messages batch up to 3, or for 20 ms; freezing time makes the delay move only when
        // the test advances it.
        EmbeddedChannel ch = new EmbeddedChannel(new BoundedFlushHandler("held"::equals, 3, 20));
        ch.freezeTime();
        for (int i = 1; i <= 3; i++) {
            ch.writeAndFlush("held");
            assertEquals(i < 3 ? 0 : 3, ch.outboundMessages().size());
        }
        // The fourth held message starts a new batch, which is released only once the full 20 ms
        // have passed.
        ch.writeAndFlush("held");
        ch.advanceTimeBy(19, TimeUnit.MILLISECONDS);
        ch.runScheduledPendingTasks();
        assertEquals(3, ch.outboundMessages().size());
        ch.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        ch.runScheduledPendingTasks();
        assertEquals(4, ch.outboundMessages().size());
        // A message that fails the predicate flushes at once.
        ch.writeAndFlush("urgent");
        assertEquals(5, ch.outboundMessages().size());
        // A zero count or a zero delay is rejected in the constructor.
        assertThrows(IllegalArgumentException.class, () -> new BoundedFlushHandler(m -> true, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> new BoundedFlushHandler(m -> true, 1, 0));
    }
}
