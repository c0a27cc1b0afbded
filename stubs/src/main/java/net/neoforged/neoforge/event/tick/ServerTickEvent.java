/* Stand-in for NeoForge's ServerTickEvent (host not available here): posted by the integrated server before and after each tick. */
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    public static final class Pre extends ServerTickEvent {
    }

    public static final class Post extends ServerTickEvent {
    }
}
