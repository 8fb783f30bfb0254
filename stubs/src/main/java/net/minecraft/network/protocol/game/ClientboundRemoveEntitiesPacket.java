// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket, a plain working replacement.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final int[] ids;

    public ClientboundRemoveEntitiesPacket(int... ids) { this.ids = ids.clone(); }
    public ClientboundRemoveEntitiesPacket(FriendlyByteBuf b) { ids = new int[b.m_130242_()]; for (int i = 0; i < ids.length; i++) ids[i] = b.m_130242_(); }
    @Override public void write(FriendlyByteBuf b) { b.m_130130_(ids.length); for (int id : ids) b.m_130130_(id); }
    @Override public void handle(ClientGamePacketListener l) { l.handleRemoveEntities(this); }
    /**
     * Hands back a copied int array, where vanilla's getter returns its IntList of ids.
     */
    public int[] getEntityIds() { return ids.clone(); }
}
