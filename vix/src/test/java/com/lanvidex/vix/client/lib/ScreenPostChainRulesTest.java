/*
 * Drives AbstractPostChainScreenEffect and ScreenEffectEngine through a minimal Effect whose chain
 * location and enabled flag are plain fields the tests change between frames. Effect records the
 * partial tick, the projection and the model-view matrix each time applyUniforms runs, so the
 * tests can check which stage and matrices the engine used. They also check that the engine ticks
 * the enableFor countdown down, and closes the chain on expiry, on unregister and on a tick with
 * no level. A failed chain load is tried again on a later frame, and the chain's temporary targets
 * take the main target's size.
 */
package com.lanvidex.vix.client.lib;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvidex.vix.client.event.ScreenEffectEngine;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AbstractPostChainScreenEffect's lifecycle and ScreenEffectEngine's stage rules. */
class ScreenPostChainRulesTest {
    /**
     * The example_one post chain, which applyUniforms expects to have two passes.
     */
    private static final ResourceLocation CHAIN = ResourceLocation.parse("vix:shaders/post/example_one.json");
    /**
     * Holds every stage event in firing order, so after clearing and one frame a stage's ordinal
     * indexes its event.
     */
    private static final List<RenderLevelStageEvent> STAGES = new ArrayList<>();
    private static StandInGame game;

    /** Drawn at AFTER_PARTICLES; records each applyUniforms call. */
    static final class Effect extends AbstractPostChainScreenEffect {
        /**
         * Mutable so a test can point at a missing chain and then restore the real one.
         */
        ResourceLocation location = CHAIN;
        boolean on;
        final List<Float> partialTicks = new ArrayList<>();
        final List<Matrix4f> matrices = new ArrayList<>();

        @Override
        protected ResourceLocation getPostChainLocation() {
            return location;
        }

        @Override
        protected boolean isEnabled() {
            return on;
        }

        @Override
        protected void setEnabled(boolean enabled) {
            on = enabled;
        }

        @Override
        public RenderLevelStageEvent.Stage getRenderStage() {
            return RenderLevelStageEvent.Stage.AFTER_PARTICLES;
        }

        @Override
        protected void applyUniforms(Minecraft mc, float partialTick, Matrix4f projMat, PoseStack poseStack, List<PostPass> passes) {
            assertEquals(2, passes.size());
            partialTicks.add(partialTick);
            // Records the model-view as read during this call, which the test compares with the
            // one read after rendering.
            matrices.addAll(List.of(projMat, getModelViewMat()));
        }
    }

    @BeforeAll
    static void start() {
        game = StandInGame.start();
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderLevelStageEvent.class, STAGES::add);
    }

    @Test
    void theEngineRendersAtTheEffectsStageWithItsMatricesTicksAndClosesOnUnregister() {
        Effect effect = new Effect();
        PostChainScreenEffectRegistry.register(effect);
        // Registering the same effect twice leaves one entry.
        PostChainScreenEffectRegistry.register(effect);
        assertEquals(1, ScreenEffectEngine.getPostChainEffects().stream().filter(e -> e == effect).count());
        effect.enableFor(2);
        STAGES.clear();
        game.run("frame 0.25");
        assertEquals(List.of(0.25F), effect.partialTicks, "rendered once, at its stage");
        RenderLevelStageEvent stage = STAGES.get(RenderLevelStageEvent.Stage.AFTER_PARTICLES.ordinal());
        assertEquals(List.of(stage.getProjectionMatrix(), stage.getModelViewMatrix()), effect.matrices);
        // After rendering, the model-view reads null.
        assertNull(effect.getModelViewMat(), "readable only inside applyUniforms");
        PostChain chain = effect.postChain;
        assertEquals(1, chain.processCount);
        // enableFor(2): the first tick leaves the effect active and the second ends it and closes
        // the chain.
        game.run("tick");
        assertTrue(effect.isActive());
        game.run("tick");
        assertFalse(effect.isActive(), "ticked down by the engine");
        assertTrue(chain.closed);

        effect.enable();
        game.run("frame");
        // Enabling after a close makes the next frame build a new chain.
        assertNotSame(chain, effect.postChain, "rebuilt after closing");
        chain = effect.postChain;
        PostChainScreenEffectRegistry.unregister(effect);
        assertTrue(chain.closed, "unregister closes the chain");
        game.run("frame");
        // Two entries come from the frame at 0.25 and the frame after enable; the frame after
        // unregister adds none.
        assertEquals(2, effect.partialTicks.size(), "no longer rendered");
    }

    @Test
    void aFailedLoadIsRetriedTheChainFollowsResizesAndAWorldlessTickDropsTheCountdown() {
        Effect effect = new Effect();
        effect.location = ResourceLocation.parse("vix:shaders/post/missing.json");
        ScreenEffectEngine.registerPostChainEffect(effect);
        effect.enable();
        game.run("frame");
        // A missing chain is neither ready nor rendered, so applyUniforms never runs.
        assertFalse(effect.isChainReady() || !effect.partialTicks.isEmpty());
        effect.location = CHAIN;
        game.run("frame");
        assertTrue(effect.isActive(), "retried on the next frame");

        var main = Minecraft.getInstance().getMainRenderTarget();
        // The main target is resized, rendered once, and restored before the check; the "swap"
        // target still reports 400 by 300 because it took the size seen when the chain was last
        // rendered.
        main.resize(400, 300, false);
        game.run("frame");
        main.resize(854, 480, false);
        assertEquals(List.of(400, 300), List.of(effect.postChain.getTempTarget("swap").width, effect.postChain.getTempTarget("swap").height));

        effect.enableFor(5);
        PostChain chain = effect.postChain;
        var level = Minecraft.getInstance().level;
        Minecraft.getInstance().level = null;
        // tick is called directly while the level is null, and the level is restored at once for
        // the rest of the test.
        effect.tick(Minecraft.getInstance());
        Minecraft.getInstance().level = level;
        assertTrue(chain.closed, "no world: chain closed");
        // Ten ticks outlast the countdown of five, yet the effect stays active, which shows the
        // worldless tick dropped the countdown.
        game.run("tick 10");
        game.run("frame");
        assertTrue(effect.isActive(), "countdown dropped, still enabled");
        effect.enableFor(0);
        game.run("tick");
        assertFalse(effect.isActive(), "0 ticks acts as 1");
        // The engine outlives the test, so the effect is removed to keep it out of later frames.
        ScreenEffectEngine.unregisterPostChainEffect(effect);
    }
}
