/*
 * The render context of one AAA draw (EffekRenderer.draw): the emitter type being drawn, opened
 * at the draw's head and closed when it returns or is cancelled. While a context is open it
 * answers whether the draw needs AAA's scene depth and background copies: always, unless the
 * matching skipUnused... option is on and no live emitter of the context's type can read them.
 * Per thread, so a draw on another thread never sees this one's context.
 */
package com.lanvidex.vix.client.aaaperformance;

import com.lanvidex.vix.config.VIXClientConfig;

import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import net.neoforged.neoforge.common.ModConfigSpec;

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

    public static boolean requiresDepthCopy() {
        return requires(VIXClientConfig.AAA_SKIP_UNUSED_DEPTH_COPIES);
    }

    public static boolean requiresBackgroundCopy() {
        return requires(VIXClientConfig.AAA_SKIP_UNUSED_BACKGROUND_COPIES);
    }

    private static boolean requires(ModConfigSpec.BooleanValue skipOption) {
        ParticleEmitter.Type type = CONTEXT.get();
        return type == null || !VIXClientConfig.isAAAPOptimizationEnabled(skipOption)
                || AAAEffectRenderOptimizer.shouldRender(type);
    }
}
