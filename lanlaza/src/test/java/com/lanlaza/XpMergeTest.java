/*
 * Tests the mod's experience-orb merging. The opt xp command switches
 * AutoCleanupManager.enableXpMerge; turning it on folds orbs already in the level together, and an
 * orb added afterwards is absorbed instead of entering the entity list. canMerge and merge,
 * reached by reflection on ExperienceOrb, are checked for distance, equal value, zero value and
 * count overflow.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class XpMergeTest {
    @AfterEach
    void reset() { AutoCleanupManager.enableXpMerge = true; }

    private static ExperienceOrb orb(ServerLevel l, double x, double y, int value) {
        ExperienceOrb o = new ExperienceOrb(l, x, y, 0.5, value);
        if (l != null) l.addFreshEntity(o);
        return o;
    }

    private static Object call(String name, Object self, Object... args) throws Exception {
        // The overload is picked by argument count: one argument means (ExperienceOrb), three mean
        // (ExperienceOrb, int, int), and self is null for the static form.
        Class<?>[] types = args.length == 1 ? new Class<?>[] {ExperienceOrb.class} : new Class<?>[] {ExperienceOrb.class, int.class, int.class};
        Method m = ExperienceOrb.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(self, args);
    }

    private static void count(ExperienceOrb o, int n) throws Exception {
        Field f = ExperienceOrb.class.getDeclaredField("f_147072_");
        f.setAccessible(true);
        f.setInt(o, n);
    }

    @Test
    void xpCommandAndMergeOnJoin() throws Exception {
        try (TestHost h = new TestHost()) {
            ServerLevel l = h.overworld();
            h.run("opt xp off");
            ExperienceOrb first = orb(l, 0.5, 64, 3), second = orb(l, 1.5, 64, 4);
            assertEquals(2, h.count("minecraft:experience_orb"));
            h.run("opt xp on");
            // Enabling merges the existing pair, so first's f_20770_ becomes 3 + 4.
            assertEquals(7, first.f_20770_);
            ExperienceOrb joining = orb(l, 2.5, 64, 5);
            assertFalse(l.entityList().contains(joining));
            assertTrue(second.m_213877_() && joining.m_213877_());
            assertEquals(12, first.f_20770_);
            assertEquals(1, h.count("minecraft:experience_orb"));
        }
    }

    @Test
    void orbMergeRules() throws Exception {
        ExperienceOrb a = orb(null, 0, 64, 5);
        assertEquals(true, call("canMerge", a, orb(null, 1, 64, 5)));
        assertEquals(true, call("canMerge", a, orb(null, 0, 64.5, 5)));
        // The limits shown are that an x gap of 1 merges but 1.01 does not, and a y gap of 0.5
        // merges but 0.6 does not.
        assertEquals(false, call("canMerge", a, orb(null, 1.01, 64, 5)));
        assertEquals(false, call("canMerge", a, orb(null, 0, 64.6, 5)));
        assertEquals(false, call("canMerge", a, orb(null, 0.5, 64, 6)));
        assertEquals(false, call("canMerge", orb(null, 0, 64, 0), orb(null, 0.5, 64, 0)));
        ExperienceOrb big = orb(null, 0.5, 64, 5);
        // a's count of 1 plus Integer.MAX_VALUE - 1 just fits; once a's count becomes 2 the sum
        // would overflow, so canMerge refuses.
        count(big, Integer.MAX_VALUE - 1);
        assertEquals(true, call("canMerge", a, big));
        count(a, 2);
        assertEquals(false, call("canMerge", a, big));
        // A refused merge changes nothing: a keeps count 2 and big is not marked by m_213877_().
        call("merge", a, big);
        assertEquals(2, a.getCount());
        assertFalse(big.m_213877_());
        call("merge", a, orb(null, 0.5, 64, 6));
        assertEquals(2, a.getCount());
        call("merge", a, orb(null, 0.5, 64, 5));
        assertEquals(3, a.getCount());
        assertEquals(true, call("canMerge", null, a, a.m_19879_(), 5));
        count(a, Integer.MAX_VALUE);
        assertEquals(false, call("canMerge", null, a, a.m_19879_(), 5));
    }
}
