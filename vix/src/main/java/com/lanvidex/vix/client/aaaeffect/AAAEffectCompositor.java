/*
 * Draws one render target into another with one of three shared copy shaders, chosen by Mode. The
 * shaders are static and load together on the first composite. invalidate releases them at once on
 * the render thread and queues the release otherwise. Its flag also makes the next composite
 * release and reload them.
 */
package com.lanvidex.vix.client.aaaeffect;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;

/**
 * Composites one render target into another using the selected blend mode.
 */
final class AAAEffectCompositor {
    private static EffectInstance alpha;
    private static EffectInstance additive;
    private static EffectInstance replace;
    /**
     * Set by invalidate and cleared by the next ensureEffects.
     */
    private static boolean invalidated;

    enum Mode {ALPHA, ADDITIVE, REPLACE}

    private AAAEffectCompositor() {
    }

    static void composite(RenderTarget source, RenderTarget destination, Mode mode) {
        ensureEffects();
        EffectInstance effect = switch (mode) {
            case ALPHA -> alpha;
            case ADDITIVE -> additive;
            case REPLACE -> replace;
        };
        AAAEffectFullscreenPass.draw(effect, source, destination, false, null);
    }

    static void invalidate() {
        invalidated = true;
        if (RenderSystem.isOnRenderThread()) {
            releaseEffects();
        } else {
            RenderSystem.recordRenderCall(AAAEffectCompositor::releaseEffects);
        }
    }

    private static void ensureEffects() {
        if (invalidated) {
            releaseEffects();
            invalidated = false;
        }
        // All three shaders load together, so a non-null alpha means the whole set is loaded.
        if (alpha != null) {
            return;
        }
        var resources = Minecraft.getInstance().getResourceManager();
        try {
            alpha = new EffectInstance(resources, "vix:aaa_copy_alpha");
            additive = new EffectInstance(resources, "vix:aaa_copy_additive");
            replace = new EffectInstance(resources, "vix:aaa_copy_replace");
        } catch (IOException exception) {
            // If a load fails, anything already loaded is closed and all three fields are set to
            // null, so the next composite starts again from nothing.
            close(alpha);
            close(additive);
            close(replace);
            alpha = null;
            additive = null;
            replace = null;
            throw new IllegalStateException("Unable to load AAA post-process compositor shaders", exception);
        }
    }

    private static void close(EffectInstance effect) {
        if (effect != null) {
            effect.close();
        }
    }

    private static void releaseEffects() {
        close(alpha);
        close(additive);
        close(replace);
        alpha = null;
        additive = null;
        replace = null;
    }
}
