/*
 * An immutable description of one decal, collected through a Builder whose id, quad and style are
 * fixed at creation while timing and anchoring are optional. build checks every required value for
 * null and copies the anchor position to an immutable BlockPos. A request is anchored exactly when
 * it has an anchor block.
 */
package com.lanvidex.vix.client.lib.decal;

import com.lanvidex.vix.api.decal.DecalQuad;
import com.lanvidex.vix.api.decal.DecalStyle;
import com.lanvidex.vix.api.decal.DecalTiming;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side request object for one surface decal.
 */
@OnlyIn(Dist.CLIENT)
public final class DecalRequest {
    private final ResourceLocation id;
    private final DecalQuad quad;
    private final DecalStyle style;
    private final DecalTiming timing;
    @Nullable
    private final BlockPos anchorBlock;
    private final DecalBlockFilter blockFilter;

    private DecalRequest(Builder builder) {
        // Required values are checked here, not in the builder. A null id, quad, style, timing or
        // filter therefore surfaces as a NullPointerException naming the field only when build is
        // called.
        this.id = Objects.requireNonNull(builder.id, "id");
        this.quad = Objects.requireNonNull(builder.quad, "quad");
        this.style = Objects.requireNonNull(builder.style, "style");
        this.timing = Objects.requireNonNull(builder.timing, "timing");
        // immutable() keeps a mutable position passed to anchor from changing the request after it
        // is built.
        this.anchorBlock = builder.anchorBlock == null ? null : builder.anchorBlock.immutable();
        this.blockFilter = Objects.requireNonNull(builder.blockFilter, "blockFilter");
    }

    public static Builder builder(ResourceLocation id, DecalQuad quad, DecalStyle style) {
        return new Builder(id, quad, style);
    }

    public ResourceLocation id() {
        return id;
    }

    public DecalQuad quad() {
        return quad;
    }

    public DecalStyle style() {
        return style;
    }

    public DecalTiming timing() {
        return timing;
    }

    @Nullable
    public BlockPos anchorBlock() {
        return anchorBlock;
    }

    public DecalBlockFilter blockFilter() {
        return blockFilter;
    }

    public boolean isAnchored() {
        return anchorBlock != null;
    }

    /**
     * Builder for {@link DecalRequest}.
     */
    public static final class Builder {
        private final ResourceLocation id;
        private final DecalQuad quad;
        private final DecalStyle style;
        /**
         * When not set, timing falls back to DecalTiming.defaults() and the filter to the non-air
         * filter.
         */
        private DecalTiming timing = DecalTiming.defaults();
        @Nullable
        private BlockPos anchorBlock;
        private DecalBlockFilter blockFilter = DecalBlockFilter.nonAir();

        private Builder(ResourceLocation id, DecalQuad quad, DecalStyle style) {
            this.id = id;
            this.quad = quad;
            this.style = style;
        }

        public Builder timing(DecalTiming timing) {
            this.timing = timing;
            return this;
        }

        /**
         * Keeps the current filter. Passing null clears the anchor, so the request becomes
         * unanchored.
         */
        public Builder anchor(BlockPos blockPos) {
            this.anchorBlock = blockPos;
            return this;
        }

        /**
         * The builder accepts a null filter here, but build then fails on it.
         */
        public Builder anchor(BlockPos blockPos, DecalBlockFilter filter) {
            this.anchorBlock = blockPos;
            this.blockFilter = filter;
            return this;
        }

        public DecalRequest build() {
            return new DecalRequest(this);
        }
    }
}
