/*
 * Checks the AI throttle driven by a temporary config that lists zombies and villagers, with near
 * distance 8, far distance 16 and an interval of 20 ticks. Each test summons a mob with its own
 * stroll and look goals. It moves a player and sets the time, then reads which stroll checks, path
 * requests and look checks get through. runs packs four results into one string, so a single
 * assertion shows the pattern of a whole window.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.level.pathfinder.Path;
import org.junit.jupiter.api.Test;

class AiThrottleTest {
    static TestHost host(boolean on) throws Exception {
        // Only the throttle flag varies between hosts; the distances and interval are the values
        // the time and position assertions below are built on.
        TestHost h = new TestHost(Files.createTempDirectory("ai"), "[AiSettings]\naiThrottle = " + on
                + "\naiTypes = [\"minecraft:zombie\", \"minecraft:villager\"]\naiNearDistance = 8\naiFarDistance = 16\naiInterval = 20\n");
        h.run("opt auto off");
        h.tick(1);
        return h;
    }

    record Mob(PathfinderMob m, RandomStrollGoal stroll, RandomLookAroundGoal look) {
        // Stroll with interval 1 always wants to walk, so canUse shows only the throttle.
        String runs() {
            // Each pair asks twice in a row, once for stroll and once for paths to two different
            // targets. Inside a throttled window only the first of each pair passes, which gives
            // "truefalsetruefalse".
            return "" + stroll.canUse() + stroll.canUse() + (m.m_21573_().createPath(new BlockPos(5, 64, 0), 1) != null)
                    + (m.m_21573_().createPath(new BlockPos(0, 64, 5), 1) != null);
        }

        // Seed 5120 makes the first vanilla look check succeed, so each check let through counts one.
        int looks() {
            // The seed is reset on every call so counts from separate calls are comparable. A
            // throttled mob gives 1 out of 1000, a free one more than 1.
            m.getRandom().setSeed(5120);
            int n = 0;
            for (int i = 0; i < 1000; i++) if (look.canUse()) n++;
            return n;
        }
    }

    static Mob mob(TestHost h, String id) {
        PathfinderMob m = h.summon(id, 0.5, 64, 0.5);
        m.m_6853_(true);
        return new Mob(m, new RandomStrollGoal(m, 1, 1), new RandomLookAroundGoal(m));
    }

    /**
     * The throttle windows follow this value. At 100 a window opens with one allowed check, at 119
     * the same window still denies everything, and at 120 (100 + interval 20) the next window
     * opens.
     */
    static void time(TestHost h, long t) { h.server.m_129910_().m_5996_().m_6253_(t); }

    @Test
    void idleFarMobIsLimitedToOneCheckPerIntervalUntilPlayerComesNear() throws Exception {
        try (TestHost h = host(true)) {
            Mob z = mob(h, "minecraft:zombie");
            ServerPlayer p = h.server.m_6846_().join("p", true);
            // The player is 12 blocks away, between near 8 and far 16. A mob not yet throttled
            // runs freely here, while below an already throttled one stays throttled at the same
            // distance, so this band keeps the current state.
            p.moveTo(12.5, 64, 0.5);
            assertEquals("truetruetruetrue", z.runs());
            p.moveTo(20.5, 64, 0.5); // beyond far: one check per 20 ticks
            time(h, 100);
            assertEquals("truefalsetruefalse", z.runs());
            assertEquals(1, z.looks());
            time(h, 119);
            assertEquals("falsefalsefalsefalse", z.runs());
            assertEquals(0, z.looks());
            time(h, 120);
            assertEquals("truefalsetruefalse", z.runs());
            p.moveTo(12.5, 64, 0.5); // inside far but not near: still throttled
            time(h, 140);
            assertEquals("truefalsetruefalse", z.runs());
            assertEquals(1, z.looks());
            // trigger makes the next stroll check pass even inside a throttled window.
            z.stroll.trigger();
            assertTrue(z.stroll.canUse());
            p.moveTo(6.5, 64, 0.5); // within near: resumes, and a new throttle starts with a check
            assertEquals("truetruetruetrue", z.runs());
            assertTrue(z.looks() > 1);
            p.moveTo(20.5, 64, 0.5);
            // Time is still 140, yet the first check of each pair passes again, because moving out
            // after resuming starts a fresh throttle.
            assertEquals("truefalsetruefalse", z.runs());
            assertEquals(1, z.looks());
            time(h, 160); // within the window a path still leading to the target is kept
            var nav = z.m.m_21573_();
            Path path = nav.createPath(new BlockPos(5, 64, 0), 1);
            nav.moveTo(path, 1);
            assertSame(path, nav.createPath(new BlockPos(5, 64, 0), 1));
            p.moveTo(12.5, 64, 0.5);
            // Naming the mob exempts it at once, and the exemption also clears its earlier
            // far-distance state.
            z.m.setCustomName("x");
            assertEquals("truetruetruetrue", z.runs());
            z.m.setCustomName(null); // the exemption dropped the distant verdict: far distance again
            assertEquals("truetruetruetrue", z.runs());
        }
    }

    @Test
    void exemptMobsRunUnchanged() throws Exception {
        try (TestHost h = host(true)) {
            Mob named = mob(h, "minecraft:zombie");
            named.m.setCustomName("Bob");
            // A named zombie, a cow that the config does not list, and a listed villager all pass
            // every check. With the throttle off, an unnamed zombie does too.
            for (Mob m : new Mob[] {named, mob(h, "minecraft:cow"), mob(h, "minecraft:villager")}) {
                assertEquals("truetruetruetrue", m.runs());
                assertTrue(m.looks() > 1);
            }
        }
        try (TestHost h = host(false)) {
            assertEquals("truetruetruetrue", mob(h, "minecraft:zombie").runs());
        }
    }
}
