// Stand-in for Minecraft's PacketDecoder (bytes to packet by varint id), a plain working replacement.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import java.io.IOException;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class PacketDecoder extends ByteToMessageDecoder {
    private final PacketFlow flow;

    /** flow: the direction of the packets this side receives. */
    public PacketDecoder(PacketFlow flow) { this.flow = flow; }

    @Override protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() == 0) return;
        FriendlyByteBuf buf = new FriendlyByteBuf(in);
        int id = buf.m_130242_();
        Packet<?> packet = ConnectionProtocol.createPacket(flow, id, buf);
        if (packet == null) throw new IOException("Bad packet id " + id);
        if (buf.readableBytes() > 0) throw new IOException("Packet " + id + " (" + packet.getClass().getSimpleName() + ") was larger than I expected, found " + buf.readableBytes() + " bytes extra");
        out.add(packet);
    }
}
