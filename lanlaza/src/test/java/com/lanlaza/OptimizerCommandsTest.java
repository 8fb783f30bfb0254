/*
 * Runs optimizer commands on a live host to check their bounds. Distances accept 2 to 32 and
 * random tick accepts non-negative integers, and rejected input leaves the settings unchanged. Mob
 * AI toggling affects only passive mobs, and the daylight and weather toggles set their game
 * rules, with weather off also clearing rain.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.Test;

class OptimizerCommandsTest {
    @Test
    void distancesAndRandomTickTakeBoundedIntegers() throws Exception {
        try (TestHost h = new TestHost()) {
            PlayerList pl = h.server.m_6846_();
            assertEquals("View Distance: 2", h.reply("opt dis 2"));
            assertEquals("Sim Distance: 32", h.reply("opt sim 32"));
            assertEquals("Random Tick: 0", h.reply("opt randomtick 0"));
            // Distances outside 2..32, non-integers, a negative or missing age, a malformed id and
            // a missing mobai argument must all fail parsing.
            for (String bad : List.of("opt dis 1", "opt dis 33", "opt sim 1", "opt sim 33", "opt dis x", "opt sim", "opt randomtick -1",
                    "opt randomtick 1.5", "opt Bad:Id setage 5", "opt diamond setage -1", "opt diamond setage x", "opt diamond setage", "opt mobai"))
                assertThrows(CommandSyntaxException.class, () -> h.run(bad), bad);
            // The rejected commands did not touch the values set just before: view 2, sim 32, and
            // 0 in the random tick rule.
            assertEquals(2, pl.m_11312_());
            assertEquals(32, pl.m_184213_());
            assertEquals(0, h.server.m_129900_().m_46215_(GameRules.f_46143_));
        }
    }

    @Test
    void mobAiTogglesPassiveMobsOnly() throws Exception {
        try (TestHost h = new TestHost()) {
            Mob cow = h.summon("minecraft:cow", 0.5, 64, 0.5), villager = h.summon("minecraft:villager", 20.5, 64, 0.5);
            Mob zombie = h.summon("minecraft:zombie", 40.5, 64, 0.5);
            // The cow and the villager are changed and the zombie is not; a second off counts 0
            // because both are already off.
            assertEquals("Passive Mob AI DISABLED. Affected 2", h.reply("opt mobai off"));
            assertTrue(cow.m_21525_() && villager.m_21525_() && !zombie.m_21525_());
            assertEquals("Passive Mob AI DISABLED. Affected 0", h.reply("opt mobai off"));
            assertEquals("Passive Mob AI ENABLED. Affected 2", h.reply("opt mobai on"));
            assertFalse(cow.m_21525_() || villager.m_21525_());
        }
    }

    @Test
    void daylightAndWeatherToggleRulesAndWeatherOffClearsSkies() throws Exception {
        try (TestHost h = new TestHost()) {
            GameRules rules = h.server.m_129900_();
            // Starts every level with rain so that weather off has something to clear.
            for (ServerLevel l : h.server.m_129785_()) l.m_8606_(0, 1000, true, false);
            h.run("opt daylight off");
            h.run("opt weather off");
            assertFalse(rules.m_46207_(GameRules.f_46140_) || rules.m_46207_(GameRules.f_46150_));
            for (ServerLevel l : h.server.m_129785_()) assertFalse(l.isRaining());
            h.run("opt weather on");
            // Weather on lets the cycle run again but does not bring rain back within one tick.
            h.tick(1);
            for (ServerLevel l : h.server.m_129785_()) assertFalse(l.isRaining());
            // f_46150_ follows the weather toggle and f_46140_ follows daylight, which is still
            // off here.
            assertTrue(rules.m_46207_(GameRules.f_46150_) && !rules.m_46207_(GameRules.f_46140_));
            h.run("opt daylight on");
            assertTrue(rules.m_46207_(GameRules.f_46140_));
        }
    }
}
