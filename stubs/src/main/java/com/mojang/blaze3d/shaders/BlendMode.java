/* Stand-in for Blaze3D's BlendMode (Minecraft host not available here): the blend of an effect JSON, applied to GL through RenderSystem. */
package com.mojang.blaze3d.shaders;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Map;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public class BlendMode {
    /** The mode applied last; apply() skips a mode that is still current. */
    public static BlendMode lastApplied;
    private static final Map<String, Integer> FACTORS = Map.of(
            "zero", GL11.GL_ZERO, "one", GL11.GL_ONE,
            "srccolor", GL11.GL_SRC_COLOR, "1-srccolor", GL11.GL_ONE_MINUS_SRC_COLOR,
            "dstcolor", GL11.GL_DST_COLOR, "1-dstcolor", GL11.GL_ONE_MINUS_DST_COLOR,
            "srcalpha", GL11.GL_SRC_ALPHA, "1-srcalpha", GL11.GL_ONE_MINUS_SRC_ALPHA,
            "dstalpha", GL11.GL_DST_ALPHA, "1-dstalpha", GL11.GL_ONE_MINUS_DST_ALPHA);
    private static final Map<String, Integer> EQUATIONS = Map.of(
            "add", GL14.GL_FUNC_ADD, "subtract", GL14.GL_FUNC_SUBTRACT,
            "reversesubtract", GL14.GL_FUNC_REVERSE_SUBTRACT, "min", GL14.GL_MIN, "max", GL14.GL_MAX);

    public final boolean opaque;
    public final int equation, sourceRgb, destinationRgb, sourceAlpha, destinationAlpha;

    public BlendMode(boolean opaque, int equation, int sourceRgb, int destinationRgb, int sourceAlpha, int destinationAlpha) {
        this.opaque = opaque;
        this.equation = equation;
        this.sourceRgb = sourceRgb;
        this.destinationRgb = destinationRgb;
        this.sourceAlpha = sourceAlpha;
        this.destinationAlpha = destinationAlpha;
    }

    /** No "blend" object means opaque; alpha factors default to the colour factors. */
    public static BlendMode fromJson(JsonObject json) {
        if (json == null) {
            return new BlendMode(true, GL14.GL_FUNC_ADD, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_ZERO);
        }
        int srcRgb = lookup(FACTORS, json, "srcrgb", "one");
        int dstRgb = lookup(FACTORS, json, "dstrgb", "zero");
        return new BlendMode(false, lookup(EQUATIONS, json, "func", "add"), srcRgb, dstRgb,
                json.has("srcalpha") ? lookup(FACTORS, json, "srcalpha", "one") : srcRgb,
                json.has("dstalpha") ? lookup(FACTORS, json, "dstalpha", "zero") : dstRgb);
    }

    private static int lookup(Map<String, Integer> names, JsonObject json, String key, String fallback) {
        String name = json.has(key) ? json.get(key).getAsString().toLowerCase().replace("_", "") : fallback;
        Integer value = names.get(name);
        // An unknown name throws here, where Minecraft's parser falls back to add for an unknown
        // equation and to -1 for an unknown factor; Minecraft's parser also reads spellings such
        // as one_minus_src_alpha, which this lookup rejects.
        if (value == null) {
            throw new IllegalArgumentException("Unknown blend " + key + ": " + name);
        }
        return value;
    }

    public void apply() {
        if (this == lastApplied) {
            return;
        }
        lastApplied = this;
        if (opaque) {
            RenderSystem.disableBlend();
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.blendEquation(equation);
        RenderSystem.blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
    }
}
