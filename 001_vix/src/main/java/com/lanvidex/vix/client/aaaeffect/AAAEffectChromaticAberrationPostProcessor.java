package com.lanvidex.vix.client.aaaeffect;

import com.lanvidex.vix.VIX;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Post processor that applies a chromatic aberration shader to the rendered effect.
 */
public final class AAAEffectChromaticAberrationPostProcessor implements AAAEffectPostProcessor {

    /**
     * Lower bound on edgeSoftness so it is never zero or negative.
     */
    private static final float MIN_EDGE_SOFTNESS = 0.0001f;

    private float offset;
    private float intensity;
    private float directionX = 1f;
    private float directionY = 0f;
    private float radialStrength = 0.8f;
    private float edgeThreshold;
    private float edgeSoftness = 0.025f;
    private float alphaCompensation = 1f;
    private EffectInstance effect;
    /**
     * Starts true so the first processScene loads the shader.
     */
    private boolean invalidated = true;

    public AAAEffectChromaticAberrationPostProcessor() {
        this(5f, 1f);
    }

    /**
     * @param offset colour channel offset, clamped to {@code [0, 64]}
     * @param intensity chromatic separation strength in the range {@code [0, 1]}
     */
    public AAAEffectChromaticAberrationPostProcessor(float offset, float intensity) {
        offset(offset);
        intensity(intensity);
    }

    public AAAEffectChromaticAberrationPostProcessor offset(float value) {
        // Non-finite values fall back to the lower bound, so NaN becomes 0.
        offset = clamp(value, 0f, 64f);
        return this;
    }

    public AAAEffectChromaticAberrationPostProcessor intensity(float value) {
        intensity = clamp(value, 0f, 1f);
        return this;
    }

    /**
     * Applies a custom colour split direction. The vector is normalised automatically.
     */
    public AAAEffectChromaticAberrationPostProcessor direction(float x, float y) {
        float sanitizedX = finiteOrDefault(x, 1f);
        float sanitizedY = finiteOrDefault(y, 0f);
        float lengthSquared = sanitizedX * sanitizedX + sanitizedY * sanitizedY;
        // A vector of length below 0.001, or a non-finite one, falls back to the +X direction.
        if (lengthSquared <= 1e-6f) {
            directionX = 1f;
            directionY = 0f;
            return this;
        }
        // For (3, 4) the length is 5, giving (0.6, 0.8).
        float inverseLength = (float) (1.0 / Math.sqrt(lengthSquared));
        directionX = sanitizedX * inverseLength;
        directionY = sanitizedY * inverseLength;
        return this;
    }

    /**
     * Sets the colour split direction from an angle in degrees.
     */
    public AAAEffectChromaticAberrationPostProcessor angleDegrees(float degrees) {
        double radians = Math.toRadians(finiteOrDefault(degrees, 0f));
        // 90 degrees gives about (0, 1).
        return direction((float) Math.cos(radians), (float) Math.sin(radians));
    }

    /**
     * Radial strength passed to the shader, clamped to {@code [0, 1]}.
     */
    public AAAEffectChromaticAberrationPostProcessor radialStrength(float value) {
        radialStrength = clamp(value, 0f, 1f);
        return this;
    }

    /**
     * Sets the edge response used by the shader.
     *
     * @param threshold edge threshold, at least zero
     * @param softness transition width above the threshold
     */
    public AAAEffectChromaticAberrationPostProcessor edgeResponse(float threshold, float softness) {
        edgeThreshold = Math.max(0f, finiteOrDefault(threshold, 0f));
        // A non-finite softness falls back to the minimum, not to the default 0.025.
        edgeSoftness = Math.max(MIN_EDGE_SOFTNESS, finiteOrDefault(softness, MIN_EDGE_SOFTNESS));
        return this;
    }

    /**
     * Alpha compensation passed to the shader, clamped to {@code [0, 1]}.
     */
    public AAAEffectChromaticAberrationPostProcessor alphaCompensation(float value) {
        alphaCompensation = clamp(value, 0f, 1f);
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
        // Uses the isolated target as both the before and the after scene, with an empty
        // difference sized to it.
        processScene(context, AAAEffectSceneDifference.empty(isolatedTarget.f_83915_, isolatedTarget.f_83916_),
                isolatedTarget, isolatedTarget, sceneTarget);
    }

    @Override
    public void processScene(AAAEffectPostProcessContext context,
                             RenderTarget sceneBeforeTarget,
                             RenderTarget sceneAfterTarget,
                             RenderTarget isolatedTarget,
                             RenderTarget sceneTarget) {
        // The shader is loaded lazily on first draw and after a reload or close.
        ensureEffect();
        AAAEffectFullscreenPass.draw(effect, sceneAfterTarget, sceneTarget, false, shader -> {
            // The before scene is bound as a second sampler; sceneAfterTarget is the draw source.
            shader.m_108954_("BeforeSampler", sceneBeforeTarget::m_83975_);
            shader.m_108960_("Offset").m_5985_(offset);
            shader.m_108960_("Intensity").m_5985_(intensity);
            shader.m_108960_("Direction").m_7971_(directionX, directionY);
            shader.m_108960_("RadialStrength").m_5985_(radialStrength);
            shader.m_108960_("EdgeThreshold").m_5985_(edgeThreshold);
            shader.m_108960_("EdgeSoftness").m_5985_(edgeSoftness);
            shader.m_108960_("AlphaCompensation").m_5985_(alphaCompensation);
        });
    }

    @Override
    public void onResourceReload(ResourceManager resourceManager) {
        // Marking invalid forces ensureEffect to reload the shader from the new resources.
        invalidated = true;
        releaseEffect();
    }

    @Override
    public void close() {
        invalidated = true;
        releaseEffect();
    }

    private void ensureEffect() {
        // Reuses the loaded shader unless it was invalidated or released.
        if (!invalidated && effect != null) {
            return;
        }

        releaseEffect();
        try {
            effect = new EffectInstance(Minecraft.m_91087_().m_91098_(), "vix:aaa_chromatic_aberration");
            invalidated = false;
            VIX.LOGGER.info("Initialized AAA chromatic aberration shader: offset={}, intensity={}, alphaCompensation={}",
                    offset, intensity, alphaCompensation);
        } catch (IOException exception) {
            // Clears any partial state before rethrowing, so the next call tries again.
            releaseEffect();
            throw new IllegalStateException("Unable to load AAA chromatic aberration shader", exception);
        }
    }

    private void releaseEffect() {
        if (effect == null) {
            return;
        }
        // Shader objects must be closed on the render thread; from elsewhere the close is queued
        // for it.
        if (RenderSystem.isOnRenderThread()) {
            closeEffect();
        } else {
            EffectInstance current = effect;
            // The field is cleared right away so the instance is not queued twice or used again.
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

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, finiteOrDefault(value, minimum)));
    }

    private static float finiteOrDefault(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }
}
