// Stand-in for Forge 47's ForgeEventFactory (host API): a plain stand-in that lets the mod run.
package net.minecraftforge.event;

import net.minecraft.server.level.*;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.level.ChunkWatchEvent;

public class ForgeEventFactory {
    public static void fireChunkWatch(ServerPlayer player, LevelChunk chunk, ServerLevel level) {
        MinecraftForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, chunk.m_7697_(), level));
    }
    public static void fireChunkUnWatch(ServerPlayer player, ChunkPos pos, ServerLevel level) {
        MinecraftForge.EVENT_BUS.post(new ChunkWatchEvent.UnWatch(player, pos, level));
    }
    /** True when a handler canceled the impact. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult hit) {
        return MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, hit));
    }
}
