/* Stand-in for Brigadier's CommandNode (Brigadier is not served here): a named node with children and an
 * optional command; the dispatcher's root has the empty name. */
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

public class CommandNode<S> {
    private final String name;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    public CommandNode(String name, Command<S> command) {
        this.name = name;
        this.command = command;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    // A child with a name already present is merged into the existing one.
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> child : node.getChildren()) {
            existing.addChild(child);
        }
    }
}
