package com.lanvidex.vix.client.aaaeffect;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.render.EffekRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Test processor of the AAA tests, recording the groups it gets; also their AAA helpers, so that no
 * test class names an AAA type in a signature (JUnit would load it before the mixins are registered).
 */
public class AAARecordingProcessor implements AAAEffectPostProcessor {
    public final boolean batch;
    public boolean enabled = true;
    public boolean fail;
    public final List<AAAEffectPostProcessContext> contexts = new ArrayList<>();
    /** At each process call: the draw count of every world emitter. */
    public final List<Map<ParticleEmitter, Integer>> drawCounts = new ArrayList<>();
    public Runnable inside = () -> { };
    public int closes;

    public AAARecordingProcessor(boolean batch) {
        this.batch = batch;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean batchAcrossEffectDefinitions() {
        return batch;
    }

    @Override
    public void process(AAAEffectPostProcessContext context, RenderTarget isolatedTarget, RenderTarget sceneTarget) {
        contexts.add(context);
        Map<ParticleEmitter, Integer> counts = new IdentityHashMap<>();
        manager(false).getEmitters().forEach(emitter -> counts.put(emitter, emitter.getDrawCount()));
        drawCounts.add(counts);
        inside.run();
        if (fail) {
            throw new IllegalStateException("test failure");
        }
    }

    @Override
    public void close() {
        closes++;
    }

    public static EffekseerManager manager(boolean hand) {
        return EffekRenderer.getManager(hand ? ParticleEmitter.Type.FIRST_PERSON : ParticleEmitter.Type.WORLD);
    }

    /** Plays effect test:path in the world or the hand manager. */
    public static ParticleEmitter play(String path, boolean hand) {
        return EffectRegistry.load(ResourceLocation.parse("test:" + path)).join()
                .play(hand ? ParticleEmitter.Type.FIRST_PERSON : ParticleEmitter.Type.WORLD);
    }

    /** Stops every emitter of both managers, as if all effects ended. */
    public static void stopAll() {
        manager(false).getEmitters().forEach(ParticleEmitter::stop);
        manager(true).getEmitters().forEach(ParticleEmitter::stop);
    }
}
