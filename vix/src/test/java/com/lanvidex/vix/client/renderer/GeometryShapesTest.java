/*
 * Checks the vertices that WorldGeometryRenderer's shape methods hand to the recording
 * BufferUploader, and the values that each EasingFunctions curve gives. Before each test the
 * recorded draws are cleared and the pose is moved +10 in x, so every expected x is the shape's
 * own offset plus 10. For single-strip shapes, onlyDraw checks the one recorded draw and then
 * clears the record, so each following shape is checked against its own draw alone. The sphere's
 * two draws are read and cleared by hand.
 */
package com.lanvidex.vix.client.renderer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvidex.vix.client.screeneffect.EasingFunctions.Type;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** WorldGeometryRenderer's shapes (drawn through a pose translated by +10 x) and EasingFunctions' curves. */
class GeometryShapesTest {
    /**
     * JUnit makes a new instance for each test method by default, so this pose starts
     * untransformed in every test and the translate in clear() is applied only once.
     */
    private final PoseStack pose = new PoseStack();
    private final Vector3f at = new Vector3f(0.0F, 2.0F, 0.0F);

    @BeforeEach
    void clear() {
        BufferUploader.clearDraws();
        pose.translate(10.0F, 0.0F, 0.0F);
    }

    private static void vertex(BufferBuilder.Vertex v, float x, float y, float z, float a) {
        assertEquals(x, v.x, 1e-5F, "x of " + v);
        assertEquals(y, v.y, 1e-5F, "y of " + v);
        assertEquals(z, v.z, 1e-5F, "z of " + v);
        assertEquals(a, v.a, 1e-6F, "alpha of " + v);
    }

    private static List<BufferBuilder.Vertex> onlyDraw(VertexFormat.Mode mode, int vertices) {
        List<BufferUploader.Draw> draws = BufferUploader.draws();
        assertEquals(1, draws.size());
        assertEquals(mode, draws.get(0).mode());
        assertEquals(vertices, draws.get(0).vertices().size());
        BufferUploader.clearDraws();
        return draws.get(0).vertices();
    }

    @Test
    void shapesEmitTheirStripsAndCorners() {
        WorldGeometryRenderer.renderBillboardRing(pose, at, 1.0F, 3.0F, 1, 1, 1, 0.8F, 4);
        // Four segments give five outer and inner pairs, ten vertices in all. The outer edge at
        // radius 3 has alpha 0 and the inner edge at radius 1 has the full 0.8, and the pair at
        // index 2 lies a quarter turn on, at +z.
        List<BufferBuilder.Vertex> ring = onlyDraw(VertexFormat.Mode.TRIANGLE_STRIP, 10);
        vertex(ring.get(0), 13.0F, 2.0F, 0.0F, 0.0F);
        vertex(ring.get(1), 11.0F, 2.0F, 0.0F, 0.8F);
        vertex(ring.get(2), 10.0F, 2.0F, 3.0F, 0.0F);
        vertex(ring.get(8), 13.0F, 2.0F, 0.0F, 0.0F); // the last pair closes the strip

        WorldGeometryRenderer.renderHorizontalRing(pose, at, 1.0F, 4.0F, 0.5F, 1, 1, 1, 0.6F, 4);
        List<BufferBuilder.Vertex> disc = onlyDraw(VertexFormat.Mode.TRIANGLE_STRIP, 10);
        // The disc sits 0.5 above the centre, at y 2.5, and its outer vertex 3 out fades to alpha
        // 0 like the ring's.
        vertex(disc.get(0), 13.0F, 2.5F, 0.0F, 0.0F);
        vertex(disc.get(1), 10.0F, 2.5F, 0.0F, 0.6F); // inner radius clamped to 0

        WorldGeometryRenderer.renderVerticalBeam(pose, at, 1.0F, 5.0F, 1, 1, 1, 0.5F, 3);
        // Three segments give four top and bottom pairs, eight vertices. The beam's top, 5 up at y
        // 7, fades to 0, while the bottom at the centre's height keeps 0.5.
        List<BufferBuilder.Vertex> beam = onlyDraw(VertexFormat.Mode.TRIANGLE_STRIP, 8);
        vertex(beam.get(0), 11.0F, 7.0F, 0.0F, 0.0F);
        vertex(beam.get(1), 11.0F, 2.0F, 0.0F, 0.5F);

        WorldGeometryRenderer.renderSphere(pose, at, 2.0F, 1, 1, 1, 0.8F, 2, 4);
        List<BufferUploader.Draw> bands = BufferUploader.draws();
        // Each band is a strip of five vertex pairs. In both bands the first vertex checked has
        // the full 0.8 and the second has half of it.
        assertEquals(2, bands.size(), "one strip per stack");
        assertEquals(10, bands.get(0).vertices().size());
        vertex(bands.get(0).vertices().get(0), 10.0F, 4.0F, 0.0F, 0.8F); // top
        vertex(bands.get(0).vertices().get(1), 12.0F, 2.0F, 0.0F, 0.4F); // equator, half alpha
        vertex(bands.get(1).vertices().get(0), 12.0F, 2.0F, 0.0F, 0.8F);
        vertex(bands.get(1).vertices().get(1), 10.0F, 0.0F, 0.0F, 0.4F); // bottom
        BufferUploader.clearDraws();

        WorldGeometryRenderer.renderRotatedQuad(pose, at, (float) (Math.PI / 2), 2.0F, 1.0F, 1, 1, 1, 1.0F);
        List<BufferBuilder.Vertex> quad = onlyDraw(VertexFormat.Mode.QUADS, 4);
        // A quarter turn leaves the quad flat at y 2 with half extents of 0.5 in x and 1 in z, and
        // corners 0 and 2 are opposite each other.
        vertex(quad.get(0), 10.5F, 2.0F, -1.0F, 1.0F);
        vertex(quad.get(2), 9.5F, 2.0F, 1.0F, 1.0F);
    }

    @Test
    void curvesGiveTheirEndpointsAndFormulaValues() {
        for (Type type : Type.values()) {
            assertEquals(0.0F, type.apply(0.0F), 1e-6F, type + " at 0");
            assertEquals(1.0F, type.apply(1.0F), 1e-6F, type + " at 1");
        }
        assertEquals(0.3F, Type.LINEAR.apply(0.3F));
        assertEquals(0.25F, Type.EASE_IN_QUAD.apply(0.5F));
        assertEquals(0.75F, Type.EASE_OUT_QUAD.apply(0.5F));
        // Below the midpoint, 2 * 0.25^2 = 0.125, and at 0.75 the mirror gives 1 - 2 * 0.25^2 =
        // 0.875.
        assertEquals(0.125F, Type.EASE_IN_OUT_QUAD.apply(0.25F));
        assertEquals(0.875F, Type.EASE_IN_OUT_QUAD.apply(0.75F));
        assertEquals(0.125F, Type.EASE_IN_CUBIC.apply(0.5F));
        assertEquals(0.875F, Type.EASE_OUT_CUBIC.apply(0.5F));
        assertEquals(0.0625F, Type.EASE_IN_OUT_CUBIC.apply(0.25F));
        assertEquals(0.5F, Type.EASE_IN_OUT_CUBIC.apply(0.5F));
        assertEquals(0.9375F, Type.EASE_IN_OUT_CUBIC.apply(0.75F));
        // Bounce: 7.5625 t^2 on the first arc, then arcs peaking at 0.75 + ..., 0.9375 + ..., 0.984375 + ...
        assertEquals(0.47265625F, Type.EASE_OUT_BOUNCE.apply(0.25F), 1e-6F);
        // 0.5 falls on the second arc: 7.5625 * (0.5 - 1.5 / 2.75)^2 + 0.75 = 0.015625 + 0.75 =
        // 0.765625.
        assertEquals(0.765625F, Type.EASE_OUT_BOUNCE.apply(0.5F), 1e-6F);
        // 2.25 / 2.75 is the centre of the third arc, so the curve gives exactly that arc's 0.9375
        // peak.
        assertEquals(0.9375F, Type.EASE_OUT_BOUNCE.apply(2.25F / 2.75F), 1e-6F);
        // Elastic at 0.5: 2^-5 * sin(5 pi / 6) + 1.
        assertEquals(1.015625F, Type.EASE_OUT_ELASTIC.apply(0.5F), 1e-6F);
    }
}
