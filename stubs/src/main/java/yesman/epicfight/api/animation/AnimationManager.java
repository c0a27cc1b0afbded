/* Stand-in for Epic Fight's AnimationManager (Epic Fight not available here): registry names bound to animations. */
package yesman.epicfight.api.animation;

import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.api.animation.types.StaticAnimation;

public final class AnimationManager {
    private AnimationManager() {
    }

    /** Binds an animation to its registry name; the accessor is what patches play and damage sources carry. */
    public static <T extends StaticAnimation> AnimationAccessor<T> register(ResourceLocation registryName, T animation) {
        return new AnimationAccessor<>(registryName, animation);
    }

    public record AnimationAccessor<T extends StaticAnimation>(ResourceLocation registryName, T animation) {
        public T get() {
            return animation;
        }
    }
}
