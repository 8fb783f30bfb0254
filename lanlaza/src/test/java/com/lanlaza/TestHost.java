/*
 * Boots a MinecraftServer over a world folder for tests. Mods load first through
 * ModLoader.loadMods, an optional TOML body is written to serverconfig/lanlaza-server.toml, and
 * then the server starts. Tests drive it through commands, summoning, ticking and counting in the
 * overworld. Try-with-resources stops it through close.
 */
package com.lanlaza;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.bootstrap.ModLoader;

/** Starts the stand-in server with the mod loaded as the host loads it. */
public final class TestHost implements AutoCloseable {
    public final Path world;
    public final MinecraftServer server;

    public TestHost() throws IOException { this(Files.createTempDirectory("lanlaza-world"), null); }

    /** Writes the given toml body (or nothing) into the server config before starting. */
    public TestHost(Path world, String config) throws IOException {
        ModLoader.loadMods();
        this.world = world;
        if (config != null) {
            Files.createDirectories(world.resolve("serverconfig"));
            Files.writeString(world.resolve("serverconfig/lanlaza-server.toml"), config);
        }
        server = new MinecraftServer(world);
        server.startServer();
    }

    public ServerLevel overworld() { return server.m_129783_(); }

    /** Runs a command as an operator and returns the replies it produced. */
    public List<String> run(String command) throws CommandSyntaxException {
        // Replies pile up in one server list, so the size beforehand marks where this command's
        // output starts; e.g. 3 old replies and 2 new ones give subList(3, 5).
        int before = server.replies().size();
        server.getCommands().execute(command, server.createCommandSourceStack());
        // The result is copied because subList is a live view that later replies would change.
        return List.copyOf(server.replies().subList(before, server.replies().size()));
    }

    public String reply(String command) throws CommandSyntaxException { return String.join("\n", run(command)); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> T summon(String id, double x, double y, double z) {
        // An unknown id throws NoSuchElementException here.
        T entity = (T) EntityType.byString(id).orElseThrow().m_20615_(overworld());
        entity.setPos(x, y, z);
        overworld().addFreshEntity(entity);
        return entity;
    }

    public void tick(int n) { for (int i = 0; i < n; i++) server.tickServer(); }

    public long count(String id) {
        int[] n = {0};
        // The array lets the lambda keep a count; an entity counts when m_6084_() holds and its
        // type key prints exactly as id.
        overworld().m_8583_().forEach(e -> { if (e.m_6084_() && EntityType.m_20613_(e.m_6095_()).toString().equals(id)) n[0]++; });
        return n[0];
    }

    @Override public void close() { if (server.m_130010_()) server.stopServer(); }

}
