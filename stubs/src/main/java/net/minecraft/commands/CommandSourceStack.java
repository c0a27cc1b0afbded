/* Stand-in for Minecraft's CommandSourceStack (host not available here): who runs a command; replies go to
 * the chat sink given at construction. */
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> chat;

    public CommandSourceStack(Consumer<Component> chat) {
        this.chat = chat;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        chat.accept(message.get());
    }

    public void sendFailure(Component message) {
        chat.accept(message);
    }
}
