/*
 * Checks how the AAA post-process dispatcher groups world emitters into processor passes during a
 * frame, and how it treats a processor that throws. Routes come from AAAEffectPostProcessRegistry,
 * either by effect id or by a single emitter. Each AAARecordingProcessor records the contexts it
 * is given and, at each call, the draw count of every world emitter. The shared StandInGame runs
 * the frames, every emitter is stopped after each test, and each test unregisters the routes it
 * added so the next one starts with none.
 */
package com.lanvidex.vix.client.aaaeffect;

import static com.lanvidex.vix.client.aaaeffect.AAARecordingProcessor.manager;
import static com.lanvidex.vix.client.aaaeffect.AAARecordingProcessor.play;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AAAEffectPostProcessDispatcher's grouping and failure rules, with the registry's routes. */
class AAADispatcherRulesTest {
    private static StandInGame game;

    @BeforeAll
    static void start() {
        game = StandInGame.start();
    }

    @AfterEach
    void stopEffects() {
        AAARecordingProcessor.stopAll();
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.parse("test:" + path);
    }

    @Test
    void groupsFollowBatchingAndEmitterRoutesWinOverEffectRoutes() {
        AAARecordingProcessor batched = new AAARecordingProcessor(true);
        AAARecordingProcessor perDefinition = new AAARecordingProcessor(false);
        for (String path : List.of("a", "b", "c", "d")) {
            // "a" and "b" compare at or below "b", so they route to the batching processor; "c"
            // and "d" route to the per-definition one.
            AAAEffectPostProcessRegistry.register(id(path), path.compareTo("b") <= 0 ? batched : perDefinition);
        }
        var a1 = play("a", false);
        var a2 = play("a", false);
        var b1 = play("b", false);
        var c1 = play("c", false);
        var d1 = play("d", false);
        // This emitter is routed by its "d" definition but is made invisible below, so the frame
        // must leave it out of its group and never draw it.
        var hidden = play("d", false);
        var unrouted = play("u", false);
        hidden.setVisibility(false);
        // A route on the emitter itself wins over a2's "a" effect route, so a2 leaves the batched
        // group and forms its own group in perDefinition.
        AAAEffectPostProcessRegistry.register(a2, perDefinition);
        // This is the world manager's draw-call count before the frame; the frame is checked as an
        // exact increase over it.
        int draws = manager(false).getDrawCalls();

        game.run("frame 0.5");
        assertEquals(1, batched.contexts.size(), "batched across definitions: one group");
        AAAEffectPostProcessContext batch = batched.contexts.get(0);
        assertEquals(List.of(a1, b1), batch.emitters());
        assertEquals(id("a"), batch.effectId(), "the group keeps its first emitter's source");
        assertEquals(ParticleEmitter.Type.WORLD, batch.emitterType());
        assertEquals(0.5F, batch.partialTick());
        assertSame(Minecraft.getInstance().getMainRenderTarget(), batch.sceneTarget());
        assertEquals(List.of(List.of(a2), List.of(c1), List.of(d1)),
                perDefinition.contexts.stream().map(AAAEffectPostProcessContext::emitters).toList(), "one group per definition");
        // Index 2 is perDefinition's third call, the d1 group. By then every routed visible
        // emitter has been drawn once, while unrouted is still at 0 because it waits for the
        // original draw after all groups.
        var counts = perDefinition.drawCounts.get(2);
        assertEquals(List.of(1, 1, 1, 1, 1, 0), List.of(counts.get(a1), counts.get(a2), counts.get(b1), counts.get(c1),
                counts.get(d1), counts.get(unrouted)), "drawn in their group before its processor ran");
        // The four group passes are the batched group, a2, c1 and d1; the original draw adds one
        // more, for unrouted alone, which makes five.
        assertEquals(draws + 5, manager(false).getDrawCalls(), "four group passes, one original draw");
        for (var emitter : List.of(a1, a2, b1, c1, d1, unrouted)) {
            assertEquals(1, emitter.getDrawCount());
        }
        assertEquals(0, hidden.getDrawCount());
        assertFalse(hidden.isVisible(), "a hidden emitter stays hidden");

        List<Object> originals = new ArrayList<>();
        // Outside a frame no batch is open, so the dispatcher hands the call to the original draw
        // exactly once and runs no processor.
        AAAEffectPostProcessDispatcher.draw(manager(false), originals::add);
        assertEquals(1, originals.size(), "no batch open: passes through");
        assertEquals(1, batched.contexts.size());
        List.of("a", "b", "c", "d").forEach(path -> AAAEffectPostProcessRegistry.unregister(id(path)));
        AAAEffectPostProcessRegistry.unregister(a2);
    }

    @Test
    void aFailedProcessorIsSkippedUntilReloadAndItsEmittersAreStillDrawnOnce() {
        var emitter = play("fail", false);
        AAARecordingProcessor failing = new AAARecordingProcessor(false);
        failing.fail = true;
        AAAEffectPostProcessRegistry.register(emitter, failing);
        game.run("frame");
        assertEquals(1, failing.contexts.size());
        // The emitter was drawn inside the pass that threw, and the original draw does not draw it
        // a second time.
        assertEquals(1, emitter.getDrawCount(), "drawn in its pass, not again");
        game.run("frame");
        assertEquals(1, failing.contexts.size(), "skipped after its failure");
        // On the next frame the failed processor is skipped, so its emitter falls back to the
        // original draw and its count reaches 2.
        assertEquals(2, emitter.getDrawCount(), "drawn once by the original draw");
        assertTrue(emitter.isVisible());

        var finished = play("fail", false);
        AAAEffectPostProcessRegistry.register(finished, failing);
        // Ending the effect in the core makes finished a finished emitter, so reloadAll removes
        // its route.
        manager(false).getCore().Stop(finished.getHandle());
        AAAEffectPostProcessRegistry.reloadAll(Minecraft.getInstance().getResourceManager());
        assertNull(AAAEffectPostProcessRegistry.find(null, finished), "the reload drops a finished emitter's route");
        // The processor is not closed yet, because emitter still routes to it.
        assertEquals(0, failing.closes, "still routed by the other emitter");
        failing.fail = false;
        failing.enabled = false;
        game.run("frame");
        assertEquals(1, failing.contexts.size(), "a disabled processor is skipped");
        failing.enabled = true;
        game.run("frame");
        // The reload cleared the failure mark, so once the processor is enabled again it runs and
        // records a second context.
        assertEquals(2, failing.contexts.size(), "the reload cleared the failure");
        // Four frames have run since this emitter started, and each one drew it exactly once,
        // either in a pass or in the original draw.
        assertEquals(4, emitter.getDrawCount());
        AAAEffectPostProcessRegistry.unregister(emitter);
        assertEquals(1, failing.closes, "closed with its last route");
        assertFalse(AAAEffectPostProcessRegistry.hasRoutes());
    }
}
