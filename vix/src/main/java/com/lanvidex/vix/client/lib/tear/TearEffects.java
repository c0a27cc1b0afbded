/*
 * A static facade over the ClientTearEngine singleton: spawn returns a handle for the new effect,
 * remove targets effects by id, and clear delegates to the engine's clear.
 */
package com.lanvidex.vix.client.lib.tear;

import com.lanvidex.vix.client.tear.ClientTearEngine;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side API for surface tears.
 */
@OnlyIn(Dist.CLIENT)
public final class TearEffects {
    private TearEffects() {
    }

    public static TearEffectHandle spawn(TearEffectRequest request) {
        return ClientTearEngine.getInstance().spawn(Objects.requireNonNull(request, "request"));
    }

    public static void remove(ResourceLocation id) {
        ClientTearEngine.getInstance().remove(Objects.requireNonNull(id, "id"));
    }

    public static void clear() {
        ClientTearEngine.getInstance().clear();
    }
}
