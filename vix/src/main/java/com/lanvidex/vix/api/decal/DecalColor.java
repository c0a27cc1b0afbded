/*
 * The tint of a decal as red, green, blue and alpha, each from 0 to 1. The renderer multiplies
 * the alpha by the fade of the decal's timing.
 */
package com.lanvidex.vix.api.decal;

public record DecalColor(float red, float green, float blue, float alpha) {
    public static final DecalColor WHITE = new DecalColor(1.0F, 1.0F, 1.0F, 1.0F);

    public DecalColor {
        requireUnit("red", red);
        requireUnit("green", green);
        requireUnit("blue", blue);
        requireUnit("alpha", alpha);
    }

    private static void requireUnit(String name, float value) {
        // The negated test also rejects NaN.
        if (!(value >= 0.0F && value <= 1.0F)) {
            throw new IllegalArgumentException(name + " must be between 0 and 1");
        }
    }
}
