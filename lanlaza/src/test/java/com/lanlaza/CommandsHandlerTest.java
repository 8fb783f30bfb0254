/*
 * Exercises the "opt" commands and the automatic loop on TestHost servers: TPS-band tuning, the
 * emergency protocol, age rules from config and from setage, the periodic loop, restore, clear and
 * find. Tick cost is set by a static ServerTickEvent listener that spins for spinNs at the start
 * of each tick. mspt adjusts spinNs until the server's reported average reaches a target. The mob
 * limit, the loop's tick counter and the age rules are static, so tests reset them first, through
 * host or AutoCleanupManager.clearRules.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.junit.jupiter.api.Test;

class CommandsHandlerTest {
    /**
     * Volatile so the listener reads the latest value that mspt writes.
     */
    private static volatile long spinNs;
    static { MinecraftForge.EVENT_BUS.register(CommandsHandlerTest.class); }

    /** Makes each server tick take spinNs longer, as a heavy world would. */
    @SubscribeEvent
    public static void slowTick(TickEvent.ServerTickEvent e) {
        // It spins only in the START phase, so each tick is lengthened once, not twice.
        for (long end = System.nanoTime() + spinNs; e.phase == TickEvent.Phase.START && System.nanoTime() < end; ) Thread.onSpinWait();
    }

    /** Ticks until the server's average tick time is about ms (its running average moves 20% a tick). */
    private static void mspt(TestHost h, double ms) {
        try {
            // It stops after 60 ticks or once the average is within 1 ms of the target.
            for (int i = 0; i < 60 && Math.abs(h.server.m_129903_() - ms) > 1; i++) {
                // With the average moving 20% toward each new tick, new = 0.8·avg + 0.2·tick, so
                // one tick of 5·ms − 4·avg lands on ms. Example: avg 10, target 53 gives 225 ms,
                // and 0.8·10 + 0.2·225 = 53. Math.max stops a negative spin when the average is
                // already above target, and 1e6 converts ms to ns.
                spinNs = (long) (Math.max(0, 5 * ms - 4 * h.server.m_129903_()) * 1e6);
                h.tick(1);
            }
        } finally {
            // Reset in finally so a failure cannot leave later ticks or tests slowed.
            spinNs = 0;
        }
    }

    /** The per-chunk mob limit is static and other tests lower it. */
    private static TestHost host() throws Exception { TestHost h = new TestHost(); h.run("opt moblim 40"); return h; }

    private static <T extends Entity> T add(Level level, EntityType<T> type, double x, double z) {
        T e = type.m_20615_(level);
        e.setPos(x, 64, z);
        level.addFreshEntity(e);
        return e;
    }

    private static ItemEntity drop(TestHost h, Item item) {
        ItemEntity e = new ItemEntity(h.overworld(), 0.5, 64, 0.5, new ItemStack(item));
        h.overworld().addFreshEntity(e);
        return e;
    }

    private static boolean rule(MinecraftServer s, GameRules.Key<GameRules.BooleanValue> key) { return s.m_129900_().m_46207_(key); }

    @Test
    void autoRunFollowsTpsBands() throws Exception {
        try (TestHost h = host()) {
            PlayerList pl = h.server.m_6846_();
            Mob zombie = h.summon("minecraft:zombie", 0.5, 64, 0.5);
            h.run("opt auto off");
            // Each row is a target mspt, the number expected in the report's parentheses and from
            // both player-list getters, and the expected RandomTick value, also read from the game
            // rule. Example: 53 mspt is about 18.9 TPS and expects 8 and 3, while 92 mspt, about
            // 10.9 TPS, expects 3 and 0.
            for (int[] band : new int[][] {{53, 8, 3}, {59, 8, 2}, {67, 5, 1}, {77, 3, 1}, {92, 3, 0}}) {
                mspt(h, band[0]);
                String report = h.reply("opt auto run");
                assertTrue(report.contains("(" + band[1] + ")\n- RandomTick: " + band[2]), report);
                assertEquals(band[1], pl.m_11312_());
                assertEquals(band[1], pl.m_184213_());
                assertEquals(band[2], h.server.m_129900_().m_46215_(GameRules.f_46143_));
            }
            // These bands neither remove the zombie nor turn off the f_46140_ rule.
            assertTrue(zombie.m_6084_() && rule(h.server, GameRules.f_46140_));
        }
    }

    @Test
    void autoOnBelowTenTpsRunsEmergencyProtocol() throws Exception {
        try (TestHost h = host()) {
            Mob zombie = h.summon("minecraft:zombie", 0.5, 64, 0.5), named = h.summon("minecraft:zombie", 3.5, 64, 0.5);
            Mob cow = h.summon("minecraft:cow", 6.5, 64, 0.5);
            named.setCustomName("Bob");
            h.run("opt auto off");
            // 125 mspt is 8 TPS, below the ten TPS that triggers the emergency protocol.
            mspt(h, 125);
            String report = h.reply("opt auto on");
            // Only the unnamed zombie counts as cleared; the named one survives. The band label is
            // "EMERGENCY (2)" with RandomTick 0.
            assertTrue(report.contains("ENABLED") && report.contains("EMERGENCY PROTOCOL") && report.contains("Cleared 1 hostiles")
                    && report.contains("EMERGENCY (2)\n- RandomTick: 0"), report);
            assertFalse(zombie.m_6084_() || named.m_21525_() || rule(h.server, GameRules.f_46140_) || rule(h.server, GameRules.f_46150_));
            assertTrue(named.m_6084_() && cow.m_21525_());
            assertEquals(2, h.server.m_6846_().m_184213_());
            // Returning to 53 mspt and running again switches both rules back on and flips the
            // cow's m_21525_ back to false.
            mspt(h, 53);
            h.run("opt auto run");
            assertTrue(!cow.m_21525_() && rule(h.server, GameRules.f_46140_) && rule(h.server, GameRules.f_46150_));
        }
    }

    @Test
    void autoRunReadsAgeRulesFromConfigAndMergesXpPerChunk() throws Exception {
        AutoCleanupManager.clearRules();
        // Of these entries only the diamond one shows an effect: sand, given two numbers, keeps
        // the 6000 lifespan.
        try (TestHost h = new TestHost(Files.createTempDirectory("lanlaza-world"), "[OptimizationSettings]\nentityAgeLimits = "
                + "[\"minecraft:dirt x\", \"minecraft:sand 5 6\", \"minecraft:diamond 40\"]\n")) {
            ExperienceOrb[] orbs = new ExperienceOrb[4];
            double[] xs = {1.5, 7.5, 13.5, 20.5};
            // The orbs hold 3, 5, 7 and 9. x 1.5, 7.5 and 13.5 fall in chunk 0 and 20.5 in chunk
            // 1, so the first orb absorbs the next two (3+5+7 = 15) and the last stays at 9.
            for (int i = 0; i < 4; i++) h.overworld().addFreshEntity(orbs[i] = new ExperienceOrb(h.overworld(), xs[i], 64, 1.5, 3 + 2 * i));
            h.run("opt auto run");
            assertEquals(40, drop(h, Items.DIAMOND).lifespan);
            assertEquals(6000, drop(h, Items.SAND).lifespan);
            assertEquals(15, orbs[0].f_20770_);
            assertFalse(orbs[1].m_6084_() || orbs[2].m_6084_());
            assertTrue(orbs[3].m_6084_() && orbs[3].f_20770_ == 9);
        }
    }

    @Test
    void loopRunsEveryFortyEndTicksAndFreezesIdleVillagers() throws Exception {
        try (TestHost h = host()) {
            PlayerList pl = h.server.m_6846_();
            h.run("opt dis 12");
            // The loop's static counter means the first run can come at any tick, so this waits
            // for the setting to change from 12, which aligns the next 40-tick run.
            for (int i = 0; i < 40 && pl.m_11312_() == 12; i++) h.tick(1); // the tick counter is static: meet a run first
            // One villager is placed at y 30 and the other at y 300. After a loop run only the
            // first has m_21525_ set.
            Mob idle = h.summon("minecraft:villager", 0.5, 30, 0.5), falling = h.summon("minecraft:villager", 8.5, 300, 8.5);
            h.run("opt dis 12");
            // Nothing changes after 39 ticks; the 40th tick runs the loop and the value drops from
            // 12 to 8.
            h.tick(39);
            assertFalse(pl.m_11312_() != 12 || idle.m_21525_());
            h.tick(1);
            assertEquals(8, pl.m_11312_());
            assertTrue(idle.m_21525_() && !falling.m_21525_());
            // Interacting with the villager clears its flag, and it stays cleared through the next
            // loop run.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(pl.join("p", true), idle));
            assertFalse(idle.m_21525_());
            h.tick(40);
            assertFalse(idle.m_21525_());
            // With auto off, two more loop periods leave the value at 12.
            h.run("opt auto off");
            h.run("opt dis 12");
            h.tick(80);
            assertEquals(12, pl.m_11312_());
        }
    }

    @Test
    void restoreReturnsToCapturedSettingsAndStopsAuto() throws Exception {
        MinecraftServer s = new MinecraftServer(Files.createTempDirectory("lanlaza-world"));
        PlayerList pl = s.m_6846_();
        pl.m_11217_(12); // as server.properties sets them before the server starts
        pl.m_184211_(6);
        s.startServer();
        try {
            Mob cow = add(s.m_129783_(), EntityType.COW, 0.5, 0.5);
            // The commands change several settings and then restore them. The restore returns the
            // values captured at start, 6 and 3, re-enables both rules and clears the cow's flag.
            for (String c : List.of("opt dis 4", "opt sim 20", "opt randomtick 9", "opt daylight off", "opt weather off", "opt mobai off", "opt restore"))
                s.getCommands().execute(c, s.createCommandSourceStack());
            assertTrue(s.replies().get(s.replies().size() - 1).contains("RESTORED"));
            assertEquals(6, pl.m_184213_());
            assertEquals(3, s.m_129900_().m_46215_(GameRules.f_46143_));
            assertTrue(rule(s, GameRules.f_46140_) && rule(s, GameRules.f_46150_) && !cow.m_21525_());
            // 80 ticks span two 40-tick loop periods, and 12 stays unchanged, which shows the
            // restore also stopped auto.
            for (int i = 0; i < 80; i++) s.tickServer();
            assertEquals(12, pl.m_11312_());
        } finally {
            s.stopServer();
        }
    }

    @Test
    void clearRemovesUnnamedMonstersInAllLevels() throws Exception {
        try (TestHost h = host()) {
            Mob zombie = h.summon("minecraft:zombie", 0.5, 64, 0.5), named = h.summon("minecraft:zombie", 3.5, 64, 0.5);
            // The skeleton is in a second level, so the count of 2 shows clear covers every level,
            // while the named zombie and the cow are kept.
            Mob cow = h.summon("minecraft:cow", 6.5, 64, 0.5), skeleton = add(h.server.getLevel(Level.f_46429_), EntityType.SKELETON, 0.5, 0.5);
            named.setCustomName("Bob");
            assertEquals("Cleared 2 unnamed hostile mobs.", h.reply("opt clear"));
            assertFalse(zombie.m_6084_() || skeleton.m_6084_());
            assertTrue(named.m_6084_() && cow.m_6084_());
        }
    }

    @Test
    void findRanksChunksPerLevelAndTypes() throws Exception {
        try (TestHost h = host()) {
            // With nothing summoned, both sections report that they found nothing.
            String empty = h.reply("opt find");
            assertTrue(empty.contains("No loaded chunks found.") && empty.contains("No entities found."), empty);
            // Four cows at x 1.5 to 10.5, plus the wolf and the item, put 6 entities in overworld
            // chunk [0, 0]. The three skeletons at x 1.5, 5.5 and 9.5 give the nether's [0, 0] 3.
            // Both zombies at x 33.5 and 40.5 fall in [2, 1], and the lone villager in [5, 5]
            // ranks fourth.
            for (int i = 0; i < 4; i++) h.summon("minecraft:cow", 1.5 + 3 * i, 64, 0.5);
            h.summon("minecraft:wolf", 0.5, 64, 8.5);
            h.summon("minecraft:item", 5.5, 64, 8.5);
            for (int i = 0; i < 3; i++) add(h.server.getLevel(Level.f_46429_), EntityType.SKELETON, 1.5 + 4 * i, 0.5);
            h.summon("minecraft:zombie", 33.5, 64, 16.5);
            h.summon("minecraft:zombie", 40.5, 64, 20.5);
            h.summon("minecraft:villager", 80.5, 64, 80.5);
            String r = h.reply("opt find");
            for (String s : List.of("1.§r Dim: §bminecraft:overworld§r, Chunk: §a[0, 0]§r (Block: §7~ 0, 0§r) -> §e6 ",
                    "2.§r Dim: §bminecraft:the_nether§r, Chunk: §a[0, 0]§r (Block: §7~ 0, 0§r) -> §e3 ",
                    "3.§r Dim: §bminecraft:overworld§r, Chunk: §a[2, 1]§r (Block: §7~ 32, 16§r) -> §e2 ",
                    "1.§r minecraft:cow -> §e4", "2.§r minecraft:skeleton -> §e3", "3.§r minecraft:zombie -> §e2", "5.§r minecraft:"))
                assertTrue(r.contains(s), s);
            // Only three chunks are listed, so no fourth chunk line appears. Types stop at five:
            // cow, skeleton and zombie, then two of the three single-entity types.
            assertFalse(r.contains("4.§r Dim") || r.contains("6.§r"), r);
        }
    }

    @Test
    void setAgeRulesApplyToJoiningItems() throws Exception {
        AutoCleanupManager.clearRules();
        try (TestHost h = host()) {
            h.run("opt minecraft:item setage 300");
            // A bare "diamond" is expanded to minecraft:diamond in the reply.
            assertEquals("✅ Set lifespan for [minecraft:diamond] to 50 ticks.", h.reply("opt diamond setage 50"));
            // The minecraft:item rule of 300 reaches stone. A setage of 0 leaves the gold nugget
            // at the default 6000.
            h.run("opt minecraft:gold_nugget setage 0");
            ItemEntity diamond = drop(h, Items.DIAMOND);
            assertEquals(300, drop(h, Items.STONE).lifespan);
            assertEquals(6000, drop(h, Items.GOLD_NUGGET).lifespan);
            // A 50-tick lifespan keeps the diamond through 49 ticks and removes it on the 50th.
            h.tick(49);
            assertTrue(diamond.m_6084_());
            h.tick(1);
            assertFalse(diamond.m_6084_());
        } finally {
            // The rules are static, so they are cleared even if an assertion fails.
            AutoCleanupManager.clearRules();
        }
    }
}
