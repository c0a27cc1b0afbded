/* Stand-in for Minecraft's ParticleEngine (host not available here): keeps the added particles, ticks them, drops dead ones, and renders each sheet into a recorded draw. */
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        particles.add(particle);
    }

    public List<Particle> particles() {
        return Collections.unmodifiableList(particles);
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
        }
        particles.removeIf(particle -> !particle.isAlive());
    }

    /** One builder per render type; a type whose particles emitted vertices becomes one BufferUploader draw. */
    public void render(Camera camera, float partialTick) {
        Map<ParticleRenderType, BufferBuilder> sheets = new LinkedHashMap<>();
        for (Particle particle : List.copyOf(particles)) {
            BufferBuilder builder = sheets.computeIfAbsent(particle.getRenderType(),
                    type -> Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE));
            particle.render(builder, camera, partialTick);
        }
        for (BufferBuilder builder : sheets.values()) {
            MeshData mesh = builder.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        }
    }
}
