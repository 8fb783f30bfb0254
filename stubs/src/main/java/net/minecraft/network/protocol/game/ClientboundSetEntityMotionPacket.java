// Stand-in for Minecraft's ClientboundSetEntityMotionPacket, a plain working replacement.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id, xa, ya, za;

    public ClientboundSetEntityMotionPacket(Entity entity) { this(entity.m_19879_(), entity.m_20184_()); }
    /** Motion is clamped to +-3.9 blocks a tick and sent in 1/8000 block units, as vanilla does. */
    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this.id = id; xa = scale(motion.f_82479_); ya = scale(motion.f_82480_); za = scale(motion.f_82481_);
    }
    public ClientboundSetEntityMotionPacket(FriendlyByteBuf b) { id = b.m_130242_(); xa = b.readShort(); ya = b.readShort(); za = b.readShort(); }
    private static int scale(double v) { return (int) (Math.max(-3.9, Math.min(3.9, v)) * 8000.0); }
    @Override public void write(FriendlyByteBuf b) { b.m_130130_(id); b.writeShort(xa); b.writeShort(ya); b.writeShort(za); }
    @Override public void handle(ClientGamePacketListener l) { l.handleSetEntityMotion(this); }
    /** getId */
    public int m_133192_() { return id; }
    public int getXa() { return xa; }
    public int getYa() { return ya; }
    public int getZa() { return za; }
}
