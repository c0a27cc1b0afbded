/*
 * Finds the segment where a finite rectangular plane cuts one four-cornered face. intersectFace
 * takes each corner's signed distance, collects corners on the plane and points where edges cross
 * it, keeps the farthest-apart pair, and clips that pair to the plane's half-length and
 * half-breadth in the plane's own axis coordinates.
 */
package com.lanvidex.vix.client.tear;

import com.lanvidex.vix.api.tear.TearPlane;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.Vec3;

final class TearPlaneIntersections {

    private static final double EPSILON = 1.0E-7;

    /**
     * Points within 1.0E-6 of each other count as one.
     */
    private static final double DUPLICATE_DISTANCE_SQUARED = 1.0E-12;

    private TearPlaneIntersections() {
    }

    /**
     * Empty when the face lies in the plane, meets it at fewer than two distinct points, or the
     * cut falls outside the finite plane.
     */
    static Optional<Segment> intersectFace(TearPlane plane, Vec3[] faceCorners) {
        if (faceCorners.length != 4) {
            throw new IllegalArgumentException("A face must contain exactly four corners");
        }

        double[] signedDistances = new double[faceCorners.length];

        boolean coplanar = true;

        for (int cornerIndex = 0; cornerIndex < faceCorners.length; cornerIndex++) {
            signedDistances[cornerIndex] = plane.signedDistance(faceCorners[cornerIndex]);

            if (Math.abs(signedDistances[cornerIndex]) > EPSILON) {
                coplanar = false;
            }
        }

        if (coplanar) {
            return Optional.empty();
        }

        List<Vec3> intersectionPoints = new ArrayList<>(4);

        for (int edgeIndex = 0; edgeIndex < faceCorners.length; edgeIndex++) {
            int nextIndex = (edgeIndex + 1) % faceCorners.length;

            Vec3 edgeStart = faceCorners[edgeIndex];

            Vec3 edgeEnd = faceCorners[nextIndex];

            double startDistance = signedDistances[edgeIndex];

            double endDistance = signedDistances[nextIndex];

            // Only the start corner is tested here; each end corner is tested as the next edge's
            // start, with nextIndex wrapping back to corner 0.
            if (Math.abs(startDistance) <= EPSILON) {
                addUnique(intersectionPoints, edgeStart);
            }

            // Both ends must be more than EPSILON from the plane on opposite sides; an end lying
            // on the plane is already covered as a corner.
            boolean crossesPlane = startDistance < -EPSILON && endDistance > EPSILON
                    || startDistance > EPSILON && endDistance < -EPSILON;

            if (crossesPlane) {
                // Fraction where the distance reaches zero: start 2 and end -6 give 2 / 8 = 0.25.
                double interpolation = startDistance / (startDistance - endDistance);

                addUnique(intersectionPoints, edgeStart.lerp(edgeEnd, interpolation));
            }
        }

        if (intersectionPoints.size() < 2) {
            return Optional.empty();
        }

        // Up to four distinct points can remain, so the farthest-apart pair is taken as the span
        // of the cut.
        Segment longestSegment = findLongestSegment(intersectionPoints);

        return clipToFinitePlane(plane, longestSegment.start(), longestSegment.end());
    }

    private static Segment findLongestSegment(List<Vec3> points) {
        Vec3 longestStart = points.get(0);

        Vec3 longestEnd = points.get(1);

        double longestDistanceSquared = longestStart.distanceToSqr(longestEnd);

        for (int firstIndex = 0; firstIndex < points.size(); firstIndex++) {
            for (int secondIndex = firstIndex + 1; secondIndex < points.size(); secondIndex++) {
                Vec3 candidateStart = points.get(firstIndex);

                Vec3 candidateEnd = points.get(secondIndex);

                double candidateDistanceSquared = candidateStart.distanceToSqr(candidateEnd);

                if (candidateDistanceSquared > longestDistanceSquared) {
                    longestStart = candidateStart;

                    longestEnd = candidateEnd;

                    longestDistanceSquared = candidateDistanceSquared;
                }
            }
        }

        return new Segment(longestStart, longestEnd);
    }

    private static Optional<Segment> clipToFinitePlane(TearPlane plane, Vec3 start, Vec3 end) {
        double startAxis = plane.axisCoordinate(start);

        double startCrossAxis = plane.crossAxisCoordinate(start);

        double endAxis = plane.axisCoordinate(end);

        double endCrossAxis = plane.crossAxisCoordinate(end);

        double deltaAxis = endAxis - startAxis;

        double deltaCrossAxis = endCrossAxis - startCrossAxis;

        // Parameter range along start to end that both clipAxis calls narrow in place; the
        // short-circuit skips the second axis once the first rejects.
        double[] interval = new double[]{0.0D, 1.0D};

        if (!clipAxis(startAxis, deltaAxis, -plane.halfLength(), plane.halfLength(), interval)
                || !clipAxis(startCrossAxis, deltaCrossAxis, -plane.halfBreadth(), plane.halfBreadth(), interval)) {
            return Optional.empty();
        }

        Vec3 clippedStart = start.lerp(end, interval[0]);

        Vec3 clippedEnd = start.lerp(end, interval[1]);

        if (clippedStart.distanceToSqr(clippedEnd) <= DUPLICATE_DISTANCE_SQUARED) {
            return Optional.empty();
        }

        return Optional.of(new Segment(clippedStart, clippedEnd));
    }

    /**
     * Clips one coordinate to [minimum, maximum] by the parameters where it meets each bound:
     * start -3, delta 4 and bounds [-1, 1] give 0.5 and 1.0, narrowing the interval to [0.5, 1].
     * With no change along this axis, the segment is kept or rejected whole.
     */
    private static boolean clipAxis(double startCoordinate, double coordinateDelta, double minimum, double maximum, double[] interval) {
        if (Math.abs(coordinateDelta) <= EPSILON) {
            return startCoordinate >= minimum - EPSILON && startCoordinate <= maximum + EPSILON;
        }

        double firstIntersection = (minimum - startCoordinate) / coordinateDelta;

        double secondIntersection = (maximum - startCoordinate) / coordinateDelta;

        // A negative delta meets the maximum first, so the two parameters swap.
        if (firstIntersection > secondIntersection) {
            double swap = firstIntersection;

            firstIntersection = secondIntersection;

            secondIntersection = swap;
        }

        interval[0] = Math.max(interval[0], firstIntersection);

        interval[1] = Math.min(interval[1], secondIntersection);

        return interval[0] <= interval[1] + EPSILON;
    }

    /**
     * Each edge adds at most one point, so this scan never covers more than three.
     */
    private static void addUnique(List<Vec3> points, Vec3 candidate) {
        for (Vec3 point : points) {
            if (point.distanceToSqr(candidate) <= DUPLICATE_DISTANCE_SQUARED) {
                return;
            }
        }

        points.add(candidate);
    }

    record Segment(Vec3 start, Vec3 end) {
    }
}
