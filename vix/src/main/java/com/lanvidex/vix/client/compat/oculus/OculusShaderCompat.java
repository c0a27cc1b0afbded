/*
 * Answers whether a shader pack is active or a shadow pass is being drawn by calling the Iris API
 * through reflection, and picks the render type used for decal quads. The static initializer
 * resolves the API instance and its two no-argument query methods once, and only when a mod with
 * id "oculus" or "iris" is loaded. Every query then goes through invokeBoolean, which answers
 * false whenever any lookup failed or the call throws, so callers never need to check whether
 * either mod is present.
 */
package com.lanvidex.vix.client.compat.oculus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;

@OnlyIn(Dist.CLIENT)
public final class OculusShaderCompat {
    private static final String IRIS_API = "net.irisshaders.iris.api.v0.IrisApi";
    /**
     * Evaluated once at class load, so a mod list change afterwards is not seen.
     */
    private static final boolean OCULUS_LOADED = ModList.get().isLoaded("oculus")
            || ModList.get().isLoaded("iris");
    private static final Object irisApi;
    private static final Method isShaderPackInUse;
    private static final Method isRenderingShadowPass;

    // The Iris API is looked up reflectively so nothing breaks when neither Iris nor Oculus is installed.
    static {
        Object api = null;
        Method shaderPackMethod = null;
        Method shadowPassMethod = null;
        if (OCULUS_LOADED) {
            try {
                Class<?> apiClass = Class.forName(IRIS_API);
                api = apiClass.getMethod("getInstance").invoke(null);
                shaderPackMethod = apiClass.getMethod("isShaderPackInUse");
                shadowPassMethod = apiClass.getMethod("isRenderingShadowPass");
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
                // All three are reset together, so a partial success (for example getInstance
                // found but isRenderingShadowPass missing) leaves no half-set state and every
                // query answers false.
                api = null;
                shaderPackMethod = null;
                shadowPassMethod = null;
            }
        }
        irisApi = api;
        isShaderPackInUse = shaderPackMethod;
        isRenderingShadowPass = shadowPassMethod;
    }

    private OculusShaderCompat() {
    }

    public static boolean isShaderPackActive() {
        return invokeBoolean(isShaderPackInUse);
    }

    public static boolean isShadowPass() {
        return invokeBoolean(isRenderingShadowPass);
    }

    /**
     * True when either holds, so a shadow pass counts even if isShaderPackInUse reports false.
     */
    public static boolean shouldUseShaderPackPipeline() {
        return isShaderPackActive() || isShadowPass();
    }

    /**
     * Translucent selects entityTranslucent; otherwise entityCutoutNoCull is used.
     */
    public static RenderType entityRenderType(ResourceLocation texture, boolean translucent) {
        return translucent ? RenderType.entityTranslucent(texture) : RenderType.entityCutoutNoCull(texture);
    }

    private static boolean invokeBoolean(Method method) {
        // Both the instance and the method must have resolved; either being null means the API is
        // unavailable.
        if (irisApi == null || method == null) {
            return false;
        }
        try {
            return (Boolean) method.invoke(irisApi);
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return false;
        }
    }
}
