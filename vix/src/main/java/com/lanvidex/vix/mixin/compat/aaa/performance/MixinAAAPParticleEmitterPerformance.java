/*
 * Adds per-emitter caches to AAA Particles emitters. Native Exists checks are answered from a
 * value cached once per client game tick, and stop clears that cache so the next check asks the
 * native manager again. Position, rotation and scale setters are cancelled when all three
 * components match the last values passed, compared by float bit patterns, so repeated identical
 * transforms do not reach the native call. Each cache is gated by its own config toggle plus the
 * master switch.
 */
package com.lanvidex.vix.mixin.compat.aaa.performance;

import Effekseer.swig.EffekseerManagerCore;

import com.lanvidex.vix.config.VIXClientConfig;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter", remap = false)
public abstract class MixinAAAPParticleEmitterPerformance {
    /**
     * Game tick of the cached existence result; Long.MIN_VALUE marks that no cache is valid.
     */
    @Unique
    private long vix$existsCheckTick = Long.MIN_VALUE;
    @Unique
    private boolean vix$cachedExists;
    /**
     * Components are stored as bits from Float.floatToIntBits. The initialized flags, not these
     * starting values, decide whether a comparison counts.
     */
    @Unique
    private int vix$positionX = Integer.MIN_VALUE;
    @Unique
    private int vix$positionY = Integer.MIN_VALUE;
    @Unique
    private int vix$positionZ = Integer.MIN_VALUE;
    /**
     * Needed because Integer.MIN_VALUE is the bit pattern of -0.0f. Without the flag, a first
     * setPosition(-0.0, -0.0, -0.0) would match the starting values and be skipped.
     */
    @Unique
    private boolean vix$positionInitialized;
    @Unique
    private int vix$rotationX = Integer.MIN_VALUE;
    @Unique
    private int vix$rotationY = Integer.MIN_VALUE;
    @Unique
    private int vix$rotationZ = Integer.MIN_VALUE;
    @Unique
    private boolean vix$rotationInitialized;
    @Unique
    private int vix$scaleX = Integer.MIN_VALUE;
    @Unique
    private int vix$scaleY = Integer.MIN_VALUE;
    @Unique
    private int vix$scaleZ = Integer.MIN_VALUE;
    @Unique
    private boolean vix$scaleInitialized;

    @Redirect(method = "exists",
            at = @At(value = "INVOKE",
                    target = "LEffekseer/swig/EffekseerManagerCore;Exists(I)Z"),
            require = 1)
    private boolean vix$cacheNativeExists(EffekseerManagerCore manager, int handle) {
        if (!VIXClientConfig.isAAAPOptimizationEnabled(VIXClientConfig.AAA_CACHE_EMITTER_EXISTS)) {
            return manager.Exists(handle);
        }

        Minecraft minecraft = Minecraft.getInstance();
        // With no loaded level the tick is Long.MIN_VALUE, which forces a native query on every
        // call instead of caching.
        long currentTick = minecraft.level == null ? Long.MIN_VALUE : minecraft.level.getGameTime();
        // Example: the first call at tick 500 queries and stores 500, later calls at tick 500
        // reuse the result, and the first call at tick 501 queries again.
        if (currentTick == Long.MIN_VALUE || this.vix$existsCheckTick != currentTick) {
            this.vix$cachedExists = manager.Exists(handle);
            this.vix$existsCheckTick = currentTick;
        }

        return this.vix$cachedExists;
    }

    @Inject(method = "stop", at = @At("HEAD"))
    private void vix$invalidateExistsCache(CallbackInfo ci) {
        // Resetting the tick to the sentinel makes the next exists call query the native manager
        // instead of returning a result cached before the stop.
        this.vix$cachedExists = false;
        this.vix$existsCheckTick = Long.MIN_VALUE;
    }

    @Inject(method = "setPosition", at = @At("HEAD"), cancellable = true)
    private void vix$skipUnchangedPosition(float x, float y, float z, CallbackInfo ci) {
        if (!VIXClientConfig.isAAAPOptimizationEnabled(VIXClientConfig.AAA_DEDUPLICATE_EMITTER_TRANSFORMS)) {
            return;
        }

        // Comparing bits treats 0.0 and -0.0 as different and treats any two NaNs as equal, unlike
        // float ==.
        int xBits = Float.floatToIntBits(x);
        int yBits = Float.floatToIntBits(y);
        int zBits = Float.floatToIntBits(z);
        // Example: setPosition(1, 2, 3) followed by setPosition(1, 2, 3) cancels the second call;
        // setPosition(1, 2, 4) passes through and becomes the new baseline.
        if (this.vix$positionInitialized
                && xBits == this.vix$positionX
                && yBits == this.vix$positionY
                && zBits == this.vix$positionZ) {
            ci.cancel();
            return;
        }

        // A call that passes through becomes the baseline for the next comparison.
        this.vix$positionInitialized = true;
        this.vix$positionX = xBits;
        this.vix$positionY = yBits;
        this.vix$positionZ = zBits;
    }

    @Inject(method = "setRotation", at = @At("HEAD"), cancellable = true)
    private void vix$skipUnchangedRotation(float x, float y, float z, CallbackInfo ci) {
        if (!VIXClientConfig.isAAAPOptimizationEnabled(VIXClientConfig.AAA_DEDUPLICATE_EMITTER_TRANSFORMS)) {
            return;
        }

        // Same bitwise check as position, with its own baseline, so rotation skips do not depend
        // on position state.
        int xBits = Float.floatToIntBits(x);
        int yBits = Float.floatToIntBits(y);
        int zBits = Float.floatToIntBits(z);
        if (this.vix$rotationInitialized
                && xBits == this.vix$rotationX
                && yBits == this.vix$rotationY
                && zBits == this.vix$rotationZ) {
            ci.cancel();
            return;
        }

        this.vix$rotationInitialized = true;
        this.vix$rotationX = xBits;
        this.vix$rotationY = yBits;
        this.vix$rotationZ = zBits;
    }

    @Inject(method = "setScale", at = @At("HEAD"), cancellable = true)
    private void vix$skipUnchangedScale(float x, float y, float z, CallbackInfo ci) {
        if (!VIXClientConfig.isAAAPOptimizationEnabled(VIXClientConfig.AAA_DEDUPLICATE_EMITTER_TRANSFORMS)) {
            return;
        }

        // Same check again for scale. For example, a scale of 1, 1, 1 set every frame reaches the
        // native call only on the first frame while the toggle is on.
        int xBits = Float.floatToIntBits(x);
        int yBits = Float.floatToIntBits(y);
        int zBits = Float.floatToIntBits(z);
        if (this.vix$scaleInitialized
                && xBits == this.vix$scaleX
                && yBits == this.vix$scaleY
                && zBits == this.vix$scaleZ) {
            ci.cancel();
            return;
        }

        this.vix$scaleInitialized = true;
        this.vix$scaleX = xBits;
        this.vix$scaleY = yBits;
        this.vix$scaleZ = zBits;
    }
}
