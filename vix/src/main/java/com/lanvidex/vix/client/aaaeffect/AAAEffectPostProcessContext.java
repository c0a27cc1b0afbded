/*
 * What the dispatcher hands a processor for one group: the effect id and definition of the
 * group's first emitter, the emitter type and partial tick of the draw, the scene target being
 * drawn into, and the group's emitters.
 */
package com.lanvidex.vix.client.aaaeffect;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.List;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.resources.ResourceLocation;

public record AAAEffectPostProcessContext(ResourceLocation effectId, EffectDefinition definition,
                                          ParticleEmitter.Type emitterType, float partialTick,
                                          RenderTarget sceneTarget, List<ParticleEmitter> emitters) {
}
