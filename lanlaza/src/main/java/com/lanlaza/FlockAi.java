/*
 * Lets far-off zombies chasing the same player reuse cheap paths instead of each running its own
 * search. Eligible zombies around a target are grouped per player and re-collected at most every
 * 10 ticks, ordered by m_20280_ to the target and then by m_19879_. A mob ranked below 3, or
 * missing from the group, gets null and uses the normal request. Rank 8 and above first tries a
 * straight line toward one of the first eight members. Ranks 3 and above try to copy a prefix of a
 * leader's current path. Every segment must pass clearSegment, and counters record which branch
 * each call took until the server stops.
 */
package com.lanlaza;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lanlaza")
public final class FlockAi {
    /**
     * Members are held as weak references so a cached group does not keep zombies alive; tick is
     * the game time at which the group was built.
     */
    private record Group(long tick, List<WeakReference<Zombie>> members) {}
    private static final Map<Player, Group> GROUPS = new WeakHashMap<>();
    /**
     * Counts of calls answered by a copied leader path, a straight tail path, or a null fallback;
     * each rises at most once per tryPath call.
     */
    private static long shared, tail, vanilla;

    public static boolean eligible(Mob mob) {
        // Requires a specific EntityType constant, the Zombie class, a Player target, m_20280_ to
        // that target above 16, and many state exclusions. The same test is reapplied to every
        // group member.
        return !mob.f_19853_.m_5776_() && Config.FLOCK_AI.get() && mob.m_6095_() == EntityType.f_20501_
                && mob instanceof Zombie zombie && !zombie.m_6162_() && mob.m_5448_() instanceof Player target
                && target.m_6084_() && !target.m_5833_() && !mob.m_21525_() && mob.m_6084_() && !mob.m_8077_() && !mob.m_21532_()
                && !mob.m_20159_() && !mob.m_20160_() && !mob.m_21523_() && !mob.m_20072_() && !mob.m_6060_()
                && mob.f_20916_ == 0 && mob.m_20096_() && mob.m_20280_(target) > 16;
    }

    public static Path tryPath(Mob mob, Set<BlockPos> targets) {
        if (!eligible(mob)) return null;
        Player target = (Player) mob.m_5448_();
        // Only a request for a single target position, lying within 4 of the target's block
        // position by m_123331_, is handled. Anything else returns null and is left to the normal
        // search.
        if (targets.size() != 1 || targets.iterator().next().m_123331_(target.m_20183_()) > 4) return null;
        long now = mob.f_19853_.m_46467_();
        Group group = GROUPS.get(target);
        // The group is rebuilt when it is missing or at least 10 ticks old, so all callers within
        // that window share one ordering.
        if (group == null || now - group.tick() >= 10) {
            List<Zombie> zombies = ((ServerLevel) mob.f_19853_).m_6443_(
                    Zombie.class, target.m_20191_().m_82377_(40, 8, 40),
                    zombie -> zombie.m_5448_() == target && eligible(zombie));
            // With more than 128 candidates, no group is built or stored and the request is left
            // to the normal search.
            if (zombies.size() > 128) return null;
            // The m_19879_ tie-break makes the order deterministic among zombies at equal
            // distance.
            zombies.sort(Comparator.comparingDouble((Zombie zombie) -> zombie.m_20280_(target)).thenComparingInt(Entity::m_19879_));
            group = new Group(now, zombies.stream().map(WeakReference::new).toList());
            GROUPS.put(target, group);
        }
        // Members are re-filtered on every call because targets and state can change within the
        // 10-tick window. A mob that has dropped out gets rank -1 and takes the null branch.
        List<Zombie> members = group.members().stream().map(WeakReference::get).filter(Objects::nonNull)
                .filter(zombie -> zombie.m_5448_() == target && eligible(zombie)).toList();
        int rank = members.indexOf(mob);
        // The three closest zombies keep using their own searches, and the loop below copies from
        // their paths.
        if (rank < 3) { vanilla++; return null; }
        BlockPos destination = targets.iterator().next();
        // A rank of 8 or more implies at least nine members, so indexes 0 to 7 exist. An anchor is
        // used only when m_20280_ to it lies between 4 and 64.
        if (rank >= 8) for (int i = 0; i < Math.min(8, members.size()); i++) {
            Zombie anchor = members.get(i);
            if (mob.m_20280_(anchor) < 4 || mob.m_20280_(anchor) > 64) continue;
            Path result = straight(mob, anchor.m_20182_(), destination);
            if (result != null) { tail++; return result; }
        }
        // A rank of 3 or more implies at least four members, so leaders 0 to 2 always exist here.
        for (int i = 0; i < 3; i++) {
            Zombie leader = members.get(i);
            Path route = leader.m_21573_().m_26570_();
            // Skips a leader with no path, a path for which m_77392_ is true, or a path whose end
            // lies more than 4 from this destination by m_123331_.
            if (route == null || route.m_77392_() || route.m_77406_().m_123331_(destination) > 4) continue;
            List<Node> nodes = new ArrayList<>();
            Vec3 previous = mob.m_20182_();
            // Copies at most 24 nodes starting at the leader's current index, stopping at the
            // first segment that fails clearSegment. The first node must lie within m_82557_ 9 of
            // this mob, or nothing is copied.
            for (int n = route.m_77399_(); n < route.m_77398_() && nodes.size() < 24; n++) {
                Vec3 next = route.m_77382_(mob, n);
                if (nodes.isEmpty() && previous.m_82557_(next) > 9 || !clearSegment(mob, previous, next)) break;
                Node node = route.m_77375_(n);
                // Fresh Node objects are built so the two paths do not share node instances.
                nodes.add(new Node(node.f_77271_, node.f_77272_, node.f_77273_));
                previous = next;
            }
            // Fewer than two usable nodes falls through to the next leader.
            if (nodes.size() >= 2) {
                shared++;
                return new Path(nodes, destination, false);
            }
        }
        vanilla++;
        return null;
    }

    /**
     * Samples the line toward end at roughly one-block steps, using ceil of m_82554_ with a
     * minimum of 1; a length of 3.2 gives 4 steps at quarter intervals. Each point is snapped to a
     * block and consecutive duplicates are skipped. Any segment that fails clearSegment discards
     * the whole path.
     */
    private static Path straight(Mob mob, Vec3 end, BlockPos target) {
        List<Node> nodes = new ArrayList<>();
        Vec3 previous = mob.m_20182_();
        int steps = Math.max(1, (int) Math.ceil(mob.m_20182_().m_82554_(end)));
        for (int i = 1; i <= steps; i++) {
            BlockPos p = new BlockPos(mob.m_20182_().m_165921_(end, (double) i / steps));
            if (!nodes.isEmpty() && nodes.get(nodes.size() - 1).m_77288_().equals(p)) continue;
            Vec3 next = Vec3.m_82539_(p);
            if (!clearSegment(mob, previous, next)) return null;
            nodes.add(new Node(p.m_123341_(), p.m_123342_(), p.m_123343_()));
            previous = next;
        }
        return nodes.isEmpty() ? null : new Path(nodes, target, false);
    }

    private static boolean clearSegment(Mob mob, Vec3 start, Vec3 end) {
        // Rejects a segment with a y change over 0.1 or m_82557_ over 64. Otherwise it samples
        // about every half block, endpoints included; a length of 2.3 gives 5 steps and 6 samples.
        if (Math.abs(start.f_82480_ - end.f_82480_) > 0.1 || start.m_82557_(end) > 64) return false;
        int steps = Math.max(1, (int) Math.ceil(start.m_82554_(end) * 2));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = start.m_165921_(end, (double) i / steps);
            BlockPos foot = new BlockPos(p), floor = foot.m_7495_();
            if (!mob.f_19853_.m_46805_(foot) || !mob.f_19853_.m_6425_(foot).m_76178_()
                    || !mob.f_19853_.m_8055_(foot).m_60795_() || !mob.f_19853_.m_8055_(foot.m_7494_()).m_60795_()
                    || !mob.f_19853_.m_8055_(floor).m_60783_(mob.f_19853_, floor, Direction.UP)
                    || mob.f_19853_.m_186434_(mob, mob.m_20191_().m_82383_(p.m_82546_(mob.m_20182_()))).iterator().hasNext()) return false;
            // 只允许在白名单中的地面方块上行走
            Block block = mob.f_19853_.m_8055_(floor).m_60734_();
            if (block != Blocks.f_50069_ && block != Blocks.f_50493_
                    && block != Blocks.f_50440_ && block != Blocks.f_50652_
                    && block != Blocks.f_49992_ && block != Blocks.f_152550_) return false;
        }
        return true;
    }

    /**
     * Values are boxed when this is called, so the returned map is a fixed snapshot that does not
     * follow later changes.
     */
    public static Map<String, Object> snapshot() {
        return Map.of("sharedPathsSinceStart", shared, "tailPathsSinceStart", tail,
                "vanillaRequestsSinceStart", vanilla);
    }
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        GROUPS.clear();
        // Resets all three counters and the group cache, so counts start from zero for the next
        // server run.
        vanilla = tail = shared = 0;
    }
}
