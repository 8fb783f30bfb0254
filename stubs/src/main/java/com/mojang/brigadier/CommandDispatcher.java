// Stand-in for Mojang's Brigadier (small working command parser): only the members the code calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    /** Adds the literal to the tree; a literal already there under the same name is merged (its requirement is kept). */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Splits the input on spaces and walks the tree (a literal child before an argument child), then runs the command reached. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split(" +");
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        for (int i = 0; i < words.length; i++) node = step(node, words[i], source, args, i == 0);
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input.trim());
        return node.getCommand().run(new CommandContext<>(source, input, args));
    }

    private CommandNode<S> step(CommandNode<S> node, String word, S source, Map<String, Object> args, boolean first)
            throws CommandSyntaxException {
        for (CommandNode<S> child : node.getChildren())
            if (child.getType() == null && child.getName().equals(word) && child.canUse(source)) return child;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null || !child.canUse(source)) continue;
            try {
                args.put(child.getName(), child.getType().parse(word));
                return child;
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        if (error != null) throw error;
        throw new CommandSyntaxException((first ? "Unknown command: " : "Incorrect argument for command: ") + word);
    }
}
