/*
 * A polyline drawn as a strip of quads, with whole-stroke width and opacity factors: the main
 * stroke of a scratch keeps both at 1, branches and micro scratches are thinner and fainter.
 */
package com.lanvidex.vix.client.lib.tear;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public record TearStroke(List<TearStrokePoint> points, float widthScale, float opacityScale) {
    public TearStroke {
        // The renderer reads the first two points to find the stroke's direction.
        points = List.copyOf(points);
        if (points.size() < 2) {
            throw new IllegalArgumentException("a tear stroke needs at least two points");
        }
    }

    public TearStroke(List<TearStrokePoint> points) {
        this(points, 1.0F, 1.0F);
    }
}
