// Stand-in for Minecraft 1.20.1's CommandSourceStack (host API): a plain stand-in that lets the mod run.
package net.minecraft.commands;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** Who runs a command: replies are printed and kept in a list. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permission;
    private final List<String> replies;

    public CommandSourceStack(MinecraftServer server, int permission, List<String> replies) { this.server = server; this.permission = permission; this.replies = replies; }

    private void reply(String text) { replies.add(text); System.out.println(text); }
    public List<String> replies() { return replies; }

    public boolean m_6761_(int level) { return permission >= level; } // hasPermission(level)
    public MinecraftServer m_81377_() { return server; } // getServer()
    public void m_288197_(Supplier<Component> message, boolean broadcast) { reply(message.get().getString()); } // sendSuccess(supplier, broadcast)
    public void m_81354_(Component message, boolean broadcast) { reply(message.getString()); } // sendSuccess(component, broadcast)
    public void m_81352_(Component message) { reply(message.getString()); } // sendFailure(component)
}
