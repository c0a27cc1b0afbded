/*
 * Wraps an AAA Particles effect in a Minecraft particle. Once loading completes, the constructor
 * starts the emitter. Each frame, render moves the emitter to the particle's interpolated
 * position. Each tick, tick ends the particle when its lifetime runs out, when the emitter has not
 * appeared after the wait limit, or when the emitter has finished. Removal stops the emitter, so
 * the effect's life is tied to the particle's.
 */
package com.lanvidex.vix.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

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

@OnlyIn(Dist.CLIENT)
public class AAAEffekParticle extends Particle {
    /**
     * 36000 ticks, thirty minutes at 20 ticks per second, caps how long an effect may run.
     */
    private static final int MAX_LIFE_TIME = 36000;
    /**
     * Number of ticks to wait for the emitter to load before giving up on the particle.
     */
    private static final int MAX_WAIT_TIME = 100;

    @Nullable
    private ParticleEmitter emitter;

    public AAAEffekParticle(
            ClientLevel level, ResourceLocation effek,
            double x, double y, double z,
            double dx, double dy, double dz
    ) {
        super(level, x, y, z, dx, dy, dz);
        this.hasPhysics = false;

        this.lifetime = MAX_LIFE_TIME;

        // The emitter is assigned only when the load completes, so until then it is null and
        // render and tick must tolerate that. A load that finishes after removal stops its emitter.
        EffectRegistry.load(effek).thenAccept(def -> {
            emitter = def.play();
            if (removed) emitter.stop();
        });
    }

    /**
     * This constructor leaves lifetime as the superclass constructor set it, rather than
     * MAX_LIFE_TIME.
     */
    @Deprecated
    public AAAEffekParticle(
            ClientLevel level, ResourceLocation effek,
            double x, double y, double z,
            double dx, double dy, double dz,
            boolean async
    ) {
        super(level, x, y, z, dx, dy, dz);
        this.hasPhysics = false;
        EffectRegistry.load(effek).thenAccept(def -> {
            emitter = def.play();
            if (removed) emitter.stop();
        });
    }

    /**
     * Removal stops the emitter, so a looping effect ends with its particle.
     */
    @Override
    public void remove() {
        super.remove();
        // The field is read once into a local, so the null check and the stop act on the same
        // emitter even if the load callback assigns the field in between.
        var emitter = this.emitter;
        if (emitter != null) emitter.stop();
    }

    public Optional<ParticleEmitter> getEmitter() {
        return Optional.ofNullable(emitter);
    }

    /**
     * This is a separate tick counter that shares its name with the superclass field; tick copies
     * it into super.age.
     */
    private int age;

    @Override
    public void render(@NotNull VertexConsumer buffer, @NotNull Camera info, float partialTicks) {
        var emitter = this.emitter;
        if (emitter != null && emitter.exists()) {
            // Interpolates between last tick's and this tick's position by the frame fraction,
            // e.g. xo 10, x 11, partialTicks 0.25 gives 10.25. Nothing is written to the buffer;
            // only the emitter is moved.
            var x = (float) Mth.lerp(partialTicks, this.xo, this.x);
            var y = (float) Mth.lerp(partialTicks, this.yo, this.y);
            var z = (float) Mth.lerp(partialTicks, this.zo, this.z);
            emitter.setPosition(x, y, z);
        }
    }

    @Override
    public void tick() {
        if (this.removed) return;
        var emitter = this.emitter;
        // The checks run in order: lifetime first, then a load still pending past MAX_WAIT_TIME
        // (age 101 with no emitter removes it), then an emitter that has finished on its own.
        if (this.age > this.lifetime) {
            this.remove();
        } else if (emitter == null && this.age > MAX_WAIT_TIME) {
            this.remove();
        } else if (emitter != null && !emitter.exists()) {
            this.remove();
        } else {
            // The post-increment hands the superclass the count from before this tick, e.g. 5
            // while this counter becomes 6.
            super.age = this.age++;
        }
        // This line is reached on every tick that was not already removed at entry, including the
        // tick that just called remove().
        super.tick();
    }

    @Override
    @NotNull
    public ParticleRenderType getRenderType() {
        // CUSTOM fits because render draws no vertices of its own.
        return ParticleRenderType.CUSTOM;
    }
}
