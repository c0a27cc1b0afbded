/*
 * Mod entry point. Its constructor registers the hit-stop networking on every side, then runs the
 * client setup only when the mod loads on the physical client.
 */
package com.lanvidex.vix;

import com.lanvidex.vix.client.VIXClient;
import com.lanvidex.vix.hitstop.network.HitStopNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(VIX.MODID)
public class VIX {
    public static final String MODID = "vix";
    public static final Logger LOGGER = LogManager.getLogger(MODID);

    public VIX() {
        HitStopNetwork.register();

        // Client-only setup
        if (FMLLoader.getDist() == Dist.CLIENT) {
            // This is skipped on a dedicated server, because the distribution check above it fails
            // there.
            VIXClient.initialize();
        }
    }
}
