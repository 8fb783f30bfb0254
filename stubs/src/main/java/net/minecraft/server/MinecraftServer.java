// Stand-in for Minecraft 1.20.1's MinecraftServer (host API): a plain stand-in that lets the mod run.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.*;
import net.minecraft.world.level.storage.*;
import net.minecraftforge.bootstrap.ModLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.*;
import net.minecraftforge.event.server.*;
import net.minecraftforge.fml.config.ConfigTracker;

/**
 * The server, ticked from outside (console, tests). The tick time measured spans the START event,
 * the levels and the END event; the average is vanilla's running one (80% old, 20% new). Level data
 * lives in <world>/data (overworld) and <world>/DIM-1/data (nether).
 */
public class MinecraftServer {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final PrimaryLevelData worldData = new PrimaryLevelData();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> replies = Collections.synchronizedList(new ArrayList<>());
    private CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private int tickCount;
    private float averageTickTime;
    private volatile boolean running;

    public MinecraftServer(Path worldDir) { this.worldDir = worldDir; }

    public void startServer() {
        ModLoader.loadMods();
        running = true;
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, worldDir.resolve("data").toFile()));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, worldDir.resolve("DIM-1/data").toFile()));
        ConfigTracker.loadServerConfigs(worldDir);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands = new CommandDispatcher<>()));
    }

    /** START event, every level, END event, queued tasks; then the network is pumped. */
    public void tickServer() {
        long start = System.nanoTime();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        runTasks();
        averageTickTime = averageTickTime * 0.8F + (System.nanoTime() - start) / 1_000_000F * 0.2F;
        Connection.pumpAll();
    }

    /** Stopping event, every player logged out, tasks, level data saved, stopped event. */
    public void stopServer() {
        running = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        runTasks();
        for (ServerLevel level : levels.values()) level.m_8895_().save();
        Connection.pumpAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    private void runTasks() { for (Runnable r; (r = tasks.poll()) != null; ) r.run(); }
    /** Runs the task on the server thread at the end of the current or next tick. */
    public void execute(Runnable task) { tasks.add(task); }
    public CommandDispatcher<CommandSourceStack> getCommands() { return commands; }
    /** An operator (permission 4); replies are printed and kept in replies(). */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, 4, replies); }
    public List<String> replies() { return replies; }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    /** getPlayerList(), getAllLevels(), overworld(), getGameRules() */
    public PlayerList m_6846_() { return playerList; }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public GameRules m_129900_() { return gameRules; }
    /** getAverageTickTime() in ms, getWorldData(), getTickCount(), isRunning() */
    public float m_129903_() { return averageTickTime; }
    public WorldData m_129910_() { return worldData; }
    public int m_129921_() { return tickCount; }
    public boolean m_130010_() { return running; }
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.getId()); } // getWorldPath(resource)
}
