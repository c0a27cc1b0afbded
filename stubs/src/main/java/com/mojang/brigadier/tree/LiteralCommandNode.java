/* Stand-in for Brigadier's LiteralCommandNode (Brigadier is not served here): a node matched by one exact word. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command) {
        super(literal, command);
    }

    public String getLiteral() {
        return getName();
    }
}
