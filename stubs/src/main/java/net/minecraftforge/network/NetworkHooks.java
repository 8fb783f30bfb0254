// Stand-in for Forge 47's NetworkHooks (connection data and the channel handshake), a plain working replacement.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import io.netty.util.AttributeKey;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;

public class NetworkHooks {
    /** The channel that carries each side's channel list (Forge does this in its login handshake). */
    public static final ResourceLocation HANDSHAKE = new ResourceLocation("fml", "handshake");
    private static final AttributeKey<ConnectionData> DATA = AttributeKey.valueOf("fml:conndata");

    /** What the peer announced, or null when it announced nothing (a vanilla peer). */
    public static ConnectionData getConnectionData(Connection connection) {
        return connection.channel() == null ? null : connection.channel().attr(DATA).get();
    }

    /** Sends this side's channels and versions to the peer. */
    public static void sendChannelList(Connection connection, NetworkDirection direction) {
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        Map<ResourceLocation, String> versions = NetworkRegistry.channelVersions();
        b.m_130130_(versions.size());
        versions.forEach((name, version) -> b.writeResourceLocation(name).writeUtf(version));
        connection.send(direction.toClient() ? new ClientboundCustomPayloadPacket(HANDSHAKE, b) : new ServerboundCustomPayloadPacket(HANDSHAKE, b));
    }

    /** Stores the peer's list and checks it against the local channels; a client answers with its own list. */
    static void handleChannelList(Connection connection, FriendlyByteBuf b, NetworkDirection direction) {
        Map<ResourceLocation, String> versions = new LinkedHashMap<>();
        for (int i = b.m_130242_(); i > 0; i--) versions.put(b.readResourceLocation(), b.readUtf());
        connection.channel().attr(DATA).set(new ConnectionData(versions));
        NetworkRegistry.checkPeer(versions, direction.toClient());
        if (direction.toClient()) sendChannelList(connection, NetworkDirection.PLAY_TO_SERVER);
    }
}
