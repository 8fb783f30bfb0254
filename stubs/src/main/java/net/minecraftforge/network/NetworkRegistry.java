// Stand-in for Forge 47's NetworkRegistry (mod channels by name), a plain working replacement.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);
    /** The version a peer without the channel is tested with. */
    public static final String ABSENT = "ABSENT \uD83E\uDD14";
    /** The version a vanilla peer is tested with. */
    public static final String ACCEPTVANILLA = "ALLOWVANILLA \uD83D\uDC93\uD83D\uDC93\uD83D\uDC93";
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                              Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        if (CHANNELS.containsKey(name)) throw new IllegalArgumentException("Network channel " + name + " already registered.");
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** Every registered channel and its version. */
    public static synchronized Map<ResourceLocation, String> channelVersions() {
        Map<ResourceLocation, String> versions = new LinkedHashMap<>();
        CHANNELS.forEach((name, channel) -> versions.put(name, channel.getVersion()));
        return versions;
    }

    /** Logs each local channel that does not accept the peer's version (ABSENT when the peer lacks it). */
    static synchronized void checkPeer(Map<ResourceLocation, String> peer, boolean onClient) {
        CHANNELS.forEach((name, channel) -> {
            String version = peer.getOrDefault(name, ABSENT);
            if (!channel.accepts(version, onClient)) LOGGER.warn("Channel {} rejects the {}'s version {}", name, onClient ? "server" : "client", version);
        });
    }

    /** Hands a custom payload to the channel named by its id; unknown ids are ignored. */
    public static void dispatch(ResourceLocation id, FriendlyByteBuf data, Connection connection, NetworkDirection direction) {
        if (NetworkHooks.HANDSHAKE.equals(id)) { NetworkHooks.handleChannelList(connection, data, direction); return; }
        SimpleChannel channel;
        synchronized (NetworkRegistry.class) { channel = CHANNELS.get(id); }
        if (channel != null) channel.receive(data, connection, direction);
        else LOGGER.debug("Ignoring payload for unknown channel {}", id);
    }
}
