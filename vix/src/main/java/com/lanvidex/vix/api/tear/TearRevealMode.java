/*
 * The order in which a tear's scratches appear over the style's reveal ticks: INSTANT shows them
 * all at once, FORWARD sweeps along the plane's length axis from its negative end, FROM_CENTER
 * grows out from the plane's centre toward both ends.
 */
package com.lanvidex.vix.api.tear;

public enum TearRevealMode {
    INSTANT,
    FORWARD,
    FROM_CENTER
}
