/* Stand-in for Minecraft's PostChain (host not available here): reads a post chain JSON (targets, passes, aux targets, uniforms) and runs its passes as recorded fullscreen draws; counts process() calls. */
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class PostChain implements AutoCloseable {
    private static final String MAIN = "minecraft:main";

    private final RenderTarget screenTarget;
    private final ResourceLocation location;
    /** Read reflectively by the mod under this name. */
    private final List<PostPass> passes = new ArrayList<>();
    private final Map<String, RenderTarget> customRenderTargets = new LinkedHashMap<>();
    private final Set<String> fullSizedTargets = new HashSet<>();
    public int processCount;
    public boolean closed;

    public PostChain(TextureManager textureManager, ResourceProvider resources, RenderTarget screenTarget, ResourceLocation location) throws IOException {
        this.screenTarget = screenTarget;
        this.location = location;
        JsonObject json = EffectInstance.readJson(resources, location);
        try {
            for (JsonElement element : EffectInstance.array(json, "targets")) {
                if (element.isJsonPrimitive()) {
                    addTarget(element.getAsString(), screenTarget.width, screenTarget.height);
                    fullSizedTargets.add(element.getAsString());
                } else {
                    JsonObject target = element.getAsJsonObject();
                    // Width and height are required here, and an object target never joins the
                    // screen-sized set, whereas Minecraft's PostChain defaults both to the screen
                    // size and resizes any target whose size matches the screen.
                    addTarget(target.get("name").getAsString(), target.get("width").getAsInt(), target.get("height").getAsInt());
                }
            }
            for (JsonElement element : EffectInstance.array(json, "passes")) {
                passes.add(parsePass(textureManager, resources, element.getAsJsonObject()));
            }
        } catch (RuntimeException malformed) {
            close();
            throw new IOException("Invalid post chain " + location + ": " + malformed.getMessage(), malformed);
        } catch (IOException missing) {
            close();
            throw missing;
        }
    }

    private void addTarget(String name, int width, int height) {
        TextureTarget target = new TextureTarget(width, height, true, false);
        target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        customRenderTargets.put(name, target);
    }

    private RenderTarget target(String name) {
        RenderTarget target = MAIN.equals(name) ? screenTarget : customRenderTargets.get(name);
        if (target == null) {
            throw new IllegalArgumentException("Render target '" + name + "' can't be found");
        }
        return target;
    }

    private PostPass parsePass(TextureManager textures, ResourceProvider resources, JsonObject json) throws IOException {
        PostPass pass = new PostPass(resources, json.get("name").getAsString(), target(json.get("intarget").getAsString()),
                target(json.get("outtarget").getAsString()), json.has("use_linear_filter") && json.get("use_linear_filter").getAsBoolean());
        for (JsonElement element : EffectInstance.array(json, "auxtargets")) {
            JsonObject aux = element.getAsJsonObject();
            String id = aux.get("id").getAsString();
            IntSupplier texture;
            if (id.endsWith(":depth")) {
                texture = target(id.substring(0, id.length() - ":depth".length()))::getDepthTextureId;
            } else if (MAIN.equals(id) || customRenderTargets.containsKey(id)) {
                texture = target(id)::getColorTextureId;
            } else {
                ResourceLocation file = ResourceLocation.parse(id);
                file = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), "textures/effect/" + file.getPath() + ".png");
                if (resources.getResource(file).isEmpty()) {
                    throw new FileNotFoundException(file.toString());
                }
                int textureId = textures.getTextureId(file);
                texture = () -> textureId;
            }
            pass.addAuxAsset(aux.get("name").getAsString(), texture, screenTarget.width, screenTarget.height);
        }
        for (JsonElement element : EffectInstance.array(json, "uniforms")) {
            JsonObject uniform = element.getAsJsonObject();
            var values = uniform.getAsJsonArray("values");
            float[] floats = new float[values.size()];
            for (int i = 0; i < floats.length; i++) {
                floats[i] = values.get(i).getAsFloat();
            }
            // A uniform the program does not declare is silently dropped in this stub, whereas
            // Minecraft's PostChain rejects the chain.
            pass.getEffect().safeGetUniform(uniform.get("name").getAsString()).set(floats);
        }
        return pass;
    }

    public String getName() {
        return location.toString();
    }

    /** Screen-sized targets follow the new size; fixed-size ones keep theirs. */
    public void resize(int width, int height) {
        customRenderTargets.forEach((name, target) -> {
            if (fullSizedTargets.contains(name)) {
                target.resize(width, height, false);
            }
        });
    }

    public RenderTarget getTempTarget(String name) {
        return customRenderTargets.get(name);
    }

    /** Runs every pass in order; the time uniform receives the partial tick. */
    public void process(float partialTick) {
        processCount++;
        for (PostPass pass : passes) {
            // Each pass gets the raw partial tick here, whereas Minecraft's PostChain accumulates
            // partial ticks into a time that wraps every 20 ticks and passes that time divided by
            // 20.
            pass.process(partialTick);
        }
    }

    @Override
    public void close() {
        closed = true;
        customRenderTargets.values().forEach(RenderTarget::destroyBuffers);
        passes.forEach(PostPass::close);
    }
}
