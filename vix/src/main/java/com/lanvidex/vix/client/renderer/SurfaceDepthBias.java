/*
 * Computes a world-space offset for surface geometry: the surface normal scaled by the requested
 * offset, floored at 0.006, plus a short step toward the camera whose length grows by 0.00008 per
 * block of distance, clamped to between 0.00075 and 0.004.
 */
package com.lanvidex.vix.client.renderer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.ApiStatus;

/**
 * Calculates small camera-aware offsets for geometry drawn on surfaces.
 *
 * <p>The normal offset pushes geometry away from a surface. The view offset moves it
 * toward the camera, with a slightly larger bias for farther geometry, which keeps
 * coplanar overlays from flickering when the depth buffer cannot distinguish them.</p>
 */
@OnlyIn(Dist.CLIENT)
@ApiStatus.Internal
public final class SurfaceDepthBias {
    private static final double MIN_DIRECTION_LENGTH_SQUARED = 1.0E-10D;
    private static final double MIN_STABLE_SURFACE_OFFSET = 0.006D;
    private static final double MIN_VIEW_DEPTH_BIAS = 0.00075D;
    private static final double MAX_VIEW_DEPTH_BIAS = 0.004D;
    private static final double VIEW_DEPTH_BIAS_PER_BLOCK = 0.00008D;

    private SurfaceDepthBias() {
    }

    public static Vec3 calculate(Vec3 referencePoint, Vec3 surfaceNormal, double requestedSurfaceOffset,
                                 Vec3 cameraPosition) {
        Vec3 viewDirection = cameraPosition.subtract(referencePoint);
        double viewDirectionLengthSquared = viewDirection.lengthSqr();
        Vec3 viewBias = Vec3.ZERO;

        // When the camera sits on the reference point, there is no direction to follow, so the
        // view bias stays zero and no division by zero occurs.
        if (viewDirectionLengthSquared > MIN_DIRECTION_LENGTH_SQUARED) {
            double viewDirectionLength = Math.sqrt(viewDirectionLengthSquared);
            // Example: a camera 20 blocks away gives 20 × 0.00008 = 0.0016, inside the range. At
            // 60 blocks, 0.0048 is capped to 0.004; at 5 blocks, 0.0004 is raised to 0.00075.
            double viewDepthBias = Mth.clamp(
                    viewDirectionLength * VIEW_DEPTH_BIAS_PER_BLOCK,
                    MIN_VIEW_DEPTH_BIAS,
                    MAX_VIEW_DEPTH_BIAS);
            // Scaling by bias over length yields a vector exactly viewDepthBias long that points
            // at the camera.
            viewBias = viewDirection.scale(viewDepthBias / viewDirectionLength);
        }

        // The normal is not normalized here, so the pushed distance equals surfaceOffset only for
        // a unit-length normal.
        double surfaceOffset = Math.max(requestedSurfaceOffset, MIN_STABLE_SURFACE_OFFSET);
        return surfaceNormal.scale(surfaceOffset).add(viewBias);
    }
}
