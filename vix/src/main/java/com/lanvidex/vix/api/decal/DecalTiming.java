/*
 * When a decal shows and how it fades: it stays hidden for delayTicks, is visible for
 * lifetimeTicks, fades in over the first fadeInTicks of that and out over the last fadeOutTicks.
 * The engine drops it once its age reaches totalTicks, the delay plus the lifetime.
 */
package com.lanvidex.vix.api.decal;

public final class DecalTiming {
    private static final DecalTiming DEFAULTS = builder().build();

    private final int delayTicks;
    private final int lifetimeTicks;
    private final int fadeInTicks;
    private final int fadeOutTicks;

    private DecalTiming(Builder builder) {
        delayTicks = requireNonNegative("delayTicks", builder.delayTicks);
        if (builder.lifetimeTicks <= 0) {
            throw new IllegalArgumentException("lifetimeTicks must be greater than zero");
        }
        lifetimeTicks = builder.lifetimeTicks;
        // The fades may overlap on a short lifetime; the renderer multiplies them.
        fadeInTicks = requireNonNegative("fadeInTicks", builder.fadeInTicks);
        fadeOutTicks = requireNonNegative("fadeOutTicks", builder.fadeOutTicks);
    }

    /** 200 ticks without delay, fading out over the last 20. */
    public static DecalTiming defaults() {
        return DEFAULTS;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int delayTicks() {
        return delayTicks;
    }

    public int lifetimeTicks() {
        return lifetimeTicks;
    }

    public int fadeInTicks() {
        return fadeInTicks;
    }

    public int fadeOutTicks() {
        return fadeOutTicks;
    }

    /** Delay plus lifetime, held at Integer.MAX_VALUE instead of overflowing. */
    public int totalTicks() {
        return (int) Math.min(Integer.MAX_VALUE, (long) delayTicks + lifetimeTicks);
    }

    private static int requireNonNegative(String name, int value) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
        return value;
    }

    /** Values are checked in build. */
    public static final class Builder {
        private int delayTicks;
        private int lifetimeTicks = 200;
        private int fadeInTicks;
        private int fadeOutTicks = 20;

        private Builder() {
        }

        public Builder delayTicks(int delayTicks) {
            this.delayTicks = delayTicks;
            return this;
        }

        public Builder lifetimeTicks(int lifetimeTicks) {
            this.lifetimeTicks = lifetimeTicks;
            return this;
        }

        public Builder fadeInTicks(int fadeInTicks) {
            this.fadeInTicks = fadeInTicks;
            return this;
        }

        public Builder fadeOutTicks(int fadeOutTicks) {
            this.fadeOutTicks = fadeOutTicks;
            return this;
        }

        public DecalTiming build() {
            return new DecalTiming(this);
        }
    }
}
