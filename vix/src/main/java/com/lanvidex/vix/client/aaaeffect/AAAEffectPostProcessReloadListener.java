/*
 * Registers, on the client mod bus, a resource reload listener that calls
 * AAAEffectPostProcessRegistry.reloadAll on each client resource reload.
 */
package com.lanvidex.vix.client.aaaeffect;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "vix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AAAEffectPostProcessReloadListener {
    private AAAEffectPostProcessReloadListener() {
    }

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        // The cast makes the method reference implement the single-method
        // ResourceManagerReloadListener.
        event.registerReloadListener(
                (ResourceManagerReloadListener) AAAEffectPostProcessRegistry::reloadAll);
    }
}
