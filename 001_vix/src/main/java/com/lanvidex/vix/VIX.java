package com.lanvidex.vix;

import com.lanvidex.vix.client.VIXClient;
import com.lanvidex.vix.compat.radium.RadiumCompat;
import com.lanvidex.vix.hitstop.network.HitStopNetwork;

import java.io.Serializable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("vix")
public class VIX {
    public static final String MODID = "vix";

    public static final Logger LOGGER = LogManager.getLogger(MODID);

    public VIX() {
        // Runs first in the constructor, before the network channel is registered or the instance
        // joins the event bus.
        RadiumCompat.initializeBlockStateFlags();

        // Register the network channel for hit stop events.
        HitStopNetwork.register();

        // Registers this instance, so only its non-static @SubscribeEvent methods receive events.
        MinecraftForge.EVENT_BUS.register(this);

        // Client-only setup runs only on the physical client.
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> VIXClient::initialize);
    }
}
