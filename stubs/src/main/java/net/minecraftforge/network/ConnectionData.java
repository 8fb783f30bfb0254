// Stand-in for Forge 47's ConnectionData (what the peer announced at login), a plain working replacement.
package net.minecraftforge.network;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class ConnectionData {
    private final Map<ResourceLocation, String> channels;

    public ConnectionData(Map<ResourceLocation, String> channels) { this.channels = Map.copyOf(channels); }

    /** The peer's channels and their versions. */
    public Map<ResourceLocation, String> getChannels() { return channels; }
}
