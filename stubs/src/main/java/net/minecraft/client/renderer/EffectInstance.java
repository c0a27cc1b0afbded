/* Stand-in for Minecraft's EffectInstance (host not available here): a program read from assets/<ns>/shaders/program/<name>.json; keeps the samplers and uniform values set on it and counts apply() calls instead of compiling GLSL. */
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL13;

public class EffectInstance implements AutoCloseable {
    private static EffectInstance active;

    private final String name;
    private final BlendMode blend;
    /** Sampler names in declaration order: the n-th is bound to texture unit n by apply(). */
    private final List<String> samplerNames = new ArrayList<>();
    private final Map<String, IntSupplier> samplers = new LinkedHashMap<>();
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    public int applyCount;
    public boolean closed;

    /** name may carry a namespace, e.g. "vix:aaa_copy_alpha". */
    public EffectInstance(ResourceProvider resources, String name) throws IOException {
        this(resources, ResourceLocation.parse(name), "program");
    }

    protected EffectInstance(ResourceProvider resources, ResourceLocation id, String folder) throws IOException {
        this.name = id.toString();
        JsonObject json = readJson(resources, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/" + folder + "/" + id.getPath() + ".json"));
        blend = BlendMode.fromJson(json.getAsJsonObject("blend"));
        for (JsonElement sampler : array(json, "samplers")) {
            samplerNames.add(sampler.getAsJsonObject().get("name").getAsString());
        }
        for (JsonElement element : array(json, "uniforms")) {
            JsonObject uniform = element.getAsJsonObject();
            JsonArray values = array(uniform, "values");
            float[] initial = new float[values.size()];
            for (int i = 0; i < initial.length; i++) {
                initial[i] = values.get(i).getAsFloat();
            }
            uniforms.put(uniform.get("name").getAsString(), new Uniform(initial));
        }
    }

    /** Reads a JSON object resource; FileNotFoundException when missing, IOException when malformed. */
    public static JsonObject readJson(ResourceProvider resources, ResourceLocation location) throws IOException {
        try (Reader reader = resources.openAsReader(location)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException malformed) {
            throw new IOException("Invalid JSON " + location, malformed);
        }
    }

    static JsonArray array(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    /** The program applied and not yet cleared, if any. */
    public static EffectInstance active() {
        return active;
    }

    public String getName() {
        return name;
    }

    public void setSampler(String sampler, IntSupplier textureId) {
        samplers.put(sampler, textureId);
    }

    /** A uniform the JSON declares, or a detached one whose values go nowhere. */
    public Uniform safeGetUniform(String uniform) {
        return uniforms.getOrDefault(uniform, new Uniform(new float[0]));
    }

    /** Copy of the declared uniforms' current values. */
    public Map<String, float[]> uniformValues() {
        Map<String, float[]> values = new LinkedHashMap<>();
        uniforms.forEach((key, uniform) -> values.put(key, uniform.values.clone()));
        return values;
    }

    /** Every set sampler with its current texture id. */
    public Map<String, Integer> samplerValues() {
        Map<String, Integer> values = new LinkedHashMap<>();
        samplers.forEach((key, id) -> values.put(key, id.getAsInt()));
        return values;
    }

    /** Applies the blend and binds the declared samplers' textures to units 0..n. */
    public void apply() {
        applyCount++;
        active = this;
        blend.apply();
        bindSamplers(true);
    }

    public void clear() {
        if (active == this) {
            active = null;
        }
        bindSamplers(false);
    }

    private void bindSamplers(boolean bind) {
        for (int unit = 0; unit < samplerNames.size(); unit++) {
            IntSupplier id = samplers.get(samplerNames.get(unit));
            if (id != null) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
                RenderSystem.bindTexture(bind ? id.getAsInt() : 0);
            }
        }
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class Uniform {
        private float[] values;

        Uniform(float[] values) {
            this.values = values;
        }

        public void set(float... values) {
            this.values = values.clone();
        }

        /** Column-major, as GL takes it. */
        public void set(Matrix4f matrix) {
            values = matrix.get(new float[16]);
        }
    }
}
