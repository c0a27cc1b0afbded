/* Stand-in for AAA Particles' EffekseerManager (AAA Particles not available here): one native core and its emitters, drawn with a camera and projection. */
package mod.chloeprime.aaaparticles.api.client.effekseer;

import Effekseer.swig.EffekseerManagerCore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import org.joml.Matrix4f;

public class EffekseerManager {
    private final ParticleEmitter.Type type;
    private final EffekseerManagerCore core = new EffekseerManagerCore();
    private final Map<Integer, ParticleEmitter> emitters = new LinkedHashMap<>();
    private final Matrix4f cameraMatrix = new Matrix4f();
    private final Matrix4f projectionMatrix = new Matrix4f();
    private int drawCalls;

    public EffekseerManager(ParticleEmitter.Type type) {
        this.type = type;
    }

    public EffekseerManagerCore getCore() {
        return core;
    }

    public synchronized ParticleEmitter play(EffectDefinition definition) {
        ParticleEmitter emitter = new ParticleEmitter(this, core.Play(), type, definition);
        emitters.put(emitter.getHandle(), emitter);
        return emitter;
    }

    synchronized void remove(ParticleEmitter emitter) {
        emitters.remove(emitter.getHandle());
    }

    /** The emitters played here and not yet stopped. */
    public synchronized List<ParticleEmitter> getEmitters() {
        return new ArrayList<>(emitters.values());
    }

    public void setCameraMatrix(Matrix4f matrix) {
        cameraMatrix.set(matrix);
    }

    public void setProjectionMatrix(Matrix4f matrix) {
        projectionMatrix.set(matrix);
    }

    public Matrix4f getProjectionMatrix() {
        return new Matrix4f(projectionMatrix);
    }

    /** Renders every live, visible instance: each drawn emitter counts the draw. */
    public void draw() {
        // Nothing is rendered in this stub: the stored camera and projection matrices go unused,
        // and the call only counts itself and each emitter the core reports as live and shown. The
        // mod renders through the native core.
        List<ParticleEmitter> drawn = new ArrayList<>();
        synchronized (this) {
            drawCalls++;
            for (int handle : core.Draw()) {
                ParticleEmitter emitter = emitters.get(handle);
                if (emitter != null) {
                    drawn.add(emitter);
                }
            }
        }
        drawn.forEach(ParticleEmitter::recordDraw);
    }

    public synchronized int getDrawCalls() {
        return drawCalls;
    }
}
