/*
 * Picks the render type a tear scratch is drawn with. STABLE_EMISSIVE uses the host's emissive
 * translucent entity type, which shader packs also handle. NORMAL_MAPPED uses a translucent type
 * over the tear_normal_mapped core shader that TearShaders hands in on every shader reload; until
 * that shader is loaded, or while a shader pack replaces core shaders, the plain translucent
 * entity type stands in. Normal-mapped types are built once per texture, so scratches sharing a
 * texture share one batch.
 */
package com.lanvidex.vix.client.tear;

import com.lanvidex.vix.api.tear.TearStyle;
import com.lanvidex.vix.client.compat.oculus.OculusShaderCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.ApiStatus;

@OnlyIn(Dist.CLIENT)
@ApiStatus.Internal
public final class TearRenderTypes {
    private static final Map<ResourceLocation, RenderType> NORMAL_MAPPED_TYPES = new ConcurrentHashMap<>();
    /** Replaced on each shader reload; the render types read it through their shader supplier. */
    private static volatile ShaderInstance normalMappedShader;

    private TearRenderTypes() {
    }

    public static RenderType resolve(TearStyle.RenderMode renderMode, ResourceLocation texture) {
        if (renderMode == TearStyle.RenderMode.STABLE_EMISSIVE) {
            return RenderType.entityTranslucentEmissive(texture);
        }
        if (normalMappedShader == null || OculusShaderCompat.shouldUseShaderPackPipeline()) {
            return OculusShaderCompat.entityRenderType(texture, true);
        }
        return NORMAL_MAPPED_TYPES.computeIfAbsent(texture, TearRenderTypes::createNormalMapped);
    }

    public static void setNormalMappedShader(ShaderInstance shader) {
        normalMappedShader = shader;
    }

    private static RenderType createNormalMapped(ResourceLocation texture) {
        // Blended, lit by the lightmap, with the overlay, and drawn from both sides.
        RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(new RenderStateShard.ShaderStateShard(() -> normalMappedShader))
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(new RenderStateShard.TransparencyStateShard("vix_tear_translucent", () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                }))
                .setLightmapState(new RenderStateShard.LightmapStateShard(true))
                .setOverlayState(new RenderStateShard.OverlayStateShard(true))
                .setCullState(new RenderStateShard.CullStateShard(false))
                .createCompositeState(true);
        // The vertex format is the one TearDecalRenderer writes and TearShaders loads the shader with.
        return RenderType.create("vix_tear_normal_mapped", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                1536, false, true, state);
    }
}
