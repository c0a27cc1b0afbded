/*
 * Runs a post-processing chain over an isolated render target and composites the result onto the
 * scene target. Each `process` or `processScene` call first makes sure a chain exists that was
 * built for the isolated target's current size, then runs it for the partial tick, then blends the
 * isolated target onto the scene using the configured mode. Resource reloads and `close` drop the
 * chain and a lazily created difference shader and target. GL objects are freed on the render
 * thread, right away if called there, otherwise through a queued render call.
 */
package com.lanvidex.vix.client.aaaeffect;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;

public final class AAAEffectPostChainProcessor implements AAAEffectPostProcessor {
	public enum CompositeMode {
		ALPHA,
		ADDITIVE,
		REPLACE
	}

	private final ResourceLocation postChainLocation;

	private final CompositeMode compositeMode;

	/**
	 * Built against the isolated target passed to `ensurePostChain`; null until the first process
	 * call and after any release.
	 */
	private PostChain postChain;

	private EffectInstance differenceEffect;

	private TextureTarget differenceTarget;

	/**
	 * Width and height of the isolated target that the current chain was built for; used to detect
	 * resizes.
	 */
	private int width;

	private int height;

	/**
	 * Starts true, so the first process call builds the chain.
	 */
	private boolean invalidated = true;

	public AAAEffectPostChainProcessor(ResourceLocation postChainLocation, OriginalRenderMode originalRenderMode, CompositeMode compositeMode) {
		this.postChainLocation = postChainLocation;
		this.compositeMode = compositeMode;
	}

	@Override
	public OriginalRenderMode originalRenderMode() {
		return OriginalRenderMode.KEEP;
	}

	@Override
	public void process(AAAEffectPostProcessContext context, RenderTarget isolatedTarget, RenderTarget sceneTarget) {
		// The chain's main target is the isolated target, so after `process` it holds the
		// processed image that is composited next.
		ensurePostChain(isolatedTarget);
		postChain.process(context.partialTick());
		composite(isolatedTarget, sceneTarget);
	}

	@Override
	public void processScene(AAAEffectPostProcessContext context, RenderTarget sceneBeforeTarget, RenderTarget sceneAfterTarget, RenderTarget isolatedTarget, RenderTarget sceneTarget) {
		ensurePostChain(isolatedTarget);
		postChain.process(context.partialTick());
		composite(isolatedTarget, sceneTarget);
	}

	private void composite(RenderTarget sourceTarget, RenderTarget sceneTarget) {
		// Each `CompositeMode` maps to the `AAAEffectCompositor.Mode` of the same name.
		AAAEffectCompositor.Mode mode = switch (compositeMode) {
			case ALPHA -> AAAEffectCompositor.Mode.ALPHA;
			case ADDITIVE -> AAAEffectCompositor.Mode.ADDITIVE;
			case REPLACE -> AAAEffectCompositor.Mode.REPLACE;
		};
		AAAEffectCompositor.composite(sourceTarget, sceneTarget, mode);
	}

	@Override
	public void onResourceReload(ResourceManager resourceManager) {
		invalidated = true;
		releasePostChain();
		releaseDifferenceResources();
		// Unlike `close`, a reload also invalidates the shared compositor, so its resources are
		// rebuilt from the new resource pack state.
		AAAEffectCompositor.invalidate();
	}

	@Override
	public void close() {
		invalidated = true;
		releasePostChain();
		releaseDifferenceResources();
	}

	/**
	 * The shader is loaded once; a load failure becomes an unchecked `IllegalStateException`. The
	 * target is created, or resized to match, `sceneAfterTarget`.
	 */
	private void ensureDifferenceResources(RenderTarget sceneAfterTarget) {
		if (differenceEffect == null) {
			try {
				differenceEffect = new EffectInstance(Minecraft.getInstance().getResourceManager(), "vix:aaa_scene_difference");
			} catch (IOException exception) {
				throw new IllegalStateException("Unable to load AAA scene difference shader", exception);
			}
		}
		if (differenceTarget == null) {
			differenceTarget = createDifferenceTarget(sceneAfterTarget.width, sceneAfterTarget.height);
		} else if (differenceTarget.width != sceneAfterTarget.width || differenceTarget.height != sceneAfterTarget.height) {
			differenceTarget.resize(sceneAfterTarget.width, sceneAfterTarget.height, Minecraft.ON_OSX);
			// The filter mode is set again after `resize`. A resize also marks the post chain for
			// rebuilding on the next `ensurePostChain`.
			differenceTarget.setFilterMode(GL11.GL_LINEAR);
			invalidated = true;
		}
	}

	private static TextureTarget createDifferenceTarget(int width, int height) {
		TextureTarget target = new TextureTarget(width, height, false, Minecraft.ON_OSX);
		target.setClearColor(0F, 0F, 0F, 0F);
		target.setFilterMode(GL11.GL_LINEAR);
		return target;
	}

	// Rebuilds the post chain when invalidated or when the isolated target has been resized.
	private void ensurePostChain(RenderTarget isolatedTarget) {
		// Example: a chain built at 1920x1080 and an isolated target now 1280x720 sets
		// `invalidated`, so the old chain is closed and a new one is built below.
		if (!invalidated && postChain != null && (width != isolatedTarget.width || height != isolatedTarget.height)) {
			invalidated = true;
		}
		if (invalidated) {
			if (postChain != null) {
				postChain.close();
				postChain = null;
			}
			try {
				postChain = new PostChain(
					Minecraft.getInstance().getTextureManager(),
					Minecraft.getInstance().getResourceManager(),
					isolatedTarget,
					postChainLocation
				);
				postChain.resize(isolatedTarget.width, isolatedTarget.height);
			} catch (IOException exception) {
				// When loading fails, `invalidated` stays true and `postChain` stays null, so the
				// next call tries again.
				throw new IllegalStateException("Unable to load AAA post chain " + postChainLocation, exception);
			}
			width = isolatedTarget.width;
			height = isolatedTarget.height;
			invalidated = false;
		}
	}

	private void releasePostChain() {
		if (postChain == null) {
			return;
		}
		// Off the render thread, the field is cleared at once and the close is queued for the
		// render thread, which owns the GL context.
		if (RenderSystem.isOnRenderThread()) {
			postChain.close();
			postChain = null;
		} else {
			PostChain current = postChain;
			postChain = null;
			RenderSystem.recordRenderCall(current::close);
		}
	}

	private void releaseDifferenceResources() {
		// The resources are copied to locals before the fields are cleared. A queued release then
		// frees exactly these instances, even if new ones are created before it runs.
		EffectInstance currentEffect = differenceEffect;
		TextureTarget currentTarget = differenceTarget;
		differenceEffect = null;
		differenceTarget = null;
		Runnable release = () -> {
			if (currentEffect != null) {
				currentEffect.close();
			}
			if (currentTarget != null) {
				currentTarget.destroyBuffers();
			}
		};
		if (RenderSystem.isOnRenderThread()) {
			release.run();
		} else {
			RenderSystem.recordRenderCall(release::run);
		}
	}
}
