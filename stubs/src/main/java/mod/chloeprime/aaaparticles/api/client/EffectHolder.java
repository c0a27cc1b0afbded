/* Stand-in for AAA Particles' EffectHolder (AAA Particles not available here): a registered effect, loaded on first use. */
package mod.chloeprime.aaaparticles.api.client;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class EffectHolder {
    private final ResourceLocation id;
    private volatile EffectDefinition definition;

    public EffectHolder(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** The definition if already loaded; never loads. */
    public Optional<EffectDefinition> lazyGet() {
        return Optional.ofNullable(definition);
    }

    /** Loads the definition if needed. */
    public synchronized EffectDefinition get() {
        if (definition == null) {
            definition = new EffectDefinition(id);
        }
        return definition;
    }
}
