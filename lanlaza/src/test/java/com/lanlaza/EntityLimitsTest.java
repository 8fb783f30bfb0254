/*
 * Runs live server scenarios through `opt moblim` and `opt entitylim` to check that mobs over a
 * per-chunk limit are refused when they join a level. Projectiles over a per-owner quota are
 * trimmed, with dispensed arrows charged to whoever placed the dispenser. Dispenser owners are
 * tracked in saved data across breaking, explosions and a restart. Mob-shot arrows vanish when
 * they hit blocks.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.*;

import com.lanlaza.data.BlockOwnerSavedData;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EntityLimitsTest {
    @AfterEach
    void reset() { AutoCleanupManager.mobLimitPerChunk = 40; ProjectileLimitManager.baseEntityLimit = 40; }

    /**
     * The owner is set before addFreshEntity because the limits are applied when the entity joins
     * the level, and a null name leaves the entity unnamed.
     */
    private static <T extends Entity> T add(EntityType<T> type, ServerLevel l, Entity owner, double x, double y, double z, String name) {
        T e = type.m_20615_(l);
        if (e instanceof Projectile p) p.setOwner(owner);
        e.setCustomName(name);
        e.setPos(x, y, z);
        l.addFreshEntity(e);
        return e;
    }

    private static AbstractArrow arrow(ServerLevel l, Entity owner, double x, double z) { return add(EntityType.ARROW, l, owner, x, 66, z, null); }

    private static Map<BlockPos, UUID> owners(TestHost h) { return BlockOwnerSavedData.get(h.overworld()).getBlockOwners(); }

    private static void dispenser(ServerLevel l, BlockPos pos, Player by) {
        // Places a dispenser facing east with `by` as the placer, which is how the owner map
        // learns the UUID.
        l.placeBlock(pos, Blocks.f_50061_.m_49966_().m_61124_(DispenserBlock.f_52659_, Direction.EAST), by);
    }

    @Test
    void mobLimitPerChunkOnJoin() throws Exception {
        try (TestHost h = new TestHost()) {
            h.run("opt moblim 2");
            ServerLevel l = h.overworld();
            // With a limit of 2, the first two zombies in chunk (0,0) fit and the third at (6,6)
            // is refused. It fails m_6084_ and cannot be found by id.
            add(EntityType.f_20501_, l, null, 2, 64, 2, null);
            add(EntityType.f_20501_, l, null, 4, 64, 4, null);
            Zombie over = add(EntityType.f_20501_, l, null, 6, 64, 6, null);
            assertFalse(over.m_6084_());
            assertNull(l.m_6815_(over.m_19879_()));
            // A named zombie in the same full chunk is still added, and one at (-8,-8) lands in
            // another chunk, which gives 2 + 1 + 1 = 4 zombies.
            assertNotNull(l.m_6815_(add(EntityType.f_20501_, l, null, 8, 64, 8, "Bob").m_19879_()));
            assertTrue(add(EntityType.f_20501_, l, null, -8, 64, -8, null).m_6084_());
            assertEquals(4, h.count("minecraft:zombie"));
        }
    }

    @Test
    void projectileQuotaPerOwnerAndDispenser() throws Exception {
        try (TestHost h = new TestHost()) {
            ServerLevel l = h.overworld();
            Player p = h.server.m_6846_().join("p", true);
            h.run("opt entitylim 2");
            AbstractArrow a1 = arrow(l, p, 10, 10), a2 = arrow(l, p, 11, 10), a3 = arrow(l, p, 12, 10);
            // With a quota of 2, the third arrow from p makes the oldest one, a1, satisfy
            // m_213877_ while the two newer ones stay.
            assertTrue(a1.m_213877_() && a2.m_6084_() && a3.m_6084_());
            // Zero is rejected, and the limit stays at the 2 set before.
            assertThrows(CommandSyntaxException.class, () -> h.run("opt entitylim 0"));
            assertEquals(2, ProjectileLimitManager.baseEntityLimit);
            h.run("opt entitylim 1");
            dispenser(l, new BlockPos(5, 64, 5), p);
            // The ownerless arrow spawns in the block east of the dispenser, so it counts against
            // the placer p. With the quota now 1, p's older arrows a2 and a3 are trimmed and this
            // one stays.
            AbstractArrow fromDispenser = add(EntityType.ARROW, l, null, 6.5, 64.5, 5.5, null);
            assertTrue(a2.m_213877_() && a3.m_213877_() && fromDispenser.m_6084_());
            Projectile trident = add(EntityType.TRIDENT, l, p, 13, 66, 10, null), named = add(EntityType.ARROW, l, p, 15, 66, 10, "n");
            // The trident and the named arrow are added after the quota is already full, yet
            // nothing is trimmed, so they are left out of the quota.
            assertTrue(trident.m_6084_() && named.m_6084_() && fromDispenser.m_6084_());
        }
    }

    @Test
    void dispenserOwnersFollowBlocksAndSurviveRestart() throws Exception {
        TestHost h = new TestHost();
        UUID id;
        BlockPos placed = new BlockPos(1, 64, 1), broken = new BlockPos(3, 64, 1), blown = new BlockPos(5, 64, 1);
        // The host is declared outside the try so its world folder can be reopened after close.
        try (h) {
            ServerLevel l = h.overworld();
            Player p = h.server.m_6846_().join("p", true);
            id = p.m_20148_();
            for (BlockPos pos : new BlockPos[] {placed, broken, blown}) dispenser(l, pos, p);
            assertEquals(id, owners(h).get(broken));
            // Breaking the block removes its entry at once.
            l.destroyBlock(broken, p);
            assertFalse(owners(h).containsKey(broken));
            // The explosion removes the entry only after the next tick, not inside the explode
            // call.
            l.explode(5.5, 64.5, 1.5, 0.5F);
            assertTrue(owners(h).containsKey(blown));
            h.tick(1);
            assertFalse(owners(h).containsKey(blown));
        }
        // Reopening the same world folder with no config must load exactly the one dispenser that
        // was never removed.
        try (TestHost again = new TestHost(h.world, null)) {
            assertEquals(Map.of(placed, id), owners(again));
        }
    }

    @Test
    void mobArrowsRemovedOnBlockImpact() throws Exception {
        try (TestHost h = new TestHost()) {
            ServerLevel l = h.overworld();
            Player p = h.server.m_6846_().join("p", true);
            Entity skeleton = h.summon("minecraft:skeleton", 30, 64, 30);
            AbstractArrow mob = arrow(l, skeleton, 10, 10), player = arrow(l, p, 12, 10), pickup = arrow(l, skeleton, 14, 10);
            // Arrows that can be picked up are exempt, as are named arrows, tridents and arrows
            // shot by players.
            pickup.f_36705_ = AbstractArrow.Pickup.ALLOWED;
            Projectile named = add(EntityType.ARROW, l, skeleton, 16, 66, 10, "n"), trident = add(EntityType.TRIDENT, l, skeleton, 18, 66, 10, null);
            // Each projectile is fired straight down from y 66, so five ticks are enough to hit
            // the ground.
            for (Projectile a : new Projectile[] {mob, player, pickup, named, trident}) a.shoot(0, -1, 0, 1);
            h.tick(5);
            assertTrue(mob.m_213877_());
            assertTrue(player.m_6084_() && pickup.m_6084_() && named.m_6084_() && trident.m_6084_());
        }
    }
}
