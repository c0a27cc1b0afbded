/*
 * Answers the AAA performance mixins: whether any loaded effect definition still has a live
 * emitter of a type (so an empty render pass can be skipped without visible change), whether any
 * first-person (hand) emitter is live, and, at most once per second, stops hand emitters that have
 * already finished but are still listed, so they stop costing work in every hand pass. Each
 * answer looks only at definitions that are loaded; nothing is forced to load. The callers gate
 * the pass skipping by config; the clean-up gates itself by cleanupDetachedHandEmitters.
 */
package com.lanvidex.vix.client.aaaperformance;

import com.lanvidex.vix.config.VIXClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

public final class AAAEffectRenderOptimizer {
    private static final long CLEANUP_INTERVAL_NANOS = 1_000_000_000L;
    private static long lastCleanupNanos;
    private static boolean cleanedOnce;

    private AAAEffectRenderOptimizer() {
    }

    /** True when some loaded definition lists an existing emitter of this type. */
    public static boolean shouldRender(ParticleEmitter.Type type) {
        boolean[] found = new boolean[1];
        forEachEmitter(type, emitter -> found[0] |= emitter.exists());
        return found[0];
    }

    /** True when an existing emitter of any type other than WORLD (the hand passes) is listed. */
    public static boolean hasHandEmitters() {
        for (ParticleEmitter.Type type : ParticleEmitter.Type.values()) {
            if (type != ParticleEmitter.Type.WORLD && shouldRender(type)) {
                return true;
            }
        }
        return false;
    }

    public static void cleanupDetachedHandEmittersIfNeeded() {
        if (!VIXClientConfig.isAAAPOptimizationEnabled(VIXClientConfig.AAA_CLEANUP_DETACHED_HAND_EMITTERS)) {
            return;
        }
        long now = System.nanoTime();
        if (cleanedOnce && now - lastCleanupNanos < CLEANUP_INTERVAL_NANOS) {
            return;
        }
        cleanedOnce = true;
        lastCleanupNanos = now;
        // Collected first so that stopping (which may drop an emitter from its definition) does
        // not change a list that is being walked.
        List<ParticleEmitter> finished = new ArrayList<>();
        for (ParticleEmitter.Type type : ParticleEmitter.Type.values()) {
            if (type != ParticleEmitter.Type.WORLD) {
                forEachEmitter(type, emitter -> {
                    if (!emitter.exists()) {
                        finished.add(emitter);
                    }
                });
            }
        }
        finished.forEach(ParticleEmitter::stop);
    }

    private static void forEachEmitter(ParticleEmitter.Type type, Consumer<ParticleEmitter> action) {
        for (var entry : EffectRegistry.entries()) {
            entry.getValue().lazyGet()
                    .ifPresent(definition -> definition.emitters(type).forEach(action));
        }
    }
}
