/* Stand-in for Blaze3D's DefaultVertexFormat (Minecraft host not available here): the vertex formats the mod names. */
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("POSITION", "Position");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", "Position", "Color");
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX", "Position", "UV0");
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE", "Position", "UV0", "Color", "UV2");
    /** Position, colour, uv, overlay (UV1), light (UV2), normal. */
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", "Position", "Color", "UV0", "UV1", "UV2", "Normal");

    private DefaultVertexFormat() {
    }
}
