/*
 * Builds the client config spec in a static initializer, with one FOV cap under a camera section
 * and eight AAA Particles toggles under an aaaparticles section, then registers it as a CLIENT
 * config. Other code reads the values through the public fields. The AAA toggles are meant to be
 * read through isAAAPOptimizationEnabled, so that the master switch gates each one.
 */
package com.lanvidex.vix.config;

import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class VIXClientConfig {
    /**
     * Assigned last in the static block, after every define call, so the built spec contains all
     * of the values below.
     */
    public static final ModConfigSpec SPEC;
    
    public static final ModConfigSpec.DoubleValue MAX_FOV;

    public static final ModConfigSpec.BooleanValue AAA_PERFORMANCE_ENABLED;
    public static final ModConfigSpec.BooleanValue AAA_SKIP_EMPTY_RENDER_PASSES;
    public static final ModConfigSpec.BooleanValue AAA_SKIP_UNUSED_DEPTH_COPIES;
    public static final ModConfigSpec.BooleanValue AAA_SKIP_UNUSED_BACKGROUND_COPIES;
    public static final ModConfigSpec.BooleanValue AAA_OPTIMIZE_SAMPLER_STATE;
    public static final ModConfigSpec.BooleanValue AAA_CACHE_EMITTER_EXISTS;
    public static final ModConfigSpec.BooleanValue AAA_DEDUPLICATE_EMITTER_TRANSFORMS;
    public static final ModConfigSpec.BooleanValue AAA_CLEANUP_DETACHED_HAND_EMITTERS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("VIX Camera FOV Settings")
               .push("camera");

        // defineInRange attaches a 30.0 to 99999.0 range to the value, with 150.0 as its default.
        MAX_FOV = builder
                .comment("Maximum FOV cap for camera animations.",
                         "Default: 150.0 | Range: [30.0, 99999.0]")
                .defineInRange("maxFov", 150.0, 30.0, 99999.0);

        // pop closes the camera section, so the next push starts a sibling section instead of
        // nesting under camera.
        builder.pop();

        builder.comment("AAA Particles lossless performance optimizations")
                .push("aaaparticles");

        AAA_PERFORMANCE_ENABLED = builder
                .comment("Master switch for VIX AAA Particles optimizations.")
                .define("enabled", true);
        AAA_SKIP_EMPTY_RENDER_PASSES = builder
                .comment("Skip AAA render dispatch when the requested context has no active emitters.")
                .define("skipEmptyRenderPasses", true);
        AAA_SKIP_UNUSED_DEPTH_COPIES = builder
                .comment("Skip depth capture and restore when no active AAA effect can use it.")
               .define("skipUnusedDepthCopies", true);
        AAA_SKIP_UNUSED_BACKGROUND_COPIES = builder
               .comment("Skip background copies for effects explicitly declared not to require scene color.")
               .define("skipUnusedBackgroundCopies", true);
        // The only AAA toggle that defaults to off.
        AAA_OPTIMIZE_SAMPLER_STATE = builder
               .comment("Use indexed OpenGL sampler queries and direct sampler restoration.")
               .define("optimizeSamplerState", false);
        AAA_CACHE_EMITTER_EXISTS = builder
                .comment("Cache native emitter existence checks for one client game tick.")
                .define("cacheEmitterExists", true);
        AAA_DEDUPLICATE_EMITTER_TRANSFORMS = builder
               .comment("Skip native transforms when exact position, rotation and scale values are unchanged.")
               .define("deduplicateEmitterTransforms", true);
        AAA_CLEANUP_DETACHED_HAND_EMITTERS = builder
               .comment("Periodically remove already-finished detached first-person emitters.")
               .define("cleanupDetachedHandEmitters", true);

        builder.pop();

        SPEC = builder.build();
    }

    /**
     * Must be called while a mod container is active during loading, because it asks
     * ModLoadingContext for the current container to attach SPEC to.
     */
    public static void register() {
        ModLoadingContext.get().getActiveContainer().registerConfig(ModConfig.Type.CLIENT, SPEC);
    }

    /**
     * Both switches must be on. With enabled false, every option reads as off whatever its own
     * value; enabled=true with cacheEmitterExists=false also gives false, and only true plus true
     * gives true.
     */
    public static boolean isAAAPOptimizationEnabled(ModConfigSpec.BooleanValue option) {
        return AAA_PERFORMANCE_ENABLED.get() && option.get();
    }
}
