/*
 * Draws a tear decal as textured ribbons, one quad for each pair of neighbouring stroke points,
 * into the given vertex consumer. renderScratch turns elapsed ticks into a fade factor and an
 * offset off the surface, then runs an edge pass and a core pass over the decal's strokes.
 * emitStroke builds width directions from the surface normal, spreads U over stroke length and
 * writes four vertices per segment. Each level returns whether it wrote any geometry.
 */
package com.lanvidex.vix.client.tear;

import com.lanvidex.vix.api.tear.TearColor;
import com.lanvidex.vix.api.tear.TearDepthMode;
import com.lanvidex.vix.api.tear.TearTextureRegion;
import com.lanvidex.vix.client.lib.tear.TearDecal;
import com.lanvidex.vix.client.lib.tear.TearScratchAppearance;
import com.lanvidex.vix.client.lib.tear.TearScratchTiming;
import com.lanvidex.vix.client.lib.tear.TearStroke;
import com.lanvidex.vix.client.lib.tear.TearStrokePoint;
import com.lanvidex.vix.client.renderer.SurfaceDepthBias;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class TearDecalRenderer {

    /**
     * Squared cutoff below which a tangent or width direction counts as zero; its square root,
     * 1.0E-5, is the minimum stroke length in emitStroke.
     */
    private static final double MIN_DIRECTION_LENGTH_SQUARED = 1.0E-10;

    /**
     * Extra push along the normal for the core pass, so its quads sit just above the edge quads
     * instead of at the same depth.
     */
    private static final double CORE_OFFSET_EPSILON = 1.5E-4;

    private TearDecalRenderer() {
    }

    /**
     * Returns false without writing anything when the decal is outside its visible window or faded
     * to 0.001 or less. Both passes share one alpha but take their own colour, width and offset,
     * and the core is written after the edge.
     */
    static boolean renderScratch(VertexConsumer vertexConsumer, PoseStack.Pose pose, TearDecal decal, Vec3 cameraPosition,
TearDepthMode depthMode, int packedLight, float elapsedTicks) {
        float lifecycleAlpha = calculateLifecycleAlpha(decal.timing(), elapsedTicks);

        if (lifecycleAlpha <= 0.001F) {
            return false;
        }

        TearScratchAppearance appearance = decal.appearance();

        Vec3 edgeRenderOffset = calculateRenderOffset(decal, cameraPosition, depthMode);

        Vec3 coreRenderOffset = edgeRenderOffset.add(decal.surfaceNormal().scale(CORE_OFFSET_EPSILON));

        boolean rendered = renderPass(vertexConsumer, pose, decal, appearance.edgeColor(), appearance.edgeWidth(),
                edgeRenderOffset, appearance.opacity() * lifecycleAlpha, packedLight);

        rendered |= renderPass(vertexConsumer, pose, decal, appearance.coreColor(), appearance.coreWidth(),
                coreRenderOffset, appearance.opacity() * lifecycleAlpha, packedLight);

        return rendered;
    }

    /**
     * Age counts from the end of the delay, so the decal shows while elapsed ticks are in [delay,
     * delay + lifetime). For delay 10, lifetime 40, fade-in 5 and fade-out 10, elapsed 12 gives
     * age 2 and alpha 0.4, and elapsed 45 leaves 5 ticks and alpha 0.5.
     */
    private static float calculateLifecycleAlpha(TearScratchTiming timing, float elapsedTicks) {
        float visibleAge = elapsedTicks - timing.delayTicks();

        if (visibleAge < 0.0F || visibleAge >= timing.lifetimeTicks()) {
            return 0.0F;
        }

        float alpha = 1.0F;

        // A zero fade length means no ramp, and this check also keeps the division away from zero.
        if (timing.fadeInTicks() > 0) {
            alpha *= Mth.clamp(visibleAge / timing.fadeInTicks(), 0.0F, 1.0F);
        }

        if (timing.fadeOutTicks() > 0) {
            float remainingTicks = timing.lifetimeTicks() - visibleAge;

            alpha *= Mth.clamp(remainingTicks / timing.fadeOutTicks(), 0.0F, 1.0F);
        }

        return alpha;
    }

    private static boolean renderPass(VertexConsumer vertexConsumer, PoseStack.Pose pose, TearDecal decal,
TearColor color, double width, Vec3 renderOffset, float lifecycleOpacity, int packedLight) {
        boolean rendered = false;

        for (TearStroke stroke : decal.strokes()) {
            // Colour alpha, lifecycle opacity and the stroke's own scale multiply, so one faint
            // stroke can drop out while the rest still draw.
            float alpha = Mth.clamp(color.alpha() * lifecycleOpacity * stroke.opacityScale(), 0.0F, 1.0F);

            if (alpha <= 0.001F) {
                continue;
            }

            rendered |= emitStroke(vertexConsumer, pose, stroke, decal.surfaceNormal(), decal.appearance().textureRegion(),
                    decal.appearance().mirrorU(), renderOffset, width, color.red(), color.green(), color.blue(), alpha,
                    packedLight);
        }

        return rendered;
    }

    /**
     * Works in two loops: the first collects offset centres, width directions and running lengths,
     * and the second emits a quad for each neighbouring pair whose two width directions are both
     * non-zero.
     */
    private static boolean emitStroke(VertexConsumer vertexConsumer, PoseStack.Pose pose, TearStroke stroke, Vec3 surfaceNormal,
TearTextureRegion textureRegion, boolean mirrorU, Vec3 renderOffset, double width, float red, float green, float blue,
float alpha, int packedLight) {
        List<TearStrokePoint> points = stroke.points();

        int pointCount = points.size();

        Vec3[] centers = new Vec3[pointCount];

        Vec3[] widthDirections = new Vec3[pointCount];

        double[] distances = new double[pointCount];

        for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
            centers[pointIndex] = points.get(pointIndex).position().add(renderOffset);

            widthDirections[pointIndex] = calculateWidthDirection(points, pointIndex, surfaceNormal);

            if (pointIndex > 0) {
                // Running length along the offset centres, e.g. centres at x = 0, 1 and 3 give 0,
                // 1 and 3.
                distances[pointIndex] = distances[pointIndex - 1] + centers[pointIndex - 1].distanceTo(centers[pointIndex]);
            }
        }

        double totalLength = distances[pointCount - 1];

        // A stroke this short has no length to spread U over, and the progress division below
        // needs a non-zero total.
        if (totalLength <= Math.sqrt(MIN_DIRECTION_LENGTH_SQUARED)) {
            return false;
        }

        float startU = mirrorU ? textureRegion.maxU() : textureRegion.minU();

        float endU = mirrorU ? textureRegion.minU() : textureRegion.maxU();

        boolean rendered = false;

        for (int pointIndex = 0; pointIndex < pointCount - 1; pointIndex++) {
            Vec3 startWidthDirection = widthDirections[pointIndex];

            Vec3 endWidthDirection = widthDirections[pointIndex + 1];

            if (startWidthDirection.lengthSqr() <= MIN_DIRECTION_LENGTH_SQUARED
                    || endWidthDirection.lengthSqr() <= MIN_DIRECTION_LENGTH_SQUARED) {
                continue;
            }

            // Each end takes its own point's scale, so width changes linearly along a segment when
            // point scales differ.
            double startHalfWidth = width * stroke.widthScale() * points.get(pointIndex).widthScale() * 0.5D;

            double endHalfWidth = width * stroke.widthScale() * points.get(pointIndex + 1).widthScale() * 0.5D;

            Vec3 startLeft = centers[pointIndex].add(startWidthDirection.scale(startHalfWidth));

            Vec3 startRight = centers[pointIndex].subtract(startWidthDirection.scale(startHalfWidth));

            Vec3 endLeft = centers[pointIndex + 1].add(endWidthDirection.scale(endHalfWidth));

            Vec3 endRight = centers[pointIndex + 1].subtract(endWidthDirection.scale(endHalfWidth));

            // U follows the length fraction, not the point index: lengths 0, 1, 3 with U from 0.2
            // to 0.8 give 0.2, 0.4 and 0.8, reversed when mirrorU is set.
            float startProgress = (float) (distances[pointIndex] / totalLength);

            float endProgress = (float) (distances[pointIndex + 1] / totalLength);

            float segmentStartU = Mth.lerp(startProgress, startU, endU);

            float segmentEndU = Mth.lerp(endProgress, startU, endU);

            // Vertices go start-left, start-right, end-right, end-left around the quad; left edges
            // take minV and right edges maxV, so V runs across the ribbon.
            emitVertex(vertexConsumer, pose, startLeft, segmentStartU, textureRegion.minV(), red, green, blue, alpha,
                    packedLight, surfaceNormal);

            emitVertex(vertexConsumer, pose, startRight, segmentStartU, textureRegion.maxV(), red, green, blue, alpha,
                    packedLight, surfaceNormal);

            emitVertex(vertexConsumer, pose, endRight, segmentEndU, textureRegion.maxV(), red, green, blue, alpha,
                    packedLight, surfaceNormal);

            emitVertex(vertexConsumer, pose, endLeft, segmentEndU, textureRegion.minV(), red, green, blue, alpha,
                    packedLight, surfaceNormal);

            rendered = true;
        }

        return rendered;
    }

    /**
     * SURFACE_ONLY uses a fixed push along the normal; other modes hand SurfaceDepthBias the
     * camera and the midpoint of the main stroke's first and last points.
     */
    private static Vec3 calculateRenderOffset(TearDecal decal, Vec3 cameraPosition, TearDepthMode depthMode) {
        if (depthMode == TearDepthMode.SURFACE_ONLY) {
            return decal.surfaceNormal().scale(decal.appearance().surfaceOffset());
        }

        List<TearStrokePoint> mainPoints = decal.mainStroke().points();

        Vec3 firstPoint = mainPoints.get(0).position();

        Vec3 lastPoint = mainPoints.get(mainPoints.size() - 1).position();

        Vec3 referencePoint = firstPoint.add(lastPoint).scale(0.5D);

        return SurfaceDepthBias.calculate(referencePoint, decal.surfaceNormal(), decal.appearance().surfaceOffset(), cameraPosition);
    }

    /**
     * End points use a one-sided difference and inner points a central difference across both
     * neighbours. Normal cross tangent lies in the surface across the stroke; ZERO comes back when
     * the tangent is too short or parallel to the normal, and emitStroke then skips both segments
     * touching that point.
     */
    private static Vec3 calculateWidthDirection(List<TearStrokePoint> points, int pointIndex, Vec3 surfaceNormal) {
        Vec3 tangent;

        if (pointIndex == 0) {
            tangent = points.get(1).position().subtract(points.get(0).position());
        } else if (pointIndex == points.size() - 1) {
            tangent = points.get(pointIndex).position().subtract(points.get(pointIndex - 1).position());
        } else {
            tangent = points.get(pointIndex + 1).position().subtract(points.get(pointIndex - 1).position());
        }

        if (tangent.lengthSqr() <= MIN_DIRECTION_LENGTH_SQUARED) {
            return Vec3.ZERO;
        }

        Vec3 widthDirection = surfaceNormal.cross(tangent);

        if (widthDirection.lengthSqr() <= MIN_DIRECTION_LENGTH_SQUARED) {
            return Vec3.ZERO;
        }

        return widthDirection.normalize();
    }

    private static void emitVertex(VertexConsumer vertexConsumer, PoseStack.Pose pose, Vec3 position, float u, float v,
float red, float green, float blue, float alpha, int packedLight, Vec3 normal) {
        vertexConsumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
