/*
 * Static helpers that draw position-and-color shapes around a world point in immediate mode. Each
 * begins a Tesselator buffer, adds vertices transformed by the pose stack's current matrix, then
 * builds and draws at once with BufferUploader.drawWithShader. That call uses whatever shader and
 * blend state the caller set on RenderSystem beforehand. Rings, the beam and the sphere are
 * triangle strips that fade alpha across the shape; the quad is one flat four-corner face.
 */
package com.lanvidex.vix.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class WorldGeometryRenderer {

    /**
     * Flat ring in the horizontal plane at worldPos y, fully opaque at radiusStart and fading to
     * transparent at radiusEnd.
     */
    public static void renderBillboardRing(PoseStack poseStack, Vector3f worldPos, float radiusStart, float radiusEnd, float r, float g, float b, float a, int segments) {
        Matrix4f matrix = poseStack.last().pose();
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);

        // Runs segments + 1 times so the last pair repeats angle 2π and closes the strip. Example:
        // segments 4 visits 0°, 90°, 180°, 270° and 360°.
        for (int i = 0; i <= segments; i++) {
            float angle = (float) (Math.PI * 2.0 * i / segments);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            // Each step emits an outer vertex with alpha 0, then an inner vertex with alpha a, so
            // interpolation fades the band outward.
            buffer.addVertex(matrix, worldPos.x() + cos * radiusEnd, worldPos.y(), worldPos.z() + sin * radiusEnd).setColor(r, g, b, 0.0f);
            buffer.addVertex(matrix, worldPos.x() + cos * radiusStart, worldPos.y(), worldPos.z() + sin * radiusStart).setColor(r, g, b, a);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    public static void renderHorizontalRing(PoseStack poseStack, Vector3f worldPos, float radius, float thickness, float yOffset, float r, float g, float b, float a, int segments) {
        Matrix4f matrix = poseStack.last().pose();
        Tesselator tesselator = Tesselator.getInstance();

        // The inner radius is clamped at 0, so a thickness larger than the diameter gives a filled
        // disc. Example: radius 1 and thickness 0.5 give inner 0.75 and outer 1.25.
        float innerR = Math.max(0, radius - thickness / 2);
        float outerR = radius + thickness / 2;

        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);

        for (int i = 0; i <= segments; i++) {
            float angle = (float) (Math.PI * 2.0 * i / segments);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            // Only the outer edge fades; the inner edge keeps full alpha a, and the whole ring is
            // lifted by yOffset.
            buffer.addVertex(matrix, worldPos.x() + cos * outerR, worldPos.y() + yOffset, worldPos.z() + sin * outerR).setColor(r, g, b, 0.0f);
            buffer.addVertex(matrix, worldPos.x() + cos * innerR, worldPos.y() + yOffset, worldPos.z() + sin * innerR).setColor(r, g, b, a);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /**
     * Open cylinder wall from worldPos y up to y + height, opaque at the base and transparent at
     * the top.
     */
    public static void renderVerticalBeam(PoseStack poseStack, Vector3f worldPos, float radius, float height, float r, float g, float b, float a, int segments) {
        Matrix4f matrix = poseStack.last().pose();
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);

        for (int i = 0; i <= segments; i++) {
            float angle = (float) (Math.PI * 2.0 * i / segments);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            buffer.addVertex(matrix, worldPos.x() + cos * radius, worldPos.y() + height, worldPos.z() + sin * radius).setColor(r, g, b, 0f);
            buffer.addVertex(matrix, worldPos.x() + cos * radius, worldPos.y(), worldPos.z() + sin * radius).setColor(r, g, b, a);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    public static void renderSphere(PoseStack poseStack, Vector3f worldPos, float radius, float r, float g, float b, float a, int stacks, int slices) {
        Matrix4f matrix = poseStack.last().pose();
        Tesselator tesselator = Tesselator.getInstance();

        // The slice angles are the same for every stack, so their sine and cosine are computed
        // once here.
        float[] sinTheta = new float[slices + 1];
        float[] cosTheta = new float[slices + 1];
        for (int j = 0; j <= slices; j++) {
            float theta = (float) (Math.PI * 2.0 * j / slices);
            sinTheta[j] = (float) Math.sin(theta);
            cosTheta[j] = (float) Math.cos(theta);
        }

        // The upper edge of each band uses full alpha and the lower edge half. Adjacent bands
        // therefore meet with different alphas at the shared latitude.
        float alphaCenter = a;
        float alphaEdge = a * 0.5f;

        // Each band between two latitudes is its own strip and draw call, so a sphere issues
        // stacks draws.
        for (int i = 0; i < stacks; i++) {
            // phi runs from 0 at the top (y = +radius) to π at the bottom. Example: stacks 2 gives
            // bands 0 to π/2 and π/2 to π.
            float phi1 = (float) (Math.PI * i / stacks);
            float phi2 = (float) (Math.PI * (i + 1) / stacks);

            float sinPhi1 = (float) Math.sin(phi1);
            float cosPhi1 = (float) Math.cos(phi1);
            float sinPhi2 = (float) Math.sin(phi2);
            float cosPhi2 = (float) Math.cos(phi2);

            float sinPhi1Radius = sinPhi1 * radius;
            float sinPhi2Radius = sinPhi2 * radius;
            float cosPhi1Radius = cosPhi1 * radius;
            float cosPhi2Radius = cosPhi2 * radius;

            BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);

            for (int j = 0; j <= slices; j++) {
                // Standard spherical coordinates: sin(phi) × radius sets the ring's horizontal
                // radius and cos(phi) × radius its height.
                float x1 = sinPhi1Radius * cosTheta[j];
                float y1 = cosPhi1Radius;
                float z1 = sinPhi1Radius * sinTheta[j];

                float x2 = sinPhi2Radius * cosTheta[j];
                float y2 = cosPhi2Radius;
                float z2 = sinPhi2Radius * sinTheta[j];

                buffer.addVertex(matrix, worldPos.x() + x1, worldPos.y() + y1, worldPos.z() + z1).setColor(r, g, b, alphaCenter);
                buffer.addVertex(matrix, worldPos.x() + x2, worldPos.y() + y2, worldPos.z() + z2).setColor(r, g, b, alphaEdge);
            }

            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Rectangle in the horizontal plane centred on worldPos, width along x and height along z
     * before being rotated by angle radians about the vertical axis.
     */
    public static void renderRotatedQuad(PoseStack poseStack, Vector3f worldPos, float angle, float width, float height, float r, float g, float b, float a) {
        Matrix4f matrix = poseStack.last().pose();
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        float cosA = (float) Math.cos(angle);
        float sinA = (float) Math.sin(angle);
        float halfW = width / 2;
        float halfH = height / 2;

        // Each corner (u, v) = (±halfW, ±halfH) is rotated as x = u·cos − v·sin and z = u·sin +
        // v·cos. Example: at angle 0 the corners are (−halfW, −halfH), (halfW, −halfH), (halfW,
        // halfH) and (−halfW, halfH).
        float x1 = -halfW * cosA + halfH * sinA;
        float z1 = -halfW * sinA - halfH * cosA;

        float x2 = halfW * cosA + halfH * sinA;
        float z2 = halfW * sinA - halfH * cosA;

        float x3 = halfW * cosA - halfH * sinA;
        float z3 = halfW * sinA + halfH * cosA;

        float x4 = -halfW * cosA - halfH * sinA;
        float z4 = -halfW * sinA + halfH * cosA;

        // The corners are emitted in order around the perimeter, as quad mode expects.
        buffer.addVertex(matrix, worldPos.x() + x1, worldPos.y(), worldPos.z() + z1).setColor(r, g, b, a);
        buffer.addVertex(matrix, worldPos.x() + x2, worldPos.y(), worldPos.z() + z2).setColor(r, g, b, a);
        buffer.addVertex(matrix, worldPos.x() + x3, worldPos.y(), worldPos.z() + z3).setColor(r, g, b, a);
        buffer.addVertex(matrix, worldPos.x() + x4, worldPos.y(), worldPos.z() + z4).setColor(r, g, b, a);

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

}
