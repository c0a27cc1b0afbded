/* Stand-in for Minecraft's PostPass (host not available here): one program of a post chain, drawn as a recorded fullscreen quad from its input target into its output target. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public class PostPass implements AutoCloseable {
    private final EffectInstance effect;
    public final RenderTarget inTarget;
    public final RenderTarget outTarget;
    private final boolean linearFilter;
    private final Map<String, IntSupplier> auxAssets = new LinkedHashMap<>();

    public PostPass(ResourceProvider resources, String programName, RenderTarget inTarget, RenderTarget outTarget, boolean linearFilter) throws IOException {
        this.effect = new EffectInstance(resources, programName);
        this.inTarget = inTarget;
        this.outTarget = outTarget;
        this.linearFilter = linearFilter;
    }

    public void addAuxAsset(String samplerName, IntSupplier textureId, int width, int height) {
        // Width and height are ignored in this stub, whereas Minecraft's PostPass keeps them and
        // sets an AuxSize uniform for each aux sampler when it processes.
        auxAssets.put(samplerName, textureId);
    }

    public EffectInstance getEffect() {
        return effect;
    }

    /** Sets DiffuseSampler, the aux samplers, ProjMat, InSize, OutSize and Time, then draws. */
    public void process(float time) {
        inTarget.unbindWrite();
        inTarget.setFilterMode(linearFilter ? GL11.GL_LINEAR : GL11.GL_NEAREST);
        effect.setSampler("DiffuseSampler", inTarget::getColorTextureId);
        auxAssets.forEach(effect::setSampler);
        float width = outTarget.width;
        float height = outTarget.height;
        // The matrix is built from the output target's size here, whereas Minecraft's PostPass
        // uses an ortho matrix that its chain sets from the screen target's size.
        effect.safeGetUniform("ProjMat").set(new Matrix4f().setOrtho(0.0F, width, 0.0F, height, 0.1F, 1000.0F));
        effect.safeGetUniform("InSize").set(inTarget.width, inTarget.height);
        effect.safeGetUniform("OutSize").set(width, height);
        effect.safeGetUniform("Time").set(time);
        outTarget.clear(false);
        outTarget.bindWrite(false);
        effect.apply();
        BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        quad.addVertex(0.0F, 0.0F, 500.0F);
        quad.addVertex(width, 0.0F, 500.0F);
        quad.addVertex(width, height, 500.0F);
        quad.addVertex(0.0F, height, 500.0F);
        BufferUploader.draw(quad.buildOrThrow());
        effect.clear();
        outTarget.unbindWrite();
    }

    @Override
    public void close() {
        effect.close();
    }
}
