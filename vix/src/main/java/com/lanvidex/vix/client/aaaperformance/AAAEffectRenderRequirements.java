/*
 * The render context of one AAA draw (EffekRenderer.draw): the emitter type being drawn, opened
 * at the draw's head and closed when it returns or is cancelled. Per thread, so a draw on another
 * thread never sees this one's context.
 */
package com.lanvidex.vix.client.aaaperformance;

import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

public final class AAAEffectRenderRequirements {
    private static final ThreadLocal<ParticleEmitter.Type> CONTEXT = new ThreadLocal<>();

    private AAAEffectRenderRequirements() {
    }

    public static void beginContext(ParticleEmitter.Type type) {
        CONTEXT.set(type);
    }

    public static void endContext() {
        CONTEXT.remove();
    }

    /** The type of the draw in progress on this thread, or null outside a draw. */
    public static ParticleEmitter.Type currentType() {
        return CONTEXT.get();
    }
}
