/* Stand-in for Brigadier's CommandDispatcher (Brigadier is not served here): a tree of literal nodes;
 * execute walks the space-separated words of a line (no leading '/') and runs the last node's command. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // Returns the command's result; throws when a word matches no node or the last node has no command.
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        String line = input.strip();
        for (String word : line.isEmpty() ? new String[0] : line.split(" +")) {
            node = node.getChild(word);
            if (node == null) {
                break;
            }
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
