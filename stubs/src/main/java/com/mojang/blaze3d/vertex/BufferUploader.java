/* Stand-in for Blaze3D's BufferUploader (Minecraft host not available here): records each draw (mode, vertices, program and its uniforms and samplers at that moment) instead of drawing. */
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.ShaderInstance;

public final class BufferUploader {
    private static final List<Draw> DRAWS = new ArrayList<>();

    private BufferUploader() {
    }

    /** program: the EffectInstance applied at draw() or RenderSystem's shader at drawWithShader() (may be null). */
    public record Draw(VertexFormat.Mode mode, VertexFormat format, List<BufferBuilder.Vertex> vertices,
                       EffectInstance program, Map<String, float[]> uniforms, Map<String, Integer> samplers) {
    }

    /** Draws with the program that is applied now. */
    public static void draw(MeshData mesh) {
        record(mesh, EffectInstance.active());
    }

    /** Applies RenderSystem's shader around the draw. */
    public static void drawWithShader(MeshData mesh) {
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) {
            record(mesh, null);
            return;
        }
        shader.apply();
        record(mesh, shader);
        shader.clear();
    }

    private static synchronized void record(MeshData mesh, EffectInstance program) {
        DRAWS.add(new Draw(mesh.mode(), mesh.format(), mesh.vertices(), program,
                program == null ? Map.of() : program.uniformValues(), program == null ? Map.of() : program.samplerValues()));
    }

    public static synchronized List<Draw> draws() {
        return List.copyOf(DRAWS);
    }

    public static synchronized void clearDraws() {
        DRAWS.clear();
    }
}
