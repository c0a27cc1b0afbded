/*
 * Refers to one spawned decal by its id and lets the caller remove it or ask whether it has been
 * removed.
 */
package com.lanvidex.vix.client.lib.decal;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Handle returned by {@link Decals#spawn(DecalRequest)}.
 */
@OnlyIn(Dist.CLIENT)
public interface DecalHandle {
    ResourceLocation id();

    void remove();

    boolean isRemoved();
}
