// Stand-in for Minecraft's Packet (network protocol), a plain working replacement.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;

/** A packet writes its fields in write(); its class has a FriendlyByteBuf constructor that reads them back. */
public interface Packet<T> {
    void write(FriendlyByteBuf buf);

    /** Runs the packet on the receiving side's listener. */
    void handle(T listener);
}
