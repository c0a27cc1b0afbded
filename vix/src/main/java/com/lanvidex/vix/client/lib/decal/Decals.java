/*
 * A static facade over the ClientDecalEngine singleton: spawn returns a handle for the new decal,
 * remove targets decals by id, and clear delegates to the engine's clear.
 */
package com.lanvidex.vix.client.lib.decal;

import com.lanvidex.vix.client.decal.ClientDecalEngine;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side API for surface decals.
 */
@OnlyIn(Dist.CLIENT)
public final class Decals {
    private Decals() {
    }

    public static DecalHandle spawn(DecalRequest request) {
        // Null arguments are rejected here with a named NullPointerException before the engine is
        // reached.
        return ClientDecalEngine.getInstance().spawn(Objects.requireNonNull(request, "request"));
    }

    public static void remove(ResourceLocation id) {
        ClientDecalEngine.getInstance().remove(Objects.requireNonNull(id, "id"));
    }

    public static void clear() {
        ClientDecalEngine.getInstance().clear();
    }
}
