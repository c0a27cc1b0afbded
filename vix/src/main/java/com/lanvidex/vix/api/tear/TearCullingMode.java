/*
 * How the engine decides that a tear effect is on screen: FRUSTUM tests its bounds against the
 * view frustum after the distance check, DISTANCE_ONLY draws it whenever it is within range.
 */
package com.lanvidex.vix.api.tear;

public enum TearCullingMode {
    FRUSTUM,
    DISTANCE_ONLY
}
