/* Stand-in for Epic Fight's capability lookup (Epic Fight not available here): the patch attached to each entity. */
package yesman.epicfight.world.capabilities;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class EpicFightCapabilities {
    private static final Map<Entity, LivingEntityPatch<?>> PATCHES = Collections.synchronizedMap(new WeakHashMap<>());

    private EpicFightCapabilities() {
    }

    public static void attach(Entity entity, LivingEntityPatch<?> patch) {
        PATCHES.put(entity, patch);
    }

    /** The entity's patch when it is of the given type, else null. */
    public static <T> T getEntityPatch(Entity entity, Class<T> type) {
        Object patch = entity == null ? null : PATCHES.get(entity);
        return type.isInstance(patch) ? type.cast(patch) : null;
    }
}
