package com.lanvidex.vix.client.tear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvidex.vix.api.tear.TearPlane;

import java.util.Optional;
import java.util.Set;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Rules of TearPlane and of TearPlaneIntersections (plane against a block face). */
class TearGeometryRulesTest {
    private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);
    /** The top face of the unit block at the origin, in winding order. */
    private static final Vec3[] TOP = {new Vec3(0, 1, 0), new Vec3(0, 1, 1), new Vec3(1, 1, 1), new Vec3(1, 1, 0)};

    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(0.0, expected.distanceTo(actual), 1.0E-9, expected + " vs " + actual);
    }

    private static Set<Vec3> cut(TearPlane plane, Vec3... face) {
        Optional<TearPlaneIntersections.Segment> segment = TearPlaneIntersections.intersectFace(plane, face);
        // Rounded so that the ends compare as a set whichever comes first.
        return segment.map(s -> Set.of(round(s.start()), round(s.end()))).orElse(Set.of());
    }

    private static Vec3 round(Vec3 v) {
        return new Vec3(Math.round(v.x * 1.0E6) / 1.0E6, Math.round(v.y * 1.0E6) / 1.0E6, Math.round(v.z * 1.0E6) / 1.0E6);
    }

    @Test
    void planeRejectsDegenerateInput() {
        assertThrows(IllegalArgumentException.class, () -> TearPlane.builder(Vec3.ZERO, Vec3.ZERO, Y).build());
        assertThrows(IllegalArgumentException.class, () -> TearPlane.builder(Vec3.ZERO, X, new Vec3(Double.NaN, 0, 0)).build());
        assertThrows(IllegalArgumentException.class, () -> TearPlane.builder(new Vec3(0, Double.NEGATIVE_INFINITY, 0), X, Y).build());
        assertThrows(IllegalArgumentException.class, () -> TearPlane.builder(Vec3.ZERO, X, Y).length(0.0).build());
        assertThrows(IllegalArgumentException.class, () -> TearPlane.builder(Vec3.ZERO, X, Y).breadth(Double.NaN).build());
        assertThrows(IllegalArgumentException.class, () -> TearPlane.builder(Vec3.ZERO, X, Y).build().bounds(-1.0));
        assertThrows(NullPointerException.class, () -> TearPlane.builder(Vec3.ZERO, null, Y).build());
    }

    @Test
    void planeBuildsARightHandedFrameWithFallbackAxes() {
        // The axis loses its normal part; crossAxis is normal x axis.
        TearPlane plane = TearPlane.builder(Vec3.ZERO, new Vec3(0, 0, 3), new Vec3(1, 0, 1)).length(4.0).breadth(2.0).build();
        assertVec(Z, plane.normal());
        assertVec(X, plane.axis());
        assertVec(Y, plane.crossAxis());
        Vec3 point = new Vec3(2, 3, 4);
        assertEquals(4.0, plane.signedDistance(point), 1.0E-12);
        assertEquals(2.0, plane.axisCoordinate(point), 1.0E-12);
        assertEquals(3.0, plane.crossAxisCoordinate(point), 1.0E-12);
        assertVec(new Vec3(2, 1, 0), plane.corners().get(0));
        assertVec(new Vec3(-2, -1, 0), plane.corners().get(3));
        AABB bounds = plane.bounds(0.5);
        assertEquals(-2.5, bounds.minX, 1.0E-12);
        assertEquals(1.5, bounds.maxY, 1.0E-12);
        assertEquals(0.5, bounds.maxZ, 1.0E-12);

        // An axis along the normal falls back to X near vertical normals, to Y otherwise.
        TearPlane flat = TearPlane.builder(Vec3.ZERO, Y, new Vec3(0, 2, 0)).build();
        assertVec(X, flat.axis());
        assertVec(new Vec3(0, 0, -1), flat.crossAxis());
        assertVec(Y, TearPlane.builder(Vec3.ZERO, X, X).build().axis());
    }

    @Test
    void planeCutsAFaceAlongTheCrossingLine() {
        TearPlane plane = TearPlane.builder(new Vec3(0.5, 0, 0.5), X, Y).build();
        assertEquals(Set.of(new Vec3(0.5, 1, 0), new Vec3(0.5, 1, 1)), cut(plane, TOP));
        // A slanted plane through the centre cuts corner to corner.
        TearPlane diagonal = TearPlane.builder(new Vec3(0.5, 1, 0.5), new Vec3(1, 0, -1), Y).build();
        assertEquals(Set.of(new Vec3(0, 1, 0), new Vec3(1, 1, 1)), cut(diagonal, TOP));
        // An edge lying in the plane is the cut.
        assertEquals(Set.of(new Vec3(0, 1, 0), new Vec3(0, 1, 1)), cut(TearPlane.builder(Vec3.ZERO, X, Y).build(), TOP));
        assertThrows(IllegalArgumentException.class, () -> TearPlaneIntersections.intersectFace(plane, new Vec3[] {X, Y, Z}));
    }

    @Test
    void noCutWhenTheFaceLiesInThePlaneTouchesACornerOrLeavesThePatch() {
        assertEquals(Set.of(), cut(TearPlane.builder(new Vec3(0.5, 1, 0.5), Y, X).build(), TOP), "coplanar");
        assertEquals(Set.of(), cut(TearPlane.builder(Vec3.ZERO, new Vec3(1, 0, 1), Y).build(), TOP), "corner only");
        assertEquals(Set.of(), cut(TearPlane.builder(new Vec3(0.5, 2, 0.5), new Vec3(0, 1, 1), X).build(), TOP), "missed");
        // The patch spans y -9..-1 along its axis, so the face at y 1 is beyond it.
        assertEquals(Set.of(), cut(TearPlane.builder(new Vec3(0.5, -5, 0.5), X, Y).build(), TOP), "beyond the length");
    }

    @Test
    void cutIsClippedToThePatchBreadthAndGrazingEdgesAreKept() {
        // Breadth 0.5 around z 0.5 keeps z 0.25..0.75 of the cut.
        TearPlane narrow = TearPlane.builder(new Vec3(0.5, 1, 0.5), X, Y).breadth(0.5).build();
        assertEquals(Set.of(new Vec3(0.5, 1, 0.25), new Vec3(0.5, 1, 0.75)), cut(narrow, TOP));
        // The face sits exactly at the patch's end along its axis (y 1 = centre + halfLength).
        TearPlane ending = TearPlane.builder(new Vec3(0.5, -3, 0.5), X, Y).build();
        assertEquals(Set.of(new Vec3(0.5, 1, 0), new Vec3(0.5, 1, 1)), cut(ending, TOP));
    }
}
