package com.lanvidex.vix.mixin.compat.aaa;

import com.lanvidex.vix.client.aaaeffect.AAAEffectPostProcessDispatcher;
import com.mojang.blaze3d.vertex.PoseStack;

import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.render.EffekRenderer;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Joins the post-process dispatcher into AAA Particles' draw: the manager's draw inside
 * EffekRenderer.draw goes through the dispatcher, so routed emitters are drawn inside their
 * processor's passes and the rest by the original draw. The batch is opened and closed around that
 * one call (the redirect captures the draw's type and partial tick), so a draw that the
 * performance mixin cancels at its head never opens one, and a draw that throws still closes it.
 */
@Pseudo
@Mixin(value = EffekRenderer.class, remap = false)
public abstract class MixinAAAPEffekRendererPostProcess {
    @Redirect(method = "draw(Lmod/chloeprime/aaaparticles/api/client/effekseer/ParticleEmitter$Type;FLcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraft/client/Camera;)V",
            at = @At(value = "INVOKE",
                    target = "Lmod/chloeprime/aaaparticles/api/client/effekseer/EffekseerManager;draw()V"))
    private static void vix$postProcessDraw(EffekseerManager manager, ParticleEmitter.Type type,
                                            float partialTick, PoseStack pose, Matrix4f projection,
                                            Camera camera) {
        AAAEffectPostProcessDispatcher.beginBatch(type, partialTick);
        try {
            AAAEffectPostProcessDispatcher.draw(manager, EffekseerManager::draw);
        } finally {
            AAAEffectPostProcessDispatcher.end();
        }
    }
}
