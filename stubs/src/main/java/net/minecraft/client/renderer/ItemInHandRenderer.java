/* Stand-in for Minecraft's ItemInHandRenderer (host not available here): only passed along to AAA Particles' world-effect render. */
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
