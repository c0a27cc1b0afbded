/*
 * When one scratch shows: hidden for delayTicks (its place in the reveal plus a random wait),
 * visible for lifetimeTicks, fading in over the first fadeInTicks and out over the last
 * fadeOutTicks. The engine drops it once its age reaches totalTicks.
 */
package com.lanvidex.vix.client.lib.tear;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public record TearScratchTiming(int delayTicks, int lifetimeTicks, int fadeInTicks, int fadeOutTicks) {
    /** Delay plus lifetime, held at Integer.MAX_VALUE instead of overflowing. */
    public int totalTicks() {
        return (int) Math.min(Integer.MAX_VALUE, (long) delayTicks + lifetimeTicks);
    }
}
