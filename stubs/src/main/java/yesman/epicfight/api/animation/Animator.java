/* Stand-in for Epic Fight's (client) animator (Epic Fight not available here): one base layer with one animation player. */
package yesman.epicfight.api.animation;

import java.util.Optional;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class Animator {
    public final Layer baseLayer = new Layer();

    /** Starts the animation from time 0, replacing (interrupting) the one playing. */
    public void playAnimation(AnimationManager.AnimationAccessor<? extends StaticAnimation> animation) {
        baseLayer.animationPlayer.setPlayAnimation(animation);
    }

    public void tick(LivingEntityPatch<?> entitypatch) {
        baseLayer.animationPlayer.tick(entitypatch);
    }

    /** The player of this animation while it is playing, else null. */
    public AnimationPlayer getPlayerFor(AnimationManager.AnimationAccessor<?> animation) {
        return getPlayer(animation).orElse(null);
    }

    /** Present while this animation plays (not ended and not replaced). */
    public Optional<AnimationPlayer> getPlayer(AnimationManager.AnimationAccessor<?> animation) {
        AnimationPlayer player = baseLayer.animationPlayer;
        return animation != null && !player.isEnd() && animation.equals(player.getAnimation())
                ? Optional.of(player) : Optional.empty();
    }

    public static class Layer {
        public final AnimationPlayer animationPlayer = new AnimationPlayer();
    }
}
