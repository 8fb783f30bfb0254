// Stand-in for Mojang's Brigadier (small working command parser): only the members the code calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private Predicate<S> requirement = s -> true;
    private Command<S> command;

    public T then(ArgumentBuilder<S, ?> argument) { arguments.add(argument.build()); return getThis(); }
    public T requires(Predicate<S> requirement) { this.requirement = requirement; return getThis(); }
    public T executes(Command<S> command) { this.command = command; return getThis(); }

    protected abstract T getThis();
    protected abstract CommandNode<S> newNode(Predicate<S> requirement, Command<S> command);

    public CommandNode<S> build() {
        CommandNode<S> node = newNode(requirement, command);
        for (CommandNode<S> child : arguments) node.addChild(child);
        return node;
    }
}
