/* Stand-in for AAA Particles' EffectRegistry (AAA Particles not available here): effects by id; every id loads (there are no effect files here). */
package mod.chloeprime.aaaparticles.api.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public final class EffectRegistry {
    private static final Map<ResourceLocation, EffectHolder> EFFECTS = new LinkedHashMap<>();

    private EffectRegistry() {
    }

    /** Registers the effect (not yet loaded); returns the existing holder when already registered. */
    public static synchronized EffectHolder register(ResourceLocation id) {
        return EFFECTS.computeIfAbsent(id, EffectHolder::new);
    }

    /** Registers and loads the effect; the load completes at once, on the calling thread. */
    public static CompletableFuture<EffectDefinition> load(ResourceLocation id) {
        return CompletableFuture.completedFuture(register(id).get());
    }

    /** Every registered effect, loaded or not, in registration order. */
    public static synchronized Collection<Map.Entry<ResourceLocation, EffectHolder>> entries() {
        return new ArrayList<>(EFFECTS.entrySet());
    }
}
