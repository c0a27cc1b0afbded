/*
 * How a hit stop plays: the animation runs at animationSpeed for freezeTicks ticks, then climbs
 * back to normal speed over recoveryTicks ticks. Only these three values exist, and they are what
 * ClientboundHitStopPacket sends.
 */
package com.lanvidex.vix.api.hitstop;

public record HitStopProfile(int freezeTicks, float animationSpeed, int recoveryTicks) {
    public HitStopProfile {
        if (freezeTicks < 0 || recoveryTicks < 0) {
            throw new IllegalArgumentException("Hit stop ticks must not be negative");
        }
        // NaN fails this test too.
        if (!(animationSpeed >= 0.0F)) {
            throw new IllegalArgumentException("Hit stop animation speed must be >= 0: " + animationSpeed);
        }
    }

    /**
     * Defaults: speed 0 (a full freeze) and no recovery.
     */
    public static Builder builder(int freezeTicks) {
        return new Builder(freezeTicks);
    }

    public static final class Builder {
        private final int freezeTicks;
        private float animationSpeed = 0.0F;
        private int recoveryTicks = 0;

        private Builder(int freezeTicks) {
            this.freezeTicks = freezeTicks;
        }

        public Builder animationSpeed(float animationSpeed) {
            this.animationSpeed = animationSpeed;
            return this;
        }

        public Builder recoveryTicks(int recoveryTicks) {
            this.recoveryTicks = recoveryTicks;
            return this;
        }

        public HitStopProfile build() {
            return new HitStopProfile(this.freezeTicks, this.animationSpeed, this.recoveryTicks);
        }
    }
}
