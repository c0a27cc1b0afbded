/*
 * Hooks the AAA Particles renderer to skip effect rendering when nothing would be drawn. The outer
 * world-render entry first triggers cleanup of detached hand emitters. It then cancels the whole
 * pass when there are no world emitters and no hand emitters to draw. Each draw call opens a
 * render-requirements context at its start and closes it at its end, so
 * AAAEffectRenderRequirements knows which emitter type is being drawn for the length of the call.
 */
package com.lanvidex.vix.mixin.compat.aaa.performance;

import com.lanvidex.vix.client.aaaperformance.AAAEffectRenderOptimizer;
import com.lanvidex.vix.client.aaaperformance.AAAEffectRenderRequirements;
import com.lanvidex.vix.config.VIXClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.render.EffekRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.ItemInHandRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(value = EffekRenderer.class, remap = false)
public abstract class MixinAAAPEffekRendererPerformance {
    @Inject(method = "renderWorldEffeks(Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/renderer/ItemInHandRenderer;)V",
            at = @At("HEAD"), cancellable = true)
    private static void vix$skipEmptyDeferredDispatch(DeltaTracker deltaTracker,
                                                      boolean renderHand,
                                                      ItemInHandRenderer itemInHandRenderer,
                                                      CallbackInfo ci) {
        // Runs before the config check, so cleanup does not depend on the skip-empty-passes
        // toggle.
        AAAEffectRenderOptimizer.cleanupDetachedHandEmittersIfNeeded();
        if (!VIXClientConfig.isAAAPOptimizationEnabled(VIXClientConfig.AAA_SKIP_EMPTY_RENDER_PASSES)) {
            return;
        }

        boolean renderWorld = AAAEffectRenderOptimizer.shouldRender(ParticleEmitter.Type.WORLD);
        // Hand emitters count only when the caller asked for the hand to be rendered.
        boolean renderFirstPerson = renderHand && AAAEffectRenderOptimizer.hasHandEmitters();
        if (!renderWorld && !renderFirstPerson) {
            ci.cancel();
        }
    }

    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private static void vix$skipEmptyRenderContext(ParticleEmitter.Type type,
                                                   float partialTick,
                                                   PoseStack pose,
                                                   Matrix4f projection,
                                                   Camera camera,
                                                   CallbackInfo ci) {
        // Opened before the skip decision, so every begin has a matching end on both the cancelled
        // path and the normal path.
        AAAEffectRenderRequirements.beginContext(type);
        if (VIXClientConfig.isAAAPOptimizationEnabled(VIXClientConfig.AAA_SKIP_EMPTY_RENDER_PASSES)
                && !AAAEffectRenderOptimizer.shouldRender(type)) {
            // A call cancelled at HEAD returns without reaching the RETURN hook below, so the
            // context has to be closed here.
            AAAEffectRenderRequirements.endContext();
            ci.cancel();
        }
    }

    @Inject(method = "draw", at = @At("RETURN"))
    private static void vix$clearRenderRequirements(ParticleEmitter.Type type,
                                                    float partialTick,
                                                    PoseStack pose,
                                                    Matrix4f projection,
                                                    Camera camera,
                                                    CallbackInfo ci) {
        // Closes the context opened at HEAD for draws that ran to completion.
        AAAEffectRenderRequirements.endContext();
    }
}
