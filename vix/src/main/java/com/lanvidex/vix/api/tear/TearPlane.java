/*
 * Describes an immutable rectangular patch of a plane. The patch is given by a center, a unit
 * normal, an in-plane length axis, a breadth axis, and its length and breadth in blocks. The
 * Builder gathers the inputs with a default size of 8 by 4. The private constructor validates
 * them, projects the requested axis into the plane and derives the breadth axis, falling back to a
 * world axis when the requested one lies along the normal. The query methods express a point in
 * this frame, and corners() and bounds() rebuild the patch outline from the half sizes on every
 * call.
 */
package com.lanvidex.vix.api.tear;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Immutable, finite tear plane patch. */
public final class TearPlane {
    /**
     * A vector whose squared length is at or below this cutoff counts as zero. Such a normal is
     * rejected, and such a projected axis is replaced by the fallback.
     */
    private static final double MIN_VECTOR_LENGTH_SQUARED = 1.0e-10;

    private final Vec3 center;
    private final Vec3 normal;
    private final Vec3 axis;
    private final Vec3 crossAxis;
    private final double length;
    private final double breadth;

    private TearPlane(Builder builder) {
        center = requireFiniteVector("center", builder.center);
        normal = normalize("normal", builder.normal);
        Vec3 requestedAxis = requireFiniteVector("axis", builder.axis);
        // Strips the normal component so the axis lies in the plane. For example, normal (0,1,0)
        // and axis (1,1,0) give (1,0,0).
        Vec3 projectedAxis = requestedAxis.subtract(normal.scale(requestedAxis.dot(normal)));
        if (projectedAxis.lengthSqr() <= MIN_VECTOR_LENGTH_SQUARED) {
            // An axis along the normal, such as (1,0,0) with normal (1,0,0), projects to zero.
            // Here it is replaced by the world-Y fallback, (0,1,0).
            projectedAxis = createFallbackAxis(normal);
        }

        axis = projectedAxis.normalize();
        // The breadth axis is normal × axis, so normal (0,1,0) and axis (1,0,0) give (0,0,-1).
        // This operand order is the reverse of DecalQuad's up × normal.
        crossAxis = normal.cross(axis).normalize();
        // The sizes are checked after the frame is built, but any failure still throws from
        // build().
        length = requirePositive("length", builder.length);
        breadth = requirePositive("breadth", builder.breadth);
    }

    /**
     * Starts a tear-plane builder.
     *
     * @param center world-space center of the plane patch
     * @param normal plane normal
     * @param axis tangent axis used for the plane patch length
     * @return plane builder
     */
    public static Builder builder(Vec3 center, Vec3 normal, Vec3 axis) {
        return new Builder(center, normal, axis);
    }

    public Vec3 center() {
        return center;
    }

    public Vec3 normal() {
        return normal;
    }

    public Vec3 axis() {
        return axis;
    }

    public Vec3 crossAxis() {
        return crossAxis;
    }

    public double length() {
        return length;
    }

    public double breadth() {
        return breadth;
    }

    /**
     * The half sizes are the offsets that corners() applies along axis and crossAxis.
     */
    public double halfLength() {
        return length * 0.5;
    }

    public double halfBreadth() {
        return breadth * 0.5;
    }

    /** Returns the signed distance of {@code point} from the plane in blocks. */
    public double signedDistance(Vec3 point) {
        Objects.requireNonNull(point, "point");
        // The result is positive on the side the normal points to, negative behind and zero on the
        // plane. With the center at the origin and normal (0,1,0), point (0,3,0) gives 3.
        return point.subtract(center).dot(normal);
    }

    /** Projects {@code point} onto the plane's selected-patch length axis. */
    public double axisCoordinate(Vec3 point) {
        Objects.requireNonNull(point, "point");
        // The signed offset from the center along the length axis. A point lies within the patch
        // length when the absolute value is at most halfLength().
        return point.subtract(center).dot(axis);
    }

    /** Projects {@code point} onto the plane's selected-patch breadth axis. */
    public double crossAxisCoordinate(Vec3 point) {
        Objects.requireNonNull(point, "point");
        // The same for the breadth axis, compared against halfBreadth(). Distance along the normal
        // is ignored, so points off the plane still get coordinates.
        return point.subtract(center).dot(crossAxis);
    }

    /** Returns the oriented world-space corners of the selected plane patch. */
    public List<Vec3> corners() {
        // Corners are rebuilt on each call in the order (+L,+B), (+L,-B), (-L,+B), (-L,-B). This
        // order pairs the ends of the length axis, so the second and third corners are diagonal.
        // For example, center at the origin, normal (0,1,0), axis (1,0,0) and size 8 by 4 give
        // (4,0,-2), (4,0,2), (-4,0,-2), (-4,0,2).
        Vec3 lengthOffset = axis.scale(halfLength());
        Vec3 breadthOffset = crossAxis.scale(halfBreadth());
        return List.of(
                center.add(lengthOffset).add(breadthOffset),
                center.add(lengthOffset).subtract(breadthOffset),
                center.subtract(lengthOffset).add(breadthOffset),
                center.subtract(lengthOffset).subtract(breadthOffset)
        );
    }

    /** Returns the axis-aligned bounds of the selected patch expanded by {@code margin}. */
    public AABB bounds(double margin) {
        // A NaN or negative margin throws, and a margin of zero returns the tight box.
        if (!Double.isFinite(margin) || margin < 0.0) {
            throw new IllegalArgumentException("margin must be finite and non-negative");
        }

        List<Vec3> planeCorners = corners();
        // The infinite seeds are replaced by the first corner, and corners() always supplies four,
        // so the box is finite. The example above gives x -4..4, y 0..0 and z -2..2 before
        // inflate.
        double minimumX = Double.POSITIVE_INFINITY;
        double minimumY = Double.POSITIVE_INFINITY;
        double minimumZ = Double.POSITIVE_INFINITY;
        double maximumX = Double.NEGATIVE_INFINITY;
        double maximumY = Double.NEGATIVE_INFINITY;
        double maximumZ = Double.NEGATIVE_INFINITY;

        for (Vec3 corner : planeCorners) {
            minimumX = Math.min(minimumX, corner.x);
            minimumY = Math.min(minimumY, corner.y);
            minimumZ = Math.min(minimumZ, corner.z);
            maximumX = Math.max(maximumX, corner.x);
            maximumY = Math.max(maximumY, corner.y);
            maximumZ = Math.max(maximumZ, corner.z);
        }

        return new AABB(minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ).inflate(margin);
    }

    private static Vec3 createFallbackAxis(Vec3 normal) {
        // Uses world Y unless the normal is nearly vertical (|y| at least 0.9), where Y would
        // project to almost nothing; then it uses world X. Normal (0,1,0) yields axis (1,0,0).
        Vec3 referenceAxis = Math.abs(normal.y) < 0.9
                ? new Vec3(0.0, 1.0, 0.0)
                : new Vec3(1.0, 0.0, 0.0);
        return referenceAxis.subtract(normal.scale(referenceAxis.dot(normal))).normalize();
    }

    private static Vec3 normalize(String name, Vec3 vector) {
        Vec3 finiteVector = requireFiniteVector(name, vector);
        // Uses the same cutoff, so a near-zero normal is rejected instead of being scaled up.
        if (finiteVector.lengthSqr() <= MIN_VECTOR_LENGTH_SQUARED) {
            throw new IllegalArgumentException(name + " must not be a zero-length vector");
        }
        return finiteVector.normalize();
    }

    private static Vec3 requireFiniteVector(String name, Vec3 vector) {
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

    /** Builder for a tear plane patch. */
    public static final class Builder {
        /**
         * Stored unchecked. A null or non-finite value surfaces only in build().
         */
        private final Vec3 center;
        private final Vec3 normal;
        private final Vec3 axis;
        /**
         * The defaults give an 8 by 4 block patch.
         */
        private double length = 8.0;
        private double breadth = 4.0;

        private Builder(Vec3 center, Vec3 normal, Vec3 axis) {
            this.center = center;
            this.normal = normal;
            this.axis = axis;
        }

        /** Sets the selected-patch length in blocks. */
        public Builder length(double length) {
            // The length and breadth setters do not validate, so non-positive or non-finite values
            // fail in build().
            this.length = length;
            return this;
        }

        /** Sets the selected-patch breadth in blocks. */
        public Builder breadth(double breadth) {
            this.breadth = breadth;
            return this;
        }

        /** Builds a validated immutable tear plane. */
        public TearPlane build() {
            // Each call builds a new plane from the current state, so a builder can be reused
            // after its size is changed.
            return new TearPlane(this);
        }
    }
}
