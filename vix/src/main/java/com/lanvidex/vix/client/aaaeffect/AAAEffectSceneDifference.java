/*
 * Produces an effect-only layer by running the vix:aaa_scene_difference shader over the after
 * snapshot, with the before snapshot bound as BeforeSampler, and writing into a cached output
 * target. The shader and the targets are static: created lazily, resized when the requested size
 * changes, and released by invalidate. The returned targets are shared, so each call overwrites
 * the result of the previous one.
 */
package com.lanvidex.vix.client.aaaeffect;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;

import org.lwjgl.opengl.GL11;

/**
 * Extracts one effect-only scene layer from before-and-after scene snapshots.
 */
final class AAAEffectSceneDifference {
    /**
     * Loaded on first use by ensureResources; a load failure surfaces as IllegalStateException.
     */
    private static EffectInstance effect;
    private static TextureTarget target;
    /**
     * Separate from target; empty clears it on every call, so callers always get a transparent
     * image.
     */
    private static TextureTarget emptyTarget;

    private AAAEffectSceneDifference() {
    }

    static RenderTarget extract(RenderTarget beforeTarget, RenderTarget afterTarget) {
        // The output size always follows the after snapshot.
        ensureResources(afterTarget.width, afterTarget.height);
        AAAEffectFullscreenPass.draw(
                effect, afterTarget, target, true,
                shader -> shader.setSampler("BeforeSampler", beforeTarget::getColorTextureId));
        return target;
    }

    /**
     * Returns a transparent target of the requested size, creating or resizing the shared instance
     * as needed and clearing it on each call.
     */
    static RenderTarget empty(int width, int height) {
        if (emptyTarget == null) {
            emptyTarget = new TextureTarget(width, height, false, Minecraft.ON_OSX);
            emptyTarget.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            emptyTarget.setFilterMode(GL11.GL_LINEAR);
        } else if (emptyTarget.width != width || emptyTarget.height != height) {
            emptyTarget.resize(width, height, Minecraft.ON_OSX);
            emptyTarget.setFilterMode(GL11.GL_LINEAR);
        }
        emptyTarget.clear(Minecraft.ON_OSX);
        return emptyTarget;
    }

    /**
     * Nulls the fields at once so the next call rebuilds them, while the old objects held in
     * locals are freed on the render thread, either now or in a queued call.
     */
    static void invalidate() {
        EffectInstance currentEffect = effect;
        TextureTarget currentTarget = target;
        TextureTarget currentEmptyTarget = emptyTarget;
        effect = null;
        target = null;
        emptyTarget = null;
        Runnable release = () -> {
            if (currentEffect != null) {
                currentEffect.close();
            }
            if (currentTarget != null) {
                currentTarget.destroyBuffers();
            }
            if (currentEmptyTarget != null) {
                currentEmptyTarget.destroyBuffers();
            }
        };
        if (RenderSystem.isOnRenderThread()) {
            release.run();
        } else {
            RenderSystem.recordRenderCall(release::run);
        }
    }

    /**
     * Creates the shader only once; the output target is recreated after invalidate and resized
     * whenever the width or height differs.
     */
    private static void ensureResources(int width, int height) {
        if (effect == null) {
            try {
                effect = new EffectInstance(
                        Minecraft.getInstance().getResourceManager(),
                        "vix:aaa_scene_difference");
            } catch (IOException exception) {
                // Turning IOException into an unchecked exception lets the dispatcher's
                // RuntimeException handler catch it and mark the group's processor as failed.
                throw new IllegalStateException(
                        "Unable to load AAA scene difference shader", exception);
            }
        }
        if (target == null) {
            target = new TextureTarget(width, height, false, Minecraft.ON_OSX);
            target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            target.setFilterMode(GL11.GL_LINEAR);
        } else if (target.width != width || target.height != height) {
            target.resize(width, height, Minecraft.ON_OSX);
            target.setFilterMode(GL11.GL_LINEAR);
        }
    }
}
