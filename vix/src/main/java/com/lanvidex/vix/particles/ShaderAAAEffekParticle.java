/*
 * Works the same way as the plain effect wrapper, plus an optional post-processor registered with
 * AAAEffectPostProcessRegistry for the particle's emitter. The processor can be attached before or
 * after the emitter loads. withPostProcessor registers it at once if the emitter exists; otherwise
 * the load callback reads postProcessor and registers it. Both remove() and a load that completes
 * after removal unregister and stop the emitter.
 */
package com.lanvidex.vix.particles;

import com.lanvidex.vix.client.aaaeffect.AAAEffectPostProcessRegistry;
import com.lanvidex.vix.client.aaaeffect.AAAEffectPostProcessor;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Objects;
import java.util.Optional;

import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 附加后处理的 AAA 粒子包装器。
 */
@OnlyIn(Dist.CLIENT)
public class ShaderAAAEffekParticle extends Particle {
    private static final int MAX_LIFE_TIME = 36000;
    private static final int MAX_WAIT_TIME = 100;

    /**
     * Own tick counter; tick copies it into the superclass age each tick.
     */
    private int age;
    @Nullable
    private volatile ParticleEmitter emitter;
    @Nullable
    private volatile AAAEffectPostProcessor postProcessor;

    public ShaderAAAEffekParticle(
            ClientLevel level, ResourceLocation effek,
            double x, double y, double z,
            double dx, double dy, double dz
    ) {
        super(level, x, y, z, dx, dy, dz);
        this.hasPhysics = false;
        this.lifetime = MAX_LIFE_TIME;
        loadEmitter(effek);
    }

    @Deprecated
    public ShaderAAAEffekParticle(
            ClientLevel level, ResourceLocation effek,
            double x, double y, double z,
            double dx, double dy, double dz,
            boolean async
    ) {
        super(level, x, y, z, dx, dy, dz);
        this.hasPhysics = false;
        // This constructor keeps the lifetime set by the superclass constructor instead of
        // MAX_LIFE_TIME.
        loadEmitter(effek);
    }

    public Optional<ParticleEmitter> getEmitter() {
        return Optional.ofNullable(emitter);
    }

    /**
     * 设置后处理器；若发射器已创建，则立即以新的后处理器重新注册。
     */
    public ShaderAAAEffekParticle withPostProcessor(AAAEffectPostProcessor processor) {
        // A null processor throws here. The field is stored even after removal, but nothing is
        // registered in that case.
        postProcessor = Objects.requireNonNull(processor);
        if (removed) {
            return this;
        }

        var currentEmitter = emitter;
        if (currentEmitter != null) {
            // Moves the live emitter's registration to the new processor. If the emitter is still
            // loading, this branch is skipped and loadEmitter registers whatever postProcessor
            // holds when it completes.
            AAAEffectPostProcessRegistry.unregister(currentEmitter);
            AAAEffectPostProcessRegistry.register(currentEmitter, processor);
        }
        return this;
    }

    @Override
    public void remove() {
        // This guard makes repeat calls do nothing, so within remove() the unregister and stop run
        // on the first call alone.
        if (removed) return;

        super.remove();
        // If the load has not finished, emitter is still null here, and the load callback stops
        // the emitter when it arrives.
        var currentEmitter = emitter;
        if (currentEmitter != null) {
            AAAEffectPostProcessRegistry.unregister(currentEmitter);
            currentEmitter.stop();
        }
    }

    @Override
    public void render(@NotNull VertexConsumer buffer, @NotNull Camera info, float partialTicks) {
        var emitter = this.emitter;
        if (emitter != null && emitter.exists()) {
            var posX = (float) Mth.lerp(partialTicks, this.xo, this.x);
            var posY = (float) Mth.lerp(partialTicks, this.yo, this.y);
            var posZ = (float) Mth.lerp(partialTicks, this.zo, this.z);
            // The position is set only while the emitter exists, and no vertices go into the
            // buffer.
            emitter.setPosition(posX, posY, posZ);
        }
    }

    @Override
    public void tick() {
        if (this.removed) return;

        var currentEmitter = this.emitter;
        // Removal order: lifetime exceeded, then no emitter after MAX_WAIT_TIME ticks (101 ticks
        // with none), then an emitter that has finished.
        if (this.age > this.lifetime) {
            this.remove();
        } else if (currentEmitter == null && this.age > MAX_WAIT_TIME) {
            this.remove();
        } else if (currentEmitter != null && !currentEmitter.exists()) {
            this.remove();
        } else {
            // super.age receives the pre-increment count, so it trails this counter by one.
            super.age = this.age++;
        }
        super.tick();
    }

    @Override
    @NotNull
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.CUSTOM;
    }

    private void loadEmitter(ResourceLocation effek) {
        EffectRegistry.load(effek).thenAccept(def -> {
            var createdEmitter = def.play();
            // If the particle was removed before the load finished, the new emitter is stopped
            // without being published or registered.
            if (removed) {
                createdEmitter.stop();
                return;
            }

            // The emitter is published before postProcessor is read. This way a withPostProcessor
            // call made while loading either sees the emitter itself or leaves its processor in
            // the field for this read.
            emitter = createdEmitter;
            var currentProcessor = postProcessor;
            if (currentProcessor != null) {
                AAAEffectPostProcessRegistry.register(createdEmitter, currentProcessor);
            }
            // 加载期间粒子可能已被移除，此时撤销注册并停止发射器
            if (removed) {
                // This second check covers a remove() that ran between the first check and the
                // assignment. That call saw a null emitter and therefore stopped nothing.
                AAAEffectPostProcessRegistry.unregister(createdEmitter);
                createdEmitter.stop();
            }
        });
    }
}
