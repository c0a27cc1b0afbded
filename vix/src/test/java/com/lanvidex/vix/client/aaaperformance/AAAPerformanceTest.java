/*
 * Checks the AAA Particles performance behaviour that the client config enables. Draws are skipped
 * when there are no emitters, finished hand emitters are stopped, Exists is queried at most once a
 * tick, and repeated transforms are dropped. It also checks the render context type exposed during
 * a draw. The tests read the managers' counters for draw calls, Exists calls and transform calls
 * per handle. After each test the config is reset to an empty in-memory one, all emitters are
 * stopped and a tick runs.
 */
package com.lanvidex.vix.client.aaaperformance;

import static com.lanvidex.vix.client.aaaeffect.AAARecordingProcessor.manager;
import static com.lanvidex.vix.client.aaaeffect.AAARecordingProcessor.play;
import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.Config;
import com.lanvidex.vix.client.aaaeffect.AAAEffectPostProcessRegistry;
import com.lanvidex.vix.client.aaaeffect.AAARecordingProcessor;
import com.lanvidex.vix.config.VIXClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.render.EffekRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The AAA performance mixins, each gated by the client config. */
class AAAPerformanceTest {
    private static StandInGame game;

    @BeforeAll
    static void start() {
        game = StandInGame.start();
    }

    @AfterEach
    void reset() {
        // An empty in-memory config gives the spec's default values, which undoes the master
        // switch that one test turns off.
        VIXClientConfig.SPEC.acceptConfig(Config.inMemory());
        AAARecordingProcessor.stopAll();
        game.run("tick");
    }

    @Test
    void emptyPassesExistsChecksRepeatedTransformsAndFinishedHandEmittersAreSkipped() throws InterruptedException {
        var world = manager(false);
        var hand = manager(true);
        Thread.sleep(1100); // past the once-a-second clean-up of any earlier frame
        var finishedHand = play("perf", true);
        // Ending it in the core leaves the emitter finished but still listed; the frame is
        // expected to drop it.
        hand.getCore().Stop(finishedHand.getHandle());
        int worldDraws = world.getDrawCalls();
        int handDraws = hand.getDrawCalls();
        game.run("frame");
        assertFalse(hand.getEmitters().contains(finishedHand), "finished hand emitter stopped");
        // No world emitter exists yet, so the world draw-call count must stay the same.
        assertEquals(worldDraws, world.getDrawCalls(), "no emitter: renderWorldEffeks cancelled");
        var emitter = play("perf", false);
        game.run("frame");
        assertEquals(worldDraws + 1, world.getDrawCalls());
        assertEquals(handDraws, hand.getDrawCalls(), "no hand emitter: hand draw cancelled");

        var core = world.getCore();
        game.run("tick");
        int calls = core.getExistsCalls();
        // Both calls fall in the same tick and share one native Exists query.
        assertTrue(emitter.exists() && emitter.exists());
        assertEquals(calls + 1, core.getExistsCalls(), "one native Exists per tick");
        game.run("tick");
        emitter.exists();
        assertEquals(calls + 2, core.getExistsCalls(), "a new tick queries again");
        core.Stop(emitter.getHandle());
        // The core has stopped the effect, but this tick's cached answer stays true until stop()
        // clears the cache. The next exists() then queries the core again, giving calls + 3.
        assertTrue(emitter.exists(), "cached for this tick");
        emitter.stop();
        assertFalse(emitter.exists(), "stop() drops the cache");
        assertEquals(calls + 3, core.getExistsCalls());

        var moved = play("perf", false);
        int handle = moved.getHandle();
        for (int i = 0; i < 3; i++) {
            moved.setPosition(1.0F, 2.0F, 3.0F);
            moved.setRotation(1.0F, 2.0F, 3.0F);
            // Each setter gets identical bits three times, -0.0 and NaN included, so position,
            // rotation and scale each reach the core once: three calls in total.
            moved.setScale(-0.0F, Float.NaN, 2.0F);
        }
        assertEquals(3, core.getTransformCalls(handle), "equal bits (NaN too) reach the core once");
        moved.setScale(0.0F, Float.NaN, 2.0F);
        moved.setPosition(1.0F, 2.0F, 4.0F);
        // Scale 0.0 has different bits from -0.0, and z changes from 3 to 4, so both calls pass: 3
        // + 2 = 5.
        assertEquals(5, core.getTransformCalls(handle), "0.0 differs from -0.0");
        assertEquals(4.0F, core.getLocation(handle)[2]);
        var zero = play("perf", false);
        zero.setRotation(-0.0F, -0.0F, -0.0F);
        // A new emitter has no previous values, so even an all -0.0 rotation reaches the core.
        assertEquals(1, core.getTransformCalls(zero.getHandle()), "the first call always passes");
    }

    @Test
    void theMasterSwitchTurnsEveryOptimisationOff() throws InterruptedException {
        Config file = Config.inMemory();
        // The master switch for the AAA optimisations; every check below expects the unoptimised
        // behaviour.
        file.set("aaaparticles.enabled", false);
        VIXClientConfig.SPEC.acceptConfig(file);
        var world = manager(false);
        Thread.sleep(1100);
        var finishedHand = play("perf", true);
        finishedHand.getManager().getCore().Stop(finishedHand.getHandle());
        int worldDraws = world.getDrawCalls();
        game.run("frame");
        assertEquals(worldDraws + 1, world.getDrawCalls(), "empty pass drawn");
        assertTrue(manager(true).getEmitters().contains(finishedHand), "no clean-up");
        var emitter = play("perf", false);
        var core = world.getCore();
        int calls = core.getExistsCalls();
        for (int i = 0; i < 2; i++) {
            emitter.exists();
            emitter.setPosition(1.0F, 1.0F, 1.0F);
        }
        // Without the cache, each of the two exists() calls reaches the core.
        assertEquals(calls + 2, core.getExistsCalls(), "exists not cached");
        assertEquals(2, core.getTransformCalls(emitter.getHandle()), "transforms not deduplicated");
    }

    @Test
    void theRenderContextIsOpenDuringADrawAndClosedOnReturnAndOnCancel() {
        int draws = manager(true).getDrawCalls();
        // A direct hand-type draw while no hand emitter exists, so the draw is expected to be
        // cancelled.
        EffekRenderer.draw(ParticleEmitter.Type.FIRST_PERSON, 0.0F, new PoseStack(), new Matrix4f(),
                Minecraft.getInstance().gameRenderer.getMainCamera());
        assertEquals(draws, manager(true).getDrawCalls(), "cancelled: no hand emitter");
        assertNull(AAAEffectRenderRequirements.currentType(), "closed on cancel");

        var emitter = play("perf", false);
        AAARecordingProcessor processor = new AAARecordingProcessor(false);
        List<Object> seen = new ArrayList<>();
        // The processor records the render type current while process runs, which shows the
        // context is open during the draw.
        processor.inside = () -> seen.add(AAAEffectRenderRequirements.currentType());
        AAAEffectPostProcessRegistry.register(emitter, processor);
        game.run("frame");
        AAAEffectPostProcessRegistry.unregister(emitter);
        assertEquals(List.of(ParticleEmitter.Type.WORLD), seen);
        assertNull(AAAEffectRenderRequirements.currentType(), "closed on return");
    }
}
