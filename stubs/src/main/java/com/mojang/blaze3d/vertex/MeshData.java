/* Stand-in for Blaze3D's MeshData (Minecraft host not available here): the finished vertices of one BufferBuilder. */
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, List<BufferBuilder.Vertex> vertices) {
}
