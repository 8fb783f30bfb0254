// Stand-in for Minecraft's ClientboundAddEntityPacket, a plain working replacement.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** Spawns a copy of an entity on the client. The type travels as its registry id; angles in 1/256 turns, motion in 1/8000 blocks. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final String type;
    private final double x, y, z;
    private final byte yRot, xRot, yHeadRot;
    private final short xa, ya, za;

    public ClientboundAddEntityPacket(Entity e) {
        // The type goes out as its registry key in text, through writeUtf, whereas vanilla sends a
        // varint registry id and also an int data field, which this stub lacks.
        id = e.m_19879_(); uuid = e.m_20148_(); type = EntityType.m_20613_(e.m_6095_()).toString();
        x = e.m_20185_(); y = e.m_20186_(); z = e.m_20189_();
        yRot = angle(e.m_146908_()); xRot = angle(e.m_146909_()); yHeadRot = angle(e.m_6080_());
        Vec3 v = e.m_20184_(); xa = motion(v.f_82479_); ya = motion(v.f_82480_); za = motion(v.f_82481_);
    }
    public ClientboundAddEntityPacket(FriendlyByteBuf b) {
        id = b.m_130242_(); uuid = b.readUUID(); type = b.readUtf(); x = b.readDouble(); y = b.readDouble(); z = b.readDouble();
        yRot = b.readByte(); xRot = b.readByte(); yHeadRot = b.readByte(); xa = b.readShort(); ya = b.readShort(); za = b.readShort();
    }
    private static byte angle(float degrees) { return (byte) (int) Math.floor(degrees * 256F / 360F); }
    private static short motion(double v) { return (short) (Math.max(-3.9, Math.min(3.9, v)) * 8000.0); }
    @Override public void write(FriendlyByteBuf b) {
        b.m_130130_(id); b.writeUUID(uuid); b.writeUtf(type); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z);
        b.writeByte(yRot); b.writeByte(xRot); b.writeByte(yHeadRot); b.writeShort(xa); b.writeShort(ya); b.writeShort(za);
    }
    @Override public void handle(ClientGamePacketListener l) { l.handleAddEntity(this); }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public String getType() { return type; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot * 360F / 256F; }
    public float getXRot() { return xRot * 360F / 256F; }
    public float getYHeadRot() { return yHeadRot * 360F / 256F; }
    public double getXa() { return xa / 8000.0; }
    public double getYa() { return ya / 8000.0; }
    public double getZa() { return za / 8000.0; }
}
