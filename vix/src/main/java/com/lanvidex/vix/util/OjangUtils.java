/*
 * Builds ResourceLocations in one place, so the mod's callers do not depend on which factory the
 * host offers: one form parses "namespace:path", the other joins the two parts.
 */
package com.lanvidex.vix.util;

import net.minecraft.resources.ResourceLocation;

public final class OjangUtils {
    private OjangUtils() {
    }

    /** Parses "namespace:path"; a string without a colon takes the minecraft namespace. */
    public static ResourceLocation newRL(String location) {
        return ResourceLocation.parse(location);
    }

    public static ResourceLocation newRL(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
