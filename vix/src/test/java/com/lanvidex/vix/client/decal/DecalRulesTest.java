/*
 * Checks the rules for decal geometry and rendering using plain values, with no running game. It
 * covers DecalQuad builder validation, frame vectors and corner order, and the fallback when up
 * runs along the normal. It also covers SurfaceDepthBias offsets and DecalRenderer's alpha over
 * time and UVs from a texture-grid cell. render() writes one decal into a fresh BufferBuilder with
 * the camera 20 blocks above the origin and returns its vertices; alpha() reads the first vertex's
 * alpha, or 0 when nothing was written.
 */
package com.lanvidex.vix.client.decal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvidex.vix.api.decal.DecalColor;
import com.lanvidex.vix.api.decal.DecalQuad;
import com.lanvidex.vix.api.decal.DecalStyle;
import com.lanvidex.vix.api.decal.DecalTextureRegion;
import com.lanvidex.vix.api.decal.DecalTiming;
import com.lanvidex.vix.client.lib.decal.DecalRequest;
import com.lanvidex.vix.client.renderer.SurfaceDepthBias;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Rules of decal geometry (DecalQuad), SurfaceDepthBias and DecalRenderer's fade and UVs. */
class DecalRulesTest {
    private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);

    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(0.0, expected.distanceTo(actual), 1.0E-9, expected + " vs " + actual);
    }

    @Test
    void quadRejectsDegenerateInput() {
        // The cases, in order: a zero normal, a normal only 1e-6 long, NaN and infinite
        // components, a null up (NullPointerException), zero width, NaN height, an infinite
        // rotation rejected by the setter itself, and negative bounds padding.
        assertThrows(IllegalArgumentException.class, () -> DecalQuad.builder(Vec3.ZERO, Vec3.ZERO, Y).build());
        assertThrows(IllegalArgumentException.class, () -> DecalQuad.builder(Vec3.ZERO, new Vec3(0.0, 1.0E-6, 0.0), Z).build());
        assertThrows(IllegalArgumentException.class, () -> DecalQuad.builder(new Vec3(Double.NaN, 0.0, 0.0), Y, Z).build());
        assertThrows(IllegalArgumentException.class, () -> DecalQuad.builder(Vec3.ZERO, Y, new Vec3(0.0, 0.0, Double.POSITIVE_INFINITY)).build());
        assertThrows(NullPointerException.class, () -> DecalQuad.builder(Vec3.ZERO, Y, null).build());
        assertThrows(IllegalArgumentException.class, () -> DecalQuad.builder(Vec3.ZERO, Y, Z).width(0.0).build());
        assertThrows(IllegalArgumentException.class, () -> DecalQuad.builder(Vec3.ZERO, Y, Z).size(1.0, Double.NaN).build());
        assertThrows(IllegalArgumentException.class, () -> DecalQuad.builder(Vec3.ZERO, Y, Z).rotationDegrees(Double.POSITIVE_INFINITY));
        assertThrows(IllegalArgumentException.class, () -> DecalQuad.builder(Vec3.ZERO, Y, Z).build().bounds(-0.1));
    }

    @Test
    void quadProjectsUpOntoItsPlaneAndOrdersCorners() {
        // A non-unit normal is normalized; up (0,1,1) loses its normal part; right is up x normal.
        DecalQuad quad = DecalQuad.builder(new Vec3(1.0, 2.0, 3.0), new Vec3(0.0, 0.0, 2.0), new Vec3(0.0, 1.0, 1.0)).size(2.0, 1.0).build();
        assertVec(Z, quad.normal());
        assertVec(Y, quad.up());
        assertVec(X, quad.right());
        List<Vec3> corners = quad.corners();
        // Half extents are 1 along right and 0.5 along up around (1, 2, 3). Corner 0 is centre −
        // right + up, corner 1 is − right − up, corner 2 is + right − up and corner 3 is + right +
        // up.
        assertVec(new Vec3(0.0, 2.5, 3.0), corners.get(0));
        assertVec(new Vec3(0.0, 1.5, 3.0), corners.get(1));
        assertVec(new Vec3(2.0, 1.5, 3.0), corners.get(2));
        assertVec(new Vec3(2.0, 2.5, 3.0), corners.get(3));
        // The corner box spans x 0..2 and z 3..3; padding it by 0.5 gives a minX of −0.5 and a
        // maxZ of 3.5.
        assertEquals(-0.5, quad.bounds(0.5).minX, 1.0E-9);
        assertEquals(3.5, quad.bounds(0.5).maxZ, 1.0E-9);

        // At 90 degrees right becomes the old up and up the old negative right.
        DecalQuad turned = DecalQuad.builder(Vec3.ZERO, Z, Y).rotationDegrees(90.0).build();
        assertVec(Y, turned.right());
        assertVec(new Vec3(-1.0, 0.0, 0.0), turned.up());
    }

    @Test
    void quadFallsBackWhenUpRunsAlongTheNormal() {
        // Near-vertical normals fall back to Z, others to world Y.
        DecalQuad floor = DecalQuad.builder(Vec3.ZERO, Y, new Vec3(0.0, 5.0, 0.0)).build();
        assertVec(Z, floor.up());
        assertVec(new Vec3(-1.0, 0.0, 0.0), floor.right());
        // Up −X runs along normal X, which is not vertical, so up falls back to world Y.
        DecalQuad wall = DecalQuad.builder(Vec3.ZERO, X, new Vec3(-3.0, 0.0, 0.0)).build();
        assertVec(Y, wall.up());
    }

    @Test
    void depthBiasFloorsTheOffsetAndClampsTheStepTowardTheCamera() {
        // The offset along the normal stays at 0.01, and a step toward the camera is added: 0.0016
        // at 20 blocks, held at 0.004 at 60 and at 0.00075 at 5. With the camera on the point
        // there is no step, and the normal offset of 0.001 is raised to 0.006.
        assertVec(new Vec3(0.0016, 0.01, 0.0), SurfaceDepthBias.calculate(Vec3.ZERO, Y, 0.01, new Vec3(20.0, 0.0, 0.0)));
        assertVec(new Vec3(0.004, 0.01, 0.0), SurfaceDepthBias.calculate(Vec3.ZERO, Y, 0.01, new Vec3(60.0, 0.0, 0.0)));
        assertVec(new Vec3(0.00075, 0.01, 0.0), SurfaceDepthBias.calculate(Vec3.ZERO, Y, 0.01, new Vec3(5.0, 0.0, 0.0)));
        assertVec(new Vec3(0.0, 0.006, 0.0), SurfaceDepthBias.calculate(X, Y, 0.001, X));
    }

    private static DecalRequest request(DecalStyle.Builder style, DecalTiming timing) {
        DecalQuad quad = DecalQuad.builder(Vec3.ZERO, Y, Z).build();
        return DecalRequest.builder(ResourceLocation.parse("vix:test"), quad, style.build()).timing(timing).build();
    }

    private static DecalStyle.Builder style(int column) {
        return DecalStyle.builder(DecalTextureRegion.grid(ResourceLocation.parse("vix:textures/test.png"), 0, column, 1, 4));
    }

    /** The vertices one render call writes, the camera 20 blocks up. */
    private static List<BufferBuilder.Vertex> render(DecalRequest request, float elapsedTicks) {
        BufferBuilder buffer = new BufferBuilder(VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
        boolean rendered = DecalRenderer.render(buffer, new PoseStack().last(), request, new Vec3(0.0, 20.0, 0.0), 0, elapsedTicks);
        // The boolean that render returns must agree with whether any vertex was written.
        assertEquals(rendered, !buffer.vertices().isEmpty());
        return buffer.vertices();
    }

    private static float alpha(DecalRequest request, float elapsedTicks) {
        List<BufferBuilder.Vertex> vertices = render(request, elapsedTicks);
        return vertices.isEmpty() ? 0.0F : vertices.get(0).a;
    }

    @Test
    void fadeFollowsDelayLifetimeAndBothRamps() {
        // A delay of 10 and a lifetime of 40 make the decal visible from tick 10 to tick 50,
        // fading in until 15 and fading out from 40.
        DecalTiming timing = DecalTiming.builder().delayTicks(10).lifetimeTicks(40).fadeInTicks(5).fadeOutTicks(10).build();
        DecalRequest request = request(style(0).color(new DecalColor(1.0F, 1.0F, 1.0F, 0.5F)), timing);
        assertEquals(0.0F, alpha(request, 9.9F));
        // At tick 12 the decal is 2 of 5 fade-in ticks in, so 0.4 × the base alpha of 0.5.
        assertEquals(0.5F * 0.4F, alpha(request, 12.0F), 1.0E-6F);
        assertEquals(0.5F, alpha(request, 30.0F), 1.0E-6F);
        // At tick 45, 5 of the 10 fade-out ticks remain, so 0.5 × 0.5.
        assertEquals(0.5F * 0.5F, alpha(request, 45.0F), 1.0E-6F);
        assertEquals(0.0F, alpha(request, 50.0F));
        // Overlapping ramps multiply: halfway through a 4-tick life with 4-tick fades gives 0.25.
        DecalTiming overlap = DecalTiming.builder().lifetimeTicks(4).fadeInTicks(4).fadeOutTicks(4).build();
        assertEquals(0.25F, alpha(request(style(0), overlap), 2.0F), 1.0E-6F);
        // Nearly invisible decals write nothing.
        assertEquals(List.of(), render(request(style(0).color(new DecalColor(1.0F, 1.0F, 1.0F, 0.001F)), DecalTiming.defaults()), 1.0F));
        // A lifetime of zero ticks is rejected.
        assertThrows(IllegalArgumentException.class, () -> DecalTiming.builder().lifetimeTicks(0).build());
        // A delay of Integer.MAX_VALUE plus any lifetime would overflow, so the total is held at
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, DecalTiming.builder().delayTicks(Integer.MAX_VALUE).build().totalTicks());
    }

    @Test
    void cornersGetTheirCellsUvsMirroredPerAxisAndOneOffset() {
        // Cell 1 of a 1-by-4 grid spans U 0.25..0.5 and all of V.
        List<BufferBuilder.Vertex> plain = render(request(style(1), DecalTiming.defaults()), 1.0F);
        List<BufferBuilder.Vertex> mirroredU = render(request(style(1).mirrorU(true), DecalTiming.defaults()), 1.0F);
        List<BufferBuilder.Vertex> mirroredV = render(request(style(1).mirrorV(true), DecalTiming.defaults()), 1.0F);
        // These are the UVs per corner, in the quad's corner order. Mirroring U swaps 0.25 and
        // 0.5, and mirroring V swaps 0 and 1.
        float[][] plainUv = {{0.25F, 0.0F}, {0.25F, 1.0F}, {0.5F, 1.0F}, {0.5F, 0.0F}};
        float[][] mirroredUUv = {{0.5F, 0.0F}, {0.5F, 1.0F}, {0.25F, 1.0F}, {0.25F, 0.0F}};
        float[][] mirroredVUv = {{0.25F, 1.0F}, {0.25F, 0.0F}, {0.5F, 0.0F}, {0.5F, 1.0F}};
        List<Vec3> corners = DecalQuad.builder(Vec3.ZERO, Y, Z).build().corners();
        // The expected positions add the same bias SurfaceDepthBias gives for this camera, which
        // shows that the renderer offsets every corner by it.
        Vec3 offset = SurfaceDepthBias.calculate(Vec3.ZERO, Y, 0.01, new Vec3(0.0, 20.0, 0.0));
        for (int i = 0; i < 4; i++) {
            assertEquals(plainUv[i][0], plain.get(i).u);
            assertEquals(plainUv[i][1], plain.get(i).v);
            assertEquals(mirroredUUv[i][0], mirroredU.get(i).u);
            assertEquals(mirroredUUv[i][1], mirroredU.get(i).v);
            assertEquals(mirroredVUv[i][0], mirroredV.get(i).u);
            assertEquals(mirroredVUv[i][1], mirroredV.get(i).v);
            Vec3 corner = corners.get(i).add(offset);
            assertEquals(corner.x, plain.get(i).x, 1.0E-6);
            assertEquals(corner.y, plain.get(i).y, 1.0E-6);
            assertEquals(corner.z, plain.get(i).z, 1.0E-6);
        }
    }
}
