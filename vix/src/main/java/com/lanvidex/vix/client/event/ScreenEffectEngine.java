/*
 * Holds the registered post-chain screen effects in registration order. Every client tick (after
 * the game's tick) ticks each effect, which counts down timed runs; every render stage renders the
 * effects whose getRenderStage is that stage, with the stage's projection and model-view matrices,
 * pose stack and partial tick. Shadow passes are skipped. The list is copy-on-write, so effects
 * may register, unregister or disable themselves while the list is walked.
 */
package com.lanvidex.vix.client.event;

import com.lanvidex.vix.client.compat.oculus.OculusShaderCompat;
import com.lanvidex.vix.client.lib.AbstractPostChainScreenEffect;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "vix", value = Dist.CLIENT)
public final class ScreenEffectEngine {
    private static final CopyOnWriteArrayList<AbstractPostChainScreenEffect> POST_CHAIN_EFFECTS =
            new CopyOnWriteArrayList<>();

    private ScreenEffectEngine() {
    }

    /** Registering the same instance twice keeps one entry. */
    public static void registerPostChainEffect(AbstractPostChainScreenEffect effect) {
        POST_CHAIN_EFFECTS.addIfAbsent(Objects.requireNonNull(effect, "effect"));
    }

    /** A removed effect's chain is closed, since the engine no longer renders or ticks it. */
    public static void unregisterPostChainEffect(AbstractPostChainScreenEffect effect) {
        if (POST_CHAIN_EFFECTS.remove(effect)) {
            effect.closeChain();
        }
    }

    /** A read-only view of the registered effects. */
    public static List<AbstractPostChainScreenEffect> getPostChainEffects() {
        return Collections.unmodifiableList(POST_CHAIN_EFFECTS);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        for (AbstractPostChainScreenEffect effect : POST_CHAIN_EFFECTS) {
            effect.tick(minecraft);
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (POST_CHAIN_EFFECTS.isEmpty() || OculusShaderCompat.isShadowPass()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (AbstractPostChainScreenEffect effect : POST_CHAIN_EFFECTS) {
            if (effect.getRenderStage() == event.getStage()) {
                effect.render(minecraft, partialTick, event.getProjectionMatrix(),
                        event.getModelViewMatrix(), event.getPoseStack());
            }
        }
    }
}
