package com.lanvidex.vix.client.aaaeffect;

import static com.lanvidex.vix.client.aaaeffect.AAARecordingProcessor.manager;
import static com.lanvidex.vix.client.aaaeffect.AAARecordingProcessor.play;
import static org.junit.jupiter.api.Assertions.*;

import com.lanvidex.vix.particles.AAAEffekParticle;
import com.lanvidex.vix.particles.ShaderAAAEffekParticle;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.BufferUploader;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** AAA post-processing joined into AAA Particles' draw, its processors, guard and particles. */
class AAAPostProcessTest {
    private static final String COPY = "vix:aaa_copy_replace";
    private static final String DIFFERENCE = "vix:aaa_scene_difference";
    private static StandInGame game;

    @BeforeAll
    static void start() {
        game = StandInGame.start();
    }

    @AfterEach
    void stopEffects() {
        AAARecordingProcessor.stopAll();
        // The tick after stopping lets particles whose emitters have ended be removed before the
        // next test starts.
        game.run("tick");
    }

    /** The programs drawn while AAA's effeks were drawn in the last frame. */
    private static List<String> aaaPasses() {
        // Each output name is "draw QUADS " followed by the program name, so cutting that prefix
        // leaves lists of program names to compare.
        return game.lastFrame().outputs().stream().filter(o -> o.phase().equals("AAA effeks"))
                .map(o -> o.name().substring("draw QUADS ".length())).toList();
    }

    @Test
    void bloomAndAberrationEmittersAreDrawnOnceInTheirPassesAndAnUnroutedOneByTheOriginalDraw() {
        Minecraft mc = Minecraft.getInstance();
        var bloom = new ShaderAAAEffekParticle(mc.level, ResourceLocation.parse("test:bloom"), 0, 65, 4, 0, 0, 0)
                .withPostProcessor(new AAAEffectBloomPostProcessor());
        var aberration = new ShaderAAAEffekParticle(mc.level, ResourceLocation.parse("test:aberration"), 1, 65, 4, 0, 0, 0)
                .withPostProcessor(new AAAEffectChromaticAberrationPostProcessor());
        var plain = new AAAEffekParticle(mc.level, ResourceLocation.parse("test:plain"), 2, 65, 4, 0, 0, 0);
        mc.particleEngine.add(bloom);
        mc.particleEngine.add(aberration);
        mc.particleEngine.add(plain);
        int managerDraws = manager(false).getDrawCalls();

        game.run("frame");
        // The bloom group gives seven entries: copy, copy, difference, downsample, two blurs and
        // add. The aberration group gives six: copy, copy, difference, copy, aberration and copy.
        // The plain particle adds no program here.
        assertEquals(List.of(COPY, COPY, DIFFERENCE, "vix:aaa_bloom_downsample", "vix:aaa_bloom_blur", "vix:aaa_bloom_blur",
                "vix:aaa_bloom_add", COPY, COPY, DIFFERENCE, COPY, "vix:aaa_chromatic_aberration", COPY), aaaPasses(),
                "per group: scene copies before and after, difference, processor passes");
        // Three more draw calls: one for each of the two groups and one original draw for the
        // plain particle.
        assertEquals(managerDraws + 3, manager(false).getDrawCalls(), "two group draws, one original");
        for (var emitter : List.of(bloom.getEmitter(), aberration.getEmitter(), plain.getEmitter())) {
            assertEquals(1, emitter.orElseThrow().getDrawCount());
            assertTrue(emitter.orElseThrow().isVisible(), "visibility restored");
        }
    }

    @Test
    void postChainProcessorRoutedByEffectIdRunsItsChainAndCompositesAdditively() {
        ResourceLocation id = ResourceLocation.parse("test:chain");
        AAAEffectPostProcessRegistry.register(id, new AAAEffectPostChainProcessor(ResourceLocation.parse("vix:shaders/post/example_one.json"),
                AAAEffectPostProcessor.OriginalRenderMode.KEEP, AAAEffectPostChainProcessor.CompositeMode.ADDITIVE));
        var emitter = play("chain", false);
        game.run("frame");
        // With the ADDITIVE mode the chain's output is composited with the additive copy program
        // last.
        assertEquals(List.of(COPY, COPY, DIFFERENCE, "vix:example_one", COPY, "vix:aaa_copy_additive"), aaaPasses());
        // Registering the same effect id again replaces the chain processor used for later frames.
        AAAEffectPostProcessRegistry.register(id, new AAAEffectPostChainProcessor(ResourceLocation.parse("vix:shaders/post/example_one.json"),
                AAAEffectPostProcessor.OriginalRenderMode.KEEP, AAAEffectPostChainProcessor.CompositeMode.REPLACE));
        game.run("frame");
        assertEquals(List.of(COPY, COPY, DIFFERENCE, "vix:example_one", COPY, COPY), aaaPasses(), "replace composites with the replace copy");
        AAAEffectPostProcessRegistry.unregister(id);
        game.run("frame");
        // Once the route is gone no program runs in this phase, yet the emitter is still drawn by
        // the original draw.
        assertEquals(List.of(), aaaPasses(), "unrouted");
        // Three frames have run, and each drew the emitter once, whether or not it was routed.
        assertEquals(3, emitter.getDrawCount());
    }

    @Test
    void chromaticAberrationHandsItsSettingsToItsShader() {
        TextureTarget before = new TextureTarget(8, 8, false, false);
        TextureTarget after = new TextureTarget(8, 8, false, false);
        TextureTarget scene = new TextureTarget(8, 8, false, false);
        BufferUploader.clearDraws();
        // The settings handed in are offset 3.0, intensity 0.5 and alpha compensation 0.25. The
        // context and the fourth argument are null here, which is enough for this call to reach
        // its shader draw.
        new AAAEffectChromaticAberrationPostProcessor(3.0F, 0.5F).alphaCompensation(0.25F).processScene(null, before, after, null, scene);
        // Only the first recorded draw that uses the aberration program is inspected, and its
        // first value per uniform is read.
        var uniforms = BufferUploader.draws().stream().filter(draw -> draw.program().getName().equals("vix:aaa_chromatic_aberration"))
                .findFirst().orElseThrow().uniforms();
        assertArrayEquals(new float[] {3.0F, 0.5F, 0.25F}, new float[] {uniforms.get("Offset")[0], uniforms.get("Intensity")[0],
                uniforms.get("AlphaCompensation")[0]});
    }

    @Test
    void particlesPlayMoveAndStopTheirEmittersAndRoutes() {
        Minecraft mc = Minecraft.getInstance();
        var plain = new AAAEffekParticle(mc.level, ResourceLocation.parse("test:life"), 1, 65, 2, 0, 0, 0);
        mc.particleEngine.add(plain);
        var plainEmitter = plain.getEmitter().orElseThrow();
        game.run("tick");
        game.run("frame");
        assertTrue(plain.isAlive());
        // The emitter takes the particle's constructor coordinates (1, 65, 2) once the particle
        // has been rendered.
        assertArrayEquals(new float[] {1, 65, 2}, manager(false).getCore().getLocation(plainEmitter.getHandle()), "moved by render");
        manager(false).getCore().Stop(plainEmitter.getHandle());
        // After its emitter is ended in the core, this tick removes the particle.
        game.run("tick");
        assertFalse(plain.isAlive(), "emitter finished: particle removed");

        AAARecordingProcessor first = new AAARecordingProcessor(false);
        AAARecordingProcessor second = new AAARecordingProcessor(false);
        var shader = new ShaderAAAEffekParticle(mc.level, ResourceLocation.parse("test:life"), 0, 65, 4, 0, 0, 0)
                .withPostProcessor(first);
        mc.particleEngine.add(shader);
        var emitter = shader.getEmitter().orElseThrow();
        assertSame(first, AAAEffectPostProcessRegistry.find(null, emitter));
        // Giving a live particle a new processor swaps its emitter's route and closes the
        // processor it replaced.
        shader.withPostProcessor(second);
        assertSame(second, AAAEffectPostProcessRegistry.find(null, emitter));
        assertEquals(1, first.closes, "the replaced processor is closed");
        game.run("tick");
        assertTrue(shader.isAlive() && emitter.exists());

        shader.remove();
        // The second remove changes nothing: second is still closed only once.
        shader.remove();
        assertFalse(manager(false).getEmitters().contains(emitter), "removal stops the emitter");
        assertNull(AAAEffectPostProcessRegistry.find(null, emitter), "and drops its route");
        assertEquals(1, second.closes);
        shader.withPostProcessor(first);
        // After removal, setting a processor registers no new route for the old emitter.
        assertNull(AAAEffectPostProcessRegistry.find(null, emitter), "a removed particle routes nothing");
    }

    @Test
    void renderStateGuardRestoresTheGlStateOnce() {
        int[] state = glState();
        var scope = AAAEffectRenderStateGuard.capture();
        GL11.glViewport(1, 2, 3, 4);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, Minecraft.getInstance().getMainRenderTarget().frameBufferId);
        GL11.glDepthFunc(GL11.GL_GREATER);
        GL11.glEnable(GL11.GL_BLEND);
        // Closing restores all four values that glState reads: viewport, draw framebuffer, depth
        // function and blend.
        scope.close();
        assertArrayEquals(state, glState());
        GL11.glViewport(1, 2, 3, 4);
        scope.close();
        // Index 2 is the viewport width, still 3 from the second glViewport, so a second close
        // does not restore again.
        assertEquals(3, glState()[2], "a second close restores nothing");
        // The viewport is put back by hand so that later tests see the one captured at the start.
        GL11.glViewport(state[0], state[1], state[2], state[3]);
    }

    /** Viewport, draw framebuffer, depth function and blend. */
    private static int[] glState() {
        // Seven ints: GL_VIEWPORT fills x, y, width and height, then come the draw framebuffer,
        // the depth function and the blend flag.
        int[] state = new int[7];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, state);
        state[4] = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        state[5] = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        state[6] = GL11.glIsEnabled(GL11.GL_BLEND) ? 1 : 0;
        return state;
    }
}
