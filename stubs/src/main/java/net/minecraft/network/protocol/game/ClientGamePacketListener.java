// Stand-in for Minecraft's ClientGamePacketListener (play protocol), a plain working replacement.
package net.minecraft.network.protocol.game;

/** What a client does with each clientbound play packet. */
public interface ClientGamePacketListener {
    void handleAddEntity(ClientboundAddEntityPacket p);
    void handleRemoveEntities(ClientboundRemoveEntitiesPacket p);
    void handleTeleportEntity(ClientboundTeleportEntityPacket p);
    void handleRotateMob(ClientboundRotateHeadPacket p);
    void handleSetEntityMotion(ClientboundSetEntityMotionPacket p);
    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket p);
    void handleLightUpdatePacket(ClientboundLightUpdatePacket p);
    void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket p);
    void handleCustomPayload(ClientboundCustomPayloadPacket p);
}
