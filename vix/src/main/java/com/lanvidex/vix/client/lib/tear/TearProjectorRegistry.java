/*
 * Projectors by id. The tear engine registers the voxel-shape projector under DEFAULT_PROJECTOR_ID
 * when it starts, unless another projector already holds that id. Registering under a taken id
 * replaces the projector.
 */
package com.lanvidex.vix.client.lib.tear;

import com.lanvidex.vix.util.OjangUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TearProjectorRegistry {
    public static final ResourceLocation DEFAULT_PROJECTOR_ID = OjangUtils.newRL("vix", "voxel_shape");

    private static final Map<ResourceLocation, TearSurfaceProjector> PROJECTORS = new ConcurrentHashMap<>();

    private TearProjectorRegistry() {
    }

    public static void register(ResourceLocation id, TearSurfaceProjector projector) {
        PROJECTORS.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(projector, "projector"));
    }

    public static Optional<TearSurfaceProjector> find(ResourceLocation id) {
        return Optional.ofNullable(PROJECTORS.get(id));
    }
}
