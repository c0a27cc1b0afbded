/*
 * Checks ExampleOneRenderer from registration to drawn passes. A LOWEST-priority listener on
 * RenderLevelStageEvent records, at AFTER_LEVEL, the stage event and every draw made with the
 * vix:example_one program, so the test can compare that pass's uniforms and samplers with the
 * event's matrices, the camera and the main render target. It then checks that enableFor(3) stops
 * after the third tick, and that toggle turns the effect on without a countdown and off with its
 * chain closed at once.
 */
package com.lanvidex.vix.client.event;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvidex.vix.client.exampleone.ExampleOneRenderer;
import com.mojang.blaze3d.vertex.BufferUploader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ExampleOneRenderer, registered at load, runs its post chain through ScreenEffectEngine. */
class ScreenEffectTest {
    private static StandInGame game;
    /** The example_one pass draws seen at the end of each AFTER_LEVEL stage, and that stage. */
    private static final List<BufferUploader.Draw> DRAWS = new ArrayList<>();
    /**
     * Cleared before each checked frame, so index 0 is that frame's AFTER_LEVEL event.
     */
    private static final List<RenderLevelStageEvent> STAGES = new ArrayList<>();

    @BeforeAll
    static void start() {
        game = StandInGame.start();
        // LOWEST priority runs this listener after higher-priority ones for the same event, so the
        // effect's draws for that stage are already in BufferUploader.draws; the null check skips
        // draws made without a program.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderLevelStageEvent.class, event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                STAGES.add(event);
                BufferUploader.draws().stream().filter(d -> d.program() != null
                        && d.program().getName().equals("vix:example_one")).forEach(DRAWS::add);
            }
        });
    }

    @Test
    void enableForThreeRendersTheChainWithEveryUniformUntilTheThirdTick() {
        ExampleOneRenderer effect = ExampleOneRenderer.getInstance();
        assertTrue(ScreenEffectEngine.getPostChainEffects().contains(effect), "registered at load");
        game.run("frame");
        assertTrue(DRAWS.isEmpty(), "disabled");

        effect.enableFor(3);
        // Each round renders one frame and then ticks once; the assertion after the loop shows the
        // third tick is the one that ends the effect.
        for (int tick = 1; tick <= 3; tick++) {
            DRAWS.clear();
            STAGES.clear();
            assertTrue(game.run("frame").contains("[AFTER_LEVEL] draw QUADS vix:aaa_copy_replace: 4 vertices"));
            assertEquals(1, DRAWS.size(), "one chain run in frame " + tick);
            Map<String, float[]> u = DRAWS.get(0).uniforms();
            RenderLevelStageEvent stage = STAGES.get(0);
            // invert works in place on a JOML matrix, so the projection is copied first; 1e-4
            // allows for rounding in the inverse.
            assertArrayEquals(new Matrix4f(stage.getProjectionMatrix()).invert().get(new float[16]), u.get("InverseTransformMatrix"), 1e-4F);
            assertArrayEquals(stage.getModelViewMatrix().get(new float[16]), u.get("ModelViewMat"));
            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            assertArrayEquals(new float[] {(float) camera.x, (float) camera.y, (float) camera.z}, u.get("CameraPosition"));
            // No test here moves the player, so this is the player's position as the game starts.
            assertArrayEquals(new float[] {0.5F, 64.0F, 0.5F}, u.get("PlayerPosition"));
            // Only a range is checked because the value is elapsed time.
            assertTrue(u.get("ScanTime")[0] > 0.0F && u.get("ScanTime")[0] < 60.0F, "elapsed seconds");
            assertArrayEquals(new float[] {16.0F}, u.get("DomainRadius"));
            assertArrayEquals(new float[] {1.0F}, u.get("ScanSpeed"));
            assertArrayEquals(new float[] {1.0F}, u.get("ScanFrequency"));
            assertArrayEquals(new float[] {0.5F}, u.get("SweepSpeed"));
            assertArrayEquals(new float[] {0.4F}, u.get("TintAlpha"));
            assertArrayEquals(new float[] {0.53F, 0.81F, 0.92F}, u.get("TintColor"));
            var main = Minecraft.getInstance().getMainRenderTarget();
            // Both samplers read the main render target, its colour and its depth texture.
            assertEquals(Map.of("DiffuseSampler", main.getColorTextureId(), "DiffuseDepthSampler", main.getDepthTextureId()),
                    DRAWS.get(0).samplers());
            game.run("tick");
        }
        assertFalse(effect.isActive() || effect.isChainReady(), "disabled and closed on the third tick");
        DRAWS.clear();
        game.run("frame");
        assertTrue(DRAWS.isEmpty());

        effect.toggle();
        // Five ticks outlast the earlier three-tick countdown, so a draw afterwards shows that
        // none was set.
        game.run("tick 5");
        game.run("frame");
        assertEquals(1, DRAWS.size(), "enable() has no countdown");
        effect.toggle();
        // The second toggle disables the effect and closes its chain at once, without waiting for
        // a tick.
        assertFalse(effect.isActive() || effect.isChainReady());
    }
}
