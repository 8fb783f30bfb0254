// Stand-in for Minecraft 1.20.1's Level (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.ints.*;
import it.unimi.dsi.fastutil.longs.*;
import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.*;
import net.minecraftforge.event.level.*;

/**
 * A flat world (stone below y 60, dirt 60..62, grass at 63, air from 64; placed blocks kept)
 * holding entities by id and by chunk. A server level posts EntityJoinLevelEvent before adding
 * (canceled: not added) and EntityLeaveLevelEvent after removing; a client level posts neither.
 */
public abstract class Level {
    /** OVERWORLD, NETHER */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("minecraft", "the_nether"));
    public final boolean f_46443_; // isClientSide
    protected final Random random = new Random();
    protected long gameTime, dayTime;
    private final ResourceKey<Level> dimension;
    private final Int2ObjectMap<Entity> entities = new Int2ObjectLinkedOpenHashMap<>();
    private final Int2LongMap chunkOf = new Int2LongOpenHashMap();
    private final Long2ObjectMap<Set<Entity>> byChunk = new Long2ObjectOpenHashMap<>();
    protected final List<Player> players = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    protected Level(boolean clientSide, ResourceKey<Level> dimension) { f_46443_ = clientSide; this.dimension = dimension; }

    public static BlockPos blockAt(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    /** isClientSide(), dimension(), getGameTime() */
    public boolean m_5776_() { return f_46443_; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public long m_46467_() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public Random getRandom() { return random; }
    /** getMinBuildHeight(), getMaxBuildHeight() */
    public int m_141937_() { return -64; }
    public int m_151558_() { return 320; }
    /** isLoaded(pos): in the build height and a loaded chunk. */
    public boolean m_46805_(BlockPos p) { return p.m_123342_() >= m_141937_() && p.m_123342_() < m_151558_() && hasChunk(p.m_123341_() >> 4, p.m_123343_() >> 4); }
    public boolean hasChunk(int x, int z) { return true; }

    /** getBlockState(pos), getFluidState(pos) */
    public BlockState m_8055_(BlockPos p) {
        BlockState s = blocks.get(p);
        int y = p.m_123342_();
        return s != null ? s : (y >= 64 || y < m_141937_() ? Blocks.f_50016_ : y == 63 ? Blocks.f_50440_ : y >= 60 ? Blocks.f_50493_ : Blocks.f_50069_).m_49966_();
    }
    public FluidState m_6425_(BlockPos p) { return m_8055_(p).m_60819_(); }
    public boolean setBlock(BlockPos p, BlockState s) { blocks.put(p.m_7949_(), s); return true; }

    /** An entity places a block (server: EntityPlaceEvent, canceled means not placed). */
    public boolean placeBlock(BlockPos p, BlockState s, Entity by) {
        return (f_46443_ || !MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(this, p, s, by))) && setBlock(p, s);
    }
    /** A player breaks a block (server: BreakEvent, canceled means kept). */
    public boolean destroyBlock(BlockPos p, Player by) {
        return (f_46443_ || !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(this, p, m_8055_(p), by))) && setBlock(p, Blocks.f_50016_.m_49966_());
    }
    /** Non-air blocks within radius: posted in ExplosionEvent.Detonate (server), then what the list holds turns to air. */
    public List<BlockPos> explode(double x, double y, double z, float radius) {
        List<BlockPos> hit = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        BlockPos c = blockAt(x, y, z);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos p = new BlockPos(c.m_123341_() + dx, c.m_123342_() + dy, c.m_123343_() + dz);
            if (dx * dx + dy * dy + dz * dz <= radius * radius && !m_8055_(p).m_60795_()) hit.add(p);
        }
        if (!f_46443_) MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, hit));
        for (BlockPos p : hit) setBlock(p, Blocks.f_50016_.m_49966_());
        return hit;
    }

    /** getBlockCollisions(entity, box): boxes of the solid blocks overlapping box. */
    public Iterable<AABB> m_186434_(Entity entity, AABB box) {
        List<AABB> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++)
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++)
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    AABB b = new AABB(x, y, z, x + 1, y + 1, z + 1);
                    if (m_8055_(new BlockPos(x, y, z)).isSolid() && b.intersects(box)) out.add(b);
                }
        return out;
    }

    public boolean addFreshEntity(Entity e) {
        if (!f_46443_ && MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this, false))) return false;
        if (e.m_213877_() || entities.containsKey(e.m_19879_())) return false;
        e.f_19853_ = this;
        entities.put(e.m_19879_(), e);
        chunkOf.put(e.m_19879_(), e.m_146902_().m_45588_());
        byChunk.computeIfAbsent(e.m_146902_().m_45588_(), k -> new LinkedHashSet<>()).add(e);
        if (e instanceof Player p) players.add(p);
        onEntityAdded(e);
        return true;
    }

    /** Takes the entity out, discarding it first if it was not. */
    public void removeEntity(Entity e) {
        if (!e.m_213877_()) { e.m_146870_(); return; }
        if (entities.get(e.m_19879_()) != e) return;
        entities.remove(e.m_19879_());
        unindex(e, chunkOf.remove(e.m_19879_()));
        players.remove(e);
        onEntityRemoved(e);
        if (!f_46443_) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
    }

    /** Keeps the by-chunk index right (Entity.setPos calls it). */
    public void entityMoved(Entity e) {
        if (entities.get(e.m_19879_()) != e) return;
        long now = e.m_146902_().m_45588_(), old = chunkOf.put(e.m_19879_(), now);
        if (now == old) return;
        unindex(e, old);
        byChunk.computeIfAbsent(now, k -> new LinkedHashSet<>()).add(e);
    }

    private void unindex(Entity e, long chunk) {
        Set<Entity> set = byChunk.get(chunk);
        if (set != null && set.remove(e) && set.isEmpty()) byChunk.remove(chunk);
    }

    protected void onEntityAdded(Entity e) {}
    protected void onEntityRemoved(Entity e) {}

    public Entity m_6815_(int id) { return entities.get(id); } // getEntity(id)
    /** A copy of all entities, in the order they were added. */
    public List<Entity> entityList() { return new ArrayList<>(entities.values()); }
    public List<? extends Player> players() { return players; }
    public void tickEntities() { for (Entity e : entityList()) if (!e.m_213877_()) e.tick(); }

    /** getNearestPlayer(x, y, z, maxDistance, creativeOnly): nearest living non-spectator within maxDistance (negative: any). */
    public Player m_45924_(double x, double y, double z, double maxDistance, boolean creativeOnly) {
        Player best = null;
        double bestD = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player p : players) {
            double dx = p.m_20185_() - x, dy = p.m_20186_() - y, dz = p.m_20189_() - z, d = dx * dx + dy * dy + dz * dz;
            if (!p.m_5833_() && p.m_6084_() && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); } // getEntitiesOfClass(class, box)

    /** getEntitiesOfClass(class, box, filter): live entities of the class whose box overlaps box. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        int x0 = (int) Math.floor(box.minX - 8) >> 4, x1 = (int) Math.floor(box.maxX + 8) >> 4, z0 = (int) Math.floor(box.minZ - 8) >> 4, z1 = (int) Math.floor(box.maxZ + 8) >> 4;
        List<Entity> pool = new ArrayList<>();
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > byChunk.size()) pool = entityList();
        else for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) pool.addAll(byChunk.getOrDefault(ChunkPos.m_45589_(x, z), Set.of()));
        List<T> out = new ArrayList<>();
        for (Entity e : pool) if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
}
