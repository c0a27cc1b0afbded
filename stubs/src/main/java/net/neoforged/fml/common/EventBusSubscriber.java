/* Stand-in for FML's @EventBusSubscriber (host not available here): a class whose static @SubscribeEvent methods the loader registers. */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    /** The dists the class is registered on; both by default. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** Kept for the mod's source; the loader routes each method by its event type (mod-bus events to the mod bus). */
    Bus bus() default Bus.GAME;

    enum Bus {
        GAME,
        MOD
    }
}
