// Stand-in for Minecraft's ServerGamePacketListener (play protocol), a plain working replacement.
package net.minecraft.network.protocol.game;

/** What a server does with each serverbound play packet. */
public interface ServerGamePacketListener {
    void handleCustomPayload(ServerboundCustomPayloadPacket p);
}
