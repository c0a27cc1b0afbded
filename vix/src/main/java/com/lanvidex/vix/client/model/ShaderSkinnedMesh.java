/*
 * Skinned mesh that can bind its own shader before each draw, but steps aside whenever
 * OculusShaderCompat.shouldUseShaderPackPipeline() is true. createRenderType builds a custom
 * entity render type and records a shader-pack fallback for it in a shared map. Every draw
 * override calls bindShader first, then delegates to SkinnedMesh, and resolveRenderType swaps any
 * recorded custom type for its fallback at draw time. drawPostProcessed wraps one draw in a
 * post-effect pipeline's start, flush, call and suspend sequence, and skips the pipeline entirely
 * while the shader pack is active.
 */
package com.lanvidex.vix.client.model;

import com.lanvidex.vix.client.compat.oculus.OculusShaderCompat;
import com.lanvidex.vix.client.pipeline.PostEffectPipelines;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.VertexBuilder;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;

/**
 * A mesh that renders with custom shader output.
 *
 * <p>While a shader pack pipeline is active, the mesh skips its own shader and
 * draws with the shader pack's entity render types instead. The custom shader
 * is only bound when no shader pack is active.</p>
 */
@OnlyIn(Dist.CLIENT)
public class ShaderSkinnedMesh extends SkinnedMesh {
    /**
     * Keys are render types built by createRenderType and values are the shader-pack entity render
     * types for the same texture and translucency. Weak keys let an entry drop once nothing else
     * holds the key. The synchronized wrapper guards the put in createRenderType against the get
     * in resolveRenderType.
     */
    private static final Map<RenderType, RenderType> SHADER_PACK_FALLBACKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * May be null, in which case bindShader does nothing and renderType throws.
     */
    private final Supplier<ShaderInstance> shaderSupplier;

    public ShaderSkinnedMesh(Map<String, Number[]> arrayMap, Map<MeshPartDefinition, List<VertexBuilder>> vertexMap,
                             @Nullable SkinnedMesh animation, Mesh.RenderProperties properties,
                             @Nullable Supplier<ShaderInstance> shaderSupplier) {
        super(arrayMap, vertexMap, animation, properties);
        this.shaderSupplier = shaderSupplier;
    }

    public ShaderSkinnedMesh(SkinnedMesh mesh, @Nullable Supplier<ShaderInstance> shaderSupplier) {
        // Wraps an existing mesh by passing it as the animation argument with its render
        // properties and empty array and vertex maps. requireNonNull is evaluated before
        // getRenderProperties, so a null mesh fails there with a clear null check.
        this(Collections.emptyMap(), Collections.emptyMap(), Objects.requireNonNull(mesh), mesh.getRenderProperties(),
                shaderSupplier);
    }

    public ShaderSkinnedMesh(SkinnedMesh mesh) {
        this(mesh, null);
    }

    /**
     * Creates a shader-backed view of this mesh.
     *
     * <p>The returned mesh wraps this mesh and uses the supplied shader only when
     * no shader pack pipeline is active.</p>
     */
    public ShaderSkinnedMesh withShader(Supplier<ShaderInstance> shaderSupplier) {
        // The new mesh wraps this one, so this mesh keeps its own supplier unchanged.
        return new ShaderSkinnedMesh(this, Objects.requireNonNull(shaderSupplier, "shaderSupplier"));
    }

    /**
     * Creates a render type for this mesh with its configured shader supplier.
     */
    public RenderType renderType(String name, ResourceLocation texture, boolean translucent) {
        // This check comes before the supplier check, so even a mesh without a shader returns a
        // usable type while the shader pack is active.
        if (OculusShaderCompat.shouldUseShaderPackPipeline()) {
            return OculusShaderCompat.entityRenderType(texture, translucent);
        }

        if (shaderSupplier == null) {
            throw new IllegalStateException("No shader supplier is configured for this mesh");
        }

        return createRenderType(name, texture, shaderSupplier, translucent);
    }

    /**
     * Creates an entity render type using the new-entity vertex format and a shader supplier.
     */
    public static RenderType createRenderType(String name, ResourceLocation texture,
                                              Supplier<ShaderInstance> shaderSupplier, boolean translucent) {
        // These null checks run before the shader-pack check, so bad arguments fail whether or not
        // a pack is active.
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(texture, "texture");
        Objects.requireNonNull(shaderSupplier, "shaderSupplier");

        // No fallback entry is recorded on this path, because the returned type already is the
        // pack type.
        if (OculusShaderCompat.shouldUseShaderPackPipeline()) {
            return OculusShaderCompat.entityRenderType(texture, translucent);
        }

        // Texture with blur and mipmapping off, lightmap and overlay on, and culling off so both
        // faces of the mesh draw.
        RenderType.CompositeState.CompositeStateBuilder state = RenderType.CompositeState.builder()
            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
            .setShaderState(new RenderStateShard.ShaderStateShard(shaderSupplier))
            .setLightmapState(new RenderStateShard.LightmapStateShard(true))
            .setOverlayState(new RenderStateShard.OverlayStateShard(true))
            .setCullState(new RenderStateShard.CullStateShard(false));
        // Only translucent types get blending; opaque types keep the builder's default
        // transparency state.
        if (translucent) {
            // Setup enables blending with the default blend function, and clear disables it again,
            // so later render types start without blending.
            state.setTransparencyState(new RenderStateShard.TransparencyStateShard("vix_translucent", () -> {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            }));
        }

        // Uses the new-entity vertex format in quad mode. The translucent flag doubles as the
        // sort-on-upload argument, so translucent geometry is depth-sorted.
        RenderType customRenderType = RenderType.create(
            name,
            DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS,
            786432,
            false,
            translucent,
            state
                .createCompositeState(true));
        // A fallback is stored for every call, even when no pack is active, so a pack enabled
        // later can still be swapped in. Each call creates a new key, so repeated calls add
        // separate entries.
        SHADER_PACK_FALLBACKS.put(customRenderType, OculusShaderCompat.entityRenderType(texture, translucent));
        return customRenderType;
    }

    @Override
    public void draw(PoseStack poseStack, VertexConsumer vertexBuilder, Mesh.DrawingFunction drawingFunction, int packedLight,
                     float red, float green, float blue, float alpha, int overlayCoord) {
        // These VertexConsumer overloads take a consumer the caller already chose, so only the
        // shader is bound and no render type is resolved.
        bindShader();
        super.draw(poseStack, vertexBuilder, drawingFunction, packedLight, red, green, blue, alpha, overlayCoord);
    }

    @Override
    public void drawPosed(PoseStack poseStack, VertexConsumer vertexBuilder, Mesh.DrawingFunction drawingFunction,
                          int packedLight, float red, float green, float blue, float alpha, int overlayCoord,
                          Armature armature, OpenMatrix4f[] poses) {
        bindShader();
        super.drawPosed(poseStack, vertexBuilder, drawingFunction, packedLight, red, green, blue, alpha, overlayCoord, armature, poses);
    }

    @Override
    public void draw(PoseStack poseStack, MultiBufferSource bufferSource, RenderType renderType, int packedLight,
                     float red, float green, float blue, float alpha, int overlayCoord, Armature armature, OpenMatrix4f[] poses) {
        bindShader();
        // The caller's render type is swapped for its recorded fallback while a shader pack is
        // active.
        super.draw(poseStack, bufferSource, resolveRenderType(renderType), packedLight, red, green, blue, alpha, overlayCoord, armature, poses);
    }

    @Override
    public void draw(PoseStack poseStack, MultiBufferSource bufferSource, RenderType renderType, Mesh.DrawingFunction drawingFunction,
                     int packedLight, float red, float green, float blue, float alpha, int overlayCoord, Armature armature, OpenMatrix4f[] poses) {
        bindShader();
        super.draw(poseStack, bufferSource, resolveRenderType(renderType), drawingFunction, packedLight, red, green, blue, alpha, overlayCoord, armature, poses);
    }

    /**
     * Submits this mesh through the supplied BufferSource and applies a Vix post-processing pipeline.
     *
     * <p>While a shader pack pipeline is active, the mesh is drawn without post-processing.</p>
     */
    public void drawPostProcessed(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, RenderType renderType,
                                  Mesh.DrawingFunction drawingFunction, int packedLight, float red, float green, float blue,
                                  float alpha, int overlayCoord, Armature armature, OpenMatrix4f[] poses,
                                  PostEffectPipelines.Pipeline pipeline) {
        Objects.requireNonNull(bufferSource, "bufferSource");
        Objects.requireNonNull(renderType, "renderType");
        Objects.requireNonNull(pipeline, "pipeline");

        // Resolved before the branch so both paths draw with the same type.
        RenderType effectiveRenderType = resolveRenderType(renderType);
        if (OculusShaderCompat.shouldUseShaderPackPipeline()) {
            // With a shader pack active, super.draw is called directly, skipping bindShader and
            // the whole post-effect pipeline.
            super.draw(poseStack, bufferSource, effectiveRenderType, drawingFunction,
                    packedLight, red, green, blue, alpha, overlayCoord, armature, poses);
            return;
        }

        // Required order: active, start, draw, flush, then call; suspend in finally runs even if
        // drawing throws.
        PostEffectPipelines.active();
        pipeline.start();
        try {
            // Goes through this class's own draw, which binds the shader. Resolving again returns
            // the same type here, because no pack is active.
            draw(poseStack, bufferSource, effectiveRenderType, drawingFunction,
                    packedLight, red, green, blue, alpha, overlayCoord, armature, poses);
            // Flushes the batch keyed by the triangulated form of the type, so the mesh's vertices
            // are drawn before pipeline.call runs.
            bufferSource.endBatch(EpicFightRenderTypes.getTriangulated(effectiveRenderType));
            pipeline.call();
        } finally {
            pipeline.suspend();
        }
    }

    /**
     * Submits this mesh through the supplied BufferSource and applies a Vix post-processing pipeline.
     *
     * <p>Uses the new-entity drawing function by default.</p>
     */
    public void drawPostProcessed(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, RenderType renderType,
                                  int packedLight, float red, float green, float blue, float alpha, int overlayCoord,
                                  Armature armature, OpenMatrix4f[] poses, PostEffectPipelines.Pipeline pipeline) {
        // Same as the full overload, with Mesh.DrawingFunction.NEW_ENTITY as the drawing function.
        drawPostProcessed(poseStack, bufferSource, renderType, Mesh.DrawingFunction.NEW_ENTITY,
                packedLight, red, green, blue, alpha, overlayCoord, armature, poses, pipeline);
    }

    private void bindShader() {
        // Leaves the current shader untouched when no supplier is set or a shader pack is active.
        if (shaderSupplier != null && !OculusShaderCompat.shouldUseShaderPackPipeline()) {
            RenderSystem.setShader(shaderSupplier);
        }
    }

    private static RenderType resolveRenderType(RenderType renderType) {
        if (!OculusShaderCompat.shouldUseShaderPackPipeline()) {
            return renderType;
        }
        // Types that createRenderType never built pass through unchanged.
        return SHADER_PACK_FALLBACKS.getOrDefault(renderType, renderType);
    }
}
