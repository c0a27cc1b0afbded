/* Stand-in for AAA Particles' EffectDefinition (AAA Particles not available here): a loaded effect that plays emitters. */
package mod.chloeprime.aaaparticles.api.client;

import java.util.List;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.render.EffekRenderer;
import net.minecraft.resources.ResourceLocation;

public class EffectDefinition {
    private final ResourceLocation id;

    public EffectDefinition(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    public ParticleEmitter play() {
        return play(ParticleEmitter.Type.WORLD);
    }

    /** Starts a new emitter in the manager of that type. */
    public ParticleEmitter play(ParticleEmitter.Type type) {
        return EffekRenderer.getManager(type).play(this);
    }

    /** This definition's emitters of that type that have not been stopped (finished ones included). */
    public List<ParticleEmitter> emitters(ParticleEmitter.Type type) {
        return EffekRenderer.getManager(type).getEmitters().stream()
                .filter(emitter -> emitter.getDefinition() == this)
                .toList();
    }
}
