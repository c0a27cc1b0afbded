/*
 * Builds a one-triangle SkinnedMesh, wraps it in ShaderSkinnedMesh with the vix:tear_normal_mapped
 * shader, and checks the render types it makes and the order of steps in drawPostProcessed. A
 * Pipeline subclass and an anonymous buffer source write into one shared LOG, so start, the draw
 * (tagged by whether this pipeline is active), the flush, call and suspend appear in a single
 * sequence. The second test checks that call does nothing on a pipeline that was never started,
 * and that a pipeline whose chain fails to load still lets the mesh draw but runs no pass.
 */
package com.lanvidex.vix.client.model;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvidex.vix.client.compat.oculus.OculusShaderCompat;
import com.lanvidex.vix.client.pipeline.PostEffectPipelines;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import net.minecraft.client.renderer.*;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import yesman.epicfight.api.client.model.*;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** ShaderSkinnedMesh's render types, and drawPostProcessed through a PostEffectPipelines pipeline. */
class ShaderSkinnedMeshTest {
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("vix:textures/effect/tear/scratch_realistic.png");
    /**
     * Shared by Pipeline and the buffer source; drawPostProcessed clears it before each run.
     */
    private static final List<String> LOG = new ArrayList<>();
    private static ShaderInstance shader;
    private static ShaderSkinnedMesh mesh;

    @BeforeAll
    static void start() throws Exception {
        StandInGame.start();
        // The shader uses NEW_ENTITY, the format the translucent render type is expected to
        // report.
        shader = new ShaderInstance(Minecraft.getInstance().getResourceManager(), "vix:tear_normal_mapped", DefaultVertexFormat.NEW_ENTITY);
        // Three positions, three UV pairs and one normal, put together by three vertex builders
        // into a single part named "body".
        SkinnedMesh triangle = new SkinnedMesh(Map.of("positions", new Number[] {0, 0, 0, 1, 0, 0, 0, 1, 0},
                "uvs", new Number[] {0, 0, 1, 0, 0, 1}, "normals", new Number[] {0, 0, 1}),
                Map.of(new MeshPartDefinition("body"), List.of(new VertexBuilder(0, 0, 0), new VertexBuilder(1, 1, 0),
                        new VertexBuilder(2, 2, 0))), null, Mesh.RenderProperties.DEFAULT);
        // The supplier gives back the shader built above, which the test later compares by
        // identity.
        mesh = new ShaderSkinnedMesh(triangle).withShader(() -> shader);
    }

    /** Logs each step before the real one; the buffer source below logs the draw and the flush. */
    static final class Pipeline extends PostEffectPipelines.Pipeline {
        /**
         * Each override logs before calling super, so LOG records the moment each real step
         * starts.
         */
        Pipeline(String chain) {
            super(ResourceLocation.parse(chain));
        }

        @Override
        public void start() {
            LOG.add("start");
            super.start();
        }

        @Override
        public void call() {
            LOG.add("call");
            super.call();
        }

        @Override
        public void suspend() {
            LOG.add("suspend");
            super.suspend();
        }
    }

    /**
     * Clears the log, the uploaded draws and the drawn batches, then draws the mesh through a
     * buffer source that logs whether getBuffer ran while this pipeline was active. Afterwards the
     * log must be exactly start, draw, flush, call, suspend, no pipeline may remain active, and
     * the one batch holds the triangle's three vertices.
     */
    private static void drawPostProcessed(RenderType type, Pipeline pipeline) {
        LOG.clear();
        BufferUploader.clearDraws();
        MultiBufferSource.BufferSource.clearDrawn();
        mesh.drawPostProcessed(new PoseStack(), new MultiBufferSource.BufferSource(new ByteBufferBuilder(256)) {
            @Override
            public VertexConsumer getBuffer(RenderType renderType) {
                LOG.add(PostEffectPipelines.active() == pipeline ? "draw" : "draw outside the pipeline");
                return super.getBuffer(renderType);
            }

            @Override
            public void endBatch(RenderType renderType) {
                LOG.add("flush");
                super.endBatch(renderType);
            }
        }, type, 0xF000F0, 1, 1, 1, 1, 0, null, new OpenMatrix4f[0], pipeline);
        assertEquals(List.of("start", "draw", "flush", "call", "suspend"), LOG);
        assertNull(PostEffectPipelines.active());
        assertEquals(3, MultiBufferSource.BufferSource.drawnBatches().get(0).vertices().size());
    }

    @Test
    void renderTypesUseTheMeshShaderAndDrawPostProcessedRunsThePipelineInOrder() {
        // With no shader pack active, the mesh takes its own render types and not the shader-pack
        // path.
        assertFalse(OculusShaderCompat.isShaderPackActive() || OculusShaderCompat.isShadowPass()
                || OculusShaderCompat.shouldUseShaderPackPipeline(), "neither Oculus nor Iris is loaded");
        RenderType translucent = mesh.renderType("vix_mesh", TEXTURE, true);
        assertEquals(DefaultVertexFormat.NEW_ENTITY, translucent.format());
        assertSame(shader, ((RenderStateShard.ShaderStateShard) translucent.state.shards.get("shader")).shader.get());
        // Translucent types sort on upload and carry a transparency shard; the opaque type below
        // has neither.
        assertTrue(translucent.sortOnUpload && translucent.state.shards.containsKey("transparency"));
        RenderType opaque = mesh.renderType("vix_mesh", TEXTURE, false);
        assertFalse(opaque.sortOnUpload || opaque.state.shards.containsKey("transparency"));
        // A wrapper made without withShader has no shader and throws IllegalStateException when
        // asked for a render type.
        assertThrows(IllegalStateException.class, () -> new ShaderSkinnedMesh(mesh).renderType("x", TEXTURE, true));

        drawPostProcessed(translucent, new Pipeline("vix:shaders/post/example_one.json"));
        assertSame(shader, RenderSystem.getShader(), "the mesh bound its shader");
        assertSame(translucent, MultiBufferSource.BufferSource.drawnBatches().get(0).type());
        // The example_one pass and then the copy pass ran during call, after the mesh's batch was
        // flushed.
        assertEquals(List.of("vix:example_one", "vix:aaa_copy_replace"),
                BufferUploader.draws().stream().map(draw -> draw.program().getName()).toList(), "call ran the chain");
    }

    @Test
    void aPipelineRunsOnlyBetweenStartAndSuspendAndPassesTheDrawThroughWhenItsChainFails() {
        BufferUploader.clearDraws();
        // A pipeline that was never started uploads nothing when called.
        new Pipeline("vix:shaders/post/example_one.json").call();
        assertTrue(BufferUploader.draws().isEmpty(), "call outside start does nothing");
        // Inside the helper, the log order and the three drawn vertices are still checked, so the
        // mesh draws even though the missing chain runs no pass.
        drawPostProcessed(mesh.renderType("vix_mesh", TEXTURE, false), new Pipeline("vix:shaders/post/missing.json"));
        assertTrue(BufferUploader.draws().isEmpty());
    }
}
