/*
 * Checks how TimeEventData keeps overworld day time in lanlaza-server-data/EasyServerOPTData.json.
 * A world left empty for five minutes gets its saved day time back on restart, while four minutes
 * does not. A bare dimension-to-tick map is still read. An empty or broken file leaves the tick
 * already held unchanged.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class TimeEventDataTest {
    private static Path file(Path world) { return world.resolve("lanlaza-server-data/EasyServerOPTData.json"); }

    private static void write(Path world, String json) throws Exception {
        Files.createDirectories(file(world).getParent());
        Files.writeString(file(world), json);
    }

    private static long dayTime(TestHost h) { return h.overworld().getDayTime(); }

    /** Runs 100 ticks with a player on, leaves, and restarts with the saved file's timestamp moved back by ageMs. */
    private static TestHost emptyThenRestart(long ageMs) throws Exception {
        TestHost first = new TestHost();
        // The file is read only after the first server is closed, so anything written on leaving
        // or stopping is in it.
        try (first) {
            first.server.m_6846_().join("a", true);
            first.tick(100);
            first.server.m_6846_().leave("a");
        }
        String json = Files.readString(file(first.world));
        assertTrue(json.contains("\"minecraft:overworld\": 100"), json);
        // (?s) lets .* cross newlines; if the key is missing, the whole text comes back and
        // parseLong throws.
        long saved = Long.parseLong(json.replaceAll("(?s).*\"lastEmptyTimestamp\": (\\d+).*", "$1"));
        assertTrue(System.currentTimeMillis() - saved < 60_000);
        // Ages the stamp by ageMs; e.g. saved 1000000 and ageMs 300000 write 700000, and every
        // copy of those digits in the file is replaced.
        write(first.world, json.replace(String.valueOf(saved), String.valueOf(saved - ageMs)));
        TestHost again = new TestHost(first.world, null);
        // The seven ticks run before anyone joins are the day time that stays when nothing is
        // restored.
        again.tick(7);
        return again;
    }

    @Test
    void dayTimeRestoredAfterFiveEmptyMinutes() throws Exception {
        try (TestHost h = emptyThenRestart(300_000)) {
            h.server.m_6846_().join("a", true);
            assertEquals(100, dayTime(h));
        }
        try (TestHost h = emptyThenRestart(240_000)) {
            h.server.m_6846_().join("a", true);
            assertEquals(7, dayTime(h));
        }
    }

    @Test
    void legacyMapOnlyLayoutIsRead() throws Exception {
        Path world = Files.createTempDirectory("lanlaza-world");
        write(world, "{\"minecraft:overworld\": 1234}");
        try (TestHost h = new TestHost(world, null)) {
            assertEquals(1234, TimeEventData.getLastTick(h.overworld()));
        }
    }

    @Test
    void emptyOrCorruptFileKeepsData() throws Exception {
        try (TestHost h = new TestHost()) {
            TimeEventData.setLastTick(h.overworld(), 4321);
            for (String json : new String[] {"", "{\"dimensionTicks\": [oops"}) {
                write(h.world, json);
                assertDoesNotThrow(() -> TimeEventData.load(h.overworld()));
                assertEquals(4321, TimeEventData.getLastTick(h.overworld()));
            }
        }
    }
}
