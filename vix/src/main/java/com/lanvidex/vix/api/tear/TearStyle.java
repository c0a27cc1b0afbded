/*
 * Everything a tear effect's look and timing is drawn from. The projector turns each cut face into
 * a jagged main stroke with optional branches and micro scratches, picks one texture cell and a
 * random width and opacity per scratch, and times it from the lifetime, fades and variations,
 * delayed by the reveal. The engine and renderer read the render mode, depth mode, culling mode
 * and maximum render distance. Widths, offsets and distances are in blocks, times in ticks.
 */
package com.lanvidex.vix.api.tear;

import com.lanvidex.vix.util.OjangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Every field is final, the texture list is an unmodifiable copy and the colours are records, so a
 * built style cannot change after construction. The only way to create one is Builder.build, which
 * runs all the checks in the private constructor.
 */
public final class TearStyle {
    /** A strip of four scratch images side by side, read as a 1-by-4 atlas by default. */
    public static final ResourceLocation DEFAULT_TEXTURE = OjangUtils.newRL("vix", "textures/effect/tear/scratch_realistic.png");

    /** NORMAL_MAPPED draws through the tear_normal_mapped core shader, STABLE_EMISSIVE through the host's emissive translucent type. */
    public enum RenderMode {
        NORMAL_MAPPED,
        /**
         * Only stableEmissiveRendering selects this mode; the builder has no setter that switches
         * back to NORMAL_MAPPED.
         */
        STABLE_EMISSIVE
    }

    /**
     * Never empty after construction, and unmodifiable.
     */
    private final List<TearTextureRegion> textures;
    private final TearColor coreColor;
    private final TearColor edgeColor;
    /**
     * Width, surface offset and jaggedness are finite and not negative; a width of zero passes the
     * check.
     */
    private final double coreWidth;
    private final double edgeWidth;
    private final double surfaceOffset;
    private final boolean randomTextureMirroring;
    private final double jaggedness;
    private final double targetSegmentLength;
    private final double pointWidthVariation;
    private final double taperStrength;
    private final double scratchWidthVariation;
    private final double scratchOpacityVariation;
    /**
     * The two chances are checked only for being finite and not negative, so build also accepts
     * values above 1.
     */
    private final double branchChance;
    private final int maxBranches;
    private final double microScratchChance;
    private final int maxMicroScratches;
    /**
     * At least 1. The fade times are not compared with it, so fadeInTicks plus fadeOutTicks may
     * exceed the lifetime and still pass build.
     */
    private final int lifetimeTicks;
    private final int fadeInTicks;
    private final int fadeOutTicks;
    private final int delayVariationTicks;
    private final int lifetimeVariationTicks;
    private final int fadeInVariationTicks;
    private final int fadeOutVariationTicks;
    /**
     * Zero by default, which puts no spread between the first and last scratch.
     */
    private final int revealTicks;
    private final TearRevealMode revealMode;
    private final RenderMode renderMode;
    private final TearDepthMode depthMode;
    private final TearCullingMode cullingMode;
    /**
     * Finite and strictly positive; zero, negative, NaN and infinite values are rejected.
     */
    private final double maxRenderDistance;

    /**
     * Reads each builder field once, so changing or reusing the builder afterwards does not affect
     * this style. Any failing check throws IllegalArgumentException or NullPointerException, and
     * no style is created.
     */
    private TearStyle(Builder builder) {
        // The projector picks a random index into this list, so it must hold at least one cell.
        textures = List.copyOf(builder.textures);
        if (textures.isEmpty()) {
            throw new IllegalArgumentException("a tear style needs at least one texture region");
        }
        // The colour setters store whatever they are given, so a null colour is only reported
        // here, at build time, with the field's name.
        coreColor = Objects.requireNonNull(builder.coreColor, "coreColor");
        edgeColor = Objects.requireNonNull(builder.edgeColor, "edgeColor");
        // These widen the projection and culling boxes, whose margin must be finite and not
        // negative, and the variations bound random ranges, which must not be inverted.
        coreWidth = nonNegative("coreWidth", builder.coreWidth);
        edgeWidth = nonNegative("edgeWidth", builder.edgeWidth);
        surfaceOffset = nonNegative("surfaceOffset", builder.surfaceOffset);
        randomTextureMirroring = builder.randomTextureMirroring;
        jaggedness = nonNegative("jaggedness", builder.jaggedness);
        // The main stroke's point count is its length divided by this.
        if (!(builder.targetSegmentLength > 0.0D) || !Double.isFinite(builder.targetSegmentLength)) {
            throw new IllegalArgumentException("targetSegmentLength must be finite and greater than zero");
        }
        targetSegmentLength = builder.targetSegmentLength;
        pointWidthVariation = nonNegative("pointWidthVariation", builder.pointWidthVariation);
        taperStrength = nonNegative("taperStrength", builder.taperStrength);
        scratchWidthVariation = nonNegative("scratchWidthVariation", builder.scratchWidthVariation);
        scratchOpacityVariation = nonNegative("scratchOpacityVariation", builder.scratchOpacityVariation);
        branchChance = nonNegative("branchChance", builder.branchChance);
        // The int overload only rejects negative counts, so zero is allowed here.
        maxBranches = nonNegative("maxBranches", builder.maxBranches);
        microScratchChance = nonNegative("microScratchChance", builder.microScratchChance);
        maxMicroScratches = nonNegative("maxMicroScratches", builder.maxMicroScratches);
        // Zero is rejected here, unlike the fade and variation tick counts, which may be zero.
        if (builder.lifetimeTicks <= 0) {
            throw new IllegalArgumentException("lifetimeTicks must be greater than zero");
        }
        lifetimeTicks = builder.lifetimeTicks;
        fadeInTicks = nonNegative("fadeInTicks", builder.fadeInTicks);
        fadeOutTicks = nonNegative("fadeOutTicks", builder.fadeOutTicks);
        delayVariationTicks = nonNegative("delayVariationTicks", builder.delayVariationTicks);
        lifetimeVariationTicks = nonNegative("lifetimeVariationTicks", builder.lifetimeVariationTicks);
        fadeInVariationTicks = nonNegative("fadeInVariationTicks", builder.fadeInVariationTicks);
        fadeOutVariationTicks = nonNegative("fadeOutVariationTicks", builder.fadeOutVariationTicks);
        revealTicks = nonNegative("revealTicks", builder.revealTicks);
        revealMode = Objects.requireNonNull(builder.revealMode, "revealMode");
        renderMode = Objects.requireNonNull(builder.renderMode, "renderMode");
        depthMode = Objects.requireNonNull(builder.depthMode, "depthMode");
        cullingMode = Objects.requireNonNull(builder.cullingMode, "cullingMode");
        // Uses the same two tests as targetSegmentLength, so 0.0, NaN and infinity all fail.
        if (!(builder.maxRenderDistance > 0.0D) || !Double.isFinite(builder.maxRenderDistance)) {
            throw new IllegalArgumentException("maxRenderDistance must be finite and greater than zero");
        }
        maxRenderDistance = builder.maxRenderDistance;
    }

    /**
     * Each call returns a new builder with the defaults below, so builders are not shared.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the stored unmodifiable list itself, so any attempt by a caller to add or remove
     * cells throws UnsupportedOperationException.
     */
    public List<TearTextureRegion> textures() {
        return textures;
    }

    public TearColor coreColor() {
        return coreColor;
    }

    public TearColor edgeColor() {
        return edgeColor;
    }

    public double coreWidth() {
        return coreWidth;
    }

    public double edgeWidth() {
        return edgeWidth;
    }

    public double surfaceOffset() {
        return surfaceOffset;
    }

    public boolean randomTextureMirroring() {
        return randomTextureMirroring;
    }

    public double jaggedness() {
        return jaggedness;
    }

    public double targetSegmentLength() {
        return targetSegmentLength;
    }

    public double pointWidthVariation() {
        return pointWidthVariation;
    }

    public double taperStrength() {
        return taperStrength;
    }

    public double scratchWidthVariation() {
        return scratchWidthVariation;
    }

    public double scratchOpacityVariation() {
        return scratchOpacityVariation;
    }

    public double branchChance() {
        return branchChance;
    }

    public int maxBranches() {
        return maxBranches;
    }

    public double microScratchChance() {
        return microScratchChance;
    }

    public int maxMicroScratches() {
        return maxMicroScratches;
    }

    public int lifetimeTicks() {
        return lifetimeTicks;
    }

    public int fadeInTicks() {
        return fadeInTicks;
    }

    public int fadeOutTicks() {
        return fadeOutTicks;
    }

    public int delayVariationTicks() {
        return delayVariationTicks;
    }

    public int lifetimeVariationTicks() {
        return lifetimeVariationTicks;
    }

    public int fadeInVariationTicks() {
        return fadeInVariationTicks;
    }

    public int fadeOutVariationTicks() {
        return fadeOutVariationTicks;
    }

    public int revealTicks() {
        return revealTicks;
    }

    public TearRevealMode revealMode() {
        return revealMode;
    }

    public RenderMode renderMode() {
        return renderMode;
    }

    public TearDepthMode depthMode() {
        return depthMode;
    }

    public TearCullingMode cullingMode() {
        return cullingMode;
    }

    public double maxRenderDistance() {
        return maxRenderDistance;
    }

    /**
     * The isFinite test is needed because NaN < 0 is false, so NaN would pass the sign test alone;
     * it also rejects both infinities.
     */
    private static double nonNegative(String name, double value) {
        if (!Double.isFinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
        return value;
    }

    /**
     * An int has no NaN or infinity, so the sign is the only check.
     */
    private static int nonNegative(String name, int value) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
        return value;
    }

    /** Values are checked in build. */
    public static final class Builder {
        /**
         * One row by four columns gives four regions. Column 0 covers U from 0 to 0.25, column 1
         * from 0.25 to 0.5, and so on, each spanning V from 0 to 1.
         */
        private List<TearTextureRegion> textures = atlas(DEFAULT_TEXTURE, 1, 4);
        /**
         * These records are built while the Builder's fields are set up, so an out-of-range
         * default would throw from builder() itself.
         */
        private TearColor coreColor = new TearColor(0.05F, 0.03F, 0.03F, 0.95F);
        private TearColor edgeColor = new TearColor(0.85F, 0.85F, 0.85F, 0.6F);
        private double coreWidth = 0.03D;
        private double edgeWidth = 0.1D;
        private double surfaceOffset = 0.008D;
        private boolean randomTextureMirroring = true;
        private double jaggedness = 0.05D;
        private double targetSegmentLength = 0.15D;
        private double pointWidthVariation = 0.3D;
        private double taperStrength = 0.8D;
        private double scratchWidthVariation = 0.25D;
        private double scratchOpacityVariation = 0.15D;
        private double branchChance = 0.5D;
        private int maxBranches = 2;
        private double microScratchChance = 0.5D;
        private int maxMicroScratches = 2;
        /**
         * With these defaults a scratch fades in over 2 of its 100 ticks and out over the last 20.
         */
        private int lifetimeTicks = 100;
        private int fadeInTicks = 2;
        private int fadeOutTicks = 20;
        /**
         * These int fields take Java's default of 0, so by default there is no delay, lifetime or
         * fade variation and no reveal spread.
         */
        private int delayVariationTicks;
        private int lifetimeVariationTicks;
        private int fadeInVariationTicks;
        private int fadeOutVariationTicks;
        private int revealTicks;
        private TearRevealMode revealMode = TearRevealMode.INSTANT;
        private RenderMode renderMode = RenderMode.NORMAL_MAPPED;
        private TearDepthMode depthMode = TearDepthMode.CAMERA_BIASED;
        private TearCullingMode cullingMode = TearCullingMode.FRUSTUM;
        /**
         * Also the default limit for the distance check that comes before the frustum test in
         * FRUSTUM culling.
         */
        private double maxRenderDistance = 64.0D;

        private Builder() {
        }

        /** Uses every cell of a texture split into rows by columns, in row order. */
        public Builder textureAtlas(ResourceLocation texture, int rows, int columns) {
            // Unlike the other setters, this one validates at once: a null texture or a rows or
            // columns value below 1 throws here rather than in build. It also replaces any earlier
            // atlas entirely.
            textures = atlas(texture, rows, columns);
            return this;
        }

        public Builder coreColor(TearColor coreColor) {
            // Stored without a check; null is caught by build.
            this.coreColor = coreColor;
            return this;
        }

        public Builder edgeColor(TearColor edgeColor) {
            this.edgeColor = edgeColor;
            return this;
        }

        /**
         * The numeric setters store raw values; NaN, negative or infinite values are only rejected
         * when build runs.
         */
        public Builder coreWidth(double coreWidth) {
            this.coreWidth = coreWidth;
            return this;
        }

        public Builder edgeWidth(double edgeWidth) {
            this.edgeWidth = edgeWidth;
            return this;
        }

        public Builder surfaceOffset(double surfaceOffset) {
            this.surfaceOffset = surfaceOffset;
            return this;
        }

        public Builder randomTextureMirroring(boolean randomTextureMirroring) {
            this.randomTextureMirroring = randomTextureMirroring;
            return this;
        }

        public Builder jaggedness(double jaggedness) {
            this.jaggedness = jaggedness;
            return this;
        }

        /**
         * Must be above zero by build time, because the header describes the stroke's point count
         * as its length divided by this value.
         */
        public Builder targetSegmentLength(double targetSegmentLength) {
            this.targetSegmentLength = targetSegmentLength;
            return this;
        }

        public Builder pointWidthVariation(double pointWidthVariation) {
            this.pointWidthVariation = pointWidthVariation;
            return this;
        }

        public Builder taperStrength(double taperStrength) {
            this.taperStrength = taperStrength;
            return this;
        }

        public Builder scratchWidthVariation(double scratchWidthVariation) {
            this.scratchWidthVariation = scratchWidthVariation;
            return this;
        }

        public Builder scratchOpacityVariation(double scratchOpacityVariation) {
            this.scratchOpacityVariation = scratchOpacityVariation;
            return this;
        }

        public Builder branchChance(double branchChance) {
            this.branchChance = branchChance;
            return this;
        }

        public Builder maxBranches(int maxBranches) {
            this.maxBranches = maxBranches;
            return this;
        }

        public Builder microScratchChance(double microScratchChance) {
            this.microScratchChance = microScratchChance;
            return this;
        }

        public Builder maxMicroScratches(int maxMicroScratches) {
            this.maxMicroScratches = maxMicroScratches;
            return this;
        }

        /**
         * Rejected at build if zero or negative.
         */
        public Builder lifetimeTicks(int lifetimeTicks) {
            this.lifetimeTicks = lifetimeTicks;
            return this;
        }

        public Builder fadeInTicks(int fadeInTicks) {
            this.fadeInTicks = fadeInTicks;
            return this;
        }

        public Builder fadeOutTicks(int fadeOutTicks) {
            this.fadeOutTicks = fadeOutTicks;
            return this;
        }

        /** Each scratch waits up to this many extra ticks after its reveal delay. */
        public Builder delayVariationTicks(int delayVariationTicks) {
            this.delayVariationTicks = delayVariationTicks;
            return this;
        }

        /** Each scratch's lifetime moves up or down by at most this many ticks. */
        public Builder lifetimeVariationTicks(int lifetimeVariationTicks) {
            this.lifetimeVariationTicks = lifetimeVariationTicks;
            return this;
        }

        public Builder fadeInVariationTicks(int fadeInVariationTicks) {
            this.fadeInVariationTicks = fadeInVariationTicks;
            return this;
        }

        public Builder fadeOutVariationTicks(int fadeOutVariationTicks) {
            this.fadeOutVariationTicks = fadeOutVariationTicks;
            return this;
        }

        /** The last scratch of the reveal appears this many ticks after the first. */
        public Builder revealTicks(int revealTicks) {
            this.revealTicks = revealTicks;
            return this;
        }

        public Builder revealMode(TearRevealMode revealMode) {
            this.revealMode = revealMode;
            return this;
        }

        /** Draws through the emissive translucent type instead of the normal-mapped shader. */
        public Builder stableEmissiveRendering() {
            this.renderMode = RenderMode.STABLE_EMISSIVE;
            return this;
        }

        public Builder depthMode(TearDepthMode depthMode) {
            this.depthMode = depthMode;
            return this;
        }

        public Builder cullingMode(TearCullingMode cullingMode) {
            this.cullingMode = cullingMode;
            return this;
        }

        public Builder maxRenderDistance(double maxRenderDistance) {
            this.maxRenderDistance = maxRenderDistance;
            return this;
        }

        /**
         * The builder is not reset. build can be called again to make further styles, and each
         * call re-runs all checks on the current values.
         */
        public TearStyle build() {
            return new TearStyle(this);
        }

        /**
         * Cells are listed in row order. For rows 2 and columns 2 the order is (0,0), (0,1),
         * (1,0), (1,1), with U and V ranges of 0 to 0.5 and 0.5 to 1.
         */
        private static List<TearTextureRegion> atlas(ResourceLocation texture, int rows, int columns) {
            Objects.requireNonNull(texture, "texture");
            if (rows <= 0 || columns <= 0) {
                throw new IllegalArgumentException("rows and columns must be greater than zero");
            }
            List<TearTextureRegion> cells = new ArrayList<>(rows * columns);
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    // The loop bounds keep row and column inside the grid, so the range check in
                    // grid never fails from here.
                    cells.add(TearTextureRegion.grid(texture, row, column, rows, columns));
                }
            }
            // Returned unmodifiable, so TearStyle's own List.copyOf keeps a list that cannot be
            // changed through the builder.
            return List.copyOf(cells);
        }
    }
}
