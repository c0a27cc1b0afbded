/* Stand-in for Blaze3D's BufferBuilder (Minecraft host not available here): records the vertices it is given instead of filling a GPU buffer. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BufferBuilder implements VertexConsumer {
    public final VertexFormat.Mode mode;
    public final VertexFormat format;
    private final List<Vertex> vertices = new ArrayList<>();
    private Vertex current;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /** The vertices added so far (live list). */
    public List<Vertex> vertices() {
        return vertices;
    }

    private Vertex current() {
        if (current == null) {
            throw new IllegalStateException("Not building a vertex");
        }
        return current;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        current = new Vertex(x, y, z);
        vertices.add(current);
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        Vertex vertex = current();
        vertex.r = red;
        vertex.g = green;
        vertex.b = blue;
        vertex.a = alpha;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current().u = u;
        current.v = v;
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int overlay) {
        current().overlay = overlay;
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        current().light = packedLight;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        Vertex vertex = current();
        vertex.nx = x;
        vertex.ny = y;
        vertex.nz = z;
        return this;
    }

    /** Null when no vertex was added. */
    public MeshData build() {
        return vertices.isEmpty() ? null : new MeshData(mode, format, List.copyOf(vertices));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return mesh;
    }

    /** One recorded vertex: position after the pose transform, colour as floats 0..1, uv, packed overlay and light, normal. */
    public static final class Vertex {
        public final float x, y, z;
        /**
         * Elements that are never set keep these defaults (white, zero uv, overlay, light and
         * normal), and a setter fills its field even when the format lacks that element, where
         * Minecraft's BufferBuilder ignores such a setter and throws when an element of the format
         * is missing.
         */
        public float r = 1.0F, g = 1.0F, b = 1.0F, a = 1.0F;
        public float u, v;
        public int overlay, light;
        public float nx, ny, nz;

        public Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "pos(%.3f, %.3f, %.3f) rgba(%.3f, %.3f, %.3f, %.3f) uv(%.3f, %.3f) overlay=%d light=%d normal(%.3f, %.3f, %.3f)",
                    x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
        }
    }
}
