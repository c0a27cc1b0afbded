/*
 * Animates the render FOV over client ticks with easing curves. The start methods only record a
 * target, duration, easing and optional callback and set needInit; the next ComputeFov event
 * starts from the FOV shown on the frame before. Every frame after that interpolates using
 * elapsedTicks plus the partial tick. The client tick counts elapsedTicks and, at totalTicks, ends
 * the animation and runs the callback, which the effect presets use to chain a return zoom.
 * baseFov holds the last FOV this handler produced or passed through, and factor zooms multiply
 * gameFov, the FOV the game computed, so a factor of 1 returns to the normal view.
 */
package com.lanvidex.vix.camera;

import com.lanvidex.vix.config.VIXClientConfig;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * VIX Camera FOV Animation System
 * <p>
 * Provides smooth FOV (Field of View) animations with multiple easing functions
 * and dynamic speed control.
 */
@EventBusSubscriber(modid = "vix", value = Dist.CLIENT)
public class VIXCameraFOV {

    // ==================== Enums ====================

    /**
     * Speed presets for FOV animations
     */
    public enum SpeedMode {
        /**
         * Very fast zoom (2 ticks ≈ 0.1 seconds at 20 ticks per second), used by the snap effects
         * such as sprint, hurt, explosion and pickup.
         */
        VERY_FAST(2),
        /** Fast zoom (5 ticks ≈ 0.25 seconds) */
        FAST(5),
        /** Medium zoom (10 ticks ≈ 0.5 seconds) */
        MEDIUM(10),
        /** Slow zoom (20 ticks ≈ 1.0 second) */
        SLOW(20);

        /**
         * Duration in client ticks, passed on as the animation's totalTicks.
         */
        public final int ticks;

        SpeedMode(int ticks) {
            this.ticks = ticks;
        }
    }

    /**
     * Easing functions for smooth interpolation
     * <p>
     * Provides various mathematical curves for animation timing
     */
    public enum Easing {
        /** Linear interpolation - constant speed */
        LINEAR,

        /** Sinusoidal easing - acceleration phase */
        EASE_IN_SINE,
        /** Sinusoidal easing - deceleration phase */
        EASE_OUT_SINE,
        /** Sinusoidal easing - acceleration and deceleration */
        EASE_IN_OUT_SINE,

        /** Quadratic easing - acceleration phase */
        EASE_IN_QUAD,
        /** Quadratic easing - deceleration phase */
        EASE_OUT_QUAD,
        /** Quadratic easing - acceleration and deceleration */
        EASE_IN_OUT_QUAD,

        /** Cubic easing - acceleration phase */
        EASE_IN_CUBIC,
        /** Cubic easing - deceleration phase */
        EASE_OUT_CUBIC,
        /** Cubic easing - acceleration and deceleration */
        EASE_IN_OUT_CUBIC,

        /** Back easing - acceleration phase */
        EASE_IN_BACK,
        /** Back easing - deceleration phase */
        EASE_OUT_BACK,
        /** Back easing - acceleration and deceleration */
        EASE_IN_OUT_BACK,

        /** Elastic easing - acceleration phase */
        EASE_IN_ELASTIC,
        /** Elastic easing - deceleration phase */
        EASE_OUT_ELASTIC;

        /**
         * Apply easing function to normalized time value
         *
         * @param t Normalized time [0, 1]
         * @return Eased value [0, 1]
         */
        public float apply(float t) {
            // Out-of-range input is clamped first, so every curve returns exactly 0 and 1 at the
            // ends and callers may pass unclamped progress.
            if (t <= 0.0f) return 0.0f;
            if (t >= 1.0f) return 1.0f;

            return switch (this) {
                case LINEAR -> t;
                case EASE_IN_SINE -> 1.0f - (float) Math.cos((t * Math.PI) / 2.0);
                case EASE_OUT_SINE -> (float) Math.sin((t * Math.PI) / 2.0);
                case EASE_IN_OUT_SINE -> (float) (-(Math.cos(Math.PI * t) - 1.0) / 2.0);
                case EASE_IN_QUAD -> t * t;
                case EASE_OUT_QUAD -> 1.0f - (1.0f - t) * (1.0f - t);
                // Both halves meet at t = 0.5 with value 0.5; example: t = 0.75 gives 1 - 0.5² / 2
                // = 0.875.
                case EASE_IN_OUT_QUAD -> t < 0.5f ? 2.0f * t * t : 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 2.0) / 2.0f;
                case EASE_IN_CUBIC -> t * t * t;
                case EASE_OUT_CUBIC -> 1.0f - (float) Math.pow(1.0f - t, 3.0);
                case EASE_IN_OUT_CUBIC -> t < 0.5f ? 4.0f * t * t * t : 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 3.0) / 2.0f;
                // The back curves leave the [0, 1] range mid-way: at t = 0.2 this gives about
                // -0.047, so the FOV first moves slightly away from the target.
                case EASE_IN_BACK -> {
                    final float c1 = 1.70158f;
                    yield (c1 + 1.0f) * t * t * t - c1 * t * t;
                }
                // Overshoots past 1 before settling: t = 0.5 gives about 1.088, so the FOV passes
                // the target briefly; onFovUpdate still bounds the result.
                case EASE_OUT_BACK -> {
                    final float c1 = 1.70158f;
                    yield 1.0f + (c1 + 1.0f) * (float) Math.pow(t - 1.0f, 3.0) + c1 * (float) Math.pow(t - 1.0f, 2.0);
                }
                // The two halves join at t = 0.5 with value 0.5, overshooting below 0 early and
                // above 1 late.
                case EASE_IN_OUT_BACK -> {
                    final float c1 = 1.70158f;
                    final float c2 = c1 * 1.525f;
                    yield t < 0.5f ?
                            ((float) Math.pow(2.0f * t, 2.0) * ((c2 + 1.0f) * 2.0f * t - c2)) / 2.0f :
                            ((float) Math.pow(2.0f * t - 2.0f, 2.0) * ((c2 + 1.0f) * (t * 2.0f - 2.0f) + c2) + 2.0f) / 2.0f;
                }
                case EASE_IN_ELASTIC -> {
                    if (t == 0.0f || t == 1.0f) yield t;
                    // A decaying oscillation that ends on 1; at t = 0.9 it gives -0.25, below the
                    // start value.
                    yield -(float) Math.pow(2.0, 10.0f * t - 10.0f) * (float) Math.sin((t * 10.0f - 10.75f) * (2.0 * Math.PI) / 3.0);
                }
                case EASE_OUT_ELASTIC -> {
                    if (t == 0.0f || t == 1.0f) yield t;
                    // Swings past 1 before settling: t = 0.1 gives 0.5 × sin(π/6) + 1 = 1.25.
                    yield (float) Math.pow(2.0, -10.0f * t) * (float) Math.sin((t * 10.0f - 0.75f) * (2.0 * Math.PI) / 3.0) + 1.0f;
                }
            };
        }
    }

    /**
     * Animation modes
     */
    private enum AnimationMode {
        /** Normal one-way animation */
        NORMAL,
        /** Breathing pulse animation - expand then contract */
        PULSE
    }

    // ==================== State Variables ====================

    /** Whether an animation is currently active */
    private static boolean active = false;

    /** Flag indicating if initialization is needed on next frame */
    private static boolean needInit = false;

    /** Starting FOV value */
    private static double startFov = 0;

    /** Target FOV value */
    private static double targetFov = 0;

    /** Total animation duration in ticks */
    private static int totalTicks = 0;

    /** Current elapsed time in ticks */
    private static int elapsedTicks = 0;

    /** Current easing function */
    private static Easing currentEasing = Easing.EASE_IN_OUT_SINE;

    /** Current animation mode */
    private static AnimationMode animationMode = AnimationMode.NORMAL;

    /** Pulse: FOV multiplier held between the two transitions */
    private static float pulseFactor = 1.0f;

    /** Pulse: share of the total duration used by each transition */
    private static float pulseTransitionRatio = 0.2f;

    /** Pulse: easing for the return phase */
    private static Easing pulseOutEasing = Easing.EASE_IN_OUT_SINE;

    /** Last FOV seen or produced by the FOV handler, where the next animation starts */
    private static double baseFov = 0;

    /** FOV the game computed for the last frame, before this handler; the base for factor zooms */
    private static double gameFov = 0;

    /** Whether baseFov has been initialized */
    private static boolean baseFovInitialized = false;

    /** Optional callback executed when animation completes */
    private static Runnable onAnimationFinished = null;

    // ==================== Public API ====================

    /**
     * Start a new FOV animation
     *
     * @param targetFov Target FOV value
     * @param duration  Animation duration in ticks
     * @param easing    Easing function to use
     */
    public static void startAnimation(double targetFov, int duration, Easing easing) {
        // The null callback also replaces any callback left by an earlier animation, because the
        // four-argument form always overwrites it.
        startAnimation(targetFov, duration, easing, null);
    }

    /**
     * Start a new FOV animation with completion callback
     *
     * @param targetFov Target FOV value
     * @param duration  Animation duration in ticks
     * @param easing    Easing function to use
     * @param onFinish  Callback executed when animation completes
     */
    public static void startAnimation(double targetFov, int duration, Easing easing, Runnable onFinish) {
        // startFov is not set here; needInit makes the next ComputeFov event capture it. A running
        // animation or pulse is replaced and its callback is dropped without running.
        active = true;
        needInit = true;
        animationMode = AnimationMode.NORMAL;
        VIXCameraFOV.targetFov = targetFov;
        // A duration of zero or less becomes 1 tick, which keeps the progress division in
        // onFovUpdate defined.
        totalTicks = Math.max(1, duration);
        elapsedTicks = 0;
        currentEasing = easing;
        onAnimationFinished = onFinish;
    }

    /**
     * Start animation with speed preset
     *
     * @param targetFov Target FOV value
     * @param speed     Speed preset
     * @param easing    Easing function to use
     */
    public static void startAnimation(double targetFov, SpeedMode speed, Easing easing) {
        // Presets map to tick counts, e.g. MEDIUM becomes a 10-tick animation.
        startAnimation(targetFov, speed.ticks, easing);
    }

    /**
     * Zoom by a factor relative to the base FOV
     *
     * @param factor Zoom factor (e.g., 0.5 = half FOV, 2.0 = double FOV)
     * @param speed  Animation speed
     * @param easing Easing function
     */
    public static void zoomByFactor(float factor, SpeedMode speed, Easing easing) {
        // The target is computed now from gameFov, not when the animation starts drawing.
        zoomByFactor(factor, speed.ticks, easing);
    }

    /**
     * Zoom by a factor with custom duration
     *
     * @param factor        Zoom factor
     * @param durationTicks Custom duration in ticks
     * @param easing        Easing function
     */
    public static void zoomByFactor(float factor, int durationTicks, Easing easing) {
        // Example: gameFov 70 and factor 1.15 give a target of 80.5; factor 1.0 targets the FOV
        // the game computed for the last frame.
        startAnimation(gameFov * factor, durationTicks, easing);
    }

    /**
     * Start a breathing pulse animation using easing functions
     * <p>
     * Creates a breathing effect: expands with inEasing, then contracts with outEasing
     *
     * @param factor          Zoom intensity factor
     * @param totalTicks      Total animation duration in ticks
     * @param transitionRatio Duration ratio for transitions (0.0 - 0.5)
     * @param inEasing        Easing for the outward phase
     * @param outEasing       Easing for the return phase
     */
    public static void pulseZoom(float factor, int totalTicks, float transitionRatio, Easing inEasing, Easing outEasing) {
        // Same pulse, with no completion callback.
        pulseZoom(factor, totalTicks, transitionRatio, inEasing, outEasing, null);
    }

    /**
     * Pulse zoom with completion callback
     *
     * @param factor          Zoom intensity factor
     * @param totalTicks      Total animation duration
     * @param transitionRatio Duration ratio for transitions
     * @param inEasing        In easing function
     * @param outEasing       Out easing function
     * @param onFinish        Completion callback
     */
    public static void pulseZoom(float factor, int totalTicks, float transitionRatio, Easing inEasing, Easing outEasing, Runnable onFinish) {
        // Pulse mode leaves the targetFov field alone; calculatePulseFov derives its peak from
        // startFov times pulseFactor.
        active = true;
        needInit = true;
        animationMode = AnimationMode.PULSE;
        pulseFactor = factor;
        // Limits each transition to at most half the run so the in and out phases cannot overlap;
        // example: ratio 0.2 over 20 ticks gives 4 ticks out, 12 held and 4 back.
        pulseTransitionRatio = Math.max(0.0f, Math.min(0.5f, transitionRatio));
        // The parameter shadows the field, so the clamped value, at least 2, is copied to the
        // field by class name.
        totalTicks = Math.max(2, totalTicks);
        VIXCameraFOV.totalTicks = totalTicks;
        elapsedTicks = 0;
        currentEasing = inEasing;
        pulseOutEasing = outEasing;
        onAnimationFinished = onFinish;
    }

    // ==================== Preset Animations ====================

    /**
     * Quick punchy zoom (fast in, fast out)
     */
    public static void quickPulse(float factor, int totalTicks) {
        // Ease-out on the way in and ease-in on the way back make both transitions fastest near
        // the held value.
        pulseZoom(factor, totalTicks, 0.2f, Easing.EASE_OUT_QUAD, Easing.EASE_IN_QUAD);
    }

    /**
     * Smooth breathing pulse (sinusoidal both ways)
     */
    public static void smoothPulse(float factor, int totalTicks) {
        pulseZoom(factor, totalTicks, 0.2f, Easing.EASE_IN_OUT_SINE, Easing.EASE_IN_OUT_SINE);
    }

    /**
     * Dynamic pulse with overshoot (bouncy effect)
     */
    public static void dynamicPulse(float factor, int totalTicks) {
        // Wider transitions (a quarter each); the back curve overshoots past the peak on the way
        // in.
        pulseZoom(factor, totalTicks, 0.25f, Easing.EASE_OUT_BACK, Easing.EASE_IN_OUT_CUBIC);
    }

    // ==================== Game Event Effects ====================

    /**
     * Visual effect for sprinting - subtle FOV increase
     */
    public static void applySprintEffect(boolean active) {
        if (active) {
            // Example: from 70 this goes to 80.5 over 2 ticks; the inactive branch targets gameFov
            // itself.
            zoomByFactor(1.15f, SpeedMode.VERY_FAST, Easing.EASE_OUT_QUAD);
        } else {
            zoomByFactor(1.0f, SpeedMode.VERY_FAST, Easing.EASE_OUT_QUAD);
        }
    }

    /**
     * Aim zoom effect (for bows, scopes, etc.)
     */
    public static void applyAimZoom(float factor) {
        zoomByFactor(factor, SpeedMode.FAST, Easing.EASE_OUT_CUBIC);
    }

    public static void applyAimZoomReset() {
        zoomByFactor(1.0f, SpeedMode.FAST, Easing.EASE_OUT_CUBIC);
    }

    /**
     * Damage/hurt punch effect
     */
    public static void applyHurtPulse(float intensity) {
        // Higher intensity narrows the view more, down to a floor of 0.3: intensity 0.5 gives 0.5,
        // intensity 0.9 gives 0.3. The callback then starts a 5-tick return zoom.
        float shrinkFactor = Math.max(0.3f, 1.0f - intensity);
        zoomByFactor(shrinkFactor, SpeedMode.VERY_FAST.ticks, Easing.EASE_OUT_QUAD, () -> zoomByFactor(1.0f, SpeedMode.FAST.ticks, Easing.EASE_OUT_QUAD));
    }

    /**
     * Explosion/blast effect - sudden FOV increase then return
     */
    public static void applyExplosionPulse(float intensity) {
        // Example: intensity 1 widens by 30 % (factor 1.3); the return uses back easing, so it
        // overshoots before settling.
        float expandFactor = 1.0f + intensity * 0.3f;
        zoomByFactor(expandFactor, SpeedMode.VERY_FAST.ticks, Easing.EASE_OUT_QUAD, () -> zoomByFactor(1.0f, SpeedMode.FAST.ticks, Easing.EASE_OUT_BACK));
    }

    /**
     * Breathing/focus effect for buffs or charged states
     *
     * @param intensity stronger = more pulse
     */
    public static void applyBreathingCycle(float intensity) {
        // Intensity is added directly: 0.2 gives a factor of 1.2.
        float inhaleFactor = 1.0f + intensity;

        // Each return's callback restarts the cycle, 20 ticks each way, so it repeats until
        // stopBreathingCycle, reset or any other start replaces the pending callback.
        zoomByFactor(inhaleFactor, SpeedMode.SLOW.ticks, Easing.EASE_IN_OUT_SINE, () -> zoomByFactor(1.0f, SpeedMode.SLOW.ticks, Easing.EASE_IN_OUT_SINE, () -> applyBreathingCycle(intensity)));
    }

    /**
     * Stop the breathing cycle effect and return to normal
     */
    public static void stopBreathingCycle() {
        // The return zoom carries no callback, so the chain of breathing callbacks ends here.
        zoomByFactor(1.0f, SpeedMode.SLOW.ticks, Easing.EASE_IN_OUT_SINE);
        onAnimationFinished = null;
    }

    /**
     * Charge-up effect that zooms with an accelerating curve
     */
    public static void applyChargeEffect(float maxFactor, long durationMs) {
        // Milliseconds become ticks at 50 ms per tick: 1500 ms gives 30 ticks, and anything under
        // 50 ms gives 1.
        int ticks = Math.max(1, (int) (durationMs / 50));
        zoomByFactor(maxFactor, ticks, Easing.EASE_IN_QUAD);
    }

    /**
     * Charge release effect (snap back)
     */
    public static void applyChargeRelease() {
        // Elastic easing makes the return wobble past its target before settling.
        zoomByFactor(1.0f, SpeedMode.FAST.ticks, Easing.EASE_OUT_ELASTIC);
    }

    /**
     * Time slow effect (for slow motion moments)
     */
    public static void applyTimeSlowEffect(boolean active) {
        if (active) {
            // Narrows the view by 5 % over 10 ticks; the inactive branch targets gameFov itself.
            zoomByFactor(0.95f, SpeedMode.MEDIUM, Easing.EASE_IN_OUT_SINE);
        } else {
            zoomByFactor(1.0f, SpeedMode.MEDIUM, Easing.EASE_IN_OUT_SINE);
        }
    }

    /**
     * Item pickup/heal effect
     */
    public static void applyPickupEffect(float intensity) {
        // Expands by the intensity with back-easing overshoot, then chains a 5-tick return.
        float expandFactor = 1.0f + intensity;
        zoomByFactor(expandFactor, SpeedMode.VERY_FAST.ticks, Easing.EASE_OUT_BACK, () -> zoomByFactor(1.0f, SpeedMode.FAST.ticks, Easing.EASE_IN_OUT_QUAD));
    }

    // ==================== Control Methods ====================

    /**
     * Reset and stop all animations
     */
    public static void reset() {
        // No callback runs; baseFov and elapsedTicks are left as they are, and from the next frame
        // the FOV passes through unchanged.
        active = false;
        needInit = false;
        onAnimationFinished = null;
    }

    /**
     * Private overload used by the presets that chain a follow-up zoom through the callback.
     */
    private static void zoomByFactor(float factor, int durationTicks, Easing easing, Runnable onFinish) {
        startAnimation(gameFov * factor, durationTicks, easing, onFinish);
    }

    // ==================== Event Handlers ====================

    /**
     * Update animation timer
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTick(ClientTickEvent.Post event) {
        // Nothing is counted while idle or paused, so a paused animation resumes where it stopped.
        if (!active) return;

        // Don't update if game is paused
        if (Minecraft.getInstance().isPaused()) return;

        // One increment per client tick: a 5-tick animation ends on its fifth tick.
        elapsedTicks++;

        // Check if animation completed
        if (elapsedTicks >= totalTicks) {
            // State is cleared before the callback runs, and the mode returns to NORMAL so a
            // chained factor zoom is not drawn as a pulse.
            active = false;
            needInit = false;
            elapsedTicks = 0;
            animationMode = AnimationMode.NORMAL;

            // Execute completion callback
            if (onAnimationFinished != null) {
                Runnable callback = onAnimationFinished;
                onAnimationFinished = null; // Clear before executing so the callback can chain a new one
                callback.run();
            }
        }
    }

    /**
     * Apply FOV animation during render
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFovUpdate(ViewportEvent.ComputeFov event) {
        // At HIGHEST priority this reads the FOV before other listeners change it; listeners at
        // lower priority, such as the camera-animation FOV handler at LOWEST, run later and may
        // replace the value set here. The event for the held item carries a fixed FOV and is left
        // alone.
        if (!event.usedConfiguredFov()) return;
        double gameRawFov = event.getFOV();
        gameFov = gameRawFov;

        // Initialize baseFov on first use
        if (!baseFovInitialized) {
            // The first event seeds baseFov so an animation started before any frame has a start
            // value.
            baseFov = gameRawFov;
            baseFovInitialized = true;
        }

        // No active animation
        if (!active && !needInit) {
            // While idle baseFov follows the raw FOV, so the next animation starts from the current
            // view.
            baseFov = gameRawFov;
            return;
        }

        // Initialize animation start point
        if (needInit) {
            // The start value is taken from the first frame after a start call, so the animation
            // begins from the FOV shown on the frame before, also when it replaces another one.
            startFov = baseFov;
            needInit = false;
        }

        // Calculate interpolation progress [0, 1]
        // Example: 3 elapsed ticks, partial tick 0.5 and 10 total ticks give 0.35.
        double progress = (elapsedTicks + event.getPartialTick()) / totalTicks;

        // Clamp progress
        progress = Math.max(0.0, Math.min(1.0, progress));

        double newFov;

        // Apply animation based on mode
        if (animationMode == AnimationMode.PULSE) {
            newFov = calculatePulseFov(progress);
        } else {
            // Normal animation with easing
            float easedProgress = currentEasing.apply((float) progress);
            // Back and elastic curves can return values outside [0, 1], so newFov may pass the
            // target; the limit below still applies.
            newFov = startFov + (targetFov - startFov) * easedProgress;
        }

        // Apply safety limits
        newFov = Math.max(5.0, Math.min(VIXClientConfig.MAX_FOV.get(), newFov));
        event.setFOV(newFov);

        // Update baseFov for next frame
        baseFov = newFov;
    }

    /**
     * Calculate FOV value for pulse (breathing) animation
     *
     * @param progress Global animation progress [0, 1]
     * @return Calculated FOV value
     */
    private static double calculatePulseFov(double progress) {
        // The peak is relative to the captured start, e.g. start 70 and factor 1.2 give 84.
        double peakFov = startFov * pulseFactor;

        // Example with ratio 0.2: progress 0.1 is halfway through the in phase (t = 0.5), 0.5
        // holds the peak and 0.9 is halfway back.
        if (progress <= pulseTransitionRatio) {
            // Phase 1: Start → Target (using inEasing)
            float t = (float) (progress / pulseTransitionRatio);
            // Local t runs 0 to 1 across the in phase, eased with the in easing.
            return startFov + (peakFov - startFov) * currentEasing.apply(t);

        } else if (progress >= 1.0 - pulseTransitionRatio) {
            // Phase 2: Target → Start (using outEasing)
            float t = (float) ((progress - (1.0 - pulseTransitionRatio)) / pulseTransitionRatio);
            // Local t runs 0 to 1 from progress 1 - ratio to 1, so the pulse ends exactly on
            // startFov.
            return peakFov + (startFov - peakFov) * pulseOutEasing.apply(t);

        } else {
            // Phase 3: Hold at target
            return peakFov;
        }
    }
}
