// Stand-in for Minecraft 1.20.1's ServerPlayer (host API): a plain stand-in that lets the mod run.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    /** connection (set by Connection.connect) */
    public ServerGamePacketListenerImpl f_8906_;
    private final MinecraftServer server;
    private boolean changingDimension;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) { super(level, profile); this.server = server; }

    @Override public ServerLevel m_9236_() { return (ServerLevel) f_19853_; }
    @Override public MinecraftServer m_20194_() { return server; }

    /** Sends a chunk the player now sees. */
    public void trackChunk(ChunkPos pos, Packet<?> packet) { if (f_8906_ != null) f_8906_.m_9829_(packet); }
    /** Tells the client to drop a chunk. */
    public void untrackChunk(ChunkPos pos) {
        if (m_6084_() && f_8906_ != null) f_8906_.m_9829_(new ClientboundForgetLevelChunkPacket(pos.f_45578_, pos.f_45579_));
    }
    public void m_9088_(ChunkPos pos) { untrackChunk(pos); } // untrackChunk(pos)
    public boolean m_8958_() { return changingDimension; } // isChangingDimension()

    /** Moves the player into another level at the same coordinates; posts PlayerChangedDimensionEvent. */
    public void changeDimension(ServerLevel to) {
        ServerLevel from = m_9236_();
        if (to == from) return;
        changingDimension = true;
        from.removeEntity(this);
        unsetRemoved();
        f_19853_ = to;
        to.addFreshEntity(this);
        changingDimension = false;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), to.m_46472_()));
    }
}
