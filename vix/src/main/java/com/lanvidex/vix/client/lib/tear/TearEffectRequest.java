/*
 * An immutable description of one tear effect, collected through a Builder whose id and plane are
 * fixed at creation while the style, seed, projector, limits and block filter are optional. The
 * seed makes the projected scratches repeatable; the limits bound how many blocks the projector
 * may examine and how many scratches are kept; the filter decides which blocks carry scratches and
 * drops scratches whose block stops passing it.
 */
package com.lanvidex.vix.client.lib.tear;

import com.lanvidex.vix.api.tear.TearPlane;
import com.lanvidex.vix.api.tear.TearStyle;
import com.lanvidex.vix.client.lib.decal.DecalBlockFilter;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side request object for one surface tear.
 */
@OnlyIn(Dist.CLIENT)
public final class TearEffectRequest {
    private static final TearStyle DEFAULT_STYLE = TearStyle.builder().build();

    private final ResourceLocation id;
    private final TearPlane plane;
    private final TearStyle style;
    private final long seed;
    private final ResourceLocation projectorId;
    private final int maxDecals;
    private final int maxBlockChecks;
    private final DecalBlockFilter blockFilter;

    private TearEffectRequest(Builder builder) {
        id = Objects.requireNonNull(builder.id, "id");
        plane = Objects.requireNonNull(builder.plane, "plane");
        style = Objects.requireNonNull(builder.style, "style");
        seed = builder.seed;
        projectorId = Objects.requireNonNull(builder.projectorId, "projectorId");
        if (builder.maxDecals <= 0 || builder.maxBlockChecks <= 0) {
            throw new IllegalArgumentException("maxDecals and maxBlockChecks must be greater than zero");
        }
        maxDecals = builder.maxDecals;
        maxBlockChecks = builder.maxBlockChecks;
        blockFilter = Objects.requireNonNull(builder.blockFilter, "blockFilter");
    }

    public static Builder builder(ResourceLocation id, TearPlane plane) {
        return new Builder(id, plane);
    }

    public ResourceLocation id() {
        return id;
    }

    public TearPlane plane() {
        return plane;
    }

    public TearStyle style() {
        return style;
    }

    public long seed() {
        return seed;
    }

    public ResourceLocation projectorId() {
        return projectorId;
    }

    public int maxDecals() {
        return maxDecals;
    }

    public int maxBlockChecks() {
        return maxBlockChecks;
    }

    public DecalBlockFilter blockFilter() {
        return blockFilter;
    }

    /**
     * Defaults: the default style, seed 0, the default projector, 256 scratches, 32768 block
     * checks (a 32-block cube) and the non-air filter. Values are checked in build.
     */
    public static final class Builder {
        private final ResourceLocation id;
        private final TearPlane plane;
        private TearStyle style = DEFAULT_STYLE;
        private long seed;
        private ResourceLocation projectorId = TearProjectorRegistry.DEFAULT_PROJECTOR_ID;
        private int maxDecals = 256;
        private int maxBlockChecks = 32 * 32 * 32;
        private DecalBlockFilter blockFilter = DecalBlockFilter.nonAir();

        private Builder(ResourceLocation id, TearPlane plane) {
            this.id = id;
            this.plane = plane;
        }

        public Builder style(TearStyle style) {
            this.style = style;
            return this;
        }

        public Builder seed(long seed) {
            this.seed = seed;
            return this;
        }

        public Builder projectorId(ResourceLocation projectorId) {
            this.projectorId = projectorId;
            return this;
        }

        public Builder maxDecals(int maxDecals) {
            this.maxDecals = maxDecals;
            return this;
        }

        public Builder maxBlockChecks(int maxBlockChecks) {
            this.maxBlockChecks = maxBlockChecks;
            return this;
        }

        public Builder blockFilter(DecalBlockFilter blockFilter) {
            this.blockFilter = blockFilter;
            return this;
        }

        public TearEffectRequest build() {
            return new TearEffectRequest(this);
        }
    }
}
