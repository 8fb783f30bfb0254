// Stand-in for Minecraft's ServerboundCustomPayloadPacket (mod channel data to the server), a plain working replacement.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ServerboundCustomPayloadPacket implements Packet<ServerGamePacketListener> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    public ServerboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) { this.identifier = identifier; this.data = ClientboundCustomPayloadPacket.checked(data, 32767); }
    public ServerboundCustomPayloadPacket(FriendlyByteBuf b) { identifier = b.readResourceLocation(); data = ClientboundCustomPayloadPacket.checked(ClientboundCustomPayloadPacket.copy(b), 32767); }
    /** Writes the payload without consuming it. */
    @Override public void write(FriendlyByteBuf b) { b.writeResourceLocation(identifier); b.writeBytes(data, data.readerIndex(), data.readableBytes()); }
    @Override public void handle(ServerGamePacketListener l) { l.handleCustomPayload(this); }
    public ResourceLocation getIdentifier() { return identifier; }
    /** A view of the payload with its own reader index. */
    public FriendlyByteBuf getData() { return new FriendlyByteBuf(data.slice()); }
}
