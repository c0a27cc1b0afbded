/*
 * Turns a tear request into scratches on the surfaces its plane cuts. Projectors are registered in
 * TearProjectorRegistry and chosen by the request's projector id; they run on the client thread.
 */
package com.lanvidex.vix.client.lib.tear;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@FunctionalInterface
@OnlyIn(Dist.CLIENT)
public interface TearSurfaceProjector {
    /** Never null; the engine keeps at most the request's maxDecals from the front. */
    List<TearDecal> project(ClientLevel level, TearEffectRequest request);
}
