// Stand-in for Minecraft's client class (one in-JVM client per player joined with the mod), a plain working replacement.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client: its level, its end of the connection and its work queue. m_91087_() is the client
 * whose work is running right now (Connection.pumpAll sets it), null outside client work.
 */
public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static Minecraft current;
    /** level */
    public ClientLevel f_91073_;
    private final Connection connection;
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public Minecraft(ClientLevel level, Connection connection) {
        this.f_91073_ = level;
        this.connection = connection;
        connection.setListener(new ClientPacketListener(this, connection));
    }

    /** getInstance */
    public static Minecraft m_91087_() { return current; }

    public Connection connection() { return connection; }

    /** Runs code as this client: m_91087_() returns this client meanwhile. */
    public void runAs(Runnable work) {
        Minecraft previous = current;
        current = this;
        try { work.run(); } finally { current = previous; }
    }

    /** Queues work for the client thread, run by the next pump. */
    public CompletableFuture<Void> submit(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        tasks.add(() -> { try { work.run(); done.complete(null); } catch (Throwable t) { done.completeExceptionally(t); throw t; } });
        return done;
    }

    /** Runs the queued work; true when any ran. */
    public boolean runTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) {
            try { task.run(); } catch (Throwable t) { LOGGER.error("Error executing client task", t); }
        }
        return ran;
    }

    /** One client tick: the level's entities tick, which moves lerping copies. */
    public void tick() { if (f_91073_ != null) f_91073_.tickEntities(); }
}
