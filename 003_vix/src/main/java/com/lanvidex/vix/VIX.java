package com.lanvidex.vix;

import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The string must match MODID and the mod id declared in the mod metadata.
 */
@Mod("vix")
public class VIX {
    public static final String MODID = "vix";
    public static final Logger LOGGER = LogManager.getLogger(MODID);
    private static final String PROTOCOL_VERSION = "1";

    public VIX() {
    }
}
