/* Stand-in for Minecraft's PreparableReloadListener (host not available here): the game calls reload on
 * each registered listener when resources (re)load. */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
