// Stand-in for Minecraft's ClientPacketListener (a client's handling of play packets), a plain working replacement.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) { this.minecraft = minecraft; this.connection = connection; }

    public Connection getConnection() { return connection; }

    private ClientLevel level() { return minecraft.f_91073_; }

    /** The entity with this id, unless absent or moved by this client itself. */
    private Entity remote(int id) {
        Entity e = level() == null ? null : level().m_6815_(id);
        return e == null || e.m_6109_() ? null : e;
    }

    /**
     * Runs on whichever thread calls it, whereas Minecraft's handlers first move themselves onto
     * the client thread.
     */
    @Override public void handleAddEntity(ClientboundAddEntityPacket p) {
        if (level() == null) return;
        Entity e = EntityType.byString(p.getType()).map(type -> (Entity) type.m_20615_(level())).orElse(null);
        if (e == null) return;
        Entity old = level().m_6815_(p.getId());
        if (old != null) level().removeEntity(old);
        e.setId(p.getId());
        e.m_217006_(p.getX(), p.getY(), p.getZ());
        e.setPos(p.getX(), p.getY(), p.getZ());
        e.setYRot(p.getYRot());
        e.setXRot(p.getXRot());
        e.m_6541_(p.getYHeadRot(), 0);
        e.m_20334_(p.getXa(), p.getYa(), p.getZa());
        level().addFreshEntity(e);
    }

    @Override public void handleRemoveEntities(ClientboundRemoveEntitiesPacket p) {
        for (int id : p.getEntityIds()) {
            Entity e = level() == null ? null : level().m_6815_(id);
            if (e != null) level().removeEntity(e);
        }
    }


    /**
     * The entity jumps straight to the new place, unlike Minecraft's client, which passes it to
     * lerpTo to glide there over three ticks.
     */
    @Override public void handleTeleportEntity(ClientboundTeleportEntityPacket p) { place(remote(p.getId()), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), p.isOnGround()); }

    private static void place(Entity e, double x, double y, double z, float yRot, float xRot, boolean onGround) {
        if (e == null) return;
        e.m_217006_(x, y, z);
        e.setPos(x, y, z);
        e.setYRot(yRot);
        e.setXRot(xRot);
        e.m_6853_(onGround);
    }

    @Override public void handleRotateMob(ClientboundRotateHeadPacket p) {
        Entity e = level() == null ? null : level().m_6815_(p.getEntityId());
        if (e != null) e.m_6541_(p.getYHeadRot() * 360F / 256F, 3);
    }

    @Override public void handleSetEntityMotion(ClientboundSetEntityMotionPacket p) {
        Entity e = level() == null ? null : level().m_6815_(p.m_133192_());
        if (e != null) e.m_20334_(p.getXa() / 8000.0, p.getYa() / 8000.0, p.getZa() / 8000.0);
    }

    /**
     * Only marks the column loaded, whereas Minecraft also builds the client chunk from the
     * packet's block data.
     */
    @Override public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket p) { if (level() != null) level().loadChunk(p.getX(), p.getZ()); }

    /** The stand-in client renders nothing, so light data is read and not kept. */
    @Override public void handleLightUpdatePacket(ClientboundLightUpdatePacket p) { }

    @Override public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket p) { if (level() != null) level().unloadChunk(p.getX(), p.getZ()); }

    @Override public void handleCustomPayload(ClientboundCustomPayloadPacket p) {
        NetworkRegistry.dispatch(p.getIdentifier(), p.getData(), connection, NetworkDirection.PLAY_TO_CLIENT);
    }
}
