// Stand-in for Minecraft's ClientboundMoveEntityPacket, a plain working replacement.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

/** Vanilla sends deltas from the last sent position; this stand-in sends the position itself, applied like a teleport. */
public class ClientboundMoveEntityPacket extends ClientboundTeleportEntityPacket {
    public ClientboundMoveEntityPacket(Entity e) { super(e); }
    public ClientboundMoveEntityPacket(FriendlyByteBuf b) { super(b); }
}
