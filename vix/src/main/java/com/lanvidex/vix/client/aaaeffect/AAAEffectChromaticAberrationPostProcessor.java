/*
 * Shifts the color channels of the rendered scene to give a chromatic aberration effect.
 * processScene first checks the before, after and output targets. The before and after targets
 * must differ from the output, and all three must match in size and have textures. It then loads
 * the shader if needed and copies the after image into a private target. It runs the shader from
 * the after image onto that target, using the before image as a second sampler, and copies the
 * result to sceneTarget. The shader and private target are freed on reload or close, at once on
 * the render thread or later through a queued render call. Setters clean their input: values that
 * are not finite fall back to defaults, and ranges are clamped.
 */
package com.lanvidex.vix.client.aaaeffect;

import com.lanvidex.vix.VIX;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import org.lwjgl.opengl.GL11;

/**
 * Radial chromatic aberration post processor.
 *
 * <p>Intensity uses {@code 0.0} for none and {@code 1.0} for full.</p>
 */
public final class AAAEffectChromaticAberrationPostProcessor implements AAAEffectPostProcessor {
    /**
     * Lower bound that keeps edgeSoftness above zero.
     */
    private static final float MIN_EDGE_SOFTNESS = 1.0e-4f;

    private float offset;
    private float intensity;
    /**
     * Unit vector for the offset direction. It is (1, 0) by default, and also whenever a requested
     * direction is too short to normalize.
     */
    private float directionX = 1.0f;
    private float directionY = 0.0f;
    private float radialStrength = 0.8f;
    private float edgeThreshold;
    private float edgeSoftness = 0.025f;
    private float alphaCompensation = 1.0f;

    private EffectInstance effect;
    private TextureTarget processedTarget;
    private boolean invalidated = true;

    public AAAEffectChromaticAberrationPostProcessor() {
        // Defaults to an offset of 5 pixels at full intensity.
        this(5.0f, 1.0f);
    }

    public AAAEffectChromaticAberrationPostProcessor(float offset, float intensity) {
        offset(offset);
        intensity(intensity);
    }

    /**
     * Maximum channel offset in source-image pixels.
     */
    public AAAEffectChromaticAberrationPostProcessor offset(float value) {
        // Clamped to 0..64 pixels; NaN or an infinite value becomes 0 through clamp.
        offset = clamp(value, 0.0f, 64.0f);
        return this;
    }

    public AAAEffectChromaticAberrationPostProcessor intensity(float value) {
        intensity = clamp(value, 0.0f, 1.0f);
        return this;
    }

    public AAAEffectChromaticAberrationPostProcessor direction(float x, float y) {
        float sanitizedX = finiteOrDefault(x, 1.0f);
        float sanitizedY = finiteOrDefault(y, 0.0f);
        float lengthSquared = sanitizedX * sanitizedX + sanitizedY * sanitizedY;
        // A vector whose squared length is 1e-6 or less falls back to (1, 0); otherwise the vector
        // is normalized, so (3, 4) becomes (0.6, 0.8).
        if (lengthSquared <= 1.0e-6f) {
            directionX = 1.0f;
            directionY = 0.0f;
        } else {
            float inverseLength = (float) (1.0 / Math.sqrt(lengthSquared));
            directionX = sanitizedX * inverseLength;
            directionY = sanitizedY * inverseLength;
        }
        return this;
    }

    public AAAEffectChromaticAberrationPostProcessor angleDegrees(float degrees) {
        // 90 degrees gives a direction of about (0, 1); an angle that is not finite is treated as
        // 0.
        double radians = Math.toRadians(finiteOrDefault(degrees, 0.0f));
        return direction((float) Math.cos(radians), (float) Math.sin(radians));
    }

    public AAAEffectChromaticAberrationPostProcessor radialStrength(float value) {
        radialStrength = clamp(value, 0.0f, 1.0f);
        return this;
    }

    public AAAEffectChromaticAberrationPostProcessor edgeResponse(float threshold, float softness) {
        // The threshold is at least 0 and the softness at least MIN_EDGE_SOFTNESS; values that are
        // not finite are replaced before the bounds apply.
        edgeThreshold = Math.max(0.0f, finiteOrDefault(threshold, 0.0f));
        edgeSoftness = Math.max(MIN_EDGE_SOFTNESS, finiteOrDefault(softness, MIN_EDGE_SOFTNESS));
        return this;
    }

    public AAAEffectChromaticAberrationPostProcessor alphaCompensation(float value) {
        alphaCompensation = clamp(value, 0.0f, 1.0f);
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
    }

    @Override
    public void processScene(AAAEffectPostProcessContext context, RenderTarget sceneBeforeTarget,
                             RenderTarget sceneAfterTarget, RenderTarget isolatedTarget,
                             RenderTarget sceneTarget) {
        // Skips the frame instead of drawing with missing or mismatched targets.
        if (!hasCompatibleTargets(sceneBeforeTarget, sceneAfterTarget, sceneTarget)) {
            return;
        }
        ensureEffect();
        ensureProcessedTarget(sceneTarget.width, sceneTarget.height);

        // Fills processedTarget with the after image before the shader pass draws onto it.
        AAAEffectCompositor.composite(sceneAfterTarget, processedTarget, AAAEffectCompositor.Mode.REPLACE);

        AAAEffectFullscreenPass.draw(effect, sceneAfterTarget, processedTarget, false, shader -> {
            shader.setSampler("BeforeSampler", sceneBeforeTarget::getColorTextureId);
            shader.safeGetUniform("Offset").set(offset);
            shader.safeGetUniform("Intensity").set(intensity);
            shader.safeGetUniform("Direction").set(directionX, directionY);
            shader.safeGetUniform("RadialStrength").set(radialStrength);
            shader.safeGetUniform("EdgeThreshold").set(edgeThreshold);
            shader.safeGetUniform("EdgeSoftness").set(edgeSoftness);
            shader.safeGetUniform("AlphaCompensation").set(alphaCompensation);
        });

        // The result goes through a separate target because the shader reads the after image, so
        // sceneTarget is never read and written by the same pass.
        AAAEffectCompositor.composite(processedTarget, sceneTarget, AAAEffectCompositor.Mode.REPLACE);
    }

    @Override
    public void onResourceReload(ResourceManager resourceManager) {
        invalidated = true;
        releaseEffect();
        releaseProcessedTarget();
    }

    @Override
    public void close() {
        invalidated = true;
        releaseEffect();
        releaseProcessedTarget();
    }

    private static boolean hasCompatibleTargets(RenderTarget sceneBeforeTarget,
                                                RenderTarget sceneAfterTarget,
                                                RenderTarget sceneTarget) {
        // Reading and writing the same target in one pass is ruled out by requiring the before and
        // after targets to differ from sceneTarget. Texture ids that are not positive are
        // rejected.
        return sceneBeforeTarget != null
                && sceneAfterTarget != null
                && sceneTarget != null
                && sceneBeforeTarget != sceneTarget
                && sceneAfterTarget != sceneTarget
                && sceneBeforeTarget.width == sceneTarget.width
                && sceneBeforeTarget.height == sceneTarget.height
                && sceneAfterTarget.width == sceneTarget.width
                && sceneAfterTarget.height == sceneTarget.height
                && sceneBeforeTarget.getColorTextureId() > 0
                && sceneAfterTarget.getColorTextureId() > 0
                && sceneTarget.getColorTextureId() > 0;
    }

    private void ensureProcessedTarget(int width, int height) {
        // Created on first use, then resized in place when the scene size changes, with linear
        // filtering set again after the resize.
        if (processedTarget == null) {
            processedTarget = new TextureTarget(width, height, false, Minecraft.ON_OSX);
            processedTarget.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            processedTarget.setFilterMode(GL11.GL_LINEAR);
            return;
        }
        if (processedTarget.width != width || processedTarget.height != height) {
            processedTarget.resize(width, height, Minecraft.ON_OSX);
            processedTarget.setFilterMode(GL11.GL_LINEAR);
        }
    }

    private void ensureEffect() {
        // Loads the shader once, and again after any invalidation.
        if (!invalidated && effect != null) {
            return;
        }
        releaseEffect();
        try {
            effect = new EffectInstance(Minecraft.getInstance().getResourceManager(), "vix:aaa_chromatic_aberration");
            // On failure the shader stays null and invalidated stays true, so the next frame tries
            // again.
            invalidated = false;
            VIX.LOGGER.info(
                    "Initialized AAA chromatic aberration shader: offset={}, intensity={}, alphaCompensation={}",
                    offset, intensity, alphaCompensation);
        } catch (IOException exception) {
            releaseEffect();
            throw new IllegalStateException("Unable to load AAA chromatic aberration shader", exception);
        }
    }

    private void releaseEffect() {
        if (effect == null) {
            return;
        }
        if (RenderSystem.isOnRenderThread()) {
            closeEffect();
        } else {
            // The field is cleared now and the captured instance is closed later on the render
            // thread, so a following ensureEffect can load a new shader without the queued close
            // reaching it.
            EffectInstance current = effect;
            effect = null;
            RenderSystem.recordRenderCall(current::close);
        }
    }

    private void closeEffect() {
        if (effect != null) {
            effect.close();
            effect = null;
        }
    }

    private void releaseProcessedTarget() {
        // The field is cleared before the deferred destroy, so the next processScene creates a new
        // target.
        TextureTarget current = processedTarget;
        processedTarget = null;
        if (current == null) {
            return;
        }
        if (RenderSystem.isOnRenderThread()) {
            current.destroyBuffers();
        } else {
            RenderSystem.recordRenderCall(current::destroyBuffers);
        }
    }

    private static float clamp(float value, float minimum, float maximum) {
        // Values that are not finite become the minimum: clamp(NaN, 0, 1) returns 0 and clamp(2,
        // 0, 1) returns 1.
        return Math.max(minimum, Math.min(maximum, finiteOrDefault(value, minimum)));
    }

    private static float finiteOrDefault(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }
}
