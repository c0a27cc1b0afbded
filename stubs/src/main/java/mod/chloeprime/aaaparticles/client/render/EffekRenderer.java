/* Stand-in for AAA Particles' EffekRenderer (AAA Particles not available here): one manager per emitter type, drawn after the world. */
package mod.chloeprime.aaaparticles.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.EnumMap;
import java.util.Map;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class EffekRenderer {
    private static final Map<ParticleEmitter.Type, EffekseerManager> MANAGERS = new EnumMap<>(ParticleEmitter.Type.class);

    static {
        for (ParticleEmitter.Type type : ParticleEmitter.Type.values()) {
            MANAGERS.put(type, new EffekseerManager(type));
        }
    }

    private EffekRenderer() {
    }

    public static EffekseerManager getManager(ParticleEmitter.Type type) {
        return MANAGERS.get(type);
    }

    /** Called by the game after the world is rendered: world effects, then hand effects when the hand is drawn. */
    public static void renderWorldEffeks(DeltaTracker partialTick, boolean renderHand, ItemInHandRenderer itemInHandRenderer) {
        float tick = partialTick.getGameTimeDeltaPartialTick(false);
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        RenderTarget target = minecraft.getMainRenderTarget();
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(minecraft.options.fov().get()),
                (float) target.width / Math.max(1, target.height), 0.05F, 1024.0F);
        draw(ParticleEmitter.Type.WORLD, tick, new PoseStack(), projection, camera);
        if (renderHand) {
            draw(ParticleEmitter.Type.FIRST_PERSON, tick, new PoseStack(), projection, camera);
        }
    }

    /** Shape kept for the mixins: sets the type's camera and projection, then calls its manager's draw() exactly once. */
    public static void draw(ParticleEmitter.Type type, float partialTick, PoseStack pose, Matrix4f projection, Camera camera) {
        EffekseerManager manager = MANAGERS.get(type);
        Matrix4f view = new Matrix4f(pose.last().pose());
        if (type == ParticleEmitter.Type.WORLD) {
            // World effects are placed in world space: view = pose * inverse camera rotation * -camera position.
            Vec3 position = camera.getPosition();
            view.rotate(camera.rotation().conjugate(new Quaternionf()))
                    .translate((float) -position.x, (float) -position.y, (float) -position.z);
        }
        manager.setCameraMatrix(view);
        manager.setProjectionMatrix(projection);
        manager.draw();
    }
}
