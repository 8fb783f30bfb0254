// Stand-in for Minecraft's ServerGamePacketListenerImpl (a player's server-side play handler), a plain working replacement.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;

public class ServerGamePacketListenerImpl implements ServerPlayerConnection, ServerGamePacketListener {
    /** connection */
    public final Connection f_9742_;
    /** player */
    public ServerPlayer f_9743_;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server; this.f_9742_ = connection; this.f_9743_ = player;
        connection.setListener(this);
    }

    /** send */
    @Override public void m_9829_(Packet<?> packet) { f_9742_.send(packet); }

    /** getPlayer */
    @Override public ServerPlayer m_142253_() { return f_9743_; }

    public MinecraftServer getServer() { return server; }

    /** Mod channel data goes to the Forge channel registered under its id. */
    @Override public void handleCustomPayload(ServerboundCustomPayloadPacket p) {
        NetworkRegistry.dispatch(p.getIdentifier(), p.getData(), f_9742_, NetworkDirection.PLAY_TO_SERVER);
    }
}
