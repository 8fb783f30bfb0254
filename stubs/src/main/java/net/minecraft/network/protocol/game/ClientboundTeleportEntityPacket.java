// Stand-in for Minecraft's ClientboundTeleportEntityPacket, a plain working replacement.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** An absolute position and rotation. Angles are in 1/256 turns. */
public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x, y, z;
    private final byte yRot, xRot;
    private final boolean onGround;

    public ClientboundTeleportEntityPacket(Entity e) {
        id = e.m_19879_(); x = e.m_20185_(); y = e.m_20186_(); z = e.m_20189_();
        yRot = (byte) (int) Math.floor(e.m_146908_() * 256F / 360F); xRot = (byte) (int) Math.floor(e.m_146909_() * 256F / 360F); onGround = e.m_20096_();
    }
    public ClientboundTeleportEntityPacket(FriendlyByteBuf b) { id = b.m_130242_(); x = b.readDouble(); y = b.readDouble(); z = b.readDouble(); yRot = b.readByte(); xRot = b.readByte(); onGround = b.readBoolean(); }
    @Override public void write(FriendlyByteBuf b) { b.m_130130_(id); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z); b.writeByte(yRot); b.writeByte(xRot); b.writeBoolean(onGround); }
    @Override public void handle(ClientGamePacketListener l) { l.handleTeleportEntity(this); }
    public int getId() { return id; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /**
     * Converts the stored 1/256 turn back to degrees (a byte of 64 gives 90F), where vanilla's
     * getyRot and getxRot return the raw byte.
     */
    public float getYRot() { return yRot * 360F / 256F; }
    public float getXRot() { return xRot * 360F / 256F; }
    public boolean isOnGround() { return onGround; }
}
