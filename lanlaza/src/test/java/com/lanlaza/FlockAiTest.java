/*
 * Runs the same chase with flock AI on and off and compares the nine zombies' path node x values
 * and the FlockAi counters. With it on, some zombies copy a leader's path or get a short straight
 * tail; with it off, every counter stays 0.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Map;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.pathfinder.Path;
import org.junit.jupiter.api.Test;

class FlockAiTest {
    String advanced;
    Map<String, Object> counts;

    /** Nine zombies in a row 8..16 blocks from the player chase it for three ticks; returns their paths. */
    String[] chase(boolean on) throws Exception {
        // Each run uses a fresh temporary world whose config sets flockAi, so the two runs share
        // no state.
        try (TestHost h = new TestHost(Files.createTempDirectory("flock"), "[AiSettings]\nflockAi = " + on + "\n")) {
            h.run("opt auto off");
            h.tick(1);
            h.server.m_6846_().join("p", true);
            Zombie[] z = new Zombie[9];
            for (int i = 0; i < 9; i++) z[i] = h.summon("minecraft:zombie", 8.5 + i, 64, 0.5);
            h.summon("minecraft:zombie", 3.5, 64, 0.5); // within 4 blocks: never ranked
            // Three ticks give every zombie time to request a path before the counters and paths
            // are read.
            h.tick(3);
            advanced = h.reply("opt advanced");
            counts = FlockAi.snapshot();
            String[] paths = new String[9];
            for (int i = 0; i < 9; i++) {
                Path p = z[i].m_21573_().m_26570_();
                paths[i] = "";
                // Builds a string such as "8 7 6 " from the x of each node in the zombie's current
                // path.
                for (int n = 0; n < p.m_77398_(); n++) paths[i] += p.m_77375_(n).m_77288_().m_123341_() + " ";
            }
            return paths;
        }
    }

    @Test
    void laterRanksCopyLeaderPathsOrWalkStraightOnlyWithFlockOn() throws Exception {
        String[] p = chase(true);
        // All nine zombies are counted: two copied paths, one tail path and six vanilla requests.
        assertEquals(Map.of("sharedPathsSinceStart", 2L, "tailPathsSinceStart", 1L, "vanillaRequestsSinceStart", 6L), counts);
        assertTrue(advanced.contains("Flock enabled=true: " + counts), advanced);
        assertEquals("8 7 6 5 4 3 2 1 ", p[1]);
        // Zombies 3 and 4 repeat the paths of 1 and 2 node for node, which shows copied leader
        // paths.
        assertEquals(p[1], p[3]);
        assertEquals(p[2], p[4]);
        assertEquals("12 11 10 9 8 7 6 5 4 3 2 1 ", p[5]);
        // The last zombie's path stops at x 9 rather than running to the player, unlike the full
        // path it gets with flock off.
        assertEquals("15 14 13 12 11 10 9 ", p[8]);

        p = chase(false);
        assertEquals(Map.of("sharedPathsSinceStart", 0L, "tailPathsSinceStart", 0L, "vanillaRequestsSinceStart", 0L), counts);
        assertEquals("10 9 8 7 6 5 4 3 2 1 ", p[3]);
        assertTrue(p[8].startsWith("15 14 13 12 11 10 9 8 7 6 5 4 3 2 1"));
    }
}
