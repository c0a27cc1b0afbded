/*
 * Checks VoxelShapeTearProjector on a row of seven stones cut by one plane, and TearDecalRenderer
 * on a decal built by hand. Every projection builds a new level and projector from the same
 * request settings with seed 7. Two runs with equal settings must therefore give equal decal
 * lists, and only the limit or style setting under test differs between runs. The renderer checks
 * draw into a fresh quad buffer at a set number of elapsed ticks and read back the vertices
 * written.
 */
package com.lanvidex.vix.client.tear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvidex.vix.api.tear.TearColor;
import com.lanvidex.vix.api.tear.TearDepthMode;
import com.lanvidex.vix.api.tear.TearPlane;
import com.lanvidex.vix.api.tear.TearRevealMode;
import com.lanvidex.vix.api.tear.TearStyle;
import com.lanvidex.vix.api.tear.TearTextureRegion;
import com.lanvidex.vix.client.lib.tear.TearDecal;
import com.lanvidex.vix.client.lib.tear.TearEffectRequest;
import com.lanvidex.vix.client.lib.tear.TearScratchAppearance;
import com.lanvidex.vix.client.lib.tear.TearScratchTiming;
import com.lanvidex.vix.client.lib.tear.TearStroke;
import com.lanvidex.vix.client.lib.tear.TearStrokePoint;
import com.lanvidex.vix.client.renderer.SurfaceDepthBias;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Rules of VoxelShapeTearProjector (limits, faces, reveal and timing) and TearDecalRenderer (fade, passes, UVs). */
class TearProjectionRulesTest {
    /** A row of seven stones, x -3..3 at y 0, z 0, cut lengthwise by the plane z = 0.5 (x -4..4, y -1.5..2.5). */
    private static ClientLevel row() {
        ClientLevel level = new ClientLevel();
        for (int x = -3; x <= 3; x++) {
            level.setBlock(new BlockPos(x, 0, 0), Blocks.STONE.defaultBlockState());
        }
        return level;
    }

    private static TearEffectRequest.Builder request(TearStyle.Builder style) {
        // With normal +z, axis +x and centre x 0, a point's axis coordinate is simply its x, and a
        // length of 8 spans x -4..4.
        TearPlane plane = TearPlane.builder(new Vec3(0, 0.5, 0.5), new Vec3(0, 0, 1), new Vec3(1, 0, 0)).length(8.0).build();
        return TearEffectRequest.builder(ResourceLocation.parse("vix:test"), plane).style(style.build()).seed(7L);
    }

    private static List<TearDecal> project(TearEffectRequest.Builder request) {
        return new VoxelShapeTearProjector().project(row(), request.build());
    }

    private static int delayOfTopAt(List<TearDecal> decals, int x) {
        return decals.stream().filter(d -> d.face() == Direction.UP && d.blockPos().getX() == x)
                .findFirst().orElseThrow().timing().delayTicks();
    }

    @Test
    void projectorCutsOnlyExposedFacesWithinItsLimits() {
        // Top and bottom of each stone plus the two end faces; faces between stones are hidden.
        List<TearDecal> decals = project(request(TearStyle.builder()));
        // Seven tops, seven bottoms and the west and east end faces make 16.
        assertEquals(16, decals.size());
        assertEquals(List.of("-3 WEST", "3 EAST"), decals.stream().filter(d -> d.face().getAxis() == Direction.Axis.X)
                .map(d -> d.blockPos().getX() + " " + d.face()).sorted().toList());
        // The search box (margin 1 + 0.1 * 1.25 + 0.05) spans 12 x 7 x 3 = 252 blocks: one fewer check drops it all.
        assertEquals(16, project(request(TearStyle.builder()).maxBlockChecks(252)).size());
        assertEquals(0, project(request(TearStyle.builder()).maxBlockChecks(251)).size());
        assertEquals(5, project(request(TearStyle.builder()).maxDecals(5)).size());
        // Stones at x 0..3 keep four tops, four bottoms and the east end face, 9 in all.
        assertEquals(9, project(request(TearStyle.builder()).blockFilter((level, pos, state) -> pos.getX() >= 0)).size());
        assertThrows(IllegalArgumentException.class, () -> request(TearStyle.builder()).maxDecals(0).build());
        // The same seed repeats the scratches; another seed moves them.
        assertEquals(decals, project(request(TearStyle.builder())));
        // Only the first decal's strokes are compared, so both runs must list their decals in the
        // same order.
        assertNotEquals(decals.get(0).strokes(), project(request(TearStyle.builder()).seed(8L)).get(0).strokes());
    }

    @Test
    void revealDelaysFollowTheModeAlongThePlaneAxisAndFadesFitTheLifetime() {
        int[] xs = {-3, -1, 0, 3};
        // Top-face cuts have their middles at axis -2.5, -0.5, 0.5, 3.5 of a half length of 4; reveal over 12 ticks.
        int[][] expected = {{8, 2, 2, 11}, {2, 5, 7, 11}, {0, 0, 0, 0}};
        // The rows follow the modes in order. The expected delays fit 12 * |axis| / 4 for
        // FROM_CENTER and 12 * (axis + 4) / 8 for FORWARD, rounded: at x -3 these give 7.5 and
        // 2.25, which round to 8 and 2, and at x 0 they give 1.5 and 6.75, which round to 2 and 7.
        TearRevealMode[] modes = {TearRevealMode.FROM_CENTER, TearRevealMode.FORWARD, TearRevealMode.INSTANT};
        for (int m = 0; m < modes.length; m++) {
            List<TearDecal> decals = project(request(TearStyle.builder().revealTicks(12).revealMode(modes[m])));
            for (int i = 0; i < xs.length; i++) {
                assertEquals(expected[m][i], delayOfTopAt(decals, xs[i]), modes[m] + " at x " + xs[i]);
            }
        }
        // Fade in is capped by the lifetime and fade out by what is left.
        TearDecal decal = project(request(TearStyle.builder().lifetimeTicks(10).fadeInTicks(8).fadeOutTicks(8))).get(0);
        // The fade in of 8 fits inside the lifetime of 10, leaving 10 - 8 = 2 ticks for the fade
        // out.
        assertEquals(new TearScratchTiming(0, 10, 8, 2), decal.timing());
    }

    private static TearDecal scratch(boolean mirrorU) {
        // The checks below show that the first colour tints the core and the second the edge. 0.02
        // and 0.1 set the core and edge widths (half widths 0.01 and 0.05 in z), 0.002 is the
        // surface lift and 0.8 the opacity.
        TearScratchAppearance appearance = new TearScratchAppearance(TearTextureRegion.grid(TearStyle.DEFAULT_TEXTURE, 0, 0, 1, 1),
                new TearColor(0, 0, 1, 1), new TearColor(1, 0, 0, 0.5F), 0.02, 0.1, 0.002, 0.8F, mirrorU);
        // Points 0, 1 and 3 blocks along x on the top face of the stone at the origin.
        TearStroke stroke = new TearStroke(List.of(new TearStrokePoint(new Vec3(0, 1, 0.5), 1.0F),
                new TearStrokePoint(new Vec3(1, 1, 0.5), 1.0F), new TearStrokePoint(new Vec3(3, 1, 0.5), 1.0F)));
        // The timing is a 2-tick delay, a 20-tick lifetime, no fade in and a 5-tick fade out.
        return new TearDecal(BlockPos.ZERO, Direction.UP, List.of(stroke), appearance, new TearScratchTiming(2, 20, 0, 5), 1L);
    }

    private static List<BufferBuilder.Vertex> render(TearDecal decal, TearDepthMode depthMode, float elapsedTicks) {
        BufferBuilder buffer = new BufferBuilder(VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
        boolean rendered = TearDecalRenderer.renderScratch(buffer, new PoseStack().last(), decal, new Vec3(0, 10, 0), depthMode, 0, elapsedTicks);
        // The returned flag must match whether any vertex was written.
        assertEquals(rendered, !buffer.vertices().isEmpty());
        return buffer.vertices();
    }

    @Test
    void scratchFadesAndDrawsItsEdgeUnderItsCoreWithUByArcLength() {
        assertEquals(List.of(), render(scratch(false), TearDepthMode.SURFACE_ONLY, 1.9F), "before the delay");
        // The scratch ends 22 ticks in, its 2-tick delay plus its 20-tick lifetime, which also
        // puts tick 19 three ticks from its end.
        assertEquals(List.of(), render(scratch(false), TearDepthMode.SURFACE_ONLY, 22.0F), "after the lifetime");
        // Age 19 is 3 ticks before the end of a 5-tick fade out: 0.6, times the 0.8 opacity.
        List<BufferBuilder.Vertex> vertices = render(scratch(false), TearDepthMode.SURFACE_ONLY, 19.0F);
        // Three points make two segments of one quad each, and the edge pass writes its 8 vertices
        // before the core's 8.
        assertEquals(16, vertices.size(), "two segments in an edge pass then a core pass");
        // The stroke is 3 long (x 0 to 1 to 3), so its middle point, at arc length 1, has u 1/3.
        // Each quad repeats its start u on two vertices and its end u on the other two.
        float[] u = {0.0F, 0.0F, 1.0F / 3.0F, 1.0F / 3.0F, 1.0F / 3.0F, 1.0F / 3.0F, 1.0F, 1.0F};
        for (int i = 0; i < 16; i++) {
            BufferBuilder.Vertex v = vertices.get(i);
            boolean edge = i < 8;
            assertEquals(edge ? 1.0F : 0.0F, v.r);
            assertEquals(edge ? 0.5F * 0.8F * 0.6F : 0.8F * 0.6F, v.a, 1.0E-6F);
            // Surface-only: lifted by the style's 0.002 exactly, the core a further 0.00015.
            assertEquals(edge ? 1.002F : 1.00215F, v.y, 1.0E-6F);
            // In each quad, vertices 0 and 3 lie on the -z side of the stroke and vertices 1 and 2
            // on the +z side.
            assertEquals(0.5 + (i % 4 == 0 || i % 4 == 3 ? -1 : 1) * (edge ? 0.05 : 0.01), v.z, 1.0E-6);
            assertEquals(u[i % 8], v.u, 1.0E-6F);
        }
        // Mirroring turns u into 1 - u, so the first vertex gets 1 and the third gets 1 - 1/3 =
        // 2/3.
        assertEquals(1.0F, render(scratch(true), TearDepthMode.SURFACE_ONLY, 19.0F).get(0).u);
        assertEquals(2.0F / 3.0F, render(scratch(true), TearDepthMode.SURFACE_ONLY, 19.0F).get(2).u, 1.0E-6F);
        // Camera-biased: SurfaceDepthBias from the middle of the stroke's ends.
        Vec3 offset = SurfaceDepthBias.calculate(new Vec3(1.5, 1, 0.5), new Vec3(0, 1, 0), 0.002, new Vec3(0, 10, 0));
        BufferBuilder.Vertex first = render(scratch(false), TearDepthMode.CAMERA_BIASED, 19.0F).get(0);
        // The stroke starts at x 0 on the top face at y 1, so the first vertex sits at the bias
        // offset alone in x and at 1 plus the offset in y.
        assertEquals(offset.x, first.x, 1.0E-6);
        assertEquals(1.0 + offset.y, first.y, 1.0E-6);
        // The check requires the bias in y to be no less than 0.006, three times the 0.002 lift
        // used by the surface-only mode.
        assertFalse(offset.y < 0.006);
    }
}
