// Stand-in for Minecraft's ConnectionProtocol (play-state packet ids), a plain working replacement.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.*;

/** Packet ids per direction: a packet's id is its place in its direction's list. */
public final class ConnectionProtocol {
    private static final List<Class<?>> CLIENTBOUND = new ArrayList<>(), SERVERBOUND = new ArrayList<>();
    private static final Map<Class<?>, Function<FriendlyByteBuf, Packet<?>>> READERS = new HashMap<>();

    static {
        add(CLIENTBOUND, ClientboundAddEntityPacket.class, ClientboundAddEntityPacket::new);
        add(CLIENTBOUND, ClientboundCustomPayloadPacket.class, ClientboundCustomPayloadPacket::new);
        add(CLIENTBOUND, ClientboundForgetLevelChunkPacket.class, ClientboundForgetLevelChunkPacket::new);
        add(CLIENTBOUND, ClientboundLevelChunkWithLightPacket.class, ClientboundLevelChunkWithLightPacket::new);
        add(CLIENTBOUND, ClientboundLightUpdatePacket.class, ClientboundLightUpdatePacket::new);
        add(CLIENTBOUND, ClientboundMoveEntityPacket.class, ClientboundMoveEntityPacket::new);
        add(CLIENTBOUND, ClientboundRemoveEntitiesPacket.class, ClientboundRemoveEntitiesPacket::new);
        add(CLIENTBOUND, ClientboundRotateHeadPacket.class, ClientboundRotateHeadPacket::new);
        add(CLIENTBOUND, ClientboundSetEntityMotionPacket.class, ClientboundSetEntityMotionPacket::new);
        add(CLIENTBOUND, ClientboundTeleportEntityPacket.class, ClientboundTeleportEntityPacket::new);
        add(SERVERBOUND, ServerboundCustomPayloadPacket.class, ServerboundCustomPayloadPacket::new);
    }

    private ConnectionProtocol() {}

    private static void add(List<Class<?>> flow, Class<?> type, Function<FriendlyByteBuf, Packet<?>> reader) { flow.add(type); READERS.put(type, reader); }

    private static List<Class<?>> of(PacketFlow flow) { return flow == PacketFlow.CLIENTBOUND ? CLIENTBOUND : SERVERBOUND; }

    /** The id of a packet sent in the given direction, or -1 when it is not one of that direction. */
    public static int getPacketId(PacketFlow flow, Packet<?> packet) { return of(flow).indexOf(packet.getClass()); }

    /** Reads the packet with this id, or returns null for an unknown id. */
    public static Packet<?> createPacket(PacketFlow flow, int id, FriendlyByteBuf buf) {
        List<Class<?>> types = of(flow);
        return id < 0 || id >= types.size() ? null : READERS.get(types.get(id)).apply(buf);
    }
}
