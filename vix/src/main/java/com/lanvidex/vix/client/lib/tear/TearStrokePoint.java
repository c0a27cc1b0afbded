/*
 * One point of a scratch stroke: its world position on the face and the factor by which the
 * stroke's width is scaled there, which tapers the ends.
 */
package com.lanvidex.vix.client.lib.tear;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public record TearStrokePoint(Vec3 position, float widthScale) {
    public TearStrokePoint {
        Objects.requireNonNull(position, "position");
    }
}
