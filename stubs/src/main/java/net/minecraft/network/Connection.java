// Stand-in for Minecraft's Connection (the `packet_handler` of a player's netty pipeline), a plain working replacement.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultChannelId;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.util.ReferenceCountUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One end of a player's connection. Each end is an EmbeddedChannel with vanilla's pipeline
 * (splitter, decompress, decoder, prepender, compress, encoder, packet_handler); pumpAll() carries
 * the framed bytes between the server end and the in-JVM client end.
 */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);
    public static final int COMPRESSION_THRESHOLD = 256;
    private static final List<Link> LINKS = new ArrayList<>();
    /** Closed channels: as on netty, their event loop still runs tasks queued for them. */
    private static final List<EmbeddedChannel> CLOSED = new ArrayList<>();
    /** True while a channel's tasks run, as code on its event loop. */
    private static boolean inLoop;
    private final PacketFlow receiving;
    private Channel channel;
    private Object packetListener;

    /** A player's server end, and the client that reads it (null for a vanilla client: its bytes are dropped). */
    private record Link(ServerPlayer player, Connection server, Minecraft client) {
        List<Channel> channels() { return client == null ? List.of(server.channel) : List.of(server.channel, client.connection().channel); }
    }

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    @Override public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.channel = ctx.channel();
    }

    @Override protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        if (channel.isOpen() && packetListener != null) handle(packet, packetListener);
    }

    @SuppressWarnings("unchecked")
    private static <T> void handle(Packet<T> packet, Object listener) { packet.handle((T) listener); }

    /** As vanilla: an error in the pipeline or in handling closes the connection. */
    @Override public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOGGER.warn("{} connection closed after an error", receiving == PacketFlow.SERVERBOUND ? "Server" : "Client", cause);
        ctx.close();
    }

    /** getReceiving: SERVERBOUND on the server end. */
    public PacketFlow m_178313_() { return receiving; }
    public PacketFlow getSending() { return receiving.getOpposite(); }
    public Channel channel() { return channel; }
    public boolean isConnected() { return channel != null && channel.isOpen(); }
    public void setListener(Object listener) { this.packetListener = listener; }
    public Object getPacketListener() { return packetListener; }

    /**
     * Writes the packet to the channel and flushes; a failed write closes the connection. As on
     * netty's loop, tasks queued on the channel before a write from outside the loop run first.
     */
    public void send(Packet<?> packet) {
        if (isConnected() && !inLoop) runTasks((EmbeddedChannel) channel);
        if (isConnected()) channel.writeAndFlush(packet).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
    }

    public void disconnect() { if (isConnected()) channel.close(); }

    /** A registered EmbeddedChannel with vanilla's handlers; registering fires channelActive. */
    private static EmbeddedChannel open(Connection connection) {
        EmbeddedChannel ch = new EmbeddedChannel(DefaultChannelId.newInstance(), false, false);
        boolean server = connection.receiving == PacketFlow.SERVERBOUND;
        ch.pipeline().addLast("splitter", new ProtobufVarint32FrameDecoder())
                .addLast("decompress", new CompressionDecoder(COMPRESSION_THRESHOLD, server))
                .addLast("decoder", new PacketDecoder(connection.receiving))
                .addLast("prepender", new ProtobufVarint32LengthFieldPrepender())
                .addLast("compress", new CompressionEncoder(COMPRESSION_THRESHOLD))
                .addLast("encoder", new PacketEncoder(connection.getSending()))
                .addLast("packet_handler", connection);
        try { ch.register(); } catch (Exception e) { throw new IllegalStateException(e); }
        return ch;
    }

    /**
     * Opens the player's server end and sets player.f_8906_. With a mod client, an in-JVM client
     * end is opened too and the channel lists are exchanged before this returns, so
     * NetworkHooks.getConnectionData works from the login event on.
     */
    public static Connection connect(MinecraftServer server, ServerPlayer player, boolean withModClient) {
        disconnect(player);
        Connection serverEnd = new Connection(PacketFlow.SERVERBOUND);
        open(serverEnd);
        player.f_8906_ = new ServerGamePacketListenerImpl(server, serverEnd, player);
        Minecraft client = null;
        if (withModClient) {
            Connection clientEnd = new Connection(PacketFlow.CLIENTBOUND);
            client = new Minecraft(new ClientLevel(player.f_19853_.m_46472_()), clientEnd);
            open(clientEnd);
        }
        Link link = new Link(player, serverEnd, client);
        LINKS.add(link);
        if (withModClient) {
            NetworkHooks.sendChannelList(serverEnd, NetworkDirection.PLAY_TO_CLIENT);
            for (int i = 0; i < 100 && pump(link); i++) { }
        }
        return serverEnd;
    }

    /** Closes the player's connection (both ends). */
    public static void disconnect(ServerPlayer player) {
        for (Link link : List.copyOf(LINKS)) if (link.player == player) close(link);
    }

    private static void close(Link link) {
        LINKS.remove(link);
        for (Channel c : link.channels()) {
            EmbeddedChannel ch = (EmbeddedChannel) c;
            ch.close(); ch.releaseInbound(); ch.releaseOutbound();
            CLOSED.add(ch);
        }
    }

    /** The in-JVM client of a player, or null (vanilla client or not connected). */
    public static Minecraft clientOf(ServerPlayer player) {
        for (Link link : LINKS) if (link.player == player) return link.client;
        return null;
    }

    /**
     * Runs every channel's pending and due scheduled tasks (closed ones too, as on netty), carries
     * bytes both ways and runs the clients' queued work until all is quiet; then each client ticks
     * its level. Timers due within one tick (50 ms, e.g. a held-back flush) are waited for, as a
     * server's 50 ms between ticks would let them fire.
     */
    public static void pumpAll() {
        for (EmbeddedChannel ch : List.copyOf(CLOSED)) runTasks(ch);
        for (int round = 0; round < 1000; round++) {
            boolean busy = false;
            for (Link link : List.copyOf(LINKS)) busy |= pump(link);
            if (busy) continue;
            long next = -1;
            boolean wrote = false;
            for (Link link : LINKS) for (Channel ch : link.channels()) {
                long delay = ((EmbeddedChannel) ch).runScheduledPendingTasks();
                wrote |= !((EmbeddedChannel) ch).outboundMessages().isEmpty();
                if (delay >= 0 && (next < 0 || delay < next)) next = delay;
            }
            // A timer that fell due just now may have flushed bytes: carry them before stopping.
            if (wrote) continue;
            if (next < 0 || next > 50_000_000L) break;
            LockSupport.parkNanos(next);
        }
        for (Link link : List.copyOf(LINKS)) {
            if (!link.server.isConnected() || link.client != null && !link.client.connection().isConnected()) close(link);
            else if (link.client != null) link.client.runAs(link.client::tick);
        }
    }

    /** One round for one player; true when anything moved or ran. */
    private static boolean pump(Link link) {
        EmbeddedChannel server = (EmbeddedChannel) link.server.channel;
        runTasks(server);
        Minecraft mc = link.client;
        EmbeddedChannel client = mc == null ? null : (EmbeddedChannel) mc.connection().channel;
        boolean[] busy = {false};
        if (mc != null) mc.runAs(() -> {
            runTasks(client);
            busy[0] = mc.runTasks();
            for (Object msg; (msg = server.readOutbound()) != null; busy[0] = true) {
                if (client.isOpen()) client.writeInbound(msg); else ReferenceCountUtil.release(msg);
            }
        });
        else for (Object msg; (msg = server.readOutbound()) != null; ) ReferenceCountUtil.release(msg);
        for (Object msg; client != null && (msg = client.readOutbound()) != null; busy[0] = true) {
            if (server.isOpen()) server.writeInbound(msg); else ReferenceCountUtil.release(msg);
        }
        return busy[0];
    }

    /** Runs the channel's queued and due scheduled tasks; like netty's event loops, a failing task is logged. */
    private static void runTasks(EmbeddedChannel ch) {
        boolean was = inLoop;
        inLoop = true;
        try {
            ch.runPendingTasks();
            ch.runScheduledPendingTasks();
        } finally { inLoop = was; }
        try { ch.checkException(); } catch (Throwable t) { LOGGER.warn("A task raised an exception", t); }
    }
}
