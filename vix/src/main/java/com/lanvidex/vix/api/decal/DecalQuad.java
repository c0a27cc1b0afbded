/*
 * Builds immutable, validated decal quads. A Builder collects the center, normal, approximate up,
 * size and rotation, and build() hands it to the private constructor. The constructor checks every
 * input and derives a unit frame. It flattens the up hint into the surface plane, using an axis
 * fallback when the hint lies along the normal, then rotates it about the normal. It combines that
 * frame with the half-extents into four corners, computed once. Callers read the frame, size and
 * corners through accessors, and bounds() turns the corners into a padded axis-aligned box.
 */
package com.lanvidex.vix.api.decal;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Immutable decal quad with validated, finite geometry. */
public final class DecalQuad {

    /**
     * A vector whose squared length is at or below this cutoff counts as zero. Such a normal is
     * rejected, and such a projected up triggers the fallback.
     */
    private static final double MIN_VECTOR_LENGTH_SQUARED = 1.0e-12;

    private final Vec3 center;
    private final Vec3 normal;
    private final Vec3 up;
    private final Vec3 right;
    private final double width;
    private final double height;
    private final List<Vec3> corners;

    private DecalQuad(Builder builder) {
        center = requireFinite("center", builder.center);
        normal = normalize("normal", builder.normal);

        // Removes the normal component of the up hint so that it lies in the surface plane. For
        // example, normal (0,0,1) and up (0,1,1) give (0,1,0).
        Vec3 projectedUp = requireFinite("up", builder.up)
                .subtract(normal.scale(builder.up.dot(normal)));
        if (projectedUp.lengthSqr() <= MIN_VECTOR_LENGTH_SQUARED) {
            // An up parallel to the normal, such as (0,0,2) with normal (0,0,1), projects to zero.
            // It is replaced here instead of being normalized.
            projectedUp = createFallbackUp(normal);
        }

        Vec3 baseUp = projectedUp.normalize();
        // Right is up × normal. With normal (0,0,1) and up (0,1,0), right is (1,0,0).
        Vec3 baseRight = baseUp.cross(normal).normalize();

        // Rotates the in-plane frame about the normal. At 90°, right becomes baseUp and up becomes
        // -baseRight, and both stay perpendicular to the normal at any angle.
        double cosine = Math.cos(builder.rotationRadians);
        double sine = Math.sin(builder.rotationRadians);
        right = baseRight.scale(cosine).add(baseUp.scale(sine)).normalize();
        up = baseUp.scale(cosine).subtract(baseRight.scale(sine)).normalize();

        // Size is checked after the frame is derived, but an invalid value still throws before the
        // object is returned.
        width = requirePositive("width", builder.width);
        height = requirePositive("height", builder.height);

        Vec3 scaledRight = right.scale(width * 0.5);
        Vec3 scaledUp = up.scale(height * 0.5);
        // Corners are ordered (-right,+up), (-right,-up), (+right,-up), (+right,+up), which walks
        // around the edge. For example, center at the origin, normal (0,0,1), up (0,1,0), width 2
        // and height 1 give (-1,0.5,0), (-1,-0.5,0), (1,-0.5,0), (1,0.5,0).
        corners = List.of(
                center.subtract(scaledRight).add(scaledUp),
                center.subtract(scaledRight).subtract(scaledUp),
                center.add(scaledRight).subtract(scaledUp),
                center.add(scaledRight).add(scaledUp)
        );
    }

    /**
     * Starts a decal builder.
     *
     * @param center world-space center
     * @param normal direction pointing away from the decaled surface into the world
     * @param up approximate world-space up direction for the quad
     * @return quad builder
     */
    public static Builder builder(Vec3 center, Vec3 normal, Vec3 up) {
        return new Builder(center, normal, up);
    }

    public Vec3 center() {
        return center;
    }

    public Vec3 normal() {
        return normal;
    }

    public Vec3 up() {
        return up;
    }

    public Vec3 right() {
        return right;
    }

    public double width() {
        return width;
    }

    public double height() {
        return height;
    }

    /** Returns the four oriented world-space corners. */
    public List<Vec3> corners() {
        return corners;
    }

    /** Returns the quad's world-space bounds expanded by {@code margin} blocks on every axis. */
    public AABB bounds(double margin) {
        // A NaN or negative margin is rejected, and a margin of zero returns the tight box.
        if (!Double.isFinite(margin) || margin < 0.0) {
            throw new IllegalArgumentException("margin must be finite and non-negative");
        }

        // Starts from a zero-size box at the first corner and grows it with minmax over the other
        // corners. The example corners above give x -1..1, y -0.5..0.5 and a flat z extent of 0..0
        // before inflate.
        AABB bounds = new AABB(corners.get(0), corners.get(0));
        for (int cornerIndex = 1; cornerIndex < corners.size(); cornerIndex++) {
            bounds = bounds.minmax(new AABB(corners.get(cornerIndex), corners.get(cornerIndex)));
        }
        return bounds.inflate(margin);
    }

    private static Vec3 createFallbackUp(Vec3 normal) {
        // Uses world Y as the reference unless the unit normal is nearly vertical (|y| at least
        // 0.9). In that case it uses world Z, so the projection stays well away from zero; normal
        // (0,1,0) yields up (0,0,1).
        Vec3 reference = Math.abs(normal.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(0.0, 0.0, 1.0);
        return reference.subtract(normal.scale(reference.dot(normal))).normalize();
    }

    private static Vec3 normalize(String name, Vec3 vector) {
        Vec3 finiteVector = requireFinite(name, vector);
        // Uses the same cutoff as the up projection, so a tiny but non-zero normal is rejected
        // rather than scaled up.
        if (finiteVector.lengthSqr() <= MIN_VECTOR_LENGTH_SQUARED) {
            throw new IllegalArgumentException(name + " must not be a zero-length vector");
        }
        return finiteVector.normalize();
    }

    private static Vec3 requireFinite(String name, Vec3 vector) {
        Objects.requireNonNull(vector, name);
        if (!Double.isFinite(vector.x) || !Double.isFinite(vector.y) || !Double.isFinite(vector.z)) {
            throw new IllegalArgumentException(name + " must contain finite coordinates");
        }
        return vector;
    }

    private static double requirePositive(String name, double value) {
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(name + " must be finite and greater than zero");
        }
        return value;
    }

    /** Builder for decal quad size and rotation. */
    public static final class Builder {
        /**
         * Stored unchecked. A null or non-finite value is reported only when build() runs.
         */
        private final Vec3 center;
        private final Vec3 normal;
        private final Vec3 up;
        /**
         * The defaults give a 1 by 1 block quad with no rotation.
         */
        private double width = 1.0;
        private double height = 1.0;
        private double rotationRadians;

        private Builder(Vec3 center, Vec3 normal, Vec3 up) {
            this.center = center;
            this.normal = normal;
            this.up = up;
        }

        /** Sets both quad dimensions in blocks. */
        public Builder size(double width, double height) {
            // The size setters do not validate, so bad values fail in build().
            this.width = width;
            this.height = height;
            return this;
        }

        /** Sets the quad width in blocks. */
        public Builder width(double width) {
            this.width = width;
            return this;
        }

        /** Sets the quad height in blocks. */
        public Builder height(double height) {
            this.height = height;
            return this;
        }

        /** Rotates the quad around its normal using a finite radian value. */
        public Builder rotationRadians(double rotationRadians) {
            // Unlike size, rotation is validated at once. rotationDegrees passes through here, so
            // infinite or NaN degrees are rejected too.
            if (!Double.isFinite(rotationRadians)) {
                throw new IllegalArgumentException("rotationRadians must be finite");
            }
            this.rotationRadians = rotationRadians;
            return this;
        }

        /** Rotates the quad around its normal using finite degrees. */
        public Builder rotationDegrees(double rotationDegrees) {
            return rotationRadians(Math.toRadians(rotationDegrees));
        }

        /** Builds the validated immutable decal quad. */
        public DecalQuad build() {
            // Each call creates a new quad from the current builder state, so the builder can be
            // changed and reused.
            return new DecalQuad(this);
        }
    }
}
