/* Stand-in for Epic Fight's AnimationPlayer (Epic Fight not available here): plays one animation, advancing its elapsed time each tick. */
package yesman.epicfight.api.animation;

import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class AnimationPlayer {
    private AnimationManager.AnimationAccessor<? extends StaticAnimation> animation;
    private float elapsedTime;
    private float prevElapsedTime;
    private boolean isEnd = true;

    public void setPlayAnimation(AnimationManager.AnimationAccessor<? extends StaticAnimation> animation) {
        this.animation = animation;
        this.elapsedTime = 0.0F;
        this.prevElapsedTime = 0.0F;
        this.isEnd = animation == null;
    }

    /**
     * Shape kept for MixinAnimationPlayer: local slot 4 is the float play speed, loaded first by the
     * clamp and a second time where it advances the elapsed time (one tick is 0.05 s).
     */
    public void tick(LivingEntityPatch<?> entitypatch) {
        AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor = this.animation;
        if (accessor == null || this.isEnd) {
            return;
        }
        StaticAnimation playing = accessor.get();
        float playSpeed = playing.getPlaySpeed(entitypatch);
        playSpeed = Math.max(0.0F, playSpeed);
        this.prevElapsedTime = this.elapsedTime;
        this.elapsedTime += playSpeed * 0.05F;
        if (this.elapsedTime >= playing.getTotalTime()) {
            this.elapsedTime = playing.getTotalTime();
            this.isEnd = true;
        }
    }

    public AnimationManager.AnimationAccessor<? extends StaticAnimation> getAnimation() {
        return animation;
    }

    public float getElapsedTime() {
        return elapsedTime;
    }

    public float getPrevElapsedTime() {
        return prevElapsedTime;
    }

    public boolean isEnd() {
        return isEnd;
    }
}
