// Stand-in for Minecraft's ClientboundCustomPayloadPacket (mod channel data to the client), a plain working replacement.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ClientboundCustomPayloadPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    public ClientboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) { this.identifier = identifier; this.data = checked(data, 1048576); }
    public ClientboundCustomPayloadPacket(FriendlyByteBuf b) { identifier = b.readResourceLocation(); data = checked(copy(b), 1048576); }

    /** The rest of b, copied. */
    static FriendlyByteBuf copy(FriendlyByteBuf b) { byte[] bytes = new byte[b.readableBytes()]; b.readBytes(bytes); return new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)); }
    static FriendlyByteBuf checked(FriendlyByteBuf data, int max) {
        if (data.readableBytes() > max) throw new IllegalArgumentException("Payload may not be larger than " + max + " bytes");
        return data;
    }
    /** Writes the payload without consuming it, so the packet can be sent again. */
    @Override public void write(FriendlyByteBuf b) { b.writeResourceLocation(identifier); b.writeBytes(data, data.readerIndex(), data.readableBytes()); }
    @Override public void handle(ClientGamePacketListener l) { l.handleCustomPayload(this); }
    public ResourceLocation getIdentifier() { return identifier; }
    /** A view of the payload with its own reader index. */
    public FriendlyByteBuf getData() { return new FriendlyByteBuf(data.slice()); }
}
