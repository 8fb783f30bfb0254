package com.lanlaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LanlaZaModTest {
    @Test
    void startRegistersConfigCommandsAndChannels() throws Exception {
        try (TestHost host = new TestHost()) {
            assertTrue(java.nio.file.Files.exists(host.world.resolve("serverconfig/lanlaza-server.toml")));
            assertTrue(host.reply("opt find").contains("Lag Profiler"));
            assertTrue(host.reply("opt flightchunks").startsWith("Flight chunks OFF"));
            assertTrue(host.reply("opt advanced").contains("Distance packets"));
            assertTrue(host.reply("eso bench report").contains("No completed benchmark"));
            assertEquals(3, host.run("opt moblim 3").size() + 2);
        }
    }
}
