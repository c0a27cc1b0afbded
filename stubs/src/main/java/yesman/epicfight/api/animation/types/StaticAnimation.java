/* Stand-in for Epic Fight's StaticAnimation (Epic Fight not available here): an animation of a fixed length in seconds. */
package yesman.epicfight.api.animation.types;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class StaticAnimation {
    private final float totalTime;

    public StaticAnimation(float totalTime) {
        this.totalTime = totalTime;
    }

    public float getTotalTime() {
        return totalTime;
    }

    /** Base playback speed; this stand-in has no speed modifiers, so it is always 1. */
    public float getPlaySpeed(LivingEntityPatch<?> entitypatch) {
        return 1.0F;
    }
}
