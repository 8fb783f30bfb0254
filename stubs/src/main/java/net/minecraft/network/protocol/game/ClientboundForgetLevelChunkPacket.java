// Stand-in for Minecraft's ClientboundForgetLevelChunkPacket, a plain working replacement.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundForgetLevelChunkPacket implements Packet<ClientGamePacketListener> {
    private final int x, z;

    public ClientboundForgetLevelChunkPacket(int x, int z) { this.x = x; this.z = z; }
    public ClientboundForgetLevelChunkPacket(FriendlyByteBuf b) { this(b.readInt(), b.readInt()); }
    @Override public void write(FriendlyByteBuf b) { b.writeInt(x); b.writeInt(z); }
    @Override public void handle(ClientGamePacketListener l) { l.handleForgetLevelChunk(this); }
    public int getX() { return x; }
    public int getZ() { return z; }
}
