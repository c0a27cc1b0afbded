/* Stand-in for Minecraft's RenderStateShard (host not available here): a named piece of render state with setup and clear actions, and the kinds of shard the mod builds. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class RenderStateShard {
    private static final Runnable NOTHING = () -> { };

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class TextureStateShard extends RenderStateShard {
        public final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // The blur and mipmap arguments are ignored here, while Minecraft's texture shard also
            // sets the texture's filter from them before binding it.
            super("texture_state", () -> RenderSystem.setShaderTexture(0, texture), NOTHING);
            this.texture = texture;
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), NOTHING);
            this.shader = shader;
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) {
            // Setup and clear do nothing here, while Minecraft's shard turns the lightmap layer on
            // and off.
            super("lightmap=" + lightmap, NOTHING, NOTHING);
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean overlay) {
            // Setup and clear do nothing here, while Minecraft's shard turns the overlay on and
            // off.
            super("overlay=" + overlay, NOTHING, NOTHING);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull=" + cull, cull ? NOTHING : RenderSystem::disableCull, cull ? NOTHING : RenderSystem::enableCull);
        }
    }
}
