/*
 * Refers to one spawned tear effect by its id and lets the caller remove it or ask whether it has
 * been removed.
 */
package com.lanvidex.vix.client.lib.tear;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Handle returned by {@link TearEffects#spawn(TearEffectRequest)}.
 */
@OnlyIn(Dist.CLIENT)
public interface TearEffectHandle {
    ResourceLocation id();

    void remove();

    boolean isRemoved();
}
