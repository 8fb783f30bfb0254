// Stand-in for Forge 47's NetworkEvent (only its Context), a plain working replacement.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.eventbus.api.Event;
import org.slf4j.LoggerFactory;

public class NetworkEvent extends Event {
    /** Where and how a mod message arrived. */
    public static class Context {
        private final Connection connection;
        private final NetworkDirection direction;
        private boolean packetHandled;

        public Context(Connection connection, NetworkDirection direction) { this.connection = connection; this.direction = direction; }

        public NetworkDirection getDirection() { return direction; }
        public Connection getNetworkManager() { return connection; }
        public void setPacketHandled(boolean handled) { this.packetHandled = handled; }
        public boolean getPacketHandled() { return packetHandled; }

        /** The sending player on the server side, null on the client side. */
        public ServerPlayer getSender() {
            return connection.getPacketListener() instanceof ServerGamePacketListenerImpl l ? l.m_142253_() : null;
        }

        /**
         * Runs work on the receiving side's main thread: a client queues it for its next work
         * round; the server already handles packets on its thread (in Connection.pumpAll), so it
         * runs at once, as Forge does on the same thread.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            Minecraft client = Minecraft.m_91087_();
            if (direction.toClient() && client != null) return client.submit(work);
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException | Error e) {
                LoggerFactory.getLogger(NetworkEvent.class).error("Error executing network task", e);
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
