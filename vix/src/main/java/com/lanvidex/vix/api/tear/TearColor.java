/*
 * The colour of a tear's core or edge pass as red, green, blue and alpha, each from 0 to 1. The
 * renderer multiplies the alpha by the scratch opacity and the lifecycle fade.
 */
package com.lanvidex.vix.api.tear;

public record TearColor(float red, float green, float blue, float alpha) {
    public TearColor {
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
