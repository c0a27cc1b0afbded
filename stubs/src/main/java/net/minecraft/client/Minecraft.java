/* Stand-in for Minecraft's client Minecraft (host not available here): the client's world, player, renderers and task queue. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    /**
     * Fixed to false here, whereas the game sets this from the operating system it runs on, so it
     * is true on macOS.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public HitResult hitResult;
    public final Options options = new Options();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine;
    private final RenderBuffers renderBuffers;
    private final RenderTarget mainRenderTarget;
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private DeltaTracker timer = DeltaTracker.of(0.0F);

    public Minecraft(GameRenderer gameRenderer, LevelRenderer levelRenderer, ParticleEngine particleEngine,
                     RenderBuffers renderBuffers, RenderTarget mainRenderTarget,
                     ResourceManager resourceManager, TextureManager textureManager) {
        this.gameRenderer = gameRenderer;
        this.levelRenderer = levelRenderer;
        this.particleEngine = particleEngine;
        this.renderBuffers = renderBuffers;
        this.mainRenderTarget = mainRenderTarget;
        this.resourceManager = resourceManager;
        this.textureManager = textureManager;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The stand-in game never pauses. */
    public boolean isPaused() {
        return false;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Queues the task for the next client tick (or the next runAllTasks). */
    public void execute(Runnable task) {
        // The game's execute runs a task at once when it is called on the game thread outside
        // another task. This stub always queues it, so work submitted even from the render thread
        // waits for runAllTasks.
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** The frame's partial tick (DeltaTracker); the game sets it at the start of each frame. */
    public DeltaTracker getTimer() {
        return timer;
    }

    public void setTimer(DeltaTracker timer) {
        this.timer = timer;
    }
}
