// Stand-in for Forge 47's NetworkDirection (play directions only), a plain working replacement.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT;

    /** True when the receiving side is the client. */
    public boolean toClient() { return this == PLAY_TO_CLIENT; }
}
