/* Stand-in for Blaze3D's RenderSystem (Minecraft host not available here): forwards the state calls to real GL, keeps the shader and the render-thread queue. */
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

public final class RenderSystem {
    private static final Queue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static volatile Thread renderThread;
    private static ShaderInstance shader;

    private RenderSystem() {
    }

    /** The game calls this once on the thread that owns the GL context. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    /** Runs the call now on the render thread, otherwise queues it for replayQueue. */
    public static void recordRenderCall(Runnable call) {
        // On the render thread the call runs at once, where Minecraft's RenderSystem always adds
        // it to the queue for the next replay.
        if (isOnRenderThread()) {
            call.run();
        } else {
            QUEUE.add(call);
        }
    }

    public static void replayQueue() {
        for (Runnable call; (call = QUEUE.poll()) != null; ) {
            call.run();
        }
    }

    /** True when a GL context is current on this thread; GL calls are skipped otherwise. */
    public static boolean hasGl() {
        try {
            GL.getCapabilities();
            return true;
        } catch (IllegalStateException noContext) {
            return false;
        }
    }

    private static void gl(Runnable call) {
        // Without a current GL context, each state call is dropped without notice, where
        // Minecraft's RenderSystem calls GL regardless.
        if (hasGl()) {
            call.run();
        }
    }

    public static void viewport(int x, int y, int width, int height) {
        gl(() -> GL11.glViewport(x, y, width, height));
    }

    public static void enableBlend() {
        gl(() -> GL11.glEnable(GL11.GL_BLEND));
    }

    public static void disableBlend() {
        gl(() -> GL11.glDisable(GL11.GL_BLEND));
    }

    public static void blendFuncSeparate(int sourceRgb, int destinationRgb, int sourceAlpha, int destinationAlpha) {
        gl(() -> GL14.glBlendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha));
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }

    public static void blendEquation(int mode) {
        gl(() -> GL14.glBlendEquation(mode));
    }

    public static void enableDepthTest() {
        gl(() -> GL11.glEnable(GL11.GL_DEPTH_TEST));
    }

    public static void disableDepthTest() {
        gl(() -> GL11.glDisable(GL11.GL_DEPTH_TEST));
    }

    public static void depthFunc(int function) {
        gl(() -> GL11.glDepthFunc(function));
    }

    public static void depthMask(boolean write) {
        gl(() -> GL11.glDepthMask(write));
    }

    public static void enableCull() {
        gl(() -> GL11.glEnable(GL11.GL_CULL_FACE));
    }

    public static void disableCull() {
        gl(() -> GL11.glDisable(GL11.GL_CULL_FACE));
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        gl(() -> GL11.glColorMask(red, green, blue, alpha));
    }

    public static void activeTexture(int unit) {
        gl(() -> GL13.glActiveTexture(unit));
    }

    public static void bindTexture(int texture) {
        gl(() -> GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture));
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        // Only the location is kept and no texture is looked up or bound, where Minecraft resolves
        // the location to a texture id through its texture manager.
        SHADER_TEXTURES[unit] = texture;
    }

}
