/*
 * Adds a bloom glow to a scene in four fullscreen shader passes. The first pass thresholds the
 * after image against the before image into a target reduced in size. A horizontal blur pass then
 * writes into a second target, and a vertical pass writes back into the first. The last pass adds
 * the blurred result onto sceneTarget together with the after and before images. The shaders and
 * both reduced targets are built lazily by ensureResources, and they are rebuilt after a scale
 * change, a resource reload, close, or a change in size. Chained setters adjust the uniforms that
 * each pass receives.
 */
package com.lanvidex.vix.client.aaaeffect;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import org.lwjgl.opengl.GL11;

public final class AAAEffectBloomPostProcessor implements AAAEffectPostProcessor {
    private static final int MAX_BLUR_RADIUS = 16;
    private static final int MIN_DOWNSAMPLE_SCALE = 2;
    private static final int MAX_DOWNSAMPLE_SCALE = 8;

    private float threshold;
    private float softKnee;
    private float intensity;
    /**
     * Defaults for the add pass's base and its lower and upper thresholds.
     */
    private float bloomBase = 0.05f;
    private float bloomThresholdDown = 0.2f;
    private float bloomThresholdUp = 1.0f;
    private int blurRadius = 5;
    private int downsampleScale = 4;

    private EffectInstance downsampleEffect;
    private EffectInstance blurEffect;
    private EffectInstance addEffect;
    private TextureTarget downsampleTarget;
    private TextureTarget blurTarget;
    /**
     * Stays true until all resources are built. Any path that needs a rebuild sets it, and
     * ensureResources clears it only after every shader and target has loaded.
     */
    private boolean invalidated = true;

    public AAAEffectBloomPostProcessor() {
        // Defaults: threshold 1.0, soft knee 0.5, intensity 1.0.
        this(1.0f, 0.5f, 1.0f);
    }

    public AAAEffectBloomPostProcessor(float threshold, float softKnee, float intensity) {
        this.threshold = threshold;
        // A negative knee becomes 0, both here and in softKnee.
        this.softKnee = Math.max(0.0f, softKnee);
        this.intensity = intensity;
    }

    public AAAEffectBloomPostProcessor threshold(float value) {
        this.threshold = value;
        return this;
    }

    public AAAEffectBloomPostProcessor softKnee(float value) {
        this.softKnee = Math.max(0.0f, value);
        return this;
    }

    public AAAEffectBloomPostProcessor intensity(float value) {
        this.intensity = value;
        return this;
    }

    public AAAEffectBloomPostProcessor bloomBase(float value) {
        this.bloomBase = value;
        return this;
    }

    public AAAEffectBloomPostProcessor bloomThresholds(float down, float up) {
        // Stores the pair in order, so bloomThresholds(1.0, 0.2) and bloomThresholds(0.2, 1.0)
        // both give down 0.2 and up 1.0.
        this.bloomThresholdDown = Math.min(down, up);
        this.bloomThresholdUp = Math.max(down, up);
        return this;
    }

    public AAAEffectBloomPostProcessor blurRadius(int value) {
        // Clamped to 1..16. The radius is only a uniform, so changing it needs no rebuild.
        blurRadius = Math.max(1, Math.min(MAX_BLUR_RADIUS, value));
        return this;
    }

    public AAAEffectBloomPostProcessor downsampleScale(int value) {
        // Clamped to 2..8. Only a real change marks the targets for rebuild, because their size
        // depends on the scale.
        int scale = Math.max(MIN_DOWNSAMPLE_SCALE, Math.min(MAX_DOWNSAMPLE_SCALE, value));
        if (downsampleScale != scale) {
            downsampleScale = scale;
            invalidated = true;
        }
        return this;
    }

    @Override
    public OriginalRenderMode originalRenderMode() {
        return OriginalRenderMode.KEEP;
    }

    @Override
    public boolean batchAcrossEffectDefinitions() {
        return true;
    }

    @Override
    public void process(AAAEffectPostProcessContext context, RenderTarget isolatedTarget, RenderTarget sceneTarget) {
        // With no scene difference, runs the same passes using an empty difference sized to the
        // isolated target as the before image and the isolated target as the after image.
        processScene(context, AAAEffectSceneDifference.empty(isolatedTarget.width, isolatedTarget.height), isolatedTarget, isolatedTarget, sceneTarget);
    }

    @Override
    public void processScene(AAAEffectPostProcessContext context, RenderTarget sceneBeforeTarget, RenderTarget sceneAfterTarget, RenderTarget isolatedTarget, RenderTarget sceneTarget) {
        // The reduced targets follow the size of the after image, so a window resize causes a
        // rebuild here.
        ensureResources(sceneAfterTarget.width, sceneAfterTarget.height);
        AAAEffectFullscreenPass.draw(downsampleEffect, sceneAfterTarget, downsampleTarget, true,
                effect -> {
                    effect.setSampler("BeforeSampler", sceneBeforeTarget::getColorTextureId);
                    effect.safeGetUniform("InSize").set(sceneAfterTarget.width, sceneAfterTarget.height);
                    effect.safeGetUniform("Threshold").set(threshold);
                    effect.safeGetUniform("SoftKnee").set(softKnee);
                });
        // The two blur passes alternate targets: the horizontal pass reads downsampleTarget and
        // writes blurTarget, and the vertical pass writes back, leaving the result in
        // downsampleTarget for the add pass.
        AAAEffectFullscreenPass.draw(blurEffect, downsampleTarget, blurTarget, true,
                effect -> {
                    effect.safeGetUniform("BlurDir").set(1.0f, 0.0f);
                    effect.safeGetUniform("Radius").set(blurRadius);
                });
        AAAEffectFullscreenPass.draw(blurEffect, blurTarget, downsampleTarget, true,
                effect -> {
                    effect.safeGetUniform("BlurDir").set(0.0f, 1.0f);
                    effect.safeGetUniform("Radius").set(blurRadius);
                });
        // Only this last pass writes at full size, combining the blurred glow with the after image
        // into sceneTarget.
        AAAEffectFullscreenPass.draw(addEffect, downsampleTarget, sceneTarget, false,
                effect -> {
                    effect.setSampler("Background", sceneAfterTarget::getColorTextureId);
                    effect.setSampler("BeforeSampler", sceneBeforeTarget::getColorTextureId);
                    effect.safeGetUniform("BloomIntensive").set(intensity);
                    effect.safeGetUniform("BloomBase").set(bloomBase);
                    effect.safeGetUniform("BloomThresholdUp").set(bloomThresholdUp);
                    effect.safeGetUniform("BloomThresholdDown").set(bloomThresholdDown);
                });
    }

    @Override
    public void onResourceReload(ResourceManager resourceManager) {
        // Only marks the resources and frees them; the next processScene loads them again.
        invalidated = true;
        releaseResources();
    }

    @Override
    public void close() {
        invalidated = true;
        releaseResources();
    }

    private void ensureResources(int width, int height) {
        // Integer division, clamped to at least 1: 1920×1080 at scale 4 gives 480×270.
        int targetWidth = Math.max(1, width / downsampleScale);
        int targetHeight = Math.max(1, height / downsampleScale);
        // Catches a size change of existing targets even without an explicit invalidation. Both
        // targets are always created together, so both are checked.
        if (!invalidated && downsampleTarget != null
                && (downsampleTarget.width != targetWidth || downsampleTarget.height != targetHeight
                || blurTarget.width != targetWidth || blurTarget.height != targetHeight)) {
            invalidated = true;
        }
        if (!invalidated) {
            return;
        }
        // Old shaders and targets are freed first, so a rebuild never leaves the previous ones
        // open.
        closeResources();
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        try {
            downsampleEffect = new EffectInstance(resources, "vix:aaa_bloom_downsample");
            blurEffect = new EffectInstance(resources, "vix:aaa_bloom_blur");
            addEffect = new EffectInstance(resources, "vix:aaa_bloom_add");
            downsampleTarget = createTarget(targetWidth, targetHeight);
            blurTarget = createTarget(targetWidth, targetHeight);
            invalidated = false;
        } catch (IOException exception) {
            // Whatever loaded before the failure is closed and invalidated stays true, so the next
            // frame tries to load again.
            closeResources();
            throw new IllegalStateException("Unable to load AAA bloom shaders", exception);
        }
    }

    private static TextureTarget createTarget(int width, int height) {
        // Color-only target with a transparent clear color and linear filtering, so sampling the
        // small image at full size is smoothed.
        TextureTarget target = new TextureTarget(width, height, false, Minecraft.ON_OSX);
        target.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        target.setFilterMode(GL11.GL_LINEAR);
        return target;
    }

    private void closeResources() {
        close(downsampleEffect);
        close(blurEffect);
        close(addEffect);
        downsampleEffect = null;
        blurEffect = null;
        addEffect = null;
        destroy(downsampleTarget);
        destroy(blurTarget);
        downsampleTarget = null;
        blurTarget = null;
    }

    private void releaseResources() {
        // Off the render thread, closeResources is queued, and the fields keep their values until
        // that call runs.
        if (RenderSystem.isOnRenderThread()) {
            closeResources();
        } else {
            RenderSystem.recordRenderCall(this::closeResources);
        }
    }

    private static void destroy(TextureTarget target) {
        if (target != null) {
            target.destroyBuffers();
        }
    }

    private static void close(EffectInstance effect) {
        if (effect != null) {
            effect.close();
        }
    }
}
