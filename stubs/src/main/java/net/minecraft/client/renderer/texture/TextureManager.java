/* Stand-in for Minecraft's TextureManager (host not available here): gives each texture location a stable GL texture id (no image is uploaded). */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.opengl.GL11;

public class TextureManager {
    private final Map<ResourceLocation, Integer> ids = new HashMap<>();

    public int getTextureId(ResourceLocation location) {
        return ids.computeIfAbsent(location, key -> RenderSystem.hasGl() ? GL11.glGenTextures() : 2_000_000 + ids.size());
    }
}
