// Stand-in for Forge 47's SimpleChannel (indexed mod messages over custom payloads), a plain working replacement.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A message travels as a custom payload: its index as one unsigned byte, then what its encoder writes. */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepts, serverAccepts;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        void encode(Object msg, FriendlyByteBuf b) { b.writeByte(index); encoder.accept(type.cast(msg), b); }
        void handle(FriendlyByteBuf b, NetworkEvent.Context ctx) { M msg = decoder.apply(b); handler.accept(msg, () -> ctx); }
    }

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        this.name = name; this.version = version; this.clientAccepts = clientAccepts; this.serverAccepts = serverAccepts;
    }

    public ResourceLocation getName() { return name; }
    /**
     * Asks the supplier on each call; Forge reads the version once, when the channel is built.
     */
    public String getVersion() { return version.get(); }
    public boolean accepts(String peerVersion, boolean onClient) { return (onClient ? clientAccepts : serverAccepts).test(peerVersion); }

    /**
     * Returns nothing, where Forge's registerMessage returns the message handler it registered.
     */
    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index " + index + " out of range on " + name);
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        if (byIndex.putIfAbsent(index, message) != null) throw new IllegalArgumentException("Message index " + index + " already used on " + name);
        byType.put(type, message);
    }

    /** True when the peer announced this channel (a vanilla peer announces none). */
    public boolean isRemotePresent(Connection connection) {
        var data = NetworkHooks.getConnectionData(connection);
        return data != null && data.getChannels().containsKey(name);
    }

    /** The custom payload packet carrying msg in the given direction. */
    public Packet<?> toVanillaPacket(Object msg, NetworkDirection direction) {
        Message<?> message = byType.get(msg.getClass());
        if (message == null) throw new IllegalArgumentException("Invalid message " + msg.getClass().getName() + " on channel " + name);
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        message.encode(msg, b);
        return direction.toClient() ? new ClientboundCustomPayloadPacket(name, b) : new ServerboundCustomPayloadPacket(name, b);
    }

    public void sendTo(Object msg, Connection connection, NetworkDirection direction) { connection.send(toVanillaPacket(msg, direction)); }

    /** Sends from the client whose work is running now to its server. */
    public void sendToServer(Object msg) {
        Minecraft client = Minecraft.m_91087_();
        if (client == null) throw new IllegalStateException("sendToServer called outside a client");
        sendTo(msg, client.connection(), NetworkDirection.PLAY_TO_SERVER);
    }

    /** Decodes and handles one payload that arrived in the given direction. */
    public void receive(FriendlyByteBuf b, Connection connection, NetworkDirection direction) {
        int index = b.readUnsignedByte();
        Message<?> message = byIndex.get(index);
        if (message == null) { LOGGER.error("Received invalid discriminator byte {} on channel {}", index, name); return; }
        if (message.direction().isPresent() && message.direction().get() != direction) {
            LOGGER.error("Received {} in the wrong direction {} on channel {}", message.type().getSimpleName(), direction, name);
            return;
        }
        message.handle(b, new NetworkEvent.Context(connection, direction));
    }
}
