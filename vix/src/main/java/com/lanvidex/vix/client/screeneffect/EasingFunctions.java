/*
 * Maps an animation progress value t to an eased progress using the standard quadratic, cubic,
 * bounce and elastic curves. Each static method is a pure function of t and keeps no state. The
 * nested Type enum lets callers store a curve as a value and run it through apply, which sends the
 * call to the matching static method.
 */
package com.lanvidex.vix.client.screeneffect;

/**
 * 缓动函数（Easing Functions）
 * 用于实现各种动画缓动效果
 *
 * 参数 t 范围：0.0 ~ 1.0（表示动画进度）
 * 返回值范围：通常是 0.0 ~ 1.0（表示经过缓动后的动画进度）
 */
public class EasingFunctions {

    // 线性缓动
    public static float linear(float t) {
        return t;
    }

    // 二次缓入
    public static float easeInQuad(float t) {
        return t * t;
    }

    // 二次缓出
    public static float easeOutQuad(float t) {
        return t * (2 - t);
    }

    // 二次缓入缓出
    public static float easeInOutQuad(float t) {
        return t < 0.5f ? 2 * t * t : -1 + (4 - 2 * t) * t;
    }

    // 三次缓入
    public static float easeInCubic(float t) {
        return t * t * t;
    }

    // 三次缓出
    public static float easeOutCubic(float t) {
        // The pre-decrement shifts t to t - 1 before the cube; for example, t = 0.5 gives (-0.5)^3
        // + 1 = 0.875.
        return (--t) * t * t + 1;
    }

    // 三次缓入缓出
    public static float easeInOutCubic(float t) {
        // Both branches give 0.5 at t = 0.5, so the curve has no jump where it switches halves.
        return t < 0.5f ? 4 * t * t * t : (t - 1) * (2 * t - 2) * (2 * t - 2) + 1;
    }

    // 弹跳缓出
    public static float easeOutBounce(float t) {
        // The curve is split into four parabolic arcs that each reach their peak and fall back
        // toward 1. At t = 1 the last branch gives 7.5625 * (0.125 / 2.75)^2 + 0.984375 = 1.0.
        if (t < (1 / 2.75f)) {
            return 7.5625f * t * t;
        } else if (t < (2 / 2.75f)) {
            return 7.5625f * (t -= (1.5f / 2.75f)) * t + 0.75f;
        } else if (t < (2.5f / 2.75f)) {
            return 7.5625f * (t -= (2.25f / 2.75f)) * t + 0.9375f;
        } else {
            return 7.5625f * (t -= (2.625f / 2.75f)) * t + 0.984375f;
        }
    }

    // 弹性缓出
    public static float easeOutElastic(float t) {
        // The endpoints are returned exactly, because the formula would give a value near 1 at t =
        // 0 rather than 0.
        if (t == 0 || t == 1) return t;
        // The sine has a period of 0.3 in t and is shifted by a quarter of that period (0.075).
        // The 2^(-10t) factor shrinks the overshoot toward 1 as t grows.
        return (float)(Math.pow(2, -10 * t) * Math.sin((t - 0.075f) * (2 * Math.PI) / 0.3f) + 1);
    }

    /**
     * 缓动类型枚举
     */
    public enum Type {
        LINEAR,           // 线性
        EASE_IN_QUAD,     // 二次缓入
        EASE_OUT_QUAD,    // 二次缓出
        EASE_IN_OUT_QUAD, // 二次缓入缓出
        EASE_IN_CUBIC,    // 三次缓入
        EASE_OUT_CUBIC,   // 三次缓出
        EASE_IN_OUT_CUBIC,// 三次缓入缓出
        EASE_OUT_BOUNCE,  // 弹跳缓出
        EASE_OUT_ELASTIC; // 弹性缓出

        /**
         * 应用缓动函数到进度值
         * @param progress 原始进度 [0.0, 1.0]
         * @return 缓动后的进度
         */
        public float apply(float progress) {
            // The switch expression must cover every constant, so adding a constant to Type
            // without a case here fails to compile.
            return  switch (this) {
                case LINEAR -> EasingFunctions.linear(progress);
                case EASE_IN_QUAD -> EasingFunctions.easeInQuad(progress);
                case EASE_OUT_QUAD -> EasingFunctions.easeOutQuad(progress);
                case EASE_IN_OUT_QUAD -> EasingFunctions.easeInOutQuad(progress);
                case EASE_IN_CUBIC -> EasingFunctions.easeInCubic(progress);
                case EASE_OUT_CUBIC -> EasingFunctions.easeOutCubic(progress);
                case EASE_IN_OUT_CUBIC -> EasingFunctions.easeInOutCubic(progress);
                case EASE_OUT_BOUNCE -> EasingFunctions.easeOutBounce(progress);
                case EASE_OUT_ELASTIC -> EasingFunctions.easeOutElastic(progress);
            };
        }
    }
}
