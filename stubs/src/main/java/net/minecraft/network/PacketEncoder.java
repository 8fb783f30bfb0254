// Stand-in for Minecraft's PacketEncoder (packet to bytes: varint id, then fields), a plain working replacement.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.MessageToByteEncoder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class PacketEncoder extends MessageToByteEncoder<Packet<?>> {
    private final PacketFlow flow;

    /** flow: the direction of the packets this side sends. */
    public PacketEncoder(PacketFlow flow) { this.flow = flow; }

    @Override protected void encode(ChannelHandlerContext ctx, Packet<?> packet, ByteBuf out) {
        int id = ConnectionProtocol.getPacketId(flow, packet);
        if (id < 0) throw new EncoderException("Can't serialize unregistered packet " + packet.getClass().getName() + " as " + flow);
        FriendlyByteBuf buf = new FriendlyByteBuf(out);
        buf.m_130130_(id);
        packet.write(buf);
    }
}
