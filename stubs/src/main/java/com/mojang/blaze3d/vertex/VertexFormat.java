/* Stand-in for Blaze3D's VertexFormat (Minecraft host not available here): a named list of vertex elements, and the draw modes. */
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final String name;
    private final List<String> elements;

    public VertexFormat(String name, String... elements) {
        this.name = name;
        this.elements = List.of(elements);
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES, TRIANGLES, TRIANGLE_STRIP, QUADS
    }
}
