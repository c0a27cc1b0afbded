/*
 * How a decal looks: the texture region, the tint, how far it is lifted off its surface, the
 * distance beyond which it is not drawn, whether it ignores the world light, and whether the
 * texture is mirrored along U or V.
 */
package com.lanvidex.vix.api.decal;

import java.util.Objects;

public final class DecalStyle {
    private final DecalTextureRegion textureRegion;
    private final DecalColor color;
    private final double surfaceOffset;
    private final double maxRenderDistance;
    private final boolean fullBright;
    private final boolean mirrorU;
    private final boolean mirrorV;

    private DecalStyle(Builder builder) {
        textureRegion = Objects.requireNonNull(builder.textureRegion, "textureRegion");
        color = Objects.requireNonNull(builder.color, "color");
        // The engine pads the culling box by the offset, so it must be finite and not negative.
        if (!Double.isFinite(builder.surfaceOffset) || builder.surfaceOffset < 0.0) {
            throw new IllegalArgumentException("surfaceOffset must be finite and non-negative");
        }
        if (!Double.isFinite(builder.maxRenderDistance) || builder.maxRenderDistance <= 0.0) {
            throw new IllegalArgumentException("maxRenderDistance must be finite and greater than zero");
        }
        surfaceOffset = builder.surfaceOffset;
        maxRenderDistance = builder.maxRenderDistance;
        fullBright = builder.fullBright;
        mirrorU = builder.mirrorU;
        mirrorV = builder.mirrorV;
    }

    public static Builder builder(DecalTextureRegion textureRegion) {
        return new Builder(textureRegion);
    }

    public DecalTextureRegion textureRegion() {
        return textureRegion;
    }

    public DecalColor color() {
        return color;
    }

    /** Blocks along the surface normal; SurfaceDepthBias raises it to at least 0.006. */
    public double surfaceOffset() {
        return surfaceOffset;
    }

    public double maxRenderDistance() {
        return maxRenderDistance;
    }

    public boolean fullBright() {
        return fullBright;
    }

    public boolean mirrorU() {
        return mirrorU;
    }

    public boolean mirrorV() {
        return mirrorV;
    }

    /** Defaults: white, offset 0.01, drawn within 64 blocks, lit by the world, not mirrored. */
    public static final class Builder {
        private final DecalTextureRegion textureRegion;
        private DecalColor color = DecalColor.WHITE;
        private double surfaceOffset = 0.01D;
        private double maxRenderDistance = 64.0D;
        private boolean fullBright;
        private boolean mirrorU;
        private boolean mirrorV;

        private Builder(DecalTextureRegion textureRegion) {
            this.textureRegion = textureRegion;
        }

        public Builder color(DecalColor color) {
            this.color = color;
            return this;
        }

        public Builder surfaceOffset(double surfaceOffset) {
            this.surfaceOffset = surfaceOffset;
            return this;
        }

        public Builder maxRenderDistance(double maxRenderDistance) {
            this.maxRenderDistance = maxRenderDistance;
            return this;
        }

        public Builder fullBright(boolean fullBright) {
            this.fullBright = fullBright;
            return this;
        }

        public Builder mirrorU(boolean mirrorU) {
            this.mirrorU = mirrorU;
            return this;
        }

        public Builder mirrorV(boolean mirrorV) {
            this.mirrorV = mirrorV;
            return this;
        }

        public DecalStyle build() {
            return new DecalStyle(this);
        }
    }
}
