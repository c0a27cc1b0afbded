/* Stand-in for Brigadier's CommandContext (Brigadier is not served here): the source and typed line of a run. */
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;
    private final String input;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public S getSource() { return source; }
}
