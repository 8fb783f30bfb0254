// Stand-in host launcher: a dedicated-server console that starts the stand-in server with the mod and reads lines from stdin.
package net.minecraftforge.bootstrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ServerConsole {
    private final MinecraftServer server;

    ServerConsole(MinecraftServer server) { this.server = server; }

    public static void main(String[] args) throws IOException {
        Path worldDir = Path.of(args.length > 0 ? args[0] : "run/world");
        ModLoader.loadMods();
        MinecraftServer server = new MinecraftServer(worldDir);
        server.startServer();
        AtomicBoolean stopped = new AtomicBoolean(); // Ctrl-C saves too, as on a dedicated server
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (stopped.compareAndSet(false, true)) server.stopServer(); }));
        System.out.println("Server started in " + worldDir.toAbsolutePath().normalize());
        ServerConsole console = new ServerConsole(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            try {
                console.run(line);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        if (stopped.compareAndSet(false, true)) server.stopServer();
        System.out.println("Server stopped");
    }

    void run(String line) throws CommandSyntaxException {
        String[] w = line.split("\\s+");
        // The words tick, summon, join, leave, tp and fly are handled here and never reach the
        // command dispatcher, so on this console summon and tp take only plain numbers, without
        // the relative coordinates, selectors or NBT of the vanilla commands.
        switch (w[0]) {
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) server.tickServer();
                System.out.printf("Ticked %d (tick %d, average tick %.3f ms)%n", n, server.m_129921_(), server.m_129903_());
            }
            case "summon" -> {
                Optional<EntityType<?>> type = EntityType.byString(arg(w, 1));
                if (type.isEmpty()) { System.out.println("Unknown entity type: " + w[1]); return; }
                ServerLevel level = server.m_129783_();
                Entity e = type.get().m_20615_(level);
                e.setPos(num(w, 2), num(w, 3), num(w, 4));
                boolean added = level.addFreshEntity(e);
                System.out.println(added ? "Summoned " + w[1] + " #" + e.m_19879_() + " at " + e.m_20182_() : "Summon of " + w[1] + " was refused (EntityJoinLevelEvent canceled)");
            }
            case "join" -> {
                boolean vanilla = w.length > 2 && w[2].equals("vanilla");
                ServerPlayer p = server.m_6846_().join(arg(w, 1), vanilla);
                System.out.println(w[1] + " joined" + (vanilla ? " (vanilla client)" : " (modded client)") + " as #" + p.m_19879_());
            }
            case "leave" -> {
                server.m_6846_().leave(arg(w, 1));
                System.out.println(w[1] + " left");
            }
            case "tp" -> {
                Entity e = find(arg(w, 1));
                if (e == null) { System.out.println("No player or entity " + w[1]); return; }
                e.moveTo(num(w, 2), num(w, 3), num(w, 4));
                System.out.println("Moved " + w[1] + " to " + e.m_20182_());
            }
            case "fly" -> {
                ServerPlayer p = server.m_6846_().getPlayerByName(arg(w, 1));
                if (p == null) { System.out.println("No player " + w[1]); return; }
                boolean on = arg(w, 2).equals("on");
                p.m_150110_().f_35936_ = on;
                p.m_150110_().f_35935_ = on;
                System.out.println(w[1] + (on ? " is flying" : " stopped flying"));
            }
            default -> server.getCommands().execute(line.startsWith("/") ? line.substring(1) : line, server.createCommandSourceStack());
        }
    }

    /** A player by name, or an entity by numeric id in any level. */
    private Entity find(String who) {
        ServerPlayer p = server.m_6846_().getPlayerByName(who);
        if (p != null || !who.matches("\\d+")) return p;
        for (ServerLevel level : server.m_129785_()) {
            Entity e = level.m_6815_(Integer.parseInt(who));
            if (e != null) return e;
        }
        return null;
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new IllegalArgumentException("missing argument " + i + " of " + w[0]);
        return w[i];
    }

    private static double num(String[] w, int i) { return Double.parseDouble(arg(w, i)); }
}
