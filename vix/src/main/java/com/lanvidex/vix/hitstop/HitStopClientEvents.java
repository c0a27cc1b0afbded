/*
 * Counts client hit-stop states down once per client tick, as HitStopEvents does for the server.
 */
package com.lanvidex.vix.hitstop;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "vix", value = Dist.CLIENT)
public final class HitStopClientEvents {
    private HitStopClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // While paused the entities do not tick either, so the freeze holds.
        if (!Minecraft.getInstance().isPaused()) {
            HitStopStateManager.tickClient();
        }
    }
}
