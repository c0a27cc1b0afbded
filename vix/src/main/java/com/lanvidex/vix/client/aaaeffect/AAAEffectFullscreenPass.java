/*
 * Runs one shader effect as a fullscreen quad that reads the source target's color texture and
 * writes into the destination target. `draw` snapshots the GL state it touches with
 * `RenderState.capture`. It then binds the destination, sets up uniforms and draws the quad. In a
 * finally block it clears the effect and restores the snapshot, so the caller's state comes back
 * even when drawing throws.
 */
package com.lanvidex.vix.client.aaaeffect;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

final class AAAEffectFullscreenPass {
	/**
	 * Only texture units 0 and 1 are saved and restored; bindings that the effect changes on
	 * higher units stay changed after `draw`.
	 */
	private static final int TRACKED_TEXTURE_UNITS = 2;

	private AAAEffectFullscreenPass() {
	}

	static void draw(EffectInstance effect, RenderTarget source, RenderTarget destination, boolean clearDestination, Consumer<EffectInstance> uniforms) {
		var previousState = RenderState.capture();
		try {
			// `glClear` obeys the color and depth write masks, so all of them are enabled before
			// the optional clear; otherwise a caller's disabled mask would leave part of the
			// destination uncleared.
			RenderSystem.colorMask(true, true, true, true);
			RenderSystem.depthMask(true);
			if (clearDestination) {
				destination.clear(Minecraft.ON_OSX);
			}

			// The source is unbound for writing before the destination is bound, so the source is
			// not left as the draw target while its texture is sampled.
			source.unbindWrite();
			destination.bindWrite(false);
			RenderSystem.viewport(0, 0, destination.width, destination.height);
			RenderSystem.disableDepthTest();
			// Depth writes are turned off again after the clear, so the quad neither tests nor
			// writes depth.
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			RenderSystem.colorMask(true, true, true, true);

			effect.setSampler("DiffuseSampler", source::getColorTextureId);
			// The projection maps pixel coordinates to the destination: x runs from 0 to width and
			// y from 0 to height, matching the quad's corners below.
			effect.safeGetUniform("ProjMat").set(new Matrix4f().setOrtho(0F, destination.width, 0F, destination.height, 0.1F, 1000F));
			effect.safeGetUniform("OutSize").set(destination.width, destination.height);
			// Caller uniforms are set after the defaults, so they can override `ProjMat`,
			// `OutSize` or the sampler; a null consumer sets nothing extra.
			if (uniforms != null) {
				uniforms.accept(effect);
			}
			// Clearing the cached blend mode forces `effect.apply()` to set its blend state again,
			// rather than skipping it because the cache wrongly looks current.
			BlendMode.lastApplied = null;
			effect.apply();

			// The four corners at (0,0), (w,0), (w,h) and (0,h) cover the whole viewport; for a
			// 1920x1080 destination they span exactly 1920 by 1080 pixels.
			BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
			buffer.addVertex(0F, 0F, 500F);
			buffer.addVertex(destination.width, 0F, 500F);
			buffer.addVertex(destination.width, destination.height, 500F);
			buffer.addVertex(0F, destination.height, 500F);
			BufferUploader.draw(buffer.buildOrThrow());
		} finally {
			// The nested finally makes `restore` run even if `effect.clear()` throws.
			try {
				effect.clear();
			} finally {
				previousState.restore();
			}
		}
	}

	// Snapshot of the GL state touched by the fullscreen pass, so it can be put back afterwards.
	record RenderState(
		int activeTexture,
		int[] textures,
		int program,
		int drawFramebuffer,
		int readFramebuffer,
		int[] viewport,
		boolean blendEnabled,
		int blendSourceRgb,
		int blendDestinationRgb,
		int blendSourceAlpha,
		int blendDestinationAlpha,
		int blendEquationRgb,
		int blendEquationAlpha,
		boolean depthTestEnabled,
		boolean depthMask,
		int depthFunction,
		boolean cullEnabled,
		boolean colorMaskRed,
		boolean colorMaskGreen,
		boolean colorMaskBlue,
		boolean colorMaskAlpha) {
		/**
		 * Captures the number of units set by `TRACKED_TEXTURE_UNITS`.
		 */
		static RenderState capture() {
			return capture(TRACKED_TEXTURE_UNITS);
		}

		static RenderState capture(int textureUnitCount) {
			// The active unit is read first because the loop below switches units to read each
			// binding; it is put back at the end.
			int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
			int[] textures = new int[textureUnitCount];
			for (int index = 0; index < textures.length; index++) {
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + index);
				textures[index] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			}
			GL13.glActiveTexture(activeTexture);

			int[] viewport = new int[4];
			GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);

			// The four color-mask booleans go into a stack buffer that is freed when the try block
			// ends.
			try (MemoryStack stack = MemoryStack.stackPush()) {
				ByteBuffer colorMask = stack.malloc(4);
				GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
				return new RenderState(
					activeTexture,
					textures,
					GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
					GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
					GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
					viewport,
					GL11.glIsEnabled(GL11.GL_BLEND),
					GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
					GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
					GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
					GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
					GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
					GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA),
					GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
					GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
					GL11.glGetInteger(GL11.GL_DEPTH_FUNC),
					GL11.glIsEnabled(GL11.GL_CULL_FACE),
					colorMask.get(0) != 0,
					colorMask.get(1) != 0,
					colorMask.get(2) != 0,
					colorMask.get(3) != 0
				);
			}
		}

		void restore() {
			// Framebuffers and viewport are restored first. The texture loop switches the active
			// unit, so the saved active unit is reset only after the loop.
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
			RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			GL20.glUseProgram(program);
			for (int index = 0; index < textures.length; index++) {
				RenderSystem.activeTexture(GL13.GL_TEXTURE0 + index);
				RenderSystem.bindTexture(textures[index]);
			}
			RenderSystem.activeTexture(activeTexture);
			GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
			RenderSystem.blendFuncSeparate(blendSourceRgb, blendDestinationRgb, blendSourceAlpha, blendDestinationAlpha);
			if (blendEnabled) {
				RenderSystem.enableBlend();
			} else {
				RenderSystem.disableBlend();
			}
			RenderSystem.depthFunc(depthFunction);
			RenderSystem.depthMask(depthMask);
			if (depthTestEnabled) {
				RenderSystem.enableDepthTest();
			} else {
				RenderSystem.disableDepthTest();
			}
			if (cullEnabled) {
				RenderSystem.enableCull();
			} else {
				RenderSystem.disableCull();
			}
			RenderSystem.colorMask(colorMaskRed, colorMaskGreen, colorMaskBlue, colorMaskAlpha);
			// The blend state was just set directly, so the cached mode is dropped to keep the
			// next `BlendMode.apply` from being skipped.
			BlendMode.lastApplied = null;
		}
	}
}
