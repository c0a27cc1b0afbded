/*
 * Adds a decaying, noisy rotation to the client camera around a point in the world. A call to
 * shake or shakeNoDamping stores the request in static state that all callers share. Each
 * camera-angle event then checks that a player exists, the game is not paused and a shake is
 * active. It scales the stored intensity by the player's distance and by time, adds offsets on
 * three axes to pitch, yaw and roll. Each client tick advances the countdown. A new request
 * replaces the running shake only when it is stronger.
 */
package com.lanvidex.vix.camera;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * VIX 镜头震动系统（高级版）
 * <p>
 * 特点：
 * 1. 多频率正弦波叠加，产生自然的随机震动感（而非正弦波的规律性）
 * 2. 强度按 tick 指数衰减，并叠加二次曲线衰减，效果柔和
 * 3. 每 3 tick 动态扰动（频率随机偏移 ±0.075），打破规律性
 * 4. 距离衰减——距离震动中心越远，震动越弱
 * <p>
 * 使用方式：
 * VIXCameraShake.shake(durationTicks, intensity, center, radius);
 */
@EventBusSubscriber(modid = "vix", value = Dist.CLIENT)
public class VIXCameraShake {
    /**
     * Multiplier applied to currentIntensity on each damped update. Starting from 1.0, the
     * intensity falls below MIN_INTENSITY after 116 ticks, because 0.97^116 is about 0.029.
     */
    private static final float DECAY_RATE = 0.97f;
    /**
     * This floor is used twice: a frame whose scaled intensity is below it adds no offset, and a
     * damped shake whose stored intensity drops below it is ended.
     */
    private static final float MIN_INTENSITY = 0.03f;

    /**
     * Base frequencies of the four summed sines. Wave i is also weighted by 1/(i+1), so the
     * slowest wave dominates.
     */
    private static final float[] FREQS = {0.7f, 1.8f, 3.4f, 7.8f};
    private static final float[] PHASES = {0.0f, 1.8f, 4.1f, 7.3f};

    /**
     * Remaining client ticks; the shake is active only while this is positive.
     */
    private static int shakeDuration = 0;
    private static float currentIntensity = 0.0f;
    private static boolean dampingEnabled = true;

    // 震动中心和半径（用于距离衰减）
    @Nullable
    private static Vec3 center;
    /**
     * Distance at which the falloff reaches zero; a player at or beyond it gets no offset.
     */
    private static float radius = 0.0f;

    // 游走分量（每轴一个）
    private static final float[] walkValues = new float[3];
    // 每轴独立的随机生成器
    private static final Random[] randoms = {new Random(), new Random(), new Random()};
    // 动态扰动计数器
    private static int perturbationCounter = 0;
    // 频率扰动缓存（每轴 x 4 频率）
    private static final float[][] cachedPerturbations = new float[3][4];

    /**
     * 触发镜头震动
     *
     * @param durationTicks 持续时间（游戏刻）
     * @param intensity     基础强度（度）
     * @param center        震动中心（用于距离衰减）
     * @param radius        影响半径（超过此距离震动强度为 0）
     */
    public static void shake(int durationTicks, float intensity, Vec3 center, float radius) {
        // A weaker or equal request is ignored while a stronger shake runs; after reset
        // currentIntensity is 0, so any positive intensity starts a new shake. Starting a shake
        // clears the walk values and reseeds the three generators from one clock value with fixed
        // offsets, so each axis draws a different sequence.
        if (intensity > currentIntensity) {
            shakeDuration = durationTicks;
            currentIntensity = intensity;
            VIXCameraShake.center = center;
            VIXCameraShake.radius = radius;
            dampingEnabled = true;
            walkValues[0] = walkValues[1] = walkValues[2] = 0.0f;
            long seed = System.nanoTime();
            randoms[0].setSeed(seed);
            randoms[1].setSeed(seed + 123456789L);
            randoms[2].setSeed(seed + 987654321L);
        }
    }

    /**
     * 无衰减震动（强度不随时间衰减，持续到时长结束）
     */
    public static void shakeNoDamping(int durationTicks, float intensity, Vec3 center, float radius) {
        // Uses the same guard as shake, so damping is switched off only when the new request is
        // actually adopted; an ignored request leaves the running shake's mode unchanged.
        if (intensity > currentIntensity) {
            shake(durationTicks, intensity, center, radius);
            dampingEnabled = false;
        }
    }

    /**
     * Stops the shake by zeroing the countdown and clearing the center; the walk values and
     * generators are reset by the next shake instead.
     */
    public static void reset() {
        shakeDuration = 0;
        currentIntensity = 0.0f;
        center = null;
        perturbationCounter = 0;
        dampingEnabled = true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCameraUpdate(ViewportEvent.ComputeCameraAngles event) {
        if (!shouldApplyShake()) return;
        applyShakeEffect(event, (float) event.getPartialTick());
    }

    /**
     * The state update runs once per client tick, so the duration is in ticks whatever the frame
     * rate, and it runs even when applyShakeEffect returns early because of distance or low
     * intensity.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (shouldApplyShake()) updateShakeState();
    }

    private static boolean shouldApplyShake() {
        return Minecraft.getInstance().player != null
                && shakeDuration > 0
                && !Minecraft.getInstance().isPaused()
                && center != null;
    }

    private static void applyShakeEffect(ViewportEvent.ComputeCameraAngles event, float partialTick) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || center == null) return;

        // 计算玩家到震动中心的距离
        double distance = player.position().distanceTo(center);
        // 距离衰减因子（0~1）
        float distanceFactor = (float) Math.max(0, 1.0 - (distance / radius));
        if (distanceFactor <= 0) return;

        // 基础强度（带距离衰减）
        float intensity = currentIntensity * distanceFactor;

        // 应用时间衰减（二次曲线）
        if (dampingEnabled) {
            // With shakeDuration 10 and partialTick 0.5, t = 0.5/10.5, about 0.048, and curve is
            // about 0.998, so most of the fading comes from DECAY_RATE in updateShakeState.
            float totalTicks = shakeDuration + partialTick;
            float t = partialTick / totalTicks;
            float curve = 1.0f - (t * t);
            intensity *= curve;
        }

        if (intensity < MIN_INTENSITY) return;

        // Converts ticks to seconds at 20 ticks per second; tickCount 100 with partialTick 0.5
        // gives 5.025.
        float timeSec = (player.tickCount + partialTick) / 20.0f;

        // 计算三轴偏移
        float offsetX = computeAxisOffset(timeSec, intensity, 0);
        float offsetY = computeAxisOffset(timeSec, intensity, 1);
        float offsetZ = computeAxisOffset(timeSec, intensity, 2);

        // Offsets are added to the angles already on the event, so the shake sits on top of the
        // normal view.
        event.setPitch(event.getPitch() + offsetX);
        event.setYaw(event.getYaw() + offsetY);
        event.setRoll(event.getRoll() + offsetZ);
    }

    private static float computeAxisOffset(float time, float intensity, int axis) {
        Random rand = randoms[axis];
        // A fixed phase shift per axis keeps the three axes from moving in lockstep.
        float axisPhase = axis * 1.317f;

        // === 动态频率扰动（每3tick更新一次）===
        if (perturbationCounter % 3 == 0) {
            for (int i = 0; i < FREQS.length; i++) {
                float perturbation = (rand.nextFloat() - 0.5f) * 0.15f;
                cachedPerturbations[axis][i] = perturbation;
            }
        }

        // === 1. 低频正弦叠加（带动态扰动）===
        float sinSum = 0.0f;
        for (int i = 0; i < FREQS.length; i++) {
            float freq = FREQS[i] + cachedPerturbations[axis][i];
            sinSum += (float) Math.sin(time * freq + PHASES[i] + axisPhase) * (1.0f / (i + 1));
        }
        sinSum *= 0.25f;

        // === 2. 余弦分量 ===
        float cosTerm = (float) (Math.cos(time * 2.3 + axisPhase) * 0.6 + Math.cos(time * 5.1 - axisPhase * 2) * 0.3);

        // === 3. 每2tick更新游走分量 ===
        if (perturbationCounter % 2 == 0) {
            // Each step is at most ±0.06 and the old value is shrunk by 0.94, so the walk stays
            // within 0.06/(1-0.94) = 1 in size.
            float randomStep = (rand.nextFloat() - 0.5f) * 0.12f;
            walkValues[axis] = walkValues[axis] * 0.94f + randomStep;
        }
        float walkContrib = walkValues[axis] * 0.5f;

        // === 4. 脉冲冲击 ===
        float pulse = 0.0f;
        // On about 1.8% of calls per axis, adds a kick of up to ±0.75 that fades with the time
        // since the last whole second; at 0.5 s past it, exp(-3), about 0.05, of the kick remains.
        if (rand.nextFloat() < 0.018f) {
            float pulseVal = (rand.nextFloat() - 0.5f) * 1.5f;
            float tMod = time - (float) Math.floor(time);
            float decay = (float) Math.exp(-tMod * 6.0);
            pulse = pulseVal * decay;
        }

        // === 5. 高频扰动 ===
        float noiseTerm = (float) (Math.sin(time * 4.3 + axisPhase) * Math.cos(time * 3.7 - axisPhase * 1.2));

        // === 6. 方向性漂移 ===
        float drift = (float) (Math.sin(time * 0.17 + axis * 2.1) * 0.08 + Math.sin(time * 0.43 + axis * 3.7) * 0.05);

        // === 7. 混沌扰动（逻辑斯蒂映射）===
        float chaosState = (time * 1.3f) % 1.0f;
        // The logistic map keeps the state in 0..1, so chaos stays within ±0.1; for example, 0.25
        // maps to 0.75, which gives 0.05.
        chaosState = 4.0f * chaosState * (1.0f - chaosState);
        float chaos = (chaosState - 0.5f) * 0.2f;

        float total = sinSum * 0.6f + cosTerm * 0.25f + walkContrib + pulse * 0.8f + noiseTerm * 0.4f + drift + chaos;
        return total * intensity;
    }

    private static void updateShakeState() {
        if (Minecraft.getInstance().isPaused()) return;
        // Counts down once per client tick. An undamped shake keeps its full intensity
        // until this reaches zero.
        shakeDuration--;
        if (dampingEnabled) currentIntensity *= DECAY_RATE;
        perturbationCounter++;
        if (shakeDuration <= 0 || (dampingEnabled && currentIntensity < MIN_INTENSITY)) reset();
    }
}
