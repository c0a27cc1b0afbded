/*
 * How scratches are lifted off their face: SURFACE_ONLY moves them by the surface offset along the
 * face normal; CAMERA_BIASED adds SurfaceDepthBias's small step toward the camera, which keeps
 * them from flickering against the block face at a distance.
 */
package com.lanvidex.vix.api.tear;

public enum TearDepthMode {
    SURFACE_ONLY,
    CAMERA_BIASED
}
