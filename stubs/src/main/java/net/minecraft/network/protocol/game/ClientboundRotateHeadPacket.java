// Stand-in for Minecraft's ClientboundRotateHeadPacket, a plain working replacement.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundRotateHeadPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte yHeadRot;

    /** yHeadRot is in 1/256 turns. */
    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) { this.entityId = entity.m_19879_(); this.yHeadRot = yHeadRot; }
    public ClientboundRotateHeadPacket(FriendlyByteBuf b) { entityId = b.m_130242_(); yHeadRot = b.readByte(); }
    @Override public void write(FriendlyByteBuf b) { b.m_130130_(entityId); b.writeByte(yHeadRot); }
    @Override public void handle(ClientGamePacketListener l) { l.handleRotateMob(this); }
    public int getEntityId() { return entityId; }
    public byte getYHeadRot() { return yHeadRot; }
}
