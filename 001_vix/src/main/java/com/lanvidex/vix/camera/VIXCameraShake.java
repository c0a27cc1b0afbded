package com.lanvidex.vix.camera;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 相机震动
 * <p>
 * 多频正弦叠加 + 随机扰动 + 脉冲冲击 + 衰减平滑的"有机"震动感。
 */
@Mod.EventBusSubscriber(modid = "vix", value = Dist.CLIENT)
public class VIXCameraShake {

    /**
     * Applied once per camera update: after 100 updates intensity is about 0.97^100 ≈ 0.048 of its
     * start.
     */
    private static final float DECAY_RATE = 0.97f;    // 指数衰减 (越接近1衰减越慢)
    /**
     * Both the per-frame cutoff and the stop condition; an intensity of 1.0 falls below it after
     * about 115 updates.
     */
    private static final float MIN_INTENSITY = 0.03f; // 强度低于此值直接停止

    // 固定频率基准 (不随 tick 变化)
    private static final float[] FREQS = {0.7f, 1.8f, 3.4f, 7.8f};
    /**
     * One phase per entry of FREQS; the two arrays must stay the same length.
     */
    private static final float[] PHASES = {0.0f, 1.8f, 4.1f, 7.3f};

    // ---- 状态 ----
    private static int shakeDuration = 0;
    private static float currentIntensity = 0f;
    private static @Nullable Vec3 center = null;
    private static float radius = 0f;

    // 随机游走状态 (每三轴独立, 0=pitch, 1=yaw, 2=roll)
    private static final float[] walkValues = new float[3];
    /**
     * One generator per axis, indexed like walkValues; shake() reseeds all three.
     */
    private static final Random[] randoms = {new Random(), new Random(), new Random()};

    // 帧计数器 (每3帧更新一次频率扰动, 每2帧更新一次随机游走)
    private static int perturbationCounter = 0;
    // 预计算的扰动缓存
    private static final float[][] cachedPerturbations = new float[3][4];

    /**
     * 调用这个方法以触发一次震动。后续调用只会在强度高于当前震动时覆盖。
     */
    public static void shake(int duration, float intensity, Vec3 center, float radius) {
        // A weaker request is dropped entirely, including its centre, radius and duration.
        if (intensity > currentIntensity) {
            shakeDuration = duration;
            currentIntensity = intensity;
            VIXCameraShake.center = center;
            VIXCameraShake.radius = radius;
            // 重置随机游走
            walkValues[0] = walkValues[1] = walkValues[2] = 0f;
            // 由同一基准为每个轴设置不同的种子
            long seed = System.nanoTime();
            randoms[0].setSeed(seed);
            // Different offsets from the same seed keep the three axes from drawing identical
            // sequences.
            randoms[1].setSeed(seed + 0x75BCD15L);
            randoms[2].setSeed(seed + 0x3ADE68B1L);
        }
    }

    /**
     * 重置镜头震动效果
     */
    public static void reset() {
        // radius and walkValues are left as they are; shake() overwrites both before center is set
        // again.
        shakeDuration = 0;
        currentIntensity = 0f;
        center = null;
        perturbationCounter = 0;
    }

    /**
     * Highest priority, so later listeners see the already shaken angles.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCameraUpdate(ViewportEvent.ComputeCameraAngles event) {
        if (!shouldApplyShake()) return;

        float partialTick = (float) event.getPartialTick();

        applyShakeEffect(event, partialTick);
        // State advances once per camera update, after the offsets are applied, so a duration
        // counts updates rather than ticks.
        updateShakeState();
    }

    /**
     * 检查是否应该应用震动效果
     */
    private static boolean shouldApplyShake() {
        // A null center also stops the shake, since reset() clears it.
        return Minecraft.m_91087_().f_91074_ != null &&
                shakeDuration > 0 &&
                !Minecraft.m_91087_().m_91104_() &&
                center != null;
    }

    /**
     * 应用震动效果到相机
     */
    private static void applyShakeEffect(ViewportEvent.ComputeCameraAngles event, float partialTick) {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p == null || center == null) return;

        double dist = p.m_20182_().m_82554_(center); // 和生效中心的距离
        // Linear falloff: at half the radius the factor is 0.5. A zero radius makes the quotient
        // infinite or NaN, and a zero result returns below.
        float intensityFactor = (float) Math.max(0, 1 - dist / radius); // 强度系数
        if (intensityFactor <= 0f) return; // 距离超出半径, 不应用震动

        // 分段衰减 : 加速到达最大后平滑减速
        float progress = partialTick / (shakeDuration + partialTick);
        // With shakeDuration 10 and partialTick 0.5, progress ≈ 0.048 and the scale ≈ 0.998;
        // progress grows only as the duration nears zero.
        float intensity = currentIntensity * intensityFactor * (1f - progress * progress);

        if (intensity < MIN_INTENSITY) return;

        // 时间 (秒)
        float time = (p.f_19797_ + partialTick) / 20f;

        // Axis 0 drives pitch, 1 yaw and 2 roll, matching the walkValues layout.
        float rp = computeAxisOffset(time, intensity, 0);
        float yp = computeAxisOffset(time, intensity, 1);
        float rr = computeAxisOffset(time, intensity, 2);

        event.setPitch(event.getPitch() + rp);
        event.setYaw(event.getYaw() + yp);
        event.setRoll(event.getRoll() + rr);
    }

    /**
     * 计算单轴方向的震动
     */
    private static float computeAxisOffset(float time, float intensity, int axis) {
        // Each axis draws from its own generator so the axes never share a random sequence.
        Random rand = randoms[axis];

        // 相位偏移 (不同轴使用不同相位)
        float axisPhase = axis * 1.317f;

        // 多频正弦 主信号.使用预计算的扰动值减少运算
        if (perturbationCounter % 3 == 0) {
            for (int i = 0; i < FREQS.length; i++) {
                // Each frequency shifts by at most ±0.075.
                cachedPerturbations[axis][i] = (rand.nextFloat() - 0.5f) * 0.15f;
            }
        }

        float sinSum = 0f;
        for (int i = 0; i < FREQS.length; i++) {
            float freq = FREQS[i] + cachedPerturbations[axis][i];
            // Higher frequencies get weights 1, 1/2, 1/3, 1/4, so slow components dominate.
            sinSum += (float) Math.sin(time * freq + PHASES[i] + axisPhase) * (1f / (i + 1));
        }
        sinSum *= 0.25f;

        // 余弦项增强震动连续性
        float cosTerm = (float) (Math.cos(time * 2.3 + axisPhase) * 0.6 +
                Math.cos(time * 5.1 - axisPhase * 2) * 0.3);

        // 随机游走 (每2帧更新一次, 变化缓慢)
        if (perturbationCounter % 2 == 0) {
            float walkStep = (rand.nextFloat() - 0.5f) * 0.12f;
            // The 0.94 factor pulls the walk back towards zero, so it stays bounded by about 0.06
            // / 0.06 = 1.
            walkValues[axis] = walkValues[axis] * 0.94f + walkStep;
        }
        float walkTerm = walkValues[axis] * 0.5f;

        // 脉冲冲击:
        float impact = 0f;
        // About a 1.8% chance per axis per call; amplitude up to ±0.75.
        if (rand.nextFloat() < 0.018f) {
            float impactAmp = (rand.nextFloat() - 0.5f) * 1.5f;
            // Fades within each whole second of time: e^-6 ≈ 0.0025 at the end of the second.
            float impactDecay = (float) Math.exp(-(time - (float) Math.floor(time)) * 6.0);
            impact = impactAmp * impactDecay;
        }

        // 微幅扰动:
        float micro = (float) (Math.sin(time * 4.3 + axisPhase) *
                Math.cos(time * 3.7 - axisPhase * 1.2));

        float secondaryWave = (float) (Math.sin(time * 0.17 + axis * 2.1) * 0.08 +
                Math.sin(time * 0.43 + axis * 3.7) * 0.05);

        // (增加非线性扰动,避免完全重复)
        float chaos = (time * 1.3f % 1.0f);
        // A logistic-map step that maps [0,1) onto [0,1]; the next line rescales it to [-0.1,
        // 0.1].
        chaos = 4 * chaos * (1 - chaos);
        chaos = (chaos - 0.5f) * 0.2f;

        float combined = (sinSum * 0.6f) + (cosTerm * 0.25f) + walkTerm +
                (impact * 0.8f) + (micro * 0.4f) + secondaryWave + chaos;

        // 乘以强度
        return combined * intensity;
    }

    /**
     * 更新震动状态
     */
    private static void updateShakeState() {
        // While paused, duration and intensity hold so the shake resumes where it stopped.
        if (Minecraft.m_91087_().m_91104_()) {
            return;
        }

        shakeDuration--;

        // 指数衰减 (自然过渡)
        currentIntensity *= DECAY_RATE;
        perturbationCounter++;

        // 时长结束或强度过低时停止
        if (shakeDuration <= 0 || currentIntensity < MIN_INTENSITY) {
            // Clears state as soon as either limit is reached, even with duration left.
            reset();
        }
    }
}
