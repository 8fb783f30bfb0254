// Stand-in for Minecraft 1.20.1's PlayerList (host API): a plain stand-in that lets the mod run.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.*;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Online players and the view and simulation distances (10 each to start). */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10, simulationDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** A player logs in at (0.5, 64, 0.5) in the overworld, with an offline-mode UUID; a vanilla client has no mod channel. */
    public ServerPlayer join(String name, boolean vanilla) {
        if (getPlayerByName(name) != null) throw new IllegalStateException(name + " is already online");
        ServerLevel level = server.m_129783_();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        player.moveTo(0.5, 64, 0.5);
        Connection.connect(server, player, !vanilla);
        players.add(player);
        level.addFreshEntity(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void leave(String name) {
        ServerPlayer player = getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player " + name);
        remove(player);
    }

    /** Logout: the event is posted while the player is still listed, then it leaves its level and the list, then disconnects. */
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_9236_().removeEntity(player);
        players.remove(player);
        Connection.disconnect(player);
    }

    public void removeAll() { for (ServerPlayer p : List.copyOf(players)) remove(p); }

    /** Respawn at (0.5, 64, 0.5) in the overworld; posts PlayerRespawnEvent. */
    public void respawn(ServerPlayer player) {
        if (player.m_9236_() != server.m_129783_()) player.changeDimension(server.m_129783_());
        player.moveTo(0.5, 64, 0.5);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public List<ServerPlayer> m_11314_() { return players; } // getPlayers()
    /** getViewDistance(), setViewDistance(d) */
    public int m_11312_() { return viewDistance; }
    public void m_11217_(int distance) {
        viewDistance = distance;
        for (ServerLevel level : server.m_129785_()) level.m_7726_().setViewDistance(distance);
    }
    /** getSimulationDistance(), setSimulationDistance(d) */
    public int m_184213_() { return simulationDistance; }
    public void m_184211_(int distance) {
        simulationDistance = distance;
        for (ServerLevel level : server.m_129785_()) level.m_7726_().setSimulationDistance(distance);
    }
}
