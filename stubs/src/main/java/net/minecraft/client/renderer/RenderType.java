/* Stand-in for Minecraft's RenderType (host not available here): a vertex format, draw mode and composite state; the entity factories are cached per texture. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.opengl.GL11;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> ENTITY_TYPES = new ConcurrentHashMap<>();
    private static final TransparencyStateShard TRANSLUCENT = new TransparencyStateShard("translucent_transparency", () -> {
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }, () -> {
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    });

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    public final int bufferSize;
    public final boolean affectsCrumbling;
    public final boolean sortOnUpload;
    public final CompositeState state;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, CompositeState state) {
        super(name, () -> state.shards.values().forEach(RenderStateShard::setupRenderState),
                () -> state.shards.values().forEach(RenderStateShard::clearRenderState));
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
        this.state = state;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture, true, false, true);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, false, false, true);
    }

    /** Translucent and not lit by the lightmap. */
    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture, true, false, false);
    }

    private static RenderType entity(String name, ResourceLocation texture, boolean translucent, boolean cull, boolean lit) {
        return ENTITY_TYPES.computeIfAbsent(name + "|" + texture, key -> {
            // No shader shard is added here, unlike Minecraft's entity render types, which each
            // set an entity shader, so setting up these types binds no shader.
            CompositeState.CompositeStateBuilder builder = CompositeState.builder()
                    .setTextureState(new TextureStateShard(texture, false, false))
                    .setLightmapState(new LightmapStateShard(lit))
                    .setOverlayState(new OverlayStateShard(true))
                    .setCullState(new CullStateShard(cull));
            if (translucent) {
                builder.setTransparencyState(TRANSLUCENT);
            }
            return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, translucent, builder.createCompositeState(true));
        });
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public String name() {
        return name;
    }

    /** The name, with the texture when the state has one. */
    @Override
    public String toString() {
        return state.shards.get("texture") instanceof TextureStateShard texture ? name + "(" + texture.texture + ")" : name;
    }

    public static final class CompositeState {
        /** The shards by kind: texture, shader, transparency, lightmap, overlay, cull. */
        public final Map<String, RenderStateShard> shards;
        public final boolean outline;

        private CompositeState(Map<String, RenderStateShard> shards, boolean outline) {
            this.shards = Collections.unmodifiableMap(new LinkedHashMap<>(shards));
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private final Map<String, RenderStateShard> shards = new LinkedHashMap<>();

            private CompositeStateBuilder set(String kind, RenderStateShard shard) {
                shards.put(kind, shard);
                return this;
            }

            public CompositeStateBuilder setTextureState(TextureStateShard shard) {
                return set("texture", shard);
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard shard) {
                return set("shader", shard);
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard shard) {
                return set("transparency", shard);
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard shard) {
                return set("lightmap", shard);
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard shard) {
                return set("overlay", shard);
            }

            public CompositeStateBuilder setCullState(CullStateShard shard) {
                return set("cull", shard);
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(shards, outline);
            }
        }
    }
}
