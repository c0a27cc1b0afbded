/*
 * Post-effect pipelines: a pipeline wraps one post chain and runs it over the main render target
 * after something was drawn. start() makes it the active pipeline (loading and sizing its chain on
 * first use) and binds the main target, the caller draws and flushes, call() runs the chain on
 * what was drawn, and suspend() ends the run and rebinds the main target. A chain that fails to
 * load is logged once and the pipeline then only passes the draw through; close() frees the chain
 * and lets the next start load it again.
 */
package com.lanvidex.vix.client.pipeline;

import com.lanvidex.vix.VIX;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public final class PostEffectPipelines {
    @Nullable
    private static Pipeline active;

    private PostEffectPipelines() {
    }

    /** Creates a pipeline for the post chain JSON at this location, e.g. vix:shaders/post/x.json. */
    public static Pipeline create(ResourceLocation postChainLocation) {
        return new Pipeline(postChainLocation);
    }

    /** The pipeline between its start and suspend, or null when none is running. */
    @Nullable
    public static Pipeline active() {
        return active;
    }

    public static class Pipeline {
        private final ResourceLocation postChainLocation;
        @Nullable
        private PostChain postChain;
        private boolean loadFailed;
        private int width;
        private int height;

        protected Pipeline(ResourceLocation postChainLocation) {
            this.postChainLocation = Objects.requireNonNull(postChainLocation, "postChainLocation");
        }

        public ResourceLocation getPostChainLocation() {
            return postChainLocation;
        }

        public boolean isRunning() {
            return active == this;
        }

        public void start() {
            Minecraft minecraft = Minecraft.getInstance();
            RenderTarget mainTarget = minecraft.getMainRenderTarget();
            ensureChain(minecraft, mainTarget);
            active = this;
            mainTarget.bindWrite(true);
        }

        /** Runs the chain over the main target; does nothing outside start and suspend. */
        public void call() {
            if (!isRunning() || postChain == null) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            postChain.process(minecraft.getTimer().getGameTimeDeltaPartialTick(false));
            minecraft.getMainRenderTarget().bindWrite(true);
        }

        public void suspend() {
            if (active == this) {
                active = null;
            }
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        }

        public void close() {
            if (active == this) {
                active = null;
            }
            if (postChain != null) {
                postChain.close();
                postChain = null;
            }
            loadFailed = false;
        }

        private void ensureChain(Minecraft minecraft, RenderTarget mainTarget) {
            if (postChain == null && !loadFailed) {
                try {
                    postChain = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(),
                            mainTarget, postChainLocation);
                    width = 0;
                    height = 0;
                } catch (IOException exception) {
                    loadFailed = true;
                    VIX.LOGGER.error("Unable to load post-effect pipeline {}", postChainLocation, exception);
                    return;
                }
            }
            if (postChain != null && (width != mainTarget.width || height != mainTarget.height)) {
                postChain.resize(mainTarget.width, mainTarget.height);
                width = mainTarget.width;
                height = mainTarget.height;
            }
        }
    }
}
