/* Stand-in for AAA Particles' ParticleEmitter (AAA Particles not available here): one playing effect instance, passing its calls to the native core. */
package mod.chloeprime.aaaparticles.api.client.effekseer;

import Effekseer.swig.EffekseerManagerCore;
import mod.chloeprime.aaaparticles.api.client.EffectDefinition;

public class ParticleEmitter {
    public enum Type {
        WORLD, FIRST_PERSON
    }

    private final EffekseerManager manager;
    private final EffekseerManagerCore core;
    private final int handle;
    private final Type type;
    private final EffectDefinition definition;
    private boolean visible = true;
    private int drawCount;

    ParticleEmitter(EffekseerManager manager, int handle, Type type, EffectDefinition definition) {
        this.manager = manager;
        this.core = manager.getCore();
        this.handle = handle;
        this.type = type;
        this.definition = definition;
    }

    /** Shape kept for the performance mixin: exactly one native Exists call. */
    public boolean exists() {
        return core.Exists(handle);
    }

    /** Ends the effect and drops it from its manager (and so from its definition's list). */
    public void stop() {
        core.Stop(handle);
        manager.remove(this);
    }

    public void setPosition(float x, float y, float z) {
        core.SetLocation(handle, x, y, z);
    }

    public void setRotation(float x, float y, float z) {
        core.SetRotation(handle, x, y, z);
    }

    public void setScale(float x, float y, float z) {
        core.SetScale(handle, x, y, z);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
        core.SetShown(handle, visible);
    }

    public int getHandle() {
        return handle;
    }

    public Type getType() {
        return type;
    }

    public EffectDefinition getDefinition() {
        return definition;
    }

    public EffekseerManager getManager() {
        return manager;
    }

    void recordDraw() {
        drawCount++;
    }

    /** How many manager draws rendered this emitter. */
    public int getDrawCount() {
        return drawCount;
    }

}
