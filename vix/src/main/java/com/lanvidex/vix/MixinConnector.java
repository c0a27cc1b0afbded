package com.lanvidex.vix;

import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.connect.IMixinConnector;

/**
 * Connector that registers the mod's mixin configuration with the Mixin
 * subsystem.
 */
public class MixinConnector implements IMixinConnector {
    @Override
    public void connect() {
        // Registers the mixin config by its resource name, so the JSON file must be on the
        // classpath under exactly this name.
        Mixins.addConfiguration("vix.mixins.json");
    }
}
