/*
 * Starts a host and checks that startup writes the server config, registers the commands, and
 * advertises the codec channel at version "1" to a joining client, which is counted as negotiated
 * after one tick.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlaza.network.CodecNegotiation;

import java.nio.file.Files;

import net.minecraftforge.network.NetworkHooks;

import org.junit.jupiter.api.Test;

class LanlaZaModTest {
    @Test
    void startRegistersConfigCommandsAndChannels() throws Exception {
        try (TestHost host = new TestHost()) {
            assertTrue(Files.exists(host.world.resolve("serverconfig/lanlaza-server.toml")));
            assertTrue(host.reply("opt find").contains("Lag Profiler"));
            assertTrue(host.reply("opt flightchunks").startsWith("Flight chunks OFF"));
            assertTrue(host.reply("eso bench report").contains("No completed benchmark"));
            var player = host.server.m_6846_().join("alex", false);
            assertEquals("1", NetworkHooks.getConnectionData(player.f_8906_.f_9742_).getChannels().get(CodecNegotiation.CHANNEL_ID));
            host.tick(1);
            assertTrue(host.reply("opt advanced").contains("negotiatedClients=1"));
        }
    }
}
