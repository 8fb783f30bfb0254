// Stand-in for Forge 47's ChunkWatchEvent (host API): a plain stand-in that lets the mod run.
package net.minecraftforge.event.level;

import net.minecraft.server.level.*;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.eventbus.api.Event;

public class ChunkWatchEvent extends Event {
    private final ServerPlayer player;
    private final ChunkPos pos;
    private final ServerLevel level;
    public ChunkWatchEvent(ServerPlayer player, ChunkPos pos, ServerLevel level) { this.player = player; this.pos = pos; this.level = level; }
    public ServerPlayer getPlayer() { return player; }
    public ChunkPos getPos() { return pos; }
    public ServerLevel getLevel() { return level; }

    /**
     * Watch carries only the chunk position here; Forge's Watch also keeps the LevelChunk and
     * offers getChunk().
     */
    public static class Watch extends ChunkWatchEvent { public Watch(ServerPlayer p, ChunkPos pos, ServerLevel l) { super(p, pos, l); } }
    public static class UnWatch extends ChunkWatchEvent { public UnWatch(ServerPlayer p, ChunkPos pos, ServerLevel l) { super(p, pos, l); } }
}
