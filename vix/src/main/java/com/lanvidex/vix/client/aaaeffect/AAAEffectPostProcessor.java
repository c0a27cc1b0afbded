/*
 * A post processor that the dispatcher runs on the emitters routed to it. processScene receives
 * the scene before and after the routed emitters were drawn, the isolated effect layer and the
 * scene target to write into; by default it hands only the isolated layer to process. Processors
 * own GL resources: onResourceReload and close free them so the next use rebuilds them.
 */
package com.lanvidex.vix.client.aaaeffect;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.server.packs.resources.ResourceManager;

public interface AAAEffectPostProcessor {
    /** What happens to the emitters' original draw: KEEP leaves it on the scene under the result. */
    enum OriginalRenderMode {
        KEEP,
        REPLACE
    }

    /** A disabled processor is skipped and its emitters are drawn by the original draw. */
    default boolean isEnabled() {
        return true;
    }

    /** True groups every emitter of this processor into one pass; false gives one per definition. */
    default boolean batchAcrossEffectDefinitions() {
        return false;
    }

    default OriginalRenderMode originalRenderMode() {
        return OriginalRenderMode.KEEP;
    }

    void process(AAAEffectPostProcessContext context, RenderTarget isolatedTarget, RenderTarget sceneTarget);

    default void processScene(AAAEffectPostProcessContext context, RenderTarget sceneBeforeTarget,
                              RenderTarget sceneAfterTarget, RenderTarget isolatedTarget,
                              RenderTarget sceneTarget) {
        process(context, isolatedTarget, sceneTarget);
    }

    default void onResourceReload(ResourceManager resourceManager) {
    }

    default void close() {
    }
}
