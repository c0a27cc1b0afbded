/* Stand-in for Minecraft's ResourceManager (host not available here). */
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
}
