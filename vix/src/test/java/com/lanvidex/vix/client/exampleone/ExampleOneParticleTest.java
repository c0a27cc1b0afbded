/*
 * Spawns example particles through ExampleOneParticle's static helpers and checks what the
 * particle engine draws. drawnParticles turns each drawn quad back into a world-space centre after
 * checking its size, alpha, light and UVs, and the test then checks those centres against a
 * horizontal ring and a sphere. Particles start at alpha 0, so each check ticks once and renders
 * with partial tick 1.
 */
package com.lanvidex.vix.client.exampleone;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ExampleOneParticle's spawn helpers, ticked and drawn by the game's particle engine. */
class ExampleOneParticleTest {
    private static StandInGame game;

    @BeforeAll
    static void start() {
        game = StandInGame.start();
    }

    /** Checks each particle quad of the last frame and returns its centre in world space. */
    private static List<Vec3> drawnParticles() {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Vertices from all "particles" outputs are joined in order, so every run of four is one
        // quad.
        List<BufferBuilder.Vertex> vertices = game.lastFrame().outputs().stream().filter(o -> o.phase().equals("particles"))
                .flatMap(o -> o.vertices().stream()).toList();
        List<Vec3> centres = new ArrayList<>();
        for (int quad = 0; quad < vertices.size(); quad += 4) {
            BufferBuilder.Vertex a = vertices.get(quad);
            BufferBuilder.Vertex c = vertices.get(quad + 2);
            // Vertices 0 and 2 are opposite corners, so a diagonal of 0.15 × √2 ≈ 0.212 means a
            // square 0.15 on a side.
            assertEquals(0.15 * Math.sqrt(2), Math.sqrt(Math.pow(a.x - c.x, 2) + Math.pow(a.y - c.y, 2) + Math.pow(a.z - c.z, 2)), 1e-4);
            assertTrue(a.a > 0.01F && a.a <= 0.5F, "alpha " + a.a);
            // 0xF000F0 is the packed full block and sky light value.
            assertEquals(0xF000F0, a.light);
            assertArrayEquals(new float[] {0, 1, 1, 0}, new float[] {a.u, a.v, c.u, c.v}, "the quad spans the whole texture");
            // The midpoint of the diagonal is the quad's centre; adding the camera turns it from
            // camera-relative to world space.
            centres.add(new Vec3((a.x + c.x) / 2 + camera.x, (a.y + c.y) / 2 + camera.y, (a.z + c.z) / 2 + camera.z));
        }
        return centres;
    }

    @Test
    void ringsPlaceTheirParticlesWhichShowAfterTheFirstTickAndExpire() {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 center = new Vec3(0.5, 66.0, 4.5);
        ExampleOneParticle.spawnHorizontalRing(minecraft.level, center, 2.0F, 8, 1.0F);
        // All eight particles exist before any tick, even though none is yet visible.
        assertEquals(8, minecraft.particleEngine.particles().size());
        game.run("frame");
        assertTrue(drawnParticles().isEmpty(), "alpha starts at 0");
        game.run("tick");
        game.run("frame 1");
        List<Vec3> ring = drawnParticles();
        assertFalse(ring.isEmpty());
        for (Vec3 p : ring) {
            double angle = Math.toDegrees(Math.atan2(p.z - center.z, p.x - center.x));
            assertEquals(2.0, Math.hypot(p.x - center.x, p.z - center.z), 1e-3, "on the circle: " + p);
            // IEEEremainder against 45 is near 0 only at multiples of 45 degrees: 90 gives 0,
            // while 100 would give 10.
            assertEquals(0.0, Math.IEEEremainder(angle, 45.0), 1e-2, "at a multiple of 360/8: " + p);
            // Centre y 66 plus the 1.0 offset passed to spawnHorizontalRing gives 67.
            assertEquals(67.0, p.y, 0.1501, "raised by yOffset, +-0.15: " + p);
        }
        BufferBuilder.Vertex first = game.lastFrame().outputs().stream().filter(o -> o.phase().equals("particles"))
                .findFirst().orElseThrow().vertices().get(0);
        assertArrayEquals(new float[] {0.53F, 0.81F, 0.92F}, new float[] {first.r, first.g, first.b});
        game.run("tick 20");
        // Twenty ticks outlast the longest lifetime, so every ring particle has expired before the
        // sphere is spawned.
        assertTrue(minecraft.particleEngine.particles().isEmpty(), "lifetimes are 10 to 19 ticks");

        ExampleOneParticle.spawnRing(minecraft.level, center, 3.0F, 16);
        game.run("tick");
        game.run("frame 1");
        List<Vec3> sphere = drawnParticles();
        assertFalse(sphere.isEmpty());
        for (Vec3 p : sphere) {
            // Radius 3 ±10% allows distances from 2.7 to 3.3.
            assertEquals(3.0, p.distanceTo(center), 0.3001, "on the sphere, radius +-10%: " + p);
        }
    }
}
