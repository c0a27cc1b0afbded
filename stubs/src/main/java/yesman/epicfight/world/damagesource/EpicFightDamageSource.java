/* Stand-in for Epic Fight's EpicFightDamageSource (Epic Fight not available here): damage dealt by an attack animation. */
package yesman.epicfight.world.damagesource;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;

public class EpicFightDamageSource extends DamageSource {
    private final AnimationManager.AnimationAccessor<? extends StaticAnimation> animation;

    public EpicFightDamageSource(Entity attacker, AnimationManager.AnimationAccessor<? extends StaticAnimation> animation) {
        super(attacker);
        this.animation = animation;
    }

    public AnimationManager.AnimationAccessor<? extends StaticAnimation> getAnimation() {
        return animation;
    }
}
