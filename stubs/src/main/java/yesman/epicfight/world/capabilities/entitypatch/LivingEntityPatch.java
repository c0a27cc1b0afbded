/* Stand-in for Epic Fight's LivingEntityPatch (Epic Fight not available here): an entity's animator and model yaw. */
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.types.StaticAnimation;

public class LivingEntityPatch<T extends LivingEntity> {
    private final T original;
    private final Animator animator = new Animator();
    private float yRot;

    public LivingEntityPatch(T original) {
        this.original = original;
    }

    public T getOriginal() {
        return original;
    }

    public Animator getAnimator() {
        return animator;
    }

    /** Same animator: one patch per side, so the client patch's animator is the client animator. */
    public Animator getClientAnimator() {
        return animator;
    }

    public void playAnimation(AnimationManager.AnimationAccessor<? extends StaticAnimation> animation) {
        animator.playAnimation(animation);
    }

    /** Called by the game once per tick of the entity's side. */
    public void tick() {
        animator.tick(this);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }
}
